/*
 * Stand-in for the vendor's network node: its id and, on a spatial network, its point as
 * longitude and latitude (null on a logical network).
 */
package oracle.spatial.network.lod;

public class LogicalNode {

  private final long id;
  private final double[] point;

  public LogicalNode(long id, double[] point) {
    this.id = id;
    this.point = point;
  }

  public long getId() {
    return id;
  }

  public double[] getPoint() {
    return point;
  }
}
