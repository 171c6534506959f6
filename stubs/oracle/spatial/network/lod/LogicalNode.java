/*
 * Stand-in for the vendor's network node: on a spatial network, its point as
 * longitude and latitude (null on a logical network).
 */
package oracle.spatial.network.lod;

public class LogicalNode {

  private final double[] point;

  public LogicalNode(double[] point) {
    this.point = point;
  }

  public double[] getPoint() {
    return point;
  }
}
