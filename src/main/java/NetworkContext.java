/*
 * Holds the settings for one stored network and one map-rendering client, runs a chosen network
 * analysis, and keeps the text and image results for a caller to read. Callers set query fields
 * through the setters, then call analyze(). It switches on the operation code, calls the network
 * analyst, and appends readable output to resultText. For spatial networks it also reads path
 * geometries and draws them through MapViewer into resultImage. The constructor only stores
 * parameters and loads constraints, so networkReader and analyst exist only after
 * refreshDataSource has run. Zoom and pan redraw the features already on the map and track the
 * visible extent in currentMapMBR.
 */
import java.awt.Dimension;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.jdbc.pool.OracleDataSource;
import oracle.lbs.mapclient.MapViewer;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.MBR;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.GeodeticCostFunction;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LinkLevelSelector;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.SpatialSubPath;
import oracle.spatial.network.lod.config.CachingPolicy;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.network.lod.config.LODConfig;
import oracle.spatial.network.lod.util.LODTimer;
import oracle.spatial.network.lod.util.PrintUtility;
import oracle.spatial.util.Logger;

/**
 * This is a simple network context for performing network analysis.
 * It does not support concurrent callers accessing the same instance of this class.
 *
 * Analyze results can be retrieved after calling the analyze() method, which can throw an exception if data
 * source is bad or analysis parameters are bad.  Retrieved results:
 * 1. result image, if the network is spatial;
 * 2. result text, ie performance information, network analysis results
 */
public class NetworkContext {

  /**
   * Used only while loading constraints: a constraint that fails to rebuild is logged as a
   * warning, and a failure of the whole query is logged as an error.
   */
  private static Logger logger = Logger.getLogger(NetworkContext.class.getName());

  /**
   * Lowest link level: used for the node, link and partition counts and the caching policy in
   * readNetworkInfo, and always accepted by isLinkLevelExists.
   */
  private static final int MIN_LINK_LEVEL = 1;

  /**
   * Prefixes every timing line written by appendPerformanceInfo, so timings stand out from the
   * analysis output.
   */
  private static final String INDENT = "    ";
  /**
   * Named MapViewer styles passed when features are added: paths, start and end markers, partition
   * rectangles and their labels.
   */
  private static final String pathStyle = "L.DPH";
  private static final String startNodeStyle = "M.Green Star";
  private static final String endNodeStyle = "M.CIRCLE";
  private static final String mbrStyle = "L.FERRY";
  private static final String mbrLabelStyle = "T.PARK NAME";
  private static final String nodeLabelStyle = "T.CITY NAME";

  /**
   * Operation codes read by the switch in analyze(); any other value runs no analysis and leaves
   * subPaths null.
   */
  public static final int ANALYSIS_SHORTEST_PATH = 1;
  public static final int ANALYSIS_SHORTEST_PATH_ASTAR = 2;
  public static final int ANALYSIS_NEAREST_NEIGHBORS = 3;
  public static final int ANALYSIS_NEAREST_REACHING_NEIGHBORS = 4;
  public static final int ANALYSIS_WITHIN_COST = 5;
  public static final int ANALYSIS_WITHIN_REACHING_COST = 6;
  public static final int ANALYSIS_TRACE_OUT = 7;
  public static final int ANALYSIS_TRACE_IN = 8;

  /** The JDBC url. */
  private String dbUrl;
  /** The network owner username. */
  private String dbUser;
  /** The network owner password. */
  private String dbPassword;
  /** The name of the network to use. */
  private String networkName;
  /** The global logging level. */
  private int logLevel = 4;
  /** Only valid for A* */
  private double costThreshold = 5000;
  /** Only valid for A* */
  private int numHighLevelNeighbors = 4;
  /** Only valid for A* */
  private double costMultiplier = 1.0;

  /**
   * Query inputs written by the setters and read by analyze(). A node id of -1 makes analyze use
   * the matching link id and percentage pair instead.
   */
  private int operation;
  private int linkLevel;
  private long startNodeId;
  private long endNodeId;
  private long startLinkId;
  private long endLinkId;
  private double startPercentage;
  private double endPercentage;
  private int numNeighbors;
  private double withinCost;

  /**
   * Validation flags that callers raise with the set*Error methods and clear with resetErrors;
   * inside this class they are only read back by the has*Error getters.
   */
  private boolean linkLevelError = false;
  private boolean startNodeError = false;
  private boolean endNodeError = false;
  private boolean numberOfNeighborsError = false;
  private boolean costError = false;

  /**
   * Both results are rebuilt by analyze(), which resets them at entry; zoom and pan also replace
   * resultImage.
   */
  private Image resultImage;
  private String resultText = "";
  /** Map populated by readPartitionMBRs() method. */
  private Map<Integer, JGeometry> partitionMBRs;
  /** Partition image is lazy loaded and refreshed only when data source is refreshed. */
  private Image partitionImage;
  /**
   * Null means not read yet; getNetworkInfo fills it on first access, and cleanNetworkInfo forces
   * a re-read.
   */
  private LinkedHashMap<String, String> networkInfo = null;

  /**
   * Assigned only in setNetworkConnectors, so analyze, readNetworkInfo, readPartitionMBRs and the
   * existence checks need refreshDataSource to have run first.
   */
  private NetworkAnalyst analyst;
  private NetworkIO networkReader;
  /**
   * Reused across data source refreshes; features added to it stay until the removeAll calls in
   * the image builders.
   */
  private MapViewer mv;
  /**
   * currentMapMBR is the square extent [xmin, ymin, xmax, ymax] last sent to MapViewer;
   * analysisMBR is the last result box after its 1.2 margin.
   */
  private double[] currentMapMBR = null;
  private double[] analysisMBR = null;
  /** Map of constraints retrieved from the network database. */
  private HashMap<String, LODNetworkConstraint> constraintMap;
  /** User chosen constraint name. */
  private String constraintName = null;

  /**
   * Does not open the network reader or analyst; only the constraint lookup touches the database
   * here, through its own short-lived connection.
   */
  public NetworkContext(String dbUrl, String dbUser, String dbPassword, String networkName,
                        String mvServiceUrl, String mvDataSourceName, String mvBaseMapName,
                        Dimension imageDimension, int logLevel,
                        double costThreshold, int numHighLevelNeighbors, double costMultiplier) {
    setDataSourceParameters(dbUrl, dbUser, dbPassword, networkName,
                            mvServiceUrl, mvDataSourceName, mvBaseMapName, imageDimension, 
                            logLevel, costThreshold, numHighLevelNeighbors, costMultiplier);
    // Always a non-null map, even if the query fails, so analyze() can look up constraintName
    // without a null check.
    this.constraintMap = getNetworkConstraintsFromDB();
  }

  public void refreshDataSource(String dbUrl, String dbUser, String dbPassword, String networkName,
                                String mvServiceUrl, String mvDataSourceName, String mvBaseMapName,
                                Dimension imageDimension, int logLevel) throws Exception {
    // Must run before setDataSourceParameters, because it compares the new arguments with the old
    // field values that the next call overwrites.
    cleanAnalysisResults(dbUrl, dbUser, dbPassword, networkName);
    // reset data source parameters
    setDataSourceParameters(dbUrl, dbUser, dbPassword, networkName,
                            mvServiceUrl, mvDataSourceName, mvBaseMapName, imageDimension, 
                            logLevel, this.costThreshold, this.numHighLevelNeighbors, this.costMultiplier);
    // Replaces the reader and analyst so later analyses use the new connection and network name;
    // the A* tuning values carry over unchanged.
    setNetworkConnectors();
    constraintMap = getNetworkConstraintsFromDB();
  }

  /**
   * Discard the cached network information so that it is re-read on the next access.
   */
  public void cleanNetworkInfo() {
    networkInfo = null;
  }

  /**
   * If data source is changed, meaning new network, different DB string etc., then previous
   * analysis results are invalid, and will be set to null. If only map service URL or instance string is
   * changed, results are valid.
   */
  public void cleanAnalysisResults(String dbUrl, String dbUser, String dbPassword, String networkName) {
    // Comparisons ignore case, and a null argument counts as a change. A URL differing only in
    // letter case keeps the results; a new network name clears them.
    if (dbUrl == null || !dbUrl.equalsIgnoreCase(this.dbUrl) ||
        dbUser == null || !dbUser.equalsIgnoreCase(this.dbUser) ||
        dbPassword == null || !dbPassword.equalsIgnoreCase(this.dbPassword) ||
        networkName == null || !networkName.equalsIgnoreCase(this.networkName)) {
      resultImage = null;
      resultText = null;

      // Clearing partitionImage is what lets readPartitionMBRs load partitions again for the new
      // source.
      partitionMBRs = null;
      partitionImage = null;
    }
  }

  /**
   * Copies all settings into fields and updates the reused MapViewer in place, rather than
   * building a new one when one exists.
   */
  private void setDataSourceParameters(String dbUrl, String dbUser, String dbPassword, String networkName,
                                       String mvServiceUrl, String mvDataSourceName, String mvBaseMapName,
                                       Dimension imageDimension, int logLevel,
                                       double costThreshold, int numHighLevelNeighbors, double costMultiplier) {
    this.dbUrl = dbUrl;
    this.dbUser = dbUser;
    this.dbPassword = dbPassword;
    this.networkName = networkName;
    this.logLevel = logLevel;
    // Static call, so the level applies across the logging library and not only to this instance.
    Logger.setGlobalLevel(logLevel);

    this.costThreshold = costThreshold;
    this.numHighLevelNeighbors = numHighLevelNeighbors;
    this.costMultiplier = costMultiplier;

    // The URL is compared ignoring case, so a new URL that differs only in case leaves the old URL
    // in place.
    if (mv == null) {
      mv = new MapViewer(mvServiceUrl);
    } else if (!mv.getServiceURL().equalsIgnoreCase(mvServiceUrl)) {
      mv.setServiceURL(mvServiceUrl);
    }
    mv.setDataSourceName(mvDataSourceName);
    mv.setImageFormat(9);
    mv.setDeviceSize(imageDimension);
    // A null base map name keeps whatever base map was set before.
    if (mvBaseMapName != null) {
      mv.setBaseMapName(mvBaseMapName);
    }
  }

  /**
   * Old network reader and analysis connectors will be replaced.
   */
  private void setNetworkConnectors() throws Exception {
    // Opens a fresh connection for the cached reader each time; the analyst is built on that
    // reader, so the two are always replaced together.
    networkReader = LODNetworkManager.getCachedNetworkIO(getConnection(),
                                                         networkName,
                                                         networkName, null);
    analyst = LODNetworkManager.getNetworkAnalyst(networkReader);
  }

  /**
   * Builds a new data source per call and returns an open connection that the caller must close.
   */
  private Connection getConnection() throws SQLException {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL(dbUrl);
    ds.setUser(dbUser);
    ds.setPassword(dbPassword);

    return ds.getConnection();
  }

  /**
   * Retrieve network constraints from database.
   * Log error and ignore those network constraints that cannot be rebuilt.
   */
  public HashMap<String, LODNetworkConstraint> getNetworkConstraintsFromDB() {
    // Keys are "owner:constraint". Rows with a null constraint are skipped, and a row whose object
    // fails to rebuild is logged and skipped. If the query itself fails, the entries gathered so
    // far are returned.
    HashMap<String, LODNetworkConstraint> constraintMap = new HashMap<String, LODNetworkConstraint>();
    Connection conn = null;
    Statement constraintStmt = null;
    ResultSet constraintRset = null;

    try {
      conn = this.getConnection();
      if (conn == null)
        return constraintMap;

      String constraint = null;
      String owner = null;

      String indexConstraintSql =
        "SELECT  owner, class_name, constraint  " +
        "FROM  all_sdo_network_constraints ";

      constraintStmt = conn.createStatement();
      constraintRset = constraintStmt.executeQuery(indexConstraintSql);
      while (constraintRset.next()) {
        owner = constraintRset.getString(1);
        constraint = constraintRset.getString(3);
        if (constraint == null) continue;
        
        // For owner NET and constraint C1 the key is "NET:C1"; callers pass this same form to
        // setConstraintName.
        String key = owner + ":" + constraint;

        try {
          Object constraintObj = NetworkManager.readNetworkConstraintObject(conn, key);
          // Only objects of the LOD constraint type are kept; any other rebuilt object is silently
          // dropped.
          if (constraintObj != null && constraintObj instanceof LODNetworkConstraint) {
            constraintMap.put(key, (LODNetworkConstraint) constraintObj);
          }
        } catch (Exception e) {
          logger.warn(e);
        }
      }
    } catch (Exception e) {
      logger.error(e);
    } finally {
      // Closes statement, result set and connection on every path; close errors are swallowed so
      // they cannot hide the returned map.
      try {
        if (constraintStmt != null) {
          constraintStmt.close();
          constraintStmt = null;
        }
        if (constraintRset != null){
          constraintRset.close();
          constraintRset = null;
        }
        if (conn != null) {
          conn.close();
        }
      } catch (Exception innerE) {
        // ignore and do nothing
      }
    }

    return constraintMap;
  }

  /**
   * Run the selected analysis operation and build the result text and, for spatial networks, the result image.
   * A node id of -1 means the point on a link (link id and percentage) is used instead.
   */
  public void analyze() throws Exception {
    // Clears the previous run first, so a failed analysis leaves no stale image or text from an
    // earlier one.
    resultImage = null;
    resultText = "";

    LogicalSubPath[] subPaths = null;
    LODTimer timer = new LODTimer();
    timer.startTotalTimer();
    // An unset or unknown constraint name yields null, which is passed to the analyst as no
    // constraint.
    LODNetworkConstraint constraint = this.constraintMap.get(this.constraintName);
    
    switch (operation) {
    case ANALYSIS_SHORTEST_PATH:
      LogicalSubPath path = null;

      // The two -1 checks choose one of four endpoint forms: node to node, node to point, point to
      // node, or point to point on a link at a percentage.
      if (startNodeId != -1L && endNodeId != -1L) {
        // from node to node
        appendResultText("Shortest Path from " + startNodeId + " to " + endNodeId + ": ");
        path = analyst.shortestPathDijkstra(new PointOnNet(startNodeId), new PointOnNet(endNodeId), linkLevel,
                                            constraint);
      } else if (startNodeId != -1L && endNodeId == -1L) {
        // from node to point
        appendResultText("Shortest Path from " + startNodeId + " to " + endPercentage + " on " + endLinkId + ": ");
        path = analyst.shortestPathDijkstra(new PointOnNet(startNodeId),
                                            new PointOnNet(endLinkId,endPercentage), linkLevel, constraint);
      } else if (startNodeId == -1L && endNodeId != -1L) {
        // from point to node
        appendResultText("Shortest Path from " + startPercentage + " on " + startLinkId + " to " + endNodeId + ": ");
        path = analyst.shortestPathDijkstra(new PointOnNet(startLinkId,startPercentage), new PointOnNet(endNodeId), linkLevel,
                                            constraint);
      } else {
        // from point to point
        appendResultText("Shortest Path from " + startPercentage + " on " + startLinkId + " to " +
          endPercentage + " on " + endLinkId + ": ");
        path = analyst.shortestPathDijkstra(new PointOnNet(startLinkId,startPercentage),
                                            new PointOnNet(endLinkId,endPercentage), linkLevel, constraint);
      }
      // A missing path throws with both endpoints in all three forms, so the caller sees which
      // inputs failed.
      if (path != null) {
        subPaths = new LogicalSubPath[1];
        subPaths[0] = path;
      } else {
        throw new Exception("Path does not exist " + startNodeId + ", " + startLinkId + ", " + startPercentage +
        "->" + endNodeId + ", " + endLinkId + ", " + endPercentage);
      }
      break;
    
    case ANALYSIS_SHORTEST_PATH_ASTAR:
      LogicalSubPath aStarPath = null;
      // Every A* branch uses the same geodetic cost function, built on the GEOMETRY name, for the
      // search heuristic and the level selector.
      GeodeticCostFunction costFunction = new GeodeticCostFunction("GEOMETRY", null, null);
      
      if (startNodeId != -1L && endNodeId != -1L) {
        // from node to node
        appendResultText("Shortest Path from " + startNodeId + " to " + endNodeId + ": ");
        // The dynamic level selector needs node ids and uses the threshold, neighbor count and
        // multiplier tuning fields; linkLevel is its starting level.
        LinkLevelSelector selector = analyst.getDynamicLinkLevelSelector(linkLevel, costFunction, costThreshold,
                                                                         startNodeId, endNodeId,
                                                                         numHighLevelNeighbors, costMultiplier);
        aStarPath = analyst.shortestPathAStar(new PointOnNet(startNodeId), new PointOnNet(endNodeId), constraint,
                                              costFunction, selector);
      } else if (startNodeId != -1L && endNodeId == -1L) {
        // from node to point
        appendResultText("Shortest Path from " + startNodeId + " to " + endPercentage + " on " + endLinkId + ": ");
        // The selector cannot take a point on a link, so it gets the end node of the target link,
        // while the search itself still ends at the exact point.
        LogicalLink link = this.networkReader.readLogicalLink(endLinkId, true);
        long endNode = link.getEndNodeId();
        
        LinkLevelSelector selector = analyst.getDynamicLinkLevelSelector(linkLevel, costFunction, costThreshold,
                                                                         startNodeId, endNode,
                                                                         numHighLevelNeighbors, costMultiplier);
        aStarPath = analyst.shortestPathAStar(new PointOnNet(startNodeId), new PointOnNet(endLinkId, endPercentage),
                                              constraint, costFunction, selector);
      } else if (startNodeId == -1L && endNodeId != -1L) {
        // from point to node
        appendResultText("Shortest Path from " + startPercentage + " on " + startLinkId + " to " + endNodeId + ": ");
        // For a point start, the selector gets the start node of the starting link; the search
        // still begins at the given percentage.
        LogicalLink link = this.networkReader.readLogicalLink(startLinkId, true);
        long startNode = link.getStartNodeId();
        
        LinkLevelSelector selector = analyst.getDynamicLinkLevelSelector(linkLevel, costFunction, costThreshold,
                                                                         startNode, endNodeId,
                                                                         numHighLevelNeighbors, costMultiplier);
        aStarPath = analyst.shortestPathAStar(new PointOnNet(startLinkId, startPercentage), new PointOnNet(endNodeId),
                                              constraint, costFunction, selector);
      } else {
        // from point to point
        appendResultText("Shortest Path from " + startPercentage + " on " + startLinkId + " to " +
                       endPercentage + " on " + endLinkId + ": ");
        // Both ends are points, so both are swapped for link nodes: the start link's start node
        // and the end link's end node.
        LogicalLink startlink = this.networkReader.readLogicalLink(startLinkId, true);
        long startNode = startlink.getStartNodeId();
        LogicalLink endlink = this.networkReader.readLogicalLink(endLinkId, true);
        long endNode = endlink.getEndNodeId();
        
        LinkLevelSelector selector = analyst.getDynamicLinkLevelSelector(linkLevel, costFunction, costThreshold,
                                                                         startNode, endNode,
                                                                         numHighLevelNeighbors, costMultiplier);
        aStarPath = analyst.shortestPathAStar(new PointOnNet(startLinkId,startPercentage), 
                                              new PointOnNet(endLinkId,endPercentage), constraint, costFunction, selector);
      }
      
      if (aStarPath != null) {
        subPaths = new LogicalSubPath[1];
        subPaths[0] = aStarPath;
      } else {
        throw new Exception("Path does not exist " + startNodeId + ", " + startLinkId + ", " + startPercentage +
        "->" + endNodeId + ", " + endLinkId + ", " + endPercentage);
      }
      
      break;
      
    // Neighbor and cost searches use only the start fields; the end node, link and percentage are
    // ignored.
    case ANALYSIS_NEAREST_NEIGHBORS:
      if (startNodeId != -1L) {
        appendResultText(numNeighbors + " Neartest Neighbors from " + startNodeId + ": ");
        subPaths = analyst.nearestNeighbors(new PointOnNet(startNodeId), numNeighbors, linkLevel, constraint, null);
      } else {
        appendResultText("Nearest Neighbors from " + startPercentage + " on " + startLinkId + ": ");
        subPaths = analyst.nearestNeighbors(new PointOnNet(startLinkId, startPercentage), numNeighbors, linkLevel,
                                            constraint, null);
      }
      break;
    case ANALYSIS_NEAREST_REACHING_NEIGHBORS:
      if (startNodeId != -1L) {
        appendResultText(numNeighbors + " Neartest Reaching Neighbors to " + startNodeId + ": ");
        subPaths = analyst.nearestReachingNeighbors(new PointOnNet(startNodeId), numNeighbors, linkLevel, 
                                                    constraint, null);
      } else {
        appendResultText("Nearest Reaching Neighbors to " + startPercentage + " on " + startLinkId + ": ");
        subPaths = analyst.nearestReachingNeighbors(new PointOnNet(startLinkId, startPercentage),
                                                    numNeighbors, linkLevel, constraint, null);
      }
      break;
    // withinCost is the cost limit here and for both trace operations below; the reaching variants
    // search toward the start point rather than away from it.
    case ANALYSIS_WITHIN_COST:
      if (startNodeId != -1L) {
        appendResultText("Nodes Within Cost " + withinCost + " from " + startNodeId + ": ");
        subPaths = analyst.withinCost(new PointOnNet(startNodeId), withinCost, linkLevel, constraint, null);
      } else {
        appendResultText("Nodes Within Cost " + withinCost + " from " + startPercentage + " on " +
                       startLinkId + ": ");
        subPaths = analyst.withinCost(new PointOnNet(startLinkId, startPercentage), withinCost, linkLevel,
                                      constraint, null);
      }
      break;
    case ANALYSIS_WITHIN_REACHING_COST:
      if (startNodeId != -1L) {
        appendResultText("Nodes Within Reaching Cost " + withinCost + " to " + startNodeId + ": ");
        subPaths = analyst.withinReachingCost(new PointOnNet(startNodeId), withinCost, linkLevel, 
                                              constraint, null);
      } else {
        appendResultText("Nodes Within Reaching Cost " + withinCost + " to " + startPercentage + " on " +
                       startLinkId + ": ");
        subPaths = analyst.withinReachingCost(new PointOnNet(startLinkId, startPercentage),
                                              withinCost, linkLevel, constraint, null);
      }
      break;
    case ANALYSIS_TRACE_OUT:
      if (startNodeId != -1L) {
        appendResultText("Nodes and Partial Links Within Cost " + withinCost + " from " + startNodeId + ": ");
        subPaths = analyst.traceOut(new PointOnNet(startNodeId),
                                           withinCost, linkLevel, constraint, null);
      } else {
        appendResultText("Nodes and Partial Links Within Cost " + withinCost + " from " + startPercentage + " on " +
                       startLinkId + ": ");
        subPaths = analyst.traceOut(new PointOnNet(startLinkId, startPercentage),
                                           withinCost, linkLevel, constraint, null);
      }
      break;
    case ANALYSIS_TRACE_IN:
      if (startNodeId != -1L) {
        appendResultText("Nodes and Partial Links Within Reaching Cost " + withinCost + " to " + startNodeId + ": ");
        subPaths = analyst.traceIn(new PointOnNet(startNodeId),
                                          withinCost, linkLevel, constraint, null);
      } else {
        appendResultText("Nodes and Partial Links Within Reaching Cost " + withinCost + " to " + startPercentage + " on " +
                       startLinkId + ": ");
        subPaths = analyst.traceIn(new PointOnNet(startLinkId, startPercentage),
                                          withinCost, linkLevel, constraint, null);
      }
      break;
    }
    // The total timer spans the whole switch, including the header text appended in each case.
    timer.stopTotalTimer();

    appendNewLine();
    appendNewLine();

    // The constraint line appears only when the name resolved to a stored constraint.
    if (constraint != null) {
      appendResultText("Constraint: " + this.constraintName);
      appendNewLine();
      appendNewLine();
    }

    // An unknown operation code leaves subPaths null, so no path text is written.
    if (subPaths != null) {
      appendSubPathText(subPaths);
    }

    appendNewLine();
    appendPerformanceInfo(timer.getTotalTime(), "Time to perform network analysis: ");
    appendNewLine();

    // Non-spatial networks get text only, and resultImage stays null from the reset at entry.
    if (isSpatialNetwork()) {
      // On a spatial network an unknown operation ends here with an exception, after the header
      // and timing text were already appended.
      if (subPaths == null) {
        throw new Exception("Paths are null!");
      }
      
      SpatialSubPath[] spathResults = readSpatialSubPaths(subPaths);
      computeResultImage(spathResults);
    }
  }

  public boolean isSpatialNetwork() {
    return networkReader.getNetworkMetadata().isSpatial();
  }

  /**
   * Produces INDENT + desc + " " + time, with no line break; callers add one when needed.
   */
  private void appendPerformanceInfo(double time, String desc) {
    resultText += INDENT + desc + " " + time;
  }

  private void appendResultText(String text) {
    resultText += text;
  }

  private void appendNewLine() {
    resultText += '\n';
  }

  /**
   * Captures PrintUtility output in memory and converts it with the platform default charset
   * before appending.
   */
  private void appendSubPathText(LogicalSubPath[] subPaths) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(os);
    PrintUtility.print(ps, subPaths, true, Integer.MAX_VALUE, 0);
    resultText += os.toString();
  }

  /**
   * Reads geometries for every logical sub path and records how long that read took in the result
   * text.
   */
  private SpatialSubPath[] readSpatialSubPaths(LogicalSubPath[] subPaths) throws Exception {
    LODTimer timer = new LODTimer();
    timer.startTotalTimer();

    SpatialSubPath[] paths = networkReader.readSpatialSubPaths(subPaths);

    timer.stopTotalTimer();
    appendPerformanceInfo(timer.getTotalTime(), "Time to retrieve spatial paths:");
    appendNewLine();

    return paths;
  }

  /**
   * Keeps the input indices, so geometries[i] matches paths[i] later; null paths leave null
   * entries.
   */
  private JGeometry[] getSubPathGeometries(SpatialSubPath[] paths) {
    JGeometry[] geometries = new JGeometry[paths.length];
    for (int i = 0; i < paths.length; i++) {
      if (paths[i] != null) {
        geometries[i] = paths[i].getGeometry();
      }
    }
    return geometries;
  }

  private void computeResultImage(SpatialSubPath[] paths) throws Exception {
    LODTimer timer = new LODTimer();
    timer.startTotalTimer();
    
    // clean map
    mv.removeAllPointFeatures();
    // Clears all three feature kinds so earlier results and partition rectangles do not carry into
    // this image.
    mv.removeAllLinearFeatures();
    mv.removeAllPolygonFeatures();

    JGeometry[] geometries = getSubPathGeometries(paths);

    double[] subPathMBR = computeResultMBR(geometries);
    // For a box [0, 0, 10, 4], zoomMBR with 1.2 widens it about the center (5, 2) to [-1, -0.4,
    // 11, 4.4].
    subPathMBR = zoomMBR(subPathMBR, 1.2);    // add some margin
    this.analysisMBR = subPathMBR;

    // With no non-null geometry the box is null, so MapViewer renders with no features at its
    // previous center and size.
    if (subPathMBR != null) {
      // center image on path MBR plus some margin
      double[] mapMBR = setMapCenterAndSize(subPathMBR);
      this.currentMapMBR = mapMBR;

      // If any partition MBRs is already loaded, add visible partition MBRs to the map
      if (partitionMBRs != null) {
        // Partition rectangles are drawn only when already loaded, and only those meeting the
        // visible square.
        addVisiblePartitionMBRs(mapMBR);
      }

      // plot paths
      for (int i = 0; i < geometries.length; i++) {
        if (geometries[i] != null) {
          mv.addLinearFeature(geometries[i].getOrdinatesArray(), geometries[i].getSRID(),
                              pathStyle, null, null);
        }
      }

      // plot start and end points
      for (int i = 0; i < geometries.length; i++) {
        if (geometries[i] != null) {
          double[] point = geometries[i].getFirstPoint();
          LogicalSubPath logicalPath = paths[i];
          // A start percentage of 0 means the path begins on a node, so the marker shows that
          // node's id; otherwise the label is empty.
          if (logicalPath != null && logicalPath.getStartPercentage() == 0) {
            mv.addPointFeature(point[0], point[1], geometries[i].getSRID(),
                               startNodeStyle, Long.toString(logicalPath.getReferencePath().getStartNodeId()),
                               nodeLabelStyle, null);
          } else {
            mv.addPointFeature(point[0], point[1], geometries[i].getSRID(),
                               startNodeStyle, "", nodeLabelStyle, null);
          }

          point = geometries[i].getLastPoint();
          // An end percentage of 1 means the path ends on a node, so its id labels the end marker.
          if (logicalPath != null && logicalPath.getEndPercentage() == 1) {
            mv.addPointFeature(point[0], point[1], geometries[i].getSRID(),
                               endNodeStyle, Long.toString(logicalPath.getReferencePath().getEndNodeId()),
                               nodeLabelStyle, null);
          } else {
            mv.addPointFeature(point[0], point[1], geometries[i].getSRID(),
                               endNodeStyle, "", nodeLabelStyle, null);
          }
        }
      }
    }

    mv.run();
    resultImage = mv.getGeneratedMapImage();

    timer.stopTotalTimer();
    appendPerformanceInfo(timer.getTotalTime(), "Time for MapViewer to compute result image:");
    appendNewLine();
  }

  /**
   * Produces [min ordinates..., max ordinates...]. Dim comes from the first non-null geometry, and
   * each later MBR widens the box per axis. Boxes [0,0,2,2] and [1,-1,3,1] give [0,-1,3,2]. The
   * first geometry's MBR array becomes the result, and it is updated in place.
   */
  private double[] computeResultMBR(JGeometry[] geometries) {
    double[] mbr = null;
    int dim = -1;

    // An empty array gives null, and so does an array holding only nulls, since mbr is never set.
    if (geometries.length == 0) {
      return null;
    }
    for (int i = 0; i < geometries.length; i++) {
      if ( geometries[i] != null ) {
        double[] geomMBR = geometries[i].getMBR();
        if ( mbr == null ) {
          mbr = geomMBR;
          dim = geometries[i].getDimensions();
        } else {
          for ( int j = 0; j < dim; j++ ) {
            mbr[j] = (geomMBR[j] < mbr[j] ? geomMBR[j] : mbr[j]);
          }
          for ( int j = 0; j < dim; j++ ) {
            mbr[dim+j] = (geomMBR[dim+j] > mbr[dim+j] ? geomMBR[dim+j] : mbr[dim+j]);
          }
        }
      }
    }

    return mbr;
  }

  /**
   * Read MBRs of spatial partitions.
   */
  public void readPartitionMBRs(int schemeId) throws Exception {
    // Reads only while partitionImage is null, so later calls ignore a new schemeId until
    // cleanAnalysisResults clears the image.
    if (this.partitionImage == null) {
      this.partitionMBRs = networkReader.readSpatialPartitionMBRs(schemeId);
      computePartitionImage();
    }
  }

  /** Same semantics as computeResultImage() plus it must be called after readPartitionMBRs() */
  private void computePartitionImage() throws Exception {
    // Nothing to draw for an empty or unread map, so partitionImage stays null and the next
    // readPartitionMBRs call reads again.
    if (partitionMBRs == null || partitionMBRs.size() == 0) {
      return;
    }
    LODTimer timer = new LODTimer();
    timer.startTotalTimer();
    
    // clean map
    mv.removeAllPointFeatures();
    mv.removeAllLinearFeatures();
    mv.removeAllPolygonFeatures();

    // The array is sized to the map, so toArray fills it in place, in the map's iteration order.
    JGeometry[] geometries = new JGeometry[partitionMBRs.size()];
    geometries = partitionMBRs.values().toArray(geometries);

    double[] mbr = computeResultMBR(geometries);
    if (mbr != null) {
      double[] mapMBR = setMapCenterAndSize(mbr);
      this.currentMapMBR = mapMBR;

      // The view is fitted to all partitions, so every rectangle normally falls inside it and gets
      // drawn.
      addVisiblePartitionMBRs(mapMBR);
    }

    mv.run();
    partitionImage = mv.getGeneratedMapImage();

    timer.stopTotalTimer();
  }

  /**
   * Draws each partition whose rectangle meets the given extent; the rectangle ordinates are read
   * as [xmin, ymin, xmax, ymax].
   */
  private void addVisiblePartitionMBRs(double[] mapMBR) {
    for (int partitionId : partitionMBRs.keySet()) {
      JGeometry geometry = partitionMBRs.get(partitionId);
      if (intersect(geometry.getOrdinatesArray(), mapMBR)) {
        addPartitionMBR(partitionId, geometry);
      }
    }
  }

  /**
   * Two boxes meet unless one lies wholly to one side of the other. For [0,0,2,2] against
   * [1,1,5,5] none of the four tests hold, so the result is true. Touching edges also count, since
   * the tests are strict.
   */
  private boolean intersect(double[] mbr1, double[] mbr2) {
    // currently assume they are MBRs, not general geometries;
    // also assume both are 2D geometries
    boolean leftOfWindow = (mbr1[2] < mbr2[0]);
    boolean rightOfWindow  = (mbr1[0] > mbr2[2]);
    boolean belowWindow = (mbr1[3] < mbr2[1]);
    boolean aboveWindow = (mbr1[1] > mbr2[3]);

    if (rightOfWindow || leftOfWindow || aboveWindow || belowWindow) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Converts the rectangle to a closed ring and adds it as one polygon element, labelled with the
   * partition id.
   */
  private void addPartitionMBR(int partitionId, JGeometry mbr) {
    JGeometry mbrPolygon = rectangleToPolygon(mbr);
    double[] points = mbrPolygon.getOrdinatesArray();
    double[][] polygonElemInfo = new double[1][points.length];
    polygonElemInfo[0] = points;

    mv.addPolygonFeature(polygonElemInfo, mbrPolygon.getSRID(),
                         mbrStyle, String.valueOf(partitionId), mbrLabelStyle, false);
  }

  /**
   * From [xmin, ymin, xmax, ymax], the ring is (xmin,ymin), (xmax,ymin), (xmax,ymax), (xmin,ymax),
   * then back to (xmin,ymin).
   */
  private JGeometry rectangleToPolygon(JGeometry rectangle) {
    // walk the four rectangle corners and close the ring at the first corner
    double[] coords = new double[10];
    double[] ordinates = rectangle.getOrdinatesArray();
    coords[0] = ordinates[0];
    coords[1] = ordinates[1];
    coords[2] = ordinates[2];
    coords[3] = ordinates[1];
    coords[4] = ordinates[2];
    coords[5] = ordinates[3];
    coords[6] = ordinates[0];
    coords[7] = ordinates[3];
    coords[8] = ordinates[0];
    coords[9] = ordinates[1];

    // Two ordinates per vertex; the rectangle's SRID is kept so the polygon lines up with the map.
    return JGeometry.createLinearPolygon(coords, 2, rectangle.getSRID());
  }

  /**
   * Use the MBR as the map center and at the MBR's longer side's length be the size in MapViewer.
   * No attempt to force the given mbr to have the same aspect ratio as the map image.
   */
  private double[] setMapCenterAndSize(double[] mbr) {
    // Null input leaves MapViewer unchanged and returns null, which zoom and pan then store as the
    // current extent.
    if (mbr == null) {
      return null;
    }

    double zoomRatio = 1.0;
    // The max corner starts at index length/2, so 2D boxes [minX, minY, maxX, maxY] and longer
    // boxes both find maxX and maxY.
    int dimensions = mbr.length/2;
    double minX = mbr[0];
    double minY = mbr[1];
    double maxX = mbr[dimensions];
    double maxY = mbr[dimensions+1];
    double centerX = (minX + maxX)/2;
    double centerY = (minY + maxY)/2;
    // For [0, 0, 10, 4], the center is (5, 2) and the size is 10, the longer side.
    double size = zoomRatio * Math.max(Math.abs(maxX-minX), Math.abs(maxY-minY));
    mv.setCenterAndSize(centerX, centerY, size);

    // Returns the square that was shown, half the size on each side of the center. For the example
    // above that is [0, -3, 10, 7].
    size = size/2;
    return new double[] {centerX-size, centerY-size, centerX+size, centerY+size};
  }

  /**
   * Lays out the low corner ordinates, then the high corner ordinates, matching the box layout
   * used by computeResultMBR.
   */
  private double[] mbrCoords(MBR mbr) {
    int dims = mbr.getNoOfDims();
    double[] coords = new double[dims*2];
    double[] low = mbr.getLow().getOrd();
    for (int i = 0; i < dims; i++) {
      coords[i] = low[i];
    }
    double[] high = mbr.getHigh().getOrd();
    for (int i = 0; i < dims; i++) {
      coords[i+dims] = high[i];
    }

    return coords;
  }

  /**
   * Read information of the network being analyzed.
   * May raise exception due to connection problem.
   */
  public void readNetworkInfo() throws Exception {
    // The map is assigned before any read. If a read fails partway, the partly filled map stays in
    // place, and getNetworkInfo returns it without retrying.
    networkInfo = new LinkedHashMap<String, String>();
    NetworkMetadata nmd = networkReader.getNetworkMetadata();

    // Counts come from the lowest link level, the same level whose caching policy is reported
    // below.
    networkInfo.put("Number Of Nodes", String.valueOf(networkReader.readNumberOfNodes(MIN_LINK_LEVEL)));
    networkInfo.put("Number Of Links", String.valueOf(networkReader.readNumberOfLinks(MIN_LINK_LEVEL)));
    networkInfo.put("Number Of Partitions", String.valueOf(networkReader.readNumberOfPartitions(MIN_LINK_LEVEL)));

    networkInfo.put("Node Table Name", nmd.getNodeGeomMetadata().getTableName(true));
    networkInfo.put("Link Table Name", nmd.getLinkGeomMetadata().getTableName(true));
    networkInfo.put("Partition Table Name", nmd.getPartitionTableName(true));
    networkInfo.put("Partition BLOB Table Name", nmd.getPartitionBlobTableName(true));

    // Configuration is looked up by network name, so it reflects the network set in the last
    // refresh.
    LODConfig lodConfig = ConfigManager.getConfigManager().getConfig(networkName);
    CachingPolicy cache = (CachingPolicy)lodConfig.getCachingPolicies().get(MIN_LINK_LEVEL);
    networkInfo.put("Cache Size", cache.getMaxNumberOfNodes() + " nodes");

    boolean readFromBlob = lodConfig.isReadFromBlob();
    networkInfo.put("Load From BLOB?", String.valueOf(readFromBlob));

    // resident partitions
    StringBuffer buffer = new StringBuffer();
    // Joins resident partition ids with ", ", so [3, 7, 9] becomes "3, 7, 9", and an empty array
    // gives an empty string.
    int[] partitionArray = cache.getResidentPartitionArray();
    if ( partitionArray.length > 0 ) {
      buffer.append(partitionArray[0]);
      for ( int i = 1; i < partitionArray.length; i++ ) {
        buffer.append(", ").append(partitionArray[i]);
      }
    }
    networkInfo.put("Resident Partitions", buffer.toString());
  }

  public void setLinkLevel(int linkLevel) {
    this.linkLevel = linkLevel;
  }

  public void setStartNodeId(long startNodeId) {
    this.startNodeId = startNodeId;
  }

  public void setEndNodeId(long endNodeId) {
    this.endNodeId = endNodeId;
  }

  public void setStartLinkId(long startLinkId) {
    this.startLinkId = startLinkId;
  }

  public void setEndLinkId(long endLinkId) {
    this.endLinkId = endLinkId;
  }

  public void setStartPercentage(double startPercentage) {
    this.startPercentage = startPercentage;
  }

  public void setEndPercentage(double endPercentage) {
    this.endPercentage = endPercentage;
  }

  public void setNumNeighbors(int numNeighbors) {
    this.numNeighbors = numNeighbors;
  }

  public void setWithinCost(double withinCost) {
    this.withinCost = withinCost;
  }

  public void setOperation(int operation) {
    this.operation = operation;
  }
  
  public void setConstraintName(String constraintName) {
    this.constraintName = constraintName;
  }

  public String getDatabaseUrl() {
    return dbUrl;
  }

  public String getDatabaseUser() {
    return dbUser;
  }

  public String getDatabasePassword() {
    return dbPassword;
  }

  public String getNetworkName() {
    return networkName;
  }

  public int getOperation() {
    return operation;
  }

  public int getLinkLevel() {
    return linkLevel;
  }

  public long getStartNodeId() {
    return startNodeId;
  }

  public long getEndNodeId() {
    return endNodeId;
  }

  public long getStartLinkId() {
    return startLinkId;
  }

  public long getEndLinkId() {
    return endLinkId;
  }

  public double getStartPercentage() {
    return startPercentage;
  }

  public double getEndPercentage() {
    return endPercentage;
  }

  public int getNumNeighbors() {
    return numNeighbors;
  }

  public double getWithinCost() {
    return withinCost;
  }

  public Image getResultImage() {
    return resultImage;
  }

  public String getResultText() {
    return resultText;
  }

  public String getMvServiceUrl() {
    return mv.getServiceURL();
  }

  public String getMvDataSourceName() {
    return mv.getDataSourceName();
  }

  public String getMvBaseMapName() {
    return mv.getBaseMapName();
  }

  public Dimension getImageDimension() {
    return mv.getDeviceSize();
  }
    
  public Image getPartitionImage() {
    return partitionImage;
  }
  
  public LODNetworkConstraint getNetworkConstraint() {
    return this.constraintMap.get(this.constraintName);
  }

  /**
   * Reads on first access and after cleanNetworkInfo. A failure is only printed, so the result can
   * be null or partly filled.
   */
  public LinkedHashMap<String, String> getNetworkInfo() {
    // read network info lazily from the network reader
    if (networkInfo == null) {
      try {
        readNetworkInfo();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return networkInfo;
  }
  
  /**
   * Get the map extent that is currently being viewed.
   */
  public double[] getCurrentMapMBR() {
    return this.currentMapMBR;
  }
  
  /**
   * Get the MBR of last analysis result.
   */
  public double[] getAnalysisResultMBR() {
    return this.analysisMBR;
  }

  /**
   * Renders the features already on the map for the new extent. A null box keeps the old view, but
   * it sets currentMapMBR to null, which makes later pans do nothing.
   */
  public void mvZoomRequest(double[] zoomMBR) throws Exception {
    this.currentMapMBR = setMapCenterAndSize(zoomMBR);
    mv.run();
    resultImage = mv.getGeneratedMapImage();
  }
  
  /**
   * Moves the view so its center lands on targetCenter at the same size. For [0, 0, 10, 10] and
   * target (8, 5), the shift is (+3, 0), giving [3, 0, 13, 10].
   */
  public void mvPanRequest(double[] targetCenter) throws Exception {
    double[] currMBR = getCurrentMapMBR();
    if (currMBR == null) return;
    
    double centerX = (currMBR[0] + currMBR[2])/2;
    double centerY = (currMBR[1] + currMBR[3])/2;
    double newCenterX = targetCenter[0];
    double newCenterY = targetCenter[1];
    
    // Edits the array held in currentMapMBR in place before the field is replaced by the new
    // square.
    currMBR[0] = currMBR[0] + newCenterX - centerX;
    currMBR[1] = currMBR[1] + newCenterY - centerY;
    currMBR[2] = currMBR[2] + newCenterX - centerX;
    currMBR[3] = currMBR[3] + newCenterY - centerY;
    
    this.currentMapMBR = setMapCenterAndSize(currMBR);
    mv.run();
    resultImage = mv.getGeneratedMapImage();
  }
  
  /**
   * Zoom in or out by some ratio, keeping the original center
   * @param mapMBR - <xmin, ymin, xmax, ymax>
   * @param ratio - ratio applied to both width and height
   * @return - zoomed <xmin, ymin, xmax, ymax>, or null if mapMBR is null or the ratio is negative
   */
  private double[] zoomMBR(double[] mapMBR, double ratio) {
    // Scales width and height about the center. For [0, 0, 10, 4] and ratio 1.2 this gives [-1,
    // -0.4, 11, 4.4]; a ratio below 1 shrinks the box.
    if (mapMBR == null || ratio < 0) {
      return null;
    }
    else {
      double[] zoomedMBR = new double[4];

      double width = mapMBR[2] - mapMBR[0];
      double height = mapMBR[3] - mapMBR[1];
      double centerX = (mapMBR[0] +  mapMBR[2])/2;
      double centerY = (mapMBR[1] +  mapMBR[3])/2;

      zoomedMBR[0] = centerX - ratio * width * 0.5;
      zoomedMBR[2] = centerX + ratio * width * 0.5;
      zoomedMBR[1] = centerY - ratio * height * 0.5;
      zoomedMBR[3] = centerY + ratio * height * 0.5;

      return zoomedMBR;
    }
  }
  
  //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
  // the following functions are used for validating inputs
  //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
  
  public boolean isNodeExists(long nodeId) {
    // Any read failure is printed and reported as false, so a connection problem looks the same as
    // a missing node.
    boolean exists = false;
    try {
      LogicalNode node = networkReader.readLogicalNode(nodeId, false);
      if (node != null) {
        exists = true;
      }        
    } catch (Exception e) {
       e.printStackTrace();
    }
    
    return exists;
  }
  
  /**
   * Same contract as isNodeExists: true only when the link reads back non-null, and false on any
   * exception.
   */
  public boolean isLinkExists(long linkId) {
    boolean exists = false;
    try {
      LogicalLink link = networkReader.readLogicalLink(linkId, false);
      if (link != null) {
        exists = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return exists;
  }
  
  public boolean isLinkLevelExists(int linkLevel) {
    boolean exists = false;

    // Levels 0 and MIN_LINK_LEVEL pass without touching the database; any other level must not
    // exceed the network's maximum link level.
    if (linkLevel == 0 || linkLevel == MIN_LINK_LEVEL) return true;
    
    try {
      if (linkLevel <= networkReader.readMaximumLinkLevel()) {
        exists = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return exists;
  }
  
  /**
   * Clears all five validation flags, so callers can re-validate a new set of inputs from a clean
   * state.
   */
  public void resetErrors(){
    linkLevelError = false;
    startNodeError = false;
    endNodeError = false;
    costError = false;
    numberOfNeighborsError = false;
  }
  
  public void setStartNodeError() {
    this.startNodeError = true;
  }
  
  public void setLinkLevelError() {
    this.linkLevelError = true;
  }
  
  public void setEndNodeError() {
    this.endNodeError = true;
  }
  
  public void setWithinCostError() {
    this.costError = true;
  }
  
  public void setNumNeighborsError() {
    this.numberOfNeighborsError = true;
  }
  
  public boolean hasStartNodeError() {
    return this.startNodeError;
  }
  
  public boolean hasLinkLevelError() {
    return this.linkLevelError;
  }
  
  public boolean hasEndNodeError() {
    return this.endNodeError;
  }
  
  public boolean hasWithinCostError() {
    return this.costError;
  }
  
  public boolean hasNumNeighborsError() {
    return this.numberOfNeighborsError;
  }
  
  /**
   * Returns the live map held by this context, so changes made through it affect later constraint
   * lookups.
   */
  public HashMap<String, LODNetworkConstraint> getConstraintMap() {
    return this.constraintMap;
  }
  
}
