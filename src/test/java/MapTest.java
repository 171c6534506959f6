/*
 * Before each test, opens the analysis form on SAMPLE_NET, computes the default path from node 1
 * to node 6, and keeps the map panel. Tests paint that panel into an offscreen image and read the
 * colour at given map points. shown maps coordinates to pixels with the same centre-and-height
 * rule the panel's pan uses. The tests check what is drawn and how the extent changes under 2X,
 * 0.5X, Fit, a click, Result and Main.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The map under the analysis form: Shortest Path from node 1 to node 6 on the sample network
 * (1 -> 2 -> 3 along latitude 45.00, then north to 6 at 10.02, 45.01), then the map buttons.
 */
public class MapTest {

  private Container form;

  private NetworkContext context;

  private AnalysisResultPanel map;

  @Before
  public void computeShortestPath() throws Exception {
    LODViewer viewer = TestSupport.start("map");
    form = viewer.frame.getContentPane();
    context = viewer.controller.getContext();
    click("Analyze", () -> {
      JComboBox<?> names = TestSupport.beside(form, "Network Name", JComboBox.class);
      names.setSelectedIndex(0);
      names.setSelectedItem("SAMPLE_NET");
    });
    click("Compute", () -> { });
    map = TestSupport.all(form, AnalysisResultPanel.class).get(0);
  }

  @After
  public void closeWindows() throws Exception {
    TestSupport.closeWindows();
  }

  /**
   * Runs the preparation and the click in one EDT task, then validates, so sizes are settled
   * before a test measures anything.
   */
  private void click(String button, TestSupport.Action before) throws Exception {
    TestSupport.onEdt(() -> {
      before.run();
      TestSupport.button(form, button).doClick();
      form.validate();
    });
  }

  /**
   * The colour that the map panel shows at a map point: the current extent is centred on the
   * image and spans its height.
   */
  private int shown(double x, double y) {
    BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
    map.paint(image.getGraphics());
    double[] extent = context.getCurrentMapMBR();
    // Pixels per map unit on the 650-square image, with 325 as the centre. For example, an extent
    // 0.02 tall gives 32500 pixels per unit, so a point 0.005 east of the centre lands on column
    // Math.round(487.5) = 488.
    double scale = 650 / (extent[3] - extent[1]);
    // The mask drops the alpha byte so the value compares with the plain RGB constants.
    return image.getRGB((int) Math.round(325 + (x - (extent[0] + extent[2]) / 2) * scale),
                        (int) Math.round(325 - (y - (extent[1] + extent[3]) / 2) * scale)) & 0xFFFFFF;
  }

  /**
   * The path is drawn red, its end markers green, and the background white.
   */
  private static final int RED = 0xFF0000, GREEN = 0x009600, WHITE = 0xFFFFFF;

  private double[] extent() {
    // A copy, so the saved extent stays as it was even if the context reuses its array.
    return context.getCurrentMapMBR().clone();
  }

  @Test
  public void computeShowsThePathWithItsEndMarkers() throws Exception {
    assertEquals(650, map.getPreferredSize().width);
    // The first point lies midway between nodes 1 and 2 on the path, the second on the northward
    // leg to node 6.
    assertEquals(RED, shown(10.005, 45.00));
    assertEquals(RED, shown(10.02, 45.005));
    assertEquals(GREEN, shown(10.00, 45.00));
    assertEquals(GREEN, shown(10.02, 45.01));
    assertEquals(WHITE, shown(10.01, 45.01));
  }

  @Test
  public void mbrsShowsThePartitionRectangles() throws Exception {
    click("MBRs", () -> { });
    // The rectangles' edges, drawn 2 pixels wide, may blend with the white beside them.
    for (double[] edge : new double[][] {{10.01, 45.01}, {10.005, 45.02}, {10.02, 45.01}, {10.025, 45.00}}) {
      int colour = shown(edge[0], edge[1]);
      // Accepts any full-blue pixel whose green is at most 0x80, which allows for blending with
      // the white beside it.
      assertTrue(Integer.toHexString(colour), (colour & 0xFF) == 0xFF && (colour >> 8 & 0xFF) <= 0x80);
    }
    assertEquals(WHITE, shown(10.005, 45.01));
    assertEquals(WHITE, shown(10.015, 45.01));
  }

  @Test
  public void zoomHalvesOrDoublesTheExtentAndFitReturnsToThePath() throws Exception {
    double[] fitted = extent();
    click("2X", () -> { });
    double[] zoomedIn = extent();
    // 2X halves the width and keeps the centre.
    assertEquals((fitted[2] - fitted[0]) / 2, zoomedIn[2] - zoomedIn[0], 1e-9);
    assertEquals((fitted[0] + fitted[2]) / 2, (zoomedIn[0] + zoomedIn[2]) / 2, 1e-9);
    // After one 2X, two 0.5X steps leave the height doubled relative to the fitted extent.
    click("0.5X", () -> { });
    click("0.5X", () -> { });
    double[] zoomedOut = extent();
    assertEquals((fitted[3] - fitted[1]) * 2, zoomedOut[3] - zoomedOut[1], 1e-9);
    click("Fit", () -> { });
    assertArrayEquals(fitted, extent(), 1e-9);
  }

  @Test
  public void aClickOnTheMapRecentresItThere() throws Exception {
    double[] before = extent();
    double pixel = (before[3] - before[1]) / 650;
    assertEquals(GREEN, shown(10.00, 45.00));
    TestSupport.onEdt(() -> {
      // A click at (225, 325) is 100 pixels left of the centre on the middle row, so the extent
      // shifts 100 pixels west and keeps its y.
      map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_CLICKED, 0, 0, 225, 325, 1, false));
      form.validate();
    });
    double[] after = extent();
    assertEquals(before[0] - 100 * pixel, after[0], 1e-9);
    assertEquals(before[1], after[1], 1e-9);
    assertEquals(GREEN, shown(10.00, 45.00));
    assertEquals(WHITE, shown(10.00 - 100 * pixel, 45.00));
  }

  @Test
  public void resultReopensTheResultText() throws Exception {
    TestSupport.onEdt(() -> {
      // Closes any open Result Text window first, so the test proves that Result reopens it.
      for (Frame frame : Frame.getFrames()) {
        if ("Result Text".equals(frame.getTitle())) {
          frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        }
      }
    });
    click("Result", () -> { });
    for (Frame frame : Frame.getFrames()) {
      if ("Result Text".equals(frame.getTitle()) && frame.isShowing()) {
        String text = TestSupport.all(frame, JTextArea.class).get(0).getText();
        assertTrue(text, text.startsWith("Shortest Path from 1 to 6"));
        return;
      }
    }
    throw new AssertionError("no Result Text window");
  }

  @Test
  public void mainGoesBackToTheFormAndClosesNetworkInfo() throws Exception {
    TestSupport.onEdt(() -> {
      JTextField name = TestSupport.beside(form, "Network Name", JTextField.class);
      // A click on the network name opens Network Info, which Main must close.
      name.dispatchEvent(new MouseEvent(name, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
    });
    click("Main", () -> { });
    // Finding the Validate Connection button shows that the main form is back.
    TestSupport.button(form, "Validate Connection");
    for (Frame frame : Frame.getFrames()) {
      assertFalse("Network Info".equals(frame.getTitle()) && frame.isShowing());
    }
  }
}
