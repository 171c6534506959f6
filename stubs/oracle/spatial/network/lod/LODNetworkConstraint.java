/*
 * Stand-in for the vendor's network constraint: decides which links a search may use. The
 * constraints themselves are classes named in all_sdo_network_constraints.
 */
package oracle.spatial.network.lod;

public interface LODNetworkConstraint {

  /**
   * The vendor's interface checks against an analysis-info object; this one gets only the link.
   */
  boolean isSatisfied(LogicalLink link);
}
