/*
 * Starts the demo: main sets defaults for database, network, MapViewer and analysis settings,
 * overrides them from command-line flag and value pairs, and hands them all to the constructor.
 * The constructor builds a scrollable window, gives its root panel to a NetworkController that
 * stores these settings in the shared context, and shows the data source form first.
 */
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class LODViewer
{

  /**
   * Preferred size of the scroll pane that wraps every view the controller shows.
   */
  private static final Dimension scrollPaneDim = new Dimension(690, 850);

  /**
   * Image size passed to the context; no flag changes it, though the data source form lets the
   * user edit width and height.
   */
  private static final Dimension imageDim = new Dimension(650, 650);

  JFrame frame = new JFrame("Network Demo");

  NetworkController controller;

  public static void main(String[] args) throws Exception

  {

    // set default values

    String dbUrl = "jdbc:oracle:thin:@localhost:1521:orcl";

    String dbUser = "mdnetwork";

    String dbPassword = "YOUR_DB_PASSWORD";

    String networkName = "HILLSBOROUGH_NETWORK";

    // No option overrides logLevel.
    int logLevel = 4;

    double costThreshold = 5000.0;

    int numHighLevelNeighbors = 4;

    double costMultiplier = 1.0;

    String mvServiceUrl = "http://localhost:8888/mapviewer/omserver";

    String mvDataSourceName = "mdnetwork";

    String mvBaseMapName = "";

    int linkLevel = 1;

    long startNodeId = 2000L;

    long endNodeId = 6700L;

    long startLinkId = 145490829L;

    long endLinkId = 145475140L;

    double startPercentage = 0.5;

    double endPercentage = 0.2;

    int numNeighbors = 100;

    double withinCost = 2000;

    // Flags match case-insensitively and each reads its value from the next token, so "-startNode
    // 10 -endNode 20" sets startNodeId to 10 and endNodeId to 20. The index advances by one, so
    // value tokens are also tested as flags, and unknown tokens are ignored. A flag as the last
    // token throws ArrayIndexOutOfBoundsException, and a non-numeric value for a numeric flag
    // throws NumberFormatException out of main.
    for (int i = 0; i < args.length; i++)
    {

      if (args[i].equalsIgnoreCase("-dbUrl"))
      {
        dbUrl = args[i + 1];
      }
      else if (args[i].equalsIgnoreCase("-dbUser"))
      {
        dbUser = args[i + 1];
      }
      else if (args[i].equalsIgnoreCase("-dbPassword"))
      {
        dbPassword = args[i + 1];
      }
      else if (args[i].equalsIgnoreCase("-network"))
      {
        networkName = args[i + 1];

      }
      else if (args[i].equalsIgnoreCase("-linkLevel"))
      { // link level

        linkLevel = Integer.parseInt(args[i + 1]);

      }
      else if (args[i].equalsIgnoreCase("-startNode"))
      {
        // start node, for shortest path

        startNodeId = Long.parseLong(args[i + 1]);

      }
      else if (args[i].equalsIgnoreCase("-endNode"))
      {

        // end node, for shortest path

        endNodeId = Long.parseLong(args[i + 1]);

      }
      else if (args[i].equalsIgnoreCase("-startLink"))
      {

        startLinkId = Long.parseLong(args[i + 1]);

      }
      else if (args[i].equalsIgnoreCase("-endLink"))
      {

        endLinkId = Long.parseLong(args[i + 1]);

      }
      else if (args[i].equalsIgnoreCase("-startPercentage"))
      {
        // start percentage, a value from 0 - 1

        startPercentage = Double.parseDouble(args[i + 1]);

      }
      else if (args[i].equalsIgnoreCase("-endPercentage"))
      {
        // end percentage, a value from 0 - 1

        endPercentage = Double.parseDouble(args[i + 1]);

      }
      else if (args[i].equalsIgnoreCase("-numNeighbors"))
      {
        // number of nearest neighbor nodes

        numNeighbors = Integer.parseInt(args[i + 1]);

      }
      else if (args[i].equalsIgnoreCase("-cost"))
      {
        // cost within which nodes are to be included

        withinCost = Double.parseDouble(args[i + 1]);

      }
      else if (args[i].equalsIgnoreCase("-mvServiceUrl"))
      {
        // MapViewer service URL

        mvServiceUrl = args[i + 1];

      }
      else if (args[i].equalsIgnoreCase("-mvDataSourceName"))
      {
        // MapViewer data source name

        mvDataSourceName = args[i + 1];

      }
      else if (args[i].equalsIgnoreCase("-mvBaseMapName"))
      {
        // MapViewer base map

        mvBaseMapName = args[i + 1];

      }
      else if (args[i].equalsIgnoreCase("-costThreshold"))
      {

        costThreshold = Double.parseDouble(args[i + 1]);

      }
      else if (args[i].equalsIgnoreCase("-numHighLevelNeighbors"))
      {

        numHighLevelNeighbors = Integer.parseInt(args[i + 1]);

      }
      else if (args[i].equalsIgnoreCase("-costMultiplier"))
      {

        costMultiplier = Double.parseDouble(args[i + 1]);

      }
    }

    // Argument order must match the constructor, where startLinkId and startPercentage come before
    // endLinkId.
    new LODViewer(dbUrl, dbUser, dbPassword, networkName, mvServiceUrl,
                  mvDataSourceName, mvBaseMapName, imageDim, logLevel,
                  costThreshold, numHighLevelNeighbors, costMultiplier, linkLevel,
                  startNodeId, endNodeId, startLinkId, startPercentage, endLinkId,
                  endPercentage, numNeighbors, withinCost);

  }

  public LODViewer(String dbUrl, String dbUser, String dbPassword,
                String networkName, String mvServiceUrl, String mvDataSourceName,
                String mvBaseMapName, Dimension imageDim, int logLevel, double costThreshold, 
                int numHighLevelNeighbors, double costMultiplier,
                int linkLevel, long startNodeId, long endNodeId, long startLinkId,
                double startPercentage, long endLinkId, double endPercentage,
                int numNeighbors, double withinCost) throws Exception

  {

    // Closing the main window ends the JVM, taking any result or network info windows with it.
    frame.addWindowListener(new WindowAdapter()

    {
      public void windowClosing(WindowEvent e)
      {
        System.exit(0);
      }
    }

   );

   JPanel rootPanel = new JPanel();

   JScrollPane scrollPane = new JScrollPane(rootPanel);

   scrollPane.setPreferredSize(scrollPaneDim);

   frame.getContentPane().add(scrollPane);

   // The controller swaps its views inside rootPanel, so the frame and scroll pane stay in place
   // while the content changes.
   controller = new NetworkController(rootPanel);

   // init must come before displayDataSourcePanel, because init creates the panel that call adds.
   controller.init(dbUrl, dbUser, dbPassword,
                   networkName, mvServiceUrl, mvDataSourceName,
                   mvBaseMapName, imageDim, logLevel, costThreshold, numHighLevelNeighbors,
	           costMultiplier, linkLevel, startNodeId, endNodeId,
                   startLinkId, startPercentage, endLinkId, endPercentage,
                   numNeighbors, withinCost);

    controller.displayDataSourcePanel();

    // pack sizes the frame from the scroll pane's preferred size before it is shown.
    frame.pack();

    frame.setVisible(true);

 }

}
