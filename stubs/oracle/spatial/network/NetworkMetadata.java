/*
 * Stand-in for the vendor's network metadata: one row of user_sdo_network_metadata. A table name
 * asked for with the owner comes as OWNER.TABLE.
 */
package oracle.spatial.network;

public class NetworkMetadata {

  /** The metadata of a node or link table. */
  public class TableMetadata {

    private final String tableName;

    TableMetadata(String tableName) {
      this.tableName = tableName;
    }

    public String getTableName(boolean withOwner) {
      return qualify(tableName, withOwner);
    }
  }

  private final String owner;
  private final String category;
  private final TableMetadata nodeGeomMetadata;
  private final TableMetadata linkGeomMetadata;
  private final String partitionTableName;
  private final String partitionBlobTableName;

  public NetworkMetadata(String owner, String category, String nodeTableName, String linkTableName,
                         String partitionTableName, String partitionBlobTableName) {
    this.owner = owner;
    this.category = category;
    this.nodeGeomMetadata = new TableMetadata(nodeTableName);
    this.linkGeomMetadata = new TableMetadata(linkTableName);
    this.partitionTableName = partitionTableName;
    this.partitionBlobTableName = partitionBlobTableName;
  }

  public boolean isSpatial() {
    return "SPATIAL".equalsIgnoreCase(category);
  }

  public TableMetadata getNodeGeomMetadata() {
    return nodeGeomMetadata;
  }

  public TableMetadata getLinkGeomMetadata() {
    return linkGeomMetadata;
  }

  public String getPartitionTableName(boolean withOwner) {
    return qualify(partitionTableName, withOwner);
  }

  public String getPartitionBlobTableName(boolean withOwner) {
    return qualify(partitionBlobTableName, withOwner);
  }

  private String qualify(String tableName, boolean withOwner) {
    return (withOwner && tableName != null) ? owner + "." + tableName : tableName;
  }
}
