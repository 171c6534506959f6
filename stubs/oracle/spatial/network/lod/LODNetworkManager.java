/*
 * Stand-in for the vendor's network manager: makes the network reader and analyst and gives the
 * configuration manager.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;

import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.network.lod.config.LODConfig;

public class LODNetworkManager {

  /**
   * Reads the whole network into memory at once (see NetworkIO), so this stand-in needs no cache
   * name and no configuration of its own.
   */
  public static NetworkIO getCachedNetworkIO(Connection conn, String cacheName, String networkName,
                                             LODConfig config) throws Exception {
    return new NetworkIO(conn, networkName);
  }

  public static NetworkAnalyst getNetworkAnalyst(NetworkIO networkIO) {
    return new NetworkAnalyst(networkIO);
  }

  public static ConfigManager getConfigManager() {
    return ConfigManager.getConfigManager();
  }
}
