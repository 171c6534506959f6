/*
 * Collects database and MapViewer connection settings in a form and, through four buttons,
 * validates them, reloads configuration, exits, or writes them into the shared context and
 * switches to the analysis view. Network names come from a database query and fill the combo box
 * behind a placeholder at index 0, and the chosen name is found again by its text after each
 * reload. Every connection check builds a fresh database connection and MapViewer request from the
 * current field text, and failures reach the user as dialogs.
 */
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import oracle.jdbc.pool.OracleDataSource;
import oracle.lbs.mapclient.MapViewer;
import oracle.spatial.util.Logger;

public class DataSourcePanel extends JPanel  implements ActionListener
{

  private static Logger logger = Logger.getLogger(DataSourcePanel.class.getName());

  private static final Dimension dsPanelDim = new Dimension(650, 370);

  /**
   * getLogLevel maps these by index, so the order here must match its cases.
   */
  private static final String[] logLevelOptions =
    {"FATAL", "ERROR", "WARN", "INF0", "DEBUG", "FINEST"};

  // Database Connection Parameters

  private JTextField databaseUrlField;

  private JTextField databaseUserField;

  private JPasswordField databasePasswordField;

  private JComboBox networkNameComboBox;

  private JComboBox logLevelDropdown;


  // MapViewer Parameters

  private JTextField mvServiceUrlField;

  private JTextField mvDataSourceNameField;

  private JTextField mvBaseMapNameField;

  private JTextField imageWidthField;

  private JTextField imageHeightField;

  // Buttons

  private JButton submitButton;

  private JButton configButton;

  private JButton validateButton;

  private JButton exitButton;

  // Panels

  private JPanel fieldPanel;

  private JPanel buttonPanel;

  // Controller

  private NetworkController controller;


  // Methods

  public DataSourcePanel(NetworkController controller) {

    this.setPreferredSize(dsPanelDim);

    this.controller = controller;

    NetworkContext context = controller.getContext();

    // Panels setting
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    fieldPanel = new JPanel();

    this.add(fieldPanel);

    buttonPanel = new JPanel();

    this.add(buttonPanel);

    // Database Connection Parameters

    fieldPanel.add(new JLabel("Network Connection Parameters..."));

    fieldPanel.add(new JLabel(""));

    fieldPanel.add(new JLabel("Network Database URL"));

    databaseUrlField = new JTextField(context.getDatabaseUrl());

    fieldPanel.add(databaseUrlField);

   // The grid places components row by row, two per row: the 26 labels and fields added here fill
   // 13 of the 14 rows, each label beside its field, and the empty labels pad the heading rows.
   // Setting the layout after some adds still works because the grid arranges children only when
   // the panel is laid out.
   fieldPanel.setLayout(new GridLayout(14,2));

    fieldPanel.add(new JLabel("Network Database User"));

    databaseUserField = new JTextField(context.getDatabaseUser());

    fieldPanel.add(databaseUserField);

    fieldPanel.add(new JLabel("Network Database Password"));

    databasePasswordField = new JPasswordField(context.getDatabasePassword());

    fieldPanel.add(databasePasswordField);

    fieldPanel.add(new JLabel("Network Name"));

    networkNameComboBox = new JComboBox();

    networkNameComboBox.addItem("Load Network Names...");

    fieldPanel.add(networkNameComboBox);

    fieldPanel.add(new JLabel("Log Level"));

    logLevelDropdown = new JComboBox(logLevelOptions);

    // Index 3 is the default; getLogLevel turns it into 4, the same default level LODViewer passes
    // in.
    logLevelDropdown.setSelectedIndex(3);

    fieldPanel.add(logLevelDropdown);

    fieldPanel.add(new JLabel(""));

    fieldPanel.add(new JLabel(""));

    // MapViewer Parameters

    fieldPanel.add(new JLabel("MapViewer Parameters..."));

    fieldPanel.add(new JLabel(""));

    fieldPanel.add(new JLabel("Map Viewer Service URL"));

    mvServiceUrlField = new JTextField(context.getMvServiceUrl());

    fieldPanel.add(mvServiceUrlField);

    fieldPanel.add(new JLabel("Map Viewer Data Source Name"));

    mvDataSourceNameField = new JTextField(context.getMvDataSourceName());

    fieldPanel.add(mvDataSourceNameField);

    fieldPanel.add(new JLabel("Map Viewer Base Map"));

    mvBaseMapNameField = new JTextField(context.getMvBaseMapName());

    fieldPanel.add(mvBaseMapNameField);

    fieldPanel.add(new JLabel("Image Width"));

    imageWidthField = new JTextField(String.valueOf((int)context.getImageDimension().getWidth()));

    fieldPanel.add(imageWidthField);

    fieldPanel.add(new JLabel("Image Height"));

    imageHeightField = new JTextField(String.valueOf((int)context.getImageDimension().getHeight()));

    fieldPanel.add(imageHeightField);


    // Buttons

    buttonPanel.setLayout(new GridLayout(1, 2));

    submitButton = new JButton("Analyze");

    submitButton.addActionListener(this);

    submitButton.setActionCommand("ToAnalysis");

    buttonPanel.add(submitButton);

    configButton = new JButton("Configure");

    configButton.addActionListener(this);

    configButton.setActionCommand("config");

    buttonPanel.add(configButton);

    validateButton = new JButton("Validate Connection");

    validateButton.addActionListener(this);

    validateButton.setActionCommand("validate");

    buttonPanel.add(validateButton);

    exitButton = new JButton("Exit");

    exitButton.addActionListener(this);

    exitButton.setActionCommand("exit");

    buttonPanel.add(exitButton);


     // Reload the network names when the first entry is selected
     networkNameComboBox.addActionListener(new ActionListener(){
                 public void actionPerformed(ActionEvent e) {
                   if (networkNameComboBox.getSelectedIndex() == 0)
                     loadNetworkNamesToComboBox();
                 }
           }
      );
  }

  /**
   * Each button lands here. The analyze path checks both connections, requires a selected network,
   * writes the fields into the context, refreshes constraint names and only then swaps views; an
   * exception at any step stops the sequence and becomes an error dialog.
   */
  public void actionPerformed(ActionEvent event) {

    try
    {
      if ("ToAnalysis".equals(event.getActionCommand()))
      {

        checkConnection();

        // getNetworkName reloads the combo box from the database before it answers, and
        // refreshDataSource below calls it again.
        if (getNetworkName() == null)
        {
          JOptionPane.showMessageDialog(this, "No Network Selected",
                                        "data source Error",
                                        JOptionPane.ERROR_MESSAGE);
          return;
        }

        refreshDataSource();

        controller.updateConstraintNames();

        doToAnalysis();

      }
      else if ("config".equals(event.getActionCommand()))
      {
        doConfig();
      }
      else if ("validate".equals(event.getActionCommand()))
      {
        checkConnection();
        JOptionPane.showMessageDialog(this, "Connection validated",
                                      "Info",
                                      JOptionPane.INFORMATION_MESSAGE);
      }
      else if ("exit".equals(event.getActionCommand()))
      {
        System.exit(0);
      }

    }
    catch (Exception e)
    {

      e.printStackTrace();

      String message = e.getMessage();

      // Some exceptions carry no message, so the class name is shown instead of an empty dialog.
      if (message == null || message.equals(""))
        message = e.getClass().getName();

      JOptionPane.showMessageDialog(this, message, "Data source Error",
                                    JOptionPane.ERROR_MESSAGE);

    }

  }


  /**
   * Width and height go through Integer.valueOf, so "650" becomes 650 while "abc" or an empty
   * field throws NumberFormatException, which actionPerformed shows as a dialog before the view
   * changes.
   */
  private void refreshDataSource() throws Exception

  {

    NetworkContext context = controller.getContext();

    // For example DEBUG at index 4 gives 3.
    int logLevel = getLogLevel(logLevelDropdown.getSelectedIndex());

    context.refreshDataSource(databaseUrlField.getText(),
                              databaseUserField.getText(),
                              new String(databasePasswordField.getPassword()),
		              getNetworkName(),
		              mvServiceUrlField.getText(),
                              mvDataSourceNameField.getText(),
                              mvBaseMapNameField.getText(),
                              new Dimension(Integer.valueOf(imageWidthField.
                                  getText()).intValue(),
                                            Integer.valueOf(imageHeightField.
                                                getText()).intValue()),
                              logLevel);

  }


  private void doToAnalysis()

  {

    controller.displayAnalysisPanel();
  }


  private void doConfig()

  {
    try
    {

      controller.reloadConfig();

      JOptionPane.showMessageDialog(this, "Configuration has been reloaded",
                                    "Info", JOptionPane.INFORMATION_MESSAGE);

      // Reached only if reloadConfig succeeded; its exception skips to the error dialog below.
      controller.getContext().cleanNetworkInfo();

    }
    catch (Exception e)
    {
      e.printStackTrace();
      String message = e.getMessage();

      if (message == null || message.equals(""))
        message = e.getClass().getName();

      JOptionPane.showMessageDialog(this, message, "Error",
                                    JOptionPane.ERROR_MESSAGE);
    }

  }


  private boolean getLoadFromBlob(int index)
  {

     switch (index)
     {
     case 0:
       return true;
     case 1:
       return false;
     default:
       return true;
     }

  }


  // Maps the log level dropdown index to the logger level value
  private int getLogLevel(int index)

  {

    // Cases follow the logLevelOptions order, FATAL giving 9 down to FINEST giving 0; any other
    // index, including -1 for no selection, falls back to 4, the same as index 3.
    switch (index)
    {

    case 0:
      return 9;

    case 1:
      return 7;

    case 2:
      return 5;

    case 3:
      return 4;

    case 4:
      return 3;

    case 5:
      return 0;

    default:
      return 4;
    }


  }

  /**
   * The reload replaces every item, so the previous choice is found again by name. The last
   * matching index wins. Returns null for the placeholder, for an empty list
   * (a failed load empties it) or for a name no longer present.
   */
  private String getNetworkName()  throws Exception
  {

    if (networkNameComboBox == null)
      return null;

    // Index and name are captured first because the reload removes every item and the old
    // selection is lost.
    int index = networkNameComboBox.getSelectedIndex();

    String name = (String)networkNameComboBox.getSelectedItem();

    loadNetworkNamesToComboBox();

    // Index 0 is the placeholder and -1 means nothing was selected; both give null, but only after
    // the reload has run.
    if (index <= 0)
      return null;

    int selected = 0;

    // The loop body is only the if statement; the selection below runs once, after the whole list
    // is scanned. If the old name is absent, selected stays 0 and the placeholder is chosen.
    for (int i=0; i< networkNameComboBox.getItemCount(); i++)

    if (name.equals(networkNameComboBox.getItemAt(i)))

       selected = i;

       networkNameComboBox.setSelectedIndex(selected);

      if (selected == 0)
      return null;
    else

      return (String)networkNameComboBox.getSelectedItem();

  }

  private void loadNetworkNamesToComboBox()

  {

    // Null means the query failed, while an empty array means it worked but found no networks.
    String[] networkNames = getNetworkNamesFromDB();

    if (networkNames != null) {

      networkNameComboBox.removeAllItems();

      // The placeholder goes in first so network names start at index 1; the selection listener
      // and getNetworkName rely on index 0 meaning no network.
      networkNameComboBox.addItem("Select/Reload Network");

      if (networkNameComboBox.getItemCount() > 1)
        return;

      for (int i=0; i< networkNames.length; i++)

        networkNameComboBox.addItem(networkNames[i]);

    } else {

      // The box is left empty, so getSelectedIndex returns -1 until the next successful load.
      if (networkNameComboBox != null)

        networkNameComboBox.removeAllItems();


      JOptionPane.showMessageDialog(this, "Network Names Loading Error, Check DB connection",
                                    "Data source Error", JOptionPane.ERROR_MESSAGE);
    }

  }

  /**
   * Returns the network names listed in the connected user's Oracle Spatial network metadata view,
   * in query order. Any Throwable, including a failed connection, yields null instead of an
   * exception.
   */
  private String[] getNetworkNamesFromDB()

  {

    Connection conn = null;

    Statement stmt = null;

    ResultSet rset = null;

    String[] networkNames = null;

    try
    {

      conn = getConnection();

      stmt = conn.createStatement();

      rset = stmt.executeQuery("SELECT network FROM user_sdo_network_metadata");


      ArrayList<String> networkList = new ArrayList<String>();

      while (rset.next()) {
        networkList.add(rset.getString(1));
      }

      networkNames = networkList.toArray(new String[0]);

    }
    catch (Throwable e)
    {
      networkNames = null;
    }
    finally
    {
      // Closing the statement also closes its result set under JDBC. If getConnection threw, stmt
      // and conn are still null and these empty catch blocks absorb the NullPointerException.
      try
      {
        stmt.close();
      }
      catch (Exception e)
      {
      }
      try
      {
        conn.close();
      }
      catch (Exception e)
      {
      }
    }

    return networkNames;

  }


 /**
  * Opens a database connection only as a test and closes it, then probes MapViewer; either failure
  * throws with a short fixed message.
  */
 private void checkConnection() throws Exception

  {

    Connection conn = getConnection();

    if (conn != null)

    conn.close();


    checkMapViewerConnection();

  }

  /**
   * Builds a new OracleDataSource from the field text on every call, so edits take effect at once.
   * The caller must close the returned connection. The cause is only logged; callers see just "DB
   * Connection Error".
   */
  private Connection getConnection() throws Exception

  {

    try
    {

      OracleDataSource ds = new OracleDataSource();

      ds.setURL(databaseUrlField.getText());

      ds.setUser(databaseUserField.getText());

      ds.setPassword(new String(databasePasswordField.getPassword()));

      return ds.getConnection();

    }
    catch (Exception e)
    {
      logger.error(e);
      throw new Exception("DB Connection Error");
    }

  }

  /**
   * Sends one MapViewer request using the entered service URL and data source name; any failure is
   * logged and rethrown with a fixed message, so the dialog never shows the cause.
   */
  private void checkMapViewerConnection()  throws Exception
  {

    try

    {
      MapViewer mapViewer = new MapViewer(mvServiceUrlField.getText());

      mapViewer.setDataSourceName(mvDataSourceNameField.getText());

      mapViewer.run();

    }

    catch (Exception e)

    {
      logger.error(e);
      throw new Exception("MapViewer Connection Error");
    }

  }

}
