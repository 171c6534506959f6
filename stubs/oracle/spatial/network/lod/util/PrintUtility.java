/*
 * Stand-in for the vendor's print utility: writes sub-paths as text.
 */
package oracle.spatial.network.lod.util;

import java.io.PrintStream;
import java.util.Locale;

import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.LogicalSubPath;

public class PrintUtility {

  /**
   * Writes up to maxSubPaths sub-paths, each line indented by that many spaces: its cost, its
   * ends with their percentages and, when printDetails, its links and nodes.
   */
  public static void print(PrintStream out, LogicalSubPath[] subPaths, boolean printDetails,
                           int maxSubPaths, int indent) {
    String prefix = " ".repeat(indent);
    out.println(prefix + subPaths.length + " sub-path(s)");
    for (int i = 0; i < subPaths.length && i < maxSubPaths; i++) {
      LogicalSubPath subPath = subPaths[i];
      LogicalPath path = subPath.getReferencePath();
      out.println(prefix + String.format(Locale.ROOT,
          "Sub-path %d: cost %.2f, from node %d at %.3f to node %d at %.3f", i + 1, subPath.getCost(),
          path.getStartNodeId(), subPath.getStartPercentage(), path.getEndNodeId(), subPath.getEndPercentage()));
      if (printDetails) {
        StringBuilder links = new StringBuilder();
        for (LogicalLink link : path.getLinks()) {
          links.append(' ').append(link.getId());
        }
        StringBuilder nodes = new StringBuilder();
        for (long nodeId : path.getNodeIds()) {
          nodes.append(' ').append(nodeId);
        }
        out.println(prefix + "    Links:" + links);
        out.println(prefix + "    Nodes:" + nodes);
      }
    }
  }
}
