/*
 * Stand-in for the vendor's network link: directed from its start node to its end node, with a
 * cost and a link level.
 */
package oracle.spatial.network.lod;

public class LogicalLink {

  private final long id;
  private final long startNodeId;
  private final long endNodeId;
  private final double cost;
  private final int linkLevel;

  public LogicalLink(long id, long startNodeId, long endNodeId, double cost, int linkLevel) {
    this.id = id;
    this.startNodeId = startNodeId;
    this.endNodeId = endNodeId;
    this.cost = cost;
    this.linkLevel = linkLevel;
  }

  public long getId() {
    return id;
  }

  public long getStartNodeId() {
    return startNodeId;
  }

  public long getEndNodeId() {
    return endNodeId;
  }

  public double getCost() {
    return cost;
  }

  public int getLinkLevel() {
    return linkLevel;
  }
}
