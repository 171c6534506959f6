/*
 * Stand-in for the vendor's configuration manager. It reads LODConfigs.xml:
 *
 *   <LODConfigs>
 *     <config readFromBlob="false">                  the default, without a network attribute
 *       <cachingPolicy linkLevel="1" maxNumberOfNodes="1000" residentPartitions="1 2"/>
 *     </config>
 *     <config network="NAME" ...> ... </config>      any number of networks' own
 *   </LODConfigs>
 */
package oracle.spatial.network.lod.config;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigManager {

  private static final ConfigManager configManager = new ConfigManager();

  private Map<String, LODConfig> networkConfigs = new HashMap<String, LODConfig>();
  private LODConfig defaultConfig;

  public static ConfigManager getConfigManager() {
    return configManager;
  }

  /**
   * Replaces the configuration with the one read. A missing or malformed file, or one without a
   * default, throws and leaves the configuration as it was.
   */
  public void loadConfig(InputStream in) throws Exception {
    if (in == null) {
      throw new Exception("Configuration file not found");
    }
    Map<String, LODConfig> configs = new HashMap<String, LODConfig>();
    LODConfig defaults = null;
    NodeList configNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
        .getDocumentElement().getElementsByTagName("config");
    for (int i = 0; i < configNodes.getLength(); i++) {
      Element configNode = (Element) configNodes.item(i);
      Map<Integer, CachingPolicy> policies = new TreeMap<Integer, CachingPolicy>();
      NodeList policyNodes = configNode.getElementsByTagName("cachingPolicy");
      for (int j = 0; j < policyNodes.getLength(); j++) {
        Element policyNode = (Element) policyNodes.item(j);
        String[] partitions = policyNode.getAttribute("residentPartitions").trim().split("[\\s,]+");
        int[] residentPartitions = new int[partitions[0].isEmpty() ? 0 : partitions.length];
        for (int k = 0; k < residentPartitions.length; k++) {
          residentPartitions[k] = Integer.parseInt(partitions[k]);
        }
        policies.put(Integer.valueOf(policyNode.getAttribute("linkLevel")),
                     new CachingPolicy(Integer.parseInt(policyNode.getAttribute("maxNumberOfNodes")),
                                       residentPartitions));
      }
      LODConfig config = new LODConfig(policies, Boolean.parseBoolean(configNode.getAttribute("readFromBlob")));
      if (configNode.hasAttribute("network")) {
        configs.put(configNode.getAttribute("network"), config);
      } else {
        defaults = config;
      }
    }
    if (defaults == null) {
      throw new Exception("Configuration has no default config");
    }
    networkConfigs = configs;
    defaultConfig = defaults;
  }

  /** The network's own configuration, or the default one. */
  public LODConfig getConfig(String networkName) {
    LODConfig config = networkConfigs.get(networkName);
    return config != null ? config : defaultConfig;
  }
}
