/*
 * Stand-in for the vendor's sub-path: the part of a reference path that starts at a fraction of its
 * first link and ends at a fraction of its last link.
 */
package oracle.spatial.network.lod;

import java.util.List;

public class LogicalSubPath {

  private final LogicalPath referencePath;
  private final double startPercentage;
  private final double endPercentage;

  public LogicalSubPath(LogicalPath referencePath, double startPercentage, double endPercentage) {
    this.referencePath = referencePath;
    this.startPercentage = startPercentage;
    this.endPercentage = endPercentage;
  }

  public LogicalPath getReferencePath() {
    return referencePath;
  }

  public double getStartPercentage() {
    return startPercentage;
  }

  public double getEndPercentage() {
    return endPercentage;
  }

  /**
   * The links' costs, less the part of the first link before the start and the part of the last
   * link after the end.
   */
  public double getCost() {
    List<LogicalLink> links = referencePath.getLinks();
    if (links.isEmpty()) {
      return 0;
    }
    double cost = 0;
    for (LogicalLink link : links) {
      cost += link.getCost();
    }
    return cost - startPercentage * links.get(0).getCost()
        - (1 - endPercentage) * links.get(links.size() - 1).getCost();
  }
}
