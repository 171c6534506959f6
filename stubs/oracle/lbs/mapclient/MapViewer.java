/*
 * Stand-in for the vendor's map service client. The map server is not rebuilt: run() draws the
 * point, linear and polygon features, with their labels, onto an image of the device size itself.
 * The map's centre lies at the image's centre and its size spans the image's height, with the
 * same scale on both axes. The base map, the image format, each point's last argument and each
 * polygon's flag are kept for the server only and not drawn.
 */
package oracle.lbs.mapclient;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MapViewer {

  private static final Color POINT_COLOR = new Color(0, 150, 0);
  private static final Color LINE_COLOR = Color.RED;
  private static final Color POLYGON_COLOR = Color.BLUE;

  /** A feature's ordinates as x, y pairs, one array per line or ring, and its label. */
  private static class Feature {
    final double[][] ordinates;
    final String label;

    Feature(double[][] ordinates, String label) {
      this.ordinates = ordinates;
      this.label = label;
    }
  }

  private String serviceURL;
  private String dataSourceName;
  private String baseMapName;
  private int imageFormat;
  private Dimension deviceSize = new Dimension(500, 500);
  private double centerX = 0;
  private double centerY = 0;
  private double size = 1;
  private final List<Feature> points = new ArrayList<Feature>();
  private final List<Feature> lines = new ArrayList<Feature>();
  private final List<Feature> polygons = new ArrayList<Feature>();
  private BufferedImage image;

  public MapViewer(String serviceURL) {
    this.serviceURL = serviceURL;
  }

  public String getServiceURL() {
    return serviceURL;
  }

  public void setServiceURL(String serviceURL) {
    this.serviceURL = serviceURL;
  }

  public String getDataSourceName() {
    return dataSourceName;
  }

  public void setDataSourceName(String dataSourceName) {
    this.dataSourceName = dataSourceName;
  }

  public String getBaseMapName() {
    return baseMapName;
  }

  public void setBaseMapName(String baseMapName) {
    this.baseMapName = baseMapName;
  }

  public void setImageFormat(int imageFormat) {
    this.imageFormat = imageFormat;
  }

  public Dimension getDeviceSize() {
    return deviceSize;
  }

  public void setDeviceSize(Dimension deviceSize) {
    this.deviceSize = deviceSize;
  }

  public void setCenterAndSize(double centerX, double centerY, double size) {
    this.centerX = centerX;
    this.centerY = centerY;
    this.size = size;
  }

  /**
   * The srid, style and label style of all three add methods are ignored here: each feature is
   * drawn in the fixed colour of its kind, where the vendor's server styles it by the named style.
   */
  public void addPointFeature(double x, double y, int srid, String style, String label, String labelStyle,
                              Object attributes) {
    points.add(new Feature(new double[][] {{x, y}}, label));
  }

  public void addLinearFeature(double[] ordinates, int srid, String style, String label, String labelStyle) {
    lines.add(new Feature(new double[][] {ordinates}, label));
  }

  public void addPolygonFeature(double[][] ordinates, int srid, String style, String label, String labelStyle,
                                boolean flag) {
    polygons.add(new Feature(ordinates, label));
  }

  public void removeAllPointFeatures() {
    points.clear();
  }

  public void removeAllLinearFeatures() {
    lines.clear();
  }

  public void removeAllPolygonFeatures() {
    polygons.clear();
  }

  /**
   * Refuses a malformed service URL or an empty data source name, else draws the map.
   */
  public void run() throws Exception {
    // Only parses the URL and sends nothing, so a well-formed URL to a server that is not running
    // still passes here, unlike the vendor's client, which must reach the server to get a map.
    new URL(serviceURL);
    if (dataSourceName == null || dataSourceName.trim().isEmpty()) {
      throw new Exception("No data source name");
    }
    int width = deviceSize.width;
    int height = deviceSize.height;
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, width, height);
    double scale = height / size;
    g.setStroke(new BasicStroke(2));
    draw(g, polygons, POLYGON_COLOR, scale, true);
    g.setStroke(new BasicStroke(4));
    draw(g, lines, LINE_COLOR, scale, false);
    for (Feature point : points) {
      double[] pixel = toPixel(point.ordinates[0], 0, scale);
      g.setColor(POINT_COLOR);
      g.fillOval((int) pixel[0] - 6, (int) pixel[1] - 6, 12, 12);
      label(g, point.label, pixel);
    }
    g.dispose();
  }

  private void draw(Graphics2D g, List<Feature> features, Color color, double scale, boolean closed) {
    for (Feature feature : features) {
      for (double[] ordinates : feature.ordinates) {
        Path2D.Double shape = new Path2D.Double();
        for (int i = 0; i < ordinates.length; i += 2) {
          double[] pixel = toPixel(ordinates, i, scale);
          if (i == 0) {
            shape.moveTo(pixel[0], pixel[1]);
          } else {
            shape.lineTo(pixel[0], pixel[1]);
          }
        }
        if (closed) {
          shape.closePath();
        }
        g.setColor(color);
        g.draw(shape);
        label(g, feature.label, toPixel(ordinates, 0, scale));
      }
    }
  }

  private double[] toPixel(double[] ordinates, int index, double scale) {
    return new double[] {deviceSize.width / 2.0 + (ordinates[index] - centerX) * scale,
                         deviceSize.height / 2.0 - (ordinates[index + 1] - centerY) * scale};
  }

  private void label(Graphics2D g, String label, double[] pixel) {
    if (label != null && !label.isEmpty()) {
      g.setColor(Color.BLACK);
      g.drawString(label, (int) pixel[0] + 8, (int) pixel[1] - 8);
    }
  }

  public Image getGeneratedMapImage() {
    return image;
  }
}
