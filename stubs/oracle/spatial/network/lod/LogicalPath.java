/*
 * Stand-in for the vendor's network path: links in travel order, each starting where the one
 * before ends. A path with no links stays at its one node.
 */
package oracle.spatial.network.lod;

import java.util.List;

public class LogicalPath {

  private final List<LogicalLink> links;
  private final long nodeId;

  public LogicalPath(List<LogicalLink> links, long nodeId) {
    this.links = links;
    this.nodeId = nodeId;
  }

  public List<LogicalLink> getLinks() {
    return links;
  }

  public long getStartNodeId() {
    return links.isEmpty() ? nodeId : links.get(0).getStartNodeId();
  }

  public long getEndNodeId() {
    return links.isEmpty() ? nodeId : links.get(links.size() - 1).getEndNodeId();
  }

  /** The start node, then each link's end node. */
  public long[] getNodeIds() {
    long[] nodeIds = new long[links.size() + 1];
    nodeIds[0] = getStartNodeId();
    for (int i = 0; i < links.size(); i++) {
      nodeIds[i + 1] = links.get(i).getEndNodeId();
    }
    return nodeIds;
  }
}
