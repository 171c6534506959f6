/*
 * Coordinates the demo's views around one shared NetworkContext: init builds the context from the
 * startup settings, creates the data source and analysis panels and loads the network
 * configuration. The display methods swap which panel fills the root container, while result text
 * and network info open in separate windows created on demand and reused until closed. Panels call
 * back here for the context and for view changes.
 */
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import oracle.spatial.network.lod.LODNetworkManager;

public class NetworkController
{

  /**
   * Class.getResourceAsStream resolves this name relative to the class's package, which for a
   * class in no package is the classpath root.
   */
  private static final String configXmlFile = "LODConfigs.xml";

  private NetworkContext context = null;

  private AnalysisPanel analysisPanel = null;

  private DataSourcePanel dsPanel  = null;

  private JFrame resultTextFrame = null;

  private ResultTextPanel resultTextPanel = null;

  private JFrame networkInfoFrame  = null;

  private NetworkInfoPanel networkInfoPanel = null;

  private JComponent rootContainer;

  public NetworkController(JComponent rootContainer) {

    this.rootContainer = rootContainer;

  }

  public void init(String databaseUrl, String databaseUser,
		   String databasePassword, String networkName,
		   String mvServiceUrl, String mvDataSourceName,
		   String mvBaseMapName, Dimension imgDim, int logLevel, double costThreshold, int numHighLevelNeighbors, double costMultiplier,
                   int linkLevel, long startNodeId, long endNodeId,
                   long startLinkId, double startPercentage, long endLinkId,
                   double endPercentage, int numNeighbors,
                   double withinCost) throws Exception {

    context = new NetworkContext(databaseUrl, databaseUser,
			         databasePassword, networkName,
                                 mvServiceUrl, mvDataSourceName, mvBaseMapName, imgDim, logLevel, costThreshold, numHighLevelNeighbors, 
                                 costMultiplier);

    // Shortest path is the starting operation; the setters below fill in its start and end points
    // and the other analysis parameters.
    context.setOperation(NetworkContext.ANALYSIS_SHORTEST_PATH);

    context.setLinkLevel(linkLevel);

    context.setStartNodeId(startNodeId);

    context.setEndNodeId(endNodeId);

    context.setStartLinkId(startLinkId);

    context.setStartPercentage(startPercentage);

    context.setEndLinkId(endLinkId);

    context.setEndPercentage(endPercentage);

    context.setNumNeighbors(numNeighbors);

    context.setWithinCost(withinCost);

    // The context must exist before these panels are built, since DataSourcePanel reads its
    // initial field values from getContext in its constructor.
    dsPanel = new DataSourcePanel(this);

    analysisPanel = new AnalysisPanel(this);
    

   reloadConfig();


 }

  /**
   * try-with-resources closes the stream even when loadConfig throws, in which case
   * cleanNetworkInfo is skipped.
   */
  public void reloadConfig() throws Exception {

    try (InputStream in = NetworkController.class.getResourceAsStream(configXmlFile)) {

      LODNetworkManager.getConfigManager().loadConfig(in);
    }

    context.cleanNetworkInfo();

  }

  public void displayAnalysisPanel() {

    // Changing the children of a visible container neither lays it out nor redraws it, hence
    // revalidate and repaint after the swap.
    rootContainer.removeAll();

    rootContainer.add(analysisPanel);

    analysisPanel.refresh();

    rootContainer.revalidate();

    rootContainer.repaint();

  }

  public void displayDataSourcePanel() {

    rootContainer.removeAll();

    rootContainer.add(dsPanel);

    rootContainer.revalidate();

    rootContainer.repaint();

  }

  public void repaintAnalysisResult() {

    analysisPanel.repaintResult();

  }

  public void repaintPartitionMBRs() {

    analysisPanel.repaintPartitionMBRs();

  }

  public void showResultText()

  {

    // A null panel means no open frame. The close listener resets it to null, so the next call
    // builds a new frame. Closing disposes of the old one.
    if (resultTextPanel == null)

    {
      resultTextFrame = new JFrame("Result Text");

      resultTextFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

      resultTextFrame.setLocation(700, 350);

      resultTextPanel = new ResultTextPanel(this);

      JScrollPane scrollPane = new JScrollPane(resultTextPanel);

      scrollPane.setPreferredSize(new Dimension(430, 430));

      resultTextFrame.getContentPane().add(scrollPane);

      resultTextFrame.pack();

      resultTextFrame.setVisible(true);

      resultTextFrame.addWindowListener(new WindowAdapter()

      {
        public void windowClosing(WindowEvent e)

        {
          resultTextPanel = null;
        }

      }

    );

  }

  else

  {
    resultTextFrame.toFront();

    resultTextPanel.refresh();
  }

 }

 public void showNetworkInfo()

 {

   // Same reuse pattern as showResultText, with its own frame, panel and close listener.
   if (networkInfoPanel == null)

   {
     networkInfoFrame = new JFrame("Network Info");

     networkInfoFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

     networkInfoFrame.setLocation(700, 0);

     networkInfoPanel = new NetworkInfoPanel(this);

     JScrollPane scrollPane = new JScrollPane(networkInfoPanel);

     scrollPane.setPreferredSize(new Dimension(530, 300));

     networkInfoFrame.getContentPane().add(scrollPane);

     networkInfoFrame.pack();

     networkInfoFrame.setVisible(true);

     networkInfoFrame.addWindowListener(new WindowAdapter()

     {
       public void windowClosing(WindowEvent e)

       {
         networkInfoPanel = null;
       }

     }

   );

  }

  else

  {
    networkInfoFrame.toFront();

    networkInfoPanel.refresh();
  }

 }

 /**
  * dispose does not fire windowClosing, so the listener would not reset the panel; clearing it
  * here makes the next showNetworkInfo build a new window.
  */
 public void closeNetworkInfo()

 {

   if (networkInfoFrame != null)

   {
     networkInfoPanel = null;

     networkInfoFrame.dispose();
   }

 }

  public NetworkContext getContext() {

    return context;
  }


  public void updateConstraintNames() {

    // The check covers calls made before init has created the analysis panel.
    if (analysisPanel != null) {

      analysisPanel.updateConstraintNames(context);

      analysisPanel.refresh();
    }

  }

}
