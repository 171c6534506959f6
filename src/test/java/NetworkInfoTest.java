/*
 * Reads Network Info by choosing SAMPLE_NET, pressing Analyze and clicking the network name field.
 * It then pairs the labels of the Network Info window in order and returns to the main form with
 * Main. The second test rewrites the LODConfigs.xml found beside NetworkController on the class
 * path and presses Configure. It checks the reloaded values and the messages for unparsable XML
 * and for a deleted file. The finally block writes the original bytes back so that later tests
 * read the unchanged configuration.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** Network Info, a click on the network name, and Configure reloading what it shows. */
public class NetworkInfoTest {

  private Container form;

  @After
  public void closeWindows() throws Exception {
    TestSupport.closeWindows();
  }

  /** Analyze on the sample network, then a click on its name; the rows of Network Info. */
  private Map<String, String> networkInfo() throws Exception {
    TestSupport.onEdt(() -> {
      JComboBox<?> names = TestSupport.beside(form, "Network Name", JComboBox.class);
      names.setSelectedIndex(0);
      names.setSelectedItem("SAMPLE_NET");
      TestSupport.button(form, "Analyze").doClick();
      JTextField name = TestSupport.beside(form, "Network Name", JTextField.class);
      name.dispatchEvent(new MouseEvent(name, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
    });
    Map<String, String> rows = new LinkedHashMap<String, String>();
    for (Frame frame : Frame.getFrames()) {
      if ("Network Info".equals(frame.getTitle()) && frame.isShowing()) {
        List<JLabel> labels = TestSupport.all(frame, JLabel.class);
        // The labels alternate between name and value, the order in which NetworkInfoPanel adds
        // them.
        for (int i = 0; i < labels.size(); i += 2) {
          rows.put(labels.get(i).getText(), labels.get(i + 1).getText());
        }
      }
    }
    TestSupport.onEdt(() -> TestSupport.button(form, "Main").doClick());
    return rows;
  }

  private String configure() throws Exception {
    return TestSupport.dialogAfter(() -> TestSupport.button(form, "Configure").doClick());
  }

  @Test
  public void clickOnTheNetworkNameShowsItsFigures() throws Exception {
    form = TestSupport.start("info").frame.getContentPane();
    Map<String, String> rows = networkInfo();
    // The map keeps the window's row order, so the whole string checks order as well as values.
    assertEquals("{Number Of Nodes=10, Number Of Links=22, Number Of Partitions=2, "
                 + "Node Table Name=MDNETWORK.SAMPLE_NODE, Link Table Name=MDNETWORK.SAMPLE_LINK, "
                 + "Partition Table Name=MDNETWORK.SAMPLE_PARTITION, Partition BLOB Table Name=null, "
                 + "Cache Size=10000 nodes, Load From BLOB?=false, Resident Partitions=1}", rows.toString());
  }

  @Test
  public void configureReadsTheEditedFileAndReportsABrokenOrMissingOne() throws Exception {
    form = TestSupport.start("reconfigure").frame.getContentPane();
    Path file = Paths.get(NetworkController.class.getResource("LODConfigs.xml").toURI());
    byte[] original = Files.readAllBytes(file);
    try {
      // Adds a SAMPLE_NET entry before the closing tag, with BLOB loading on, a 123-node cache and
      // resident partitions "1 2".
      Files.write(file, (new String(original, "UTF-8").replace("</LODConfigs>",
          "<config network=\"SAMPLE_NET\" readFromBlob=\"true\">"
          + "<cachingPolicy linkLevel=\"1\" maxNumberOfNodes=\"123\" residentPartitions=\"1 2\"/></config>"
          + "</LODConfigs>")).getBytes("UTF-8"));
      assertEquals("Configuration has been reloaded", configure());
      Map<String, String> rows = networkInfo();
      assertEquals("123 nodes", rows.get("Cache Size"));
      assertEquals("true", rows.get("Load From BLOB?"));
      // The space-separated partition list is shown separated by commas.
      assertEquals("1, 2", rows.get("Resident Partitions"));

      // Truncated XML must produce some message other than the success one.
      Files.write(file, "<LODConfigs><config>".getBytes("UTF-8"));
      assertNotEquals("Configuration has been reloaded", configure());
      Files.delete(file);
      assertEquals("Configuration file not found", configure());
    } finally {
      Files.write(file, original);
    }
  }
}
