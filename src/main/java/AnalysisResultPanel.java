/*
 * Paints the last image the context produced at the panel's top-left corner and sizes the panel to
 * match that image. repaintResult and repaintPartitionMBRs both go through showImage, which stores
 * the image, resets the sizes and asks Swing to lay out and paint again. A mouse click is turned
 * from a pixel into map coordinates using the context's current extent. The context is then asked
 * to pan there, and the new result image is shown.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Shows the map image of the last analysis result, or of the partition MBRs, at the image's size.
 * A click on the map recentres it on the clicked point.
 */
public class AnalysisResultPanel extends JPanel
{

  private NetworkController controller;

  private Image image = null;

  public AnalysisResultPanel(NetworkController controller) {

    this.controller = controller;

    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        pan(e.getX(), e.getY());
      }
    });
  }

  public void repaintResult() {

    showImage(controller.getContext().getResultImage());
  }

  public void repaintPartitionMBRs() {

    showImage(controller.getContext().getPartitionImage());
  }

  private void showImage(Image image) {

    this.image = image;

    // A null image gives null sizes, which hands sizing back to the panel's UI and layout
    // defaults.
    Dimension size = (image == null) ? null : new Dimension(image.getWidth(null), image.getHeight(null));

    setPreferredSize(size);

    setMaximumSize(size);

    revalidate();

    repaint();
  }

  protected void paintComponent(Graphics g) {

    super.paintComponent(g);

    if (image != null)
      g.drawImage(image, 0, 0, this);
  }

  /**
   * The current map extent is centred on the image and spans its height, with the same scale on
   * both axes, and map y grows upwards.
   */
  private void pan(int x, int y) {

    NetworkContext context = controller.getContext();

    double[] mbr = context.getCurrentMapMBR();

    if (image == null || mbr == null)
      return;

    // Map units per pixel, taken from the height alone; for example, an extent 0.065 tall on a
    // 650-pixel image gives 0.0001 per pixel.
    double scale = (mbr[3] - mbr[1]) / image.getHeight(null);

    // For a click at (225, 325) on a 650-square image, x lies 100 pixels left of centre, so the
    // centre moves 100 × scale west and keeps its y. Pixel rows grow downward, so the y offset is
    // subtracted.
    double[] center = {(mbr[0] + mbr[2]) / 2 + (x - image.getWidth(null) / 2.0) * scale,
                       (mbr[1] + mbr[3]) / 2 - (y - image.getHeight(null) / 2.0) * scale};

    try {
      context.mvPanRequest(center);

      // Redraws only after the pan succeeded; a failure leaves the old image in place.
      repaintResult();
    }
    catch (Exception e) {
      e.printStackTrace();
      String msg = e.getMessage();
      if (msg == null || msg.equals("")) msg = e.getClass().getName();
      JOptionPane.showMessageDialog(this, msg, "Pan Error", JOptionPane.ERROR_MESSAGE);
    }
  }

}
