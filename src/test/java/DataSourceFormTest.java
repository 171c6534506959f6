/*
 * Drives the main form through TestSupport against a database named per test. The helpers find a
 * field by the label beside it, click buttons, and capture the text of the message dialog a step
 * raises. Each test starts its own viewer, and closeWindows runs after every test. The tests cover
 * filling the form from command-line flags, loading the network names, checking connections,
 * reloading configuration, opening and checking the analysis form, the MBRs button, exiting, and
 * which log messages print.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** The data-source form's jobs, from the start to Exit. */
public class DataSourceFormTest {

  /**
   * Set by start; exitAndTheCloseBoxEndTheProgram uses its frame.
   */
  private LODViewer viewer;

  /**
   * Container searched for components by label; startFillsTheFormFromTheFlags points it at the
   * whole frame instead.
   */
  private Container form;

  @After
  public void closeWindows() throws Exception {
    TestSupport.closeWindows();
  }

  private void start(String database) throws Exception {
    viewer = TestSupport.start(database);
    form = viewer.frame.getContentPane();
  }

  private JComboBox<?> networkNames() {
    return TestSupport.beside(form, "Network Name", JComboBox.class);
  }

  private void chooseSampleNetwork() throws Exception {
    chooseNetwork("SAMPLE_NET");
  }

  /**
   * Selecting index 0 first reloads the network names, as
   * choosingTheFirstEntryLoadsTheNetworkNames shows, so the named entry exists before it is
   * selected.
   */
  private void chooseNetwork(String name) throws Exception {
    TestSupport.onEdt(() -> {
      networkNames().setSelectedIndex(0);
      networkNames().setSelectedItem(name);
    });
  }

  private void setField(String label, String text) throws Exception {
    TestSupport.onEdt(() -> TestSupport.beside(form, label, JTextField.class).setText(text));
  }

  /**
   * Returns the message text of the dialog the click raised.
   */
  private String dialogAfterClick(String button) throws Exception {
    return TestSupport.dialogAfter(() -> TestSupport.button(form, button).doClick());
  }

  @Test
  public void startFillsTheFormFromTheFlags() throws Exception {
    // The user flag is given as -DBUSER and still fills the user field, so flag names match
    // regardless of case. Image Width is not passed and falls back to 650.
    LODViewer.main(new String[] {"-dbUrl", TestSupport.dbUrl("flags"), "-DBUSER", "someone", "-dbPassword", "secret",
                                 "-mvServiceUrl", "http://localhost:9/map", "-mvDataSourceName", "tiles",
                                 "-mvBaseMapName", "streets", "-startNode", "4"});
    Frame frame = null;
    // Keeps the last showing frame with the form's title.
    for (Frame each : Frame.getFrames()) {
      if ("Network Demo".equals(each.getTitle()) && each.isShowing()) {
        frame = each;
      }
    }
    form = frame;
    assertEquals(TestSupport.dbUrl("flags"), TestSupport.beside(form, "Network Database URL", JTextField.class).getText());
    assertEquals("someone", TestSupport.beside(form, "Network Database User", JTextField.class).getText());
    assertEquals("secret", new String(TestSupport.beside(form, "Network Database Password", JPasswordField.class).getPassword()));
    assertEquals("http://localhost:9/map", TestSupport.beside(form, "Map Viewer Service URL", JTextField.class).getText());
    assertEquals("tiles", TestSupport.beside(form, "Map Viewer Data Source Name", JTextField.class).getText());
    assertEquals("streets", TestSupport.beside(form, "Map Viewer Base Map", JTextField.class).getText());
    assertEquals("650", TestSupport.beside(form, "Image Width", JTextField.class).getText());
  }

  @Test
  public void choosingTheFirstEntryLoadsTheNetworkNames() throws Exception {
    start("names");
    // Starting the viewer opens one session, and reselecting the first entry must not open
    // another.
    assertEquals(1, TestSupport.sessions("names"));
    TestSupport.onEdt(() -> networkNames().setSelectedIndex(0));
    assertEquals(1, TestSupport.sessions("names"));
    List<Object> names = new ArrayList<Object>();
    for (int i = 0; i < networkNames().getItemCount(); i++) {
      names.add(networkNames().getItemAt(i));
    }
    // The prompt entry stays first, ahead of the network names.
    assertEquals(Arrays.asList("Select/Reload Network", "SAMPLE_LOGICAL_NET", "SAMPLE_NET"), names);

    // With a wrong password, reloading the names fails and reports the error instead of emptying
    // the list silently.
    setField("Network Database Password", "wrong");
    assertEquals("Network Names Loading Error, Check DB connection",
                 TestSupport.dialogAfter(() -> networkNames().setSelectedIndex(0)));
  }

  @Test
  public void validateConnectionChecksTheDatabaseAndTheMapService() throws Exception {
    start("validate");
    assertEquals("Connection validated", dialogAfterClick("Validate Connection"));

    setField("Network Database Password", "wrong");
    assertEquals("DB Connection Error", dialogAfterClick("Validate Connection"));

    // Restores the working password, which in this test database equals the user name.
    setField("Network Database Password", TestSupport.USER);
    // Both a malformed service URL and an empty data source name give the same MapViewer error.
    setField("Map Viewer Service URL", "no url");
    assertEquals("MapViewer Connection Error", dialogAfterClick("Validate Connection"));
    setField("Map Viewer Service URL", TestSupport.MAP_URL);
    setField("Map Viewer Data Source Name", "");
    assertEquals("MapViewer Connection Error", dialogAfterClick("Validate Connection"));
  }

  @Test
  public void configureReloadsTheConfiguration() throws Exception {
    start("configure");
    assertEquals("Configuration has been reloaded", dialogAfterClick("Configure"));
  }

  @Test
  public void analyzeOpensTheAnalysisFormForTheChosenNetwork() throws Exception {
    start("analyze");
    // No network has been chosen yet, so Analyze refuses.
    assertEquals("No Network Selected", dialogAfterClick("Analyze"));

    chooseSampleNetwork();
    TestSupport.onEdt(() -> TestSupport.button(form, "Analyze").doClick());
    assertEquals("MDNETWORK:AVOID_HIGHWAYS",
                 TestSupport.beside(form, "Network Constraint", JComboBox.class).getItemAt(1));
    // Opening the analysis form reuses the existing session rather than opening a second one.
    assertEquals(1, TestSupport.sessions("analyze"));
    JTextField startNode = TestSupport.beside(form, "Start Node ID", JTextField.class);
    assertEquals("1", startNode.getText());
    // An unknown node id is reported when the field loses focus, and the field is then cleared.
    assertEquals("Node: 99 does not exist!", TestSupport.dialogAfter(() -> {
      startNode.setText("99");
      TestSupport.focusLost(startNode);
    }));
    assertEquals("", startNode.getText());
  }

  @Test
  public void analysisFieldsAreCheckedOnFocusLossAndOnCompute() throws Exception {
    start("fields");
    chooseSampleNetwork();
    TestSupport.onEdt(() -> TestSupport.button(form, "Analyze").doClick());
    // Each row holds the label, the text typed, the expected message, and the text left
    // afterwards. Link Level falls back to 1, while node fields clear. A LinkID@Percentage start
    // needs an existing link and a fraction within [0, 1].
    String[][] checks = {{"Link Level", "3", "Link Level: 3 does not exist!", "1"},
                         {"Start Node ID", "999@0.5", "Link: 999 does not exist!", ""},
                         {"Start Node ID", "105@1.5", "Value: 1.5 out of range [ 0.0,1.0 ]", ""},
                         {"End Node ID", "x", "Invalid number: x", ""}};
    for (String[] check : checks) {
      JTextField field = TestSupport.beside(form, check[0], JTextField.class);
      assertEquals(check[2], TestSupport.dialogAfter(() -> {
        field.setText(check[1]);
        TestSupport.focusLost(field);
      }));
      assertEquals(check[3], field.getText());
    }
    // With both node fields cleared, Compute raises two dialogs in turn; dialogAfter with an empty
    // action just catches the second.
    assertEquals("Start Node Error", dialogAfterClick("Compute"));
    assertEquals("End Node Error", TestSupport.dialogAfter(() -> { }));
    // The second operation in the list checks its ends the same way.
    TestSupport.onEdt(() -> TestSupport.beside(form, "Network Analysis Operation", JComboBox.class).setSelectedIndex(1));
    assertEquals("Start Node Error", dialogAfterClick("Compute"));
    assertEquals("End Node Error", TestSupport.dialogAfter(() -> { }));
  }

  @Test
  public void mbrsIsEnabledForASpatialNetworkOnly() throws Exception {
    start("logical");
    for (String network : new String[] {"SAMPLE_LOGICAL_NET", "SAMPLE_NET"}) {
      chooseNetwork(network);
      TestSupport.onEdt(() -> TestSupport.button(form, "Analyze").doClick());
      // MBRs is enabled for the spatial SAMPLE_NET only, and disabled for the logical network.
      assertEquals(network.equals("SAMPLE_NET"), TestSupport.button(form, "MBRs").isEnabled());
      TestSupport.onEdt(() -> TestSupport.button(form, "Main").doClick());
    }
  }

  @Test
  public void exitAndTheCloseBoxEndTheProgram() throws Exception {
    start("exit");
    // Both Exit and closing the window end the program with status 0.
    assertEquals(0, TestSupport.exitStatus(() -> TestSupport.button(form, "Exit").doClick()));
    assertEquals(0, TestSupport.exitStatus(
        () -> viewer.frame.dispatchEvent(new WindowEvent(viewer.frame, WindowEvent.WINDOW_CLOSING))));
  }

  @Test
  public void logLevelDecidesWhichLibraryMessagesPrint() throws Exception {
    start("log");
    // Captures standard error to read the library's log output, and puts it back in the finally
    // block.
    PrintStream stderr = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setErr(new PrintStream(printed, true));
    try {
      // At FATAL the failed validation prints no ERROR line from DataSourcePanel; at ERROR it
      // does.
      for (String level : new String[] {"FATAL", "ERROR"}) {
        chooseSampleNetwork();
        TestSupport.onEdt(() -> {
          TestSupport.beside(form, "Log Level", JComboBox.class).setSelectedItem(level);
          TestSupport.button(form, "Analyze").doClick();
          TestSupport.button(form, "Main").doClick();
        });
        setField("Network Database Password", "wrong");
        assertEquals("DB Connection Error", dialogAfterClick("Validate Connection"));
        setField("Network Database Password", TestSupport.USER);
        assertEquals(level.equals("ERROR"), printed.toString().contains("ERROR DataSourcePanel"));
      }
    } finally {
      System.setErr(stderr);
    }
  }
}
