/*
 * Stand-in for the vendor's spatial sub-path: a sub-path with its line geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

public class SpatialSubPath extends LogicalSubPath {

  private final JGeometry geometry;

  public SpatialSubPath(LogicalSubPath subPath, JGeometry geometry) {
    super(subPath.getReferencePath(), subPath.getStartPercentage(), subPath.getEndPercentage());
    this.geometry = geometry;
  }

  public JGeometry getGeometry() {
    return geometry;
  }
}
