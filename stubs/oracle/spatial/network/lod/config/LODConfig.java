/*
 * Stand-in for the vendor's network configuration: caching policies by link level, and whether
 * partitions are read from their BLOB table.
 */
package oracle.spatial.network.lod.config;

import java.util.Map;

public class LODConfig {

  private final Map<Integer, CachingPolicy> cachingPolicies;
  private final boolean readFromBlob;

  public LODConfig(Map<Integer, CachingPolicy> cachingPolicies, boolean readFromBlob) {
    this.cachingPolicies = cachingPolicies;
    this.readFromBlob = readFromBlob;
  }

  public Map<Integer, CachingPolicy> getCachingPolicies() {
    return cachingPolicies;
  }

  public boolean isReadFromBlob() {
    return readFromBlob;
  }
}
