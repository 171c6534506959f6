/*
 * Stand-in for the vendor's geometry class: a list of ordinates with their number of dimensions
 * and a spatial reference id. A line string lists its points in order, a rectangle is given by its
 * corners as minX, minY, maxX, maxY, and a polygon lists its ring's points.
 */
package oracle.spatial.geometry;

public class JGeometry {

  private final double[] ordinates;
  private final int dimensions;
  private final int srid;

  /**
   * The vendor's class also keeps a geometry type and element info. This stub keeps neither, so a
   * line, a rectangle and a polygon differ only in how their callers read the ordinates.
   */
  public JGeometry(double[] ordinates, int dimensions, int srid) {
    this.ordinates = ordinates;
    this.dimensions = dimensions;
    this.srid = srid;
  }

  public static JGeometry createLinearPolygon(double[] ordinates, int dimensions, int srid) {
    return new JGeometry(ordinates, dimensions, srid);
  }

  public double[] getOrdinatesArray() {
    return ordinates;
  }

  public int getSRID() {
    return srid;
  }

  public int getDimensions() {
    return dimensions;
  }

  /**
   * All minimum ordinates, then all maximum ordinates.
   */
  public double[] getMBR() {
    double[] mbr = new double[2 * dimensions];
    for (int d = 0; d < dimensions; d++) {
      mbr[d] = Double.POSITIVE_INFINITY;
      mbr[dimensions + d] = Double.NEGATIVE_INFINITY;
    }
    for (int i = 0; i < ordinates.length; i++) {
      int d = i % dimensions;
      mbr[d] = Math.min(mbr[d], ordinates[i]);
      mbr[dimensions + d] = Math.max(mbr[dimensions + d], ordinates[i]);
    }
    return mbr;
  }

  public double[] getFirstPoint() {
    return point(0);
  }

  public double[] getLastPoint() {
    return point(ordinates.length / dimensions - 1);
  }

  private double[] point(int index) {
    double[] point = new double[dimensions];
    System.arraycopy(ordinates, index * dimensions, point, 0, dimensions);
    return point;
  }
}
