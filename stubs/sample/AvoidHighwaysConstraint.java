/*
 * The sample network's constraint, named in all_sdo_network_constraints: a search may use no
 * highway, that is no link of level 2 or higher.
 */
package sample;

import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LogicalLink;

public class AvoidHighwaysConstraint implements LODNetworkConstraint {

  public boolean isSatisfied(LogicalLink link) {
    return link.getLinkLevel() < 2;
  }
}
