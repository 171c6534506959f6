/*
 * Drives the LODViewer program and its NetworkController against a named in-memory H2 database, in
 * Oracle mode, that is loaded from the sample network script. Tests that give the same database
 * name see the same data, whether they go through start, controller or sessions. Swing work runs
 * through onEdt, which waits for the action and rethrows its exception on the calling thread. The
 * component lookups search the tree that all flattens, and the other helpers act as a user or the
 * program would: they close a message dialog, leave a field, or catch a call to System.exit.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Starts the program against the sample network of the H2 stand-in and works its windows as a
 * user would.
 */
public class TestSupport {

  /**
   * Serves as both the database user and its password.
   */
  static final String USER = "mdnetwork";

  static final String MAP_URL = "http://localhost:8888/mapviewer/omserver";

  static final Dimension IMAGE = new Dimension(650, 650);

  /**
   * Unlike Runnable, it may throw checked exceptions, which onEdt hands back to its caller.
   */
  interface Action {
    void run() throws Exception;
  }

  /** Thrown by System.exit while exitStatus watches. */
  static class Exit extends Error {
    final int status;

    Exit(int status) {
      this.status = status;
    }
  }

  static String dbUrl(String database) {
    // DB_CLOSE_DELAY=-1 keeps each named in-memory database until the JVM ends, so its data
    // outlives every connection. NON_KEYWORDS=CONSTRAINT lets a column named CONSTRAINT parse in
    // Oracle mode.
    return "jdbc:h2:mem:" + database + ";MODE=Oracle;NON_KEYWORDS=CONSTRAINT;DB_CLOSE_DELAY=-1;"
        + "INIT=RUNSCRIPT FROM 'stubs/sample_network.sql'";
  }

  /** The database's open sessions, the one that counts them included. */
  static int sessions(String database) throws Exception {
    // Opening this connection adds a session of its own, so the count is always at least one.
    try (Connection conn = DriverManager.getConnection(dbUrl(database), USER, USER);
         ResultSet rset = conn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
      rset.next();
      return rset.getInt(1);
    }
  }

  /** The program's window, as LODViewer.main opens it with these values. */
  static LODViewer start(String database) throws Exception {
    // The one-element array lets the lambda hand the viewer out, and onEdt returns only after the
    // constructor has finished.
    LODViewer[] viewer = new LODViewer[1];
    // The numbers from 4 onwards are the same ones that controller passes by default, so a viewer
    // and a controller start with equal settings.
    onEdt(() -> viewer[0] = new LODViewer(dbUrl(database), USER, USER, "SAMPLE_NET", MAP_URL, USER, "",
                                          IMAGE, 4, 5000, 4, 1.0, 1, 1L, 6L, 105L, 0.5, 110L, 0.5, 5, 2000));
    return viewer[0];
  }

  /** A controller as LODViewer makes it, with the network chosen as Analyze chooses it. */
  static NetworkController controller(String database, String network) throws Exception {
    return controller(database, network, 5000, 4, 1.0);
  }

  /** The same, with LODViewer's A* values (-costThreshold, -numHighLevelNeighbors, -costMultiplier). */
  static NetworkController controller(String database, String network, double costThreshold,
                                      int numHighLevelNeighbors, double costMultiplier) throws Exception {
    NetworkController controller = new NetworkController(new JPanel());
    controller.init(dbUrl(database), USER, USER, network, MAP_URL, USER, "", IMAGE, 4, costThreshold,
                    numHighLevelNeighbors, costMultiplier, 1, 1L, 6L, 105L, 0.5, 110L, 0.5, 5, 2000);
    controller.getContext().refreshDataSource(dbUrl(database), USER, USER, network, MAP_URL, USER, "", IMAGE, 4);
    return controller;
  }

  static void onEdt(Action action) throws Exception {
    Exception[] failure = new Exception[1];
    // invokeAndWait blocks until the action ends and throws an Error when it is called on the
    // event thread itself. An exception is kept in failure and rethrown below. An Error from the
    // action instead reaches invokeAndWait, which wraps it in an InvocationTargetException.
    SwingUtilities.invokeAndWait(() -> {
      try {
        action.run();
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
  }

  static <T extends Component> List<T> all(Container root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    // Depth-first, in component order. A match that is itself a container is searched as well, so
    // nested matches follow their parent in the list.
    for (Component child : root.getComponents()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof Container) {
        found.addAll(all((Container) child, type));
      }
    }
    return found;
  }

  static AbstractButton button(Container root, String text) {
    for (AbstractButton button : all(root, AbstractButton.class)) {
      // The first button in tree order wins. A button with null text never matches, because equals
      // is called on the wanted text.
      if (text.equals(button.getText())) {
        return button;
      }
    }
    throw new AssertionError("no button " + text);
  }

  /** The field or list to the right of the label. */
  static <T extends Component> T beside(Container root, String label, Class<T> type) {
    for (JLabel each : all(root, JLabel.class)) {
      // The label is matched by prefix, so "Cost" also matches a label "Cost threshold", and the
      // first such label in tree order wins.
      if (each.getText().startsWith(label)) {
        Container row = each.getParent();
        // The loop stops one short of the row's end, so a label that is last in its row is passed
        // over and the search moves on to later labels.
        for (int i = 0; i < row.getComponentCount() - 1; i++) {
          if (row.getComponent(i) == each) {
            // type.cast throws ClassCastException when the next component in the row is not of the
            // wanted type.
            return type.cast(row.getComponent(i + 1));
          }
        }
      }
    }
    throw new AssertionError("no label " + label);
  }

  /** Runs the action on the event thread and answers the message dialog it opens. */
  static String dialogAfter(Action action) throws Exception {
    // invokeLater, not invokeAndWait: a modal dialog blocks the action until it closes, so this
    // thread must stay free to find and close it. An exception from the action is rethrown on the
    // event thread, not here, and the caller sees only "no dialog".
    SwingUtilities.invokeLater(() -> {
      try {
        action.run();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // Polls every 50 ms, 400 times, so it gives up after about 20 seconds.
    for (int wait = 0; wait < 400; wait++) {
      for (Window window : Window.getWindows()) {
        List<JOptionPane> panes = window instanceof JDialog && window.isShowing()
            ? all(window, JOptionPane.class) : new ArrayList<JOptionPane>();
        if (!panes.isEmpty()) {
          // Disposing the dialog on the event thread ends its modal wait, so the action's call
          // that showed it returns.
          onEdt(window::dispose);
          // Lets the action finish what it does after the dialog.
          onEdt(() -> { });
          // The pane still holds its message after the dialog is disposed. A null message comes
          // back as the text "null".
          return String.valueOf(panes.get(0).getMessage());
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog");
  }

  /** Loses the field's focus as a user's tab would, for the program's own checks. */
  static void focusLost(Component field) {
    for (FocusListener listener : field.getFocusListeners()) {
      // Calls the listeners directly instead of moving real focus, which would need a focused
      // window. Listeners whose class is in a javax package are skipped, so only the program's own
      // checks run.
      if (!listener.getClass().getName().startsWith("javax")) {
        listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
      }
    }
  }

  /** The status that the action passes to System.exit. */
  static int exitStatus(Action action) throws Exception {
    SecurityManager previous = System.getSecurityManager();
    // Needs a JVM that still lets a security manager be installed. Exit extends Error, so the
    // program's catch (Exception) blocks do not swallow it on its way out.
    System.setSecurityManager(new SecurityManager() {
      // Allows everything else, including the call in finally that puts the previous manager back.
      public void checkPermission(Permission permission) {
      }

      public void checkExit(int status) {
        throw new Exit(status);
      }
    });
    try {
      action.run();
      // An Exit is caught only when System.exit runs on this thread, inside action.run. A call on
      // another thread throws Exit there, and this one fails with "no exit".
      throw new AssertionError("no exit");
    } catch (Exit exit) {
      return exit.status;
    } finally {
      System.setSecurityManager(previous);
    }
  }

  /**
   * Each sub-path of a result text as "cost start-end links", such as "2800.00 0.000-1.000 101 103".
   */
  static List<String> paths(String resultText) {
    List<String> paths = new ArrayList<String>();
    // For example, "cost 2800.00, from node 1 at 0.000 to node 3 at 1.000" followed by a line "
    // Links: 101 103" gives "2800.00 0.000-1.000 101 103". The last group stops at the line's end,
    // because "." matches no newline.
    Matcher matcher = Pattern.compile("cost (\\S+), from node \\d+ at (\\S+) to node \\d+ at (\\S+)\\n *Links: (.*)")
        .matcher(resultText);
    while (matcher.find()) {
      paths.add(matcher.group(1) + " " + matcher.group(2) + "-" + matcher.group(3) + " " + matcher.group(4));
    }
    return paths;
  }

  static void closeWindows() throws Exception {
    // Runs on the event thread so that disposal does not race events already queued for these
    // windows.
    onEdt(() -> {
      for (Window window : Window.getWindows()) {
        window.dispose();
      }
    });
  }
}
