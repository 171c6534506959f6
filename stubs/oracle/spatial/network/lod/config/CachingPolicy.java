/*
 * Stand-in for the vendor's caching policy of one link level: the most nodes to cache and the
 * partitions kept in memory.
 */
package oracle.spatial.network.lod.config;

public class CachingPolicy {

  private final int maxNumberOfNodes;
  private final int[] residentPartitions;

  public CachingPolicy(int maxNumberOfNodes, int[] residentPartitions) {
    this.maxNumberOfNodes = maxNumberOfNodes;
    this.residentPartitions = residentPartitions;
  }

  public int getMaxNumberOfNodes() {
    return maxNumberOfNodes;
  }

  public int[] getResidentPartitionArray() {
    return residentPartitions;
  }
}
