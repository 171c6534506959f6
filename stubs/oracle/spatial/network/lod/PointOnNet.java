/*
 * Stand-in for the vendor's point on a network: a node, or the point at a fraction of a link
 * measured from its start node.
 */
package oracle.spatial.network.lod;

public class PointOnNet {

  private final boolean isNode;
  private final long id;
  private final double percentage;

  public PointOnNet(long nodeId) {
    this.isNode = true;
    this.id = nodeId;
    this.percentage = 0;
  }

  public PointOnNet(long linkId, double percentage) {
    this.isNode = false;
    this.id = linkId;
    this.percentage = percentage;
  }

  public boolean isNode() {
    return isNode;
  }

  /** The node id of a node, or the link id of a point on a link. */
  public long getId() {
    return id;
  }

  public double getPercentage() {
    return percentage;
  }
}
