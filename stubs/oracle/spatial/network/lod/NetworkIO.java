/*
 * Stand-in for the vendor's network reader. It reads the network's row of
 * user_sdo_network_metadata and its node (node_id, x, y), link (link_id, start_node_id,
 * end_node_id, cost, link_level) and partition (node_id, partition_id, link_level) tables once,
 * holds them in memory and closes the connection.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;

public class NetworkIO {

  /** Node points are longitude and latitude. */
  private static final int SRID = 4326;

  private final NetworkMetadata metadata;
  private final Map<Long, LogicalNode> nodes = new HashMap<Long, LogicalNode>();
  private final Map<Long, LogicalLink> links = new HashMap<Long, LogicalLink>();
  private final Map<Long, List<LogicalLink>> outLinks = new HashMap<Long, List<LogicalLink>>();
  private final Map<Long, List<LogicalLink>> inLinks = new HashMap<Long, List<LogicalLink>>();
  /** Link level, then partition id, then the partition's node ids. */
  private final Map<Integer, Map<Integer, List<Long>>> partitions =
      new HashMap<Integer, Map<Integer, List<Long>>>();

  NetworkIO(Connection conn, String networkName) throws Exception {
    try {
      PreparedStatement stmt = conn.prepareStatement(
          "SELECT network_category, node_table_name, link_table_name, partition_table_name, " +
          "partition_blob_table_name FROM user_sdo_network_metadata WHERE network = ?");
      stmt.setString(1, networkName);
      ResultSet rset = stmt.executeQuery();
      if (!rset.next()) {
        throw new Exception("Network " + networkName + " not found");
      }
      metadata = new NetworkMetadata(conn.getMetaData().getUserName(), rset.getString(1),
                                     rset.getString(2), rset.getString(3), rset.getString(4),
                                     rset.getString(5));
      stmt.close();

      Statement read = conn.createStatement();
      rset = read.executeQuery("SELECT node_id, x, y FROM " +
                               metadata.getNodeGeomMetadata().getTableName(false));
      while (rset.next()) {
        double[] point = metadata.isSpatial() ? new double[] {rset.getDouble(2), rset.getDouble(3)} : null;
        nodes.put(rset.getLong(1), new LogicalNode(point));
      }
      rset = read.executeQuery("SELECT link_id, start_node_id, end_node_id, cost, link_level FROM " +
                               metadata.getLinkGeomMetadata().getTableName(false));
      while (rset.next()) {
        LogicalLink link = new LogicalLink(rset.getLong(1), rset.getLong(2), rset.getLong(3),
                                           rset.getDouble(4), rset.getInt(5));
        links.put(link.getId(), link);
        outLinks.computeIfAbsent(link.getStartNodeId(), id -> new ArrayList<LogicalLink>()).add(link);
        inLinks.computeIfAbsent(link.getEndNodeId(), id -> new ArrayList<LogicalLink>()).add(link);
      }
      rset = read.executeQuery("SELECT node_id, partition_id, link_level FROM " +
                               metadata.getPartitionTableName(false));
      while (rset.next()) {
        partitions.computeIfAbsent(rset.getInt(3), level -> new TreeMap<Integer, List<Long>>())
            .computeIfAbsent(rset.getInt(2), id -> new ArrayList<Long>()).add(rset.getLong(1));
      }
      read.close();
    } finally {
      conn.close();
    }
  }

  public NetworkMetadata getNetworkMetadata() {
    return metadata;
  }

  /**
   * The node, or null when the network has none of that id. The network is held in memory, so
   * the flag that asks for a fresh read changes nothing.
   */
  public LogicalNode readLogicalNode(long nodeId, boolean reload) {
    return nodes.get(nodeId);
  }

  /** The link, or null; the flag as in readLogicalNode. */
  public LogicalLink readLogicalLink(long linkId, boolean reload) {
    return links.get(linkId);
  }

  /** The nodes in the partitions of that link level. */
  public int readNumberOfNodes(int linkLevel) {
    int count = 0;
    for (List<Long> partition : partitionsOf(linkLevel).values()) {
      count += partition.size();
    }
    return count;
  }

  /** The links of that level or higher. */
  public int readNumberOfLinks(int linkLevel) {
    int count = 0;
    for (LogicalLink link : links.values()) {
      if (link.getLinkLevel() >= linkLevel) {
        count++;
      }
    }
    return count;
  }

  public int readNumberOfPartitions(int linkLevel) {
    return partitionsOf(linkLevel).size();
  }

  public int readMaximumLinkLevel() {
    int max = 0;
    for (LogicalLink link : links.values()) {
      max = Math.max(max, link.getLinkLevel());
    }
    return max;
  }

  List<LogicalLink> readOutLinks(long nodeId) {
    return outLinks.getOrDefault(nodeId, Collections.<LogicalLink>emptyList());
  }

  List<LogicalLink> readInLinks(long nodeId) {
    return inLinks.getOrDefault(nodeId, Collections.<LogicalLink>emptyList());
  }

  /**
   * Each sub-path's line through its nodes' points, beginning at its start fraction of the first
   * link and ending at its end fraction of the last one.
   */
  public SpatialSubPath[] readSpatialSubPaths(LogicalSubPath[] subPaths) {
    SpatialSubPath[] spatialPaths = new SpatialSubPath[subPaths.length];
    for (int i = 0; i < subPaths.length; i++) {
      LogicalPath path = subPaths[i].getReferencePath();
      List<LogicalLink> pathLinks = path.getLinks();
      long[] nodeIds = path.getNodeIds();
      double[] ordinates = new double[2 * Math.max(2, nodeIds.length)];
      for (int n = 0; n < ordinates.length / 2; n++) {
        double[] point = nodes.get(nodeIds[Math.min(n, nodeIds.length - 1)]).getPoint();
        ordinates[2 * n] = point[0];
        ordinates[2 * n + 1] = point[1];
      }
      if (!pathLinks.isEmpty()) {
        cut(ordinates, 0, pathLinks.get(0), subPaths[i].getStartPercentage());
        cut(ordinates, ordinates.length / 2 - 1, pathLinks.get(pathLinks.size() - 1),
            subPaths[i].getEndPercentage());
      }
      spatialPaths[i] = new SpatialSubPath(subPaths[i], new JGeometry(ordinates, 2, SRID));
    }
    return spatialPaths;
  }

  /** Puts the point at that fraction of the link into the line's point at that index. */
  private void cut(double[] ordinates, int index, LogicalLink link, double fraction) {
    double[] start = nodes.get(link.getStartNodeId()).getPoint();
    double[] end = nodes.get(link.getEndNodeId()).getPoint();
    ordinates[2 * index] = start[0] + fraction * (end[0] - start[0]);
    ordinates[2 * index + 1] = start[1] + fraction * (end[1] - start[1]);
  }

  /**
   * Each partition of that link level, by id, with the rectangle around its nodes' points.
   */
  public Map<Integer, JGeometry> readSpatialPartitionMBRs(int linkLevel) {
    Map<Integer, JGeometry> mbrs = new TreeMap<Integer, JGeometry>();
    for (Map.Entry<Integer, List<Long>> partition : partitionsOf(linkLevel).entrySet()) {
      double[] ordinates = new double[2 * partition.getValue().size()];
      for (int n = 0; n < partition.getValue().size(); n++) {
        System.arraycopy(nodes.get(partition.getValue().get(n)).getPoint(), 0, ordinates, 2 * n, 2);
      }
      mbrs.put(partition.getKey(), new JGeometry(new JGeometry(ordinates, 2, SRID).getMBR(), 2, SRID));
    }
    return mbrs;
  }

  private Map<Integer, List<Long>> partitionsOf(int linkLevel) {
    return partitions.getOrDefault(linkLevel, Collections.<Integer, List<Long>>emptyMap());
  }
}
