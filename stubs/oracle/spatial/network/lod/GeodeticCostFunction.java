/*
 * Stand-in for the vendor's geodetic cost function: the great-circle distance in metres between
 * two node points given as longitude and latitude. The nodes carry their points (NetworkIO reads
 * them from the node table), so the stand-in needs none of the column names.
 */
package oracle.spatial.network.lod;

public class GeodeticCostFunction {

  private static final double EARTH_RADIUS = 6371000.0;

  public GeodeticCostFunction(String geometryColumn, String xColumn, String yColumn) {
  }

  /**
   * The distance between the nodes' points, or 0 when either node has none.
   */
  public double estimate(LogicalNode from, LogicalNode to) {
    if (from == null || to == null || from.getPoint() == null || to.getPoint() == null) {
      return 0;
    }
    double lon1 = Math.toRadians(from.getPoint()[0]);
    double lat1 = Math.toRadians(from.getPoint()[1]);
    double lon2 = Math.toRadians(to.getPoint()[0]);
    double lat2 = Math.toRadians(to.getPoint()[1]);
    double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
        + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
    return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
  }
}
