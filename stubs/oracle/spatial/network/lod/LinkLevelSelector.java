/*
 * Stand-in for the vendor's link-level selector: the lowest link level that a search may use on
 * the links leaving a node.
 */
package oracle.spatial.network.lod;

public interface LinkLevelSelector {

  int getLinkLevel(long nodeId);
}
