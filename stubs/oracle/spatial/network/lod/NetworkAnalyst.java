/*
 * Stand-in for the vendor's network analyst: searches over the network that a NetworkIO holds.
 * A search uses the links whose level is at least the one asked for and that the constraint, when
 * given, allows. It follows link direction from the start; the "reaching" searches run against it
 * towards their target. A point on a link lies at that fraction of the link from its start node.
 * The last argument of the neighbour, cost and trace searches is null at every call and is not
 * read.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.ToDoubleFunction;

public class NetworkAnalyst {

  private final NetworkIO io;

  NetworkAnalyst(NetworkIO io) {
    this.io = io;
  }

  /** The cheapest path from start to end, or null when there is none. */
  public LogicalSubPath shortestPathDijkstra(PointOnNet start, PointOnNet end, int linkLevel,
                                             LODNetworkConstraint constraint) {
    return shortestPath(start, end, constraint, nodeId -> linkLevel, nodeId -> 0);
  }

  /**
   * A* search: the cost function's estimate to the end is the heuristic, and the selector gives
   * the link level on the links leaving each node. Link costs are no less than the distance
   * between their ends, so it finds the same cost as Dijkstra over the same links.
   */
  public LogicalSubPath shortestPathAStar(PointOnNet start, PointOnNet end, LODNetworkConstraint constraint,
                                          GeodeticCostFunction costFunction, LinkLevelSelector selector) {
    LogicalNode goal = io.readLogicalNode(goalNode(end), false);
    return shortestPath(start, end, constraint, selector,
                        nodeId -> costFunction.estimate(io.readLogicalNode(nodeId, false), goal));
  }

  /**
   * Nodes whose estimated cost to the start or end node, times costMultiplier, is within
   * costThreshold use linkLevel. A node farther away uses the next level up when it reaches at
   * least numHighLevelNeighbors nodes over links of that level, and linkLevel otherwise.
   */
  public LinkLevelSelector getDynamicLinkLevelSelector(int linkLevel, GeodeticCostFunction costFunction,
                                                       double costThreshold, long startNodeId, long endNodeId,
                                                       int numHighLevelNeighbors, double costMultiplier) {
    LogicalNode startNode = io.readLogicalNode(startNodeId, false);
    LogicalNode endNode = io.readLogicalNode(endNodeId, false);
    int highLevel = linkLevel + 1;
    boolean hasHighLevel = highLevel <= io.readMaximumLinkLevel();
    return nodeId -> {
      LogicalNode node = io.readLogicalNode(nodeId, false);
      double nearest = Math.min(costFunction.estimate(node, startNode), costFunction.estimate(node, endNode));
      if (!hasHighLevel || nearest * costMultiplier <= costThreshold) {
        return linkLevel;
      }
      int neighbors = 0;
      for (LogicalLink link : io.readOutLinks(nodeId)) {
        if (link.getLinkLevel() >= highLevel) {
          neighbors++;
        }
      }
      return neighbors >= numHighLevelNeighbors ? highLevel : linkLevel;
    };
  }

  /** Paths to the nearest nodes from the start, by cost. */
  public LogicalSubPath[] nearestNeighbors(PointOnNet start, int numNeighbors, int linkLevel,
                                           LODNetworkConstraint constraint, Object options) {
    return nearest(start, numNeighbors, linkLevel, constraint, false);
  }

  /** Paths from the nearest nodes that reach the target, by cost. */
  public LogicalSubPath[] nearestReachingNeighbors(PointOnNet target, int numNeighbors, int linkLevel,
                                                   LODNetworkConstraint constraint, Object options) {
    return nearest(target, numNeighbors, linkLevel, constraint, true);
  }

  /** Paths to the nodes within the cost from the start, by cost. */
  public LogicalSubPath[] withinCost(PointOnNet start, double cost, int linkLevel,
                                     LODNetworkConstraint constraint, Object options) {
    return within(start, cost, linkLevel, constraint, false, false);
  }

  /** Paths from the nodes that reach the target within the cost, by cost. */
  public LogicalSubPath[] withinReachingCost(PointOnNet target, double cost, int linkLevel,
                                             LODNetworkConstraint constraint, Object options) {
    return within(target, cost, linkLevel, constraint, true, false);
  }

  /** As withinCost, followed by the links on which the cost runs out, up to where it does. */
  public LogicalSubPath[] traceOut(PointOnNet start, double cost, int linkLevel,
                                   LODNetworkConstraint constraint, Object options) {
    return within(start, cost, linkLevel, constraint, false, true);
  }

  /** As withinReachingCost, followed by the links from where the cost runs out. */
  public LogicalSubPath[] traceIn(PointOnNet target, double cost, int linkLevel,
                                  LODNetworkConstraint constraint, Object options) {
    return within(target, cost, linkLevel, constraint, true, true);
  }

  /** The end itself, or the start node of its link, which every path to it passes. */
  private long goalNode(PointOnNet end) {
    return end.isNode() ? end.getId() : io.readLogicalLink(end.getId(), false).getStartNodeId();
  }

  private LogicalSubPath shortestPath(PointOnNet start, PointOnNet end, LODNetworkConstraint constraint,
                                      LinkLevelSelector levels, ToDoubleFunction<Long> heuristic) {
    LogicalSubPath best = null;
    if (!start.isNode() && !end.isNode() && start.getId() == end.getId()
        && start.getPercentage() <= end.getPercentage()) {
      best = onLink(link(end), start.getPercentage(), end.getPercentage());
    }
    Search search = new Search(start, false, constraint, levels, heuristic);
    long goal = goalNode(end);
    for (Long nodeId = search.settleNext(); nodeId != null; nodeId = search.settleNext()) {
      if (nodeId == goal) {
        LogicalSubPath path = end.isNode() ? search.subPath(nodeId)
            : search.subPath(nodeId, link(end), end.getPercentage());
        return (best == null || path.getCost() < best.getCost()) ? path : best;
      }
    }
    return best;
  }

  private LogicalSubPath[] nearest(PointOnNet origin, int numNeighbors, int linkLevel,
                                   LODNetworkConstraint constraint, boolean reverse) {
    Search search = new Search(origin, reverse, constraint, nodeId -> linkLevel, nodeId -> 0);
    List<LogicalSubPath> paths = new ArrayList<LogicalSubPath>();
    for (Long nodeId = search.settleNext(); nodeId != null && paths.size() < numNeighbors;
         nodeId = search.settleNext()) {
      if (!search.isOrigin(nodeId)) {
        paths.add(search.subPath(nodeId));
      }
    }
    return paths.toArray(new LogicalSubPath[0]);
  }

  private LogicalSubPath[] within(PointOnNet origin, double maxCost, int linkLevel,
                                  LODNetworkConstraint constraint, boolean reverse, boolean partialLinks) {
    Search search = new Search(origin, reverse, constraint, nodeId -> linkLevel, nodeId -> 0);
    List<LogicalSubPath> paths = new ArrayList<LogicalSubPath>();
    List<Long> reached = new ArrayList<Long>();
    for (Long nodeId = search.settleNext(); nodeId != null && search.cost(nodeId) <= maxCost;
         nodeId = search.settleNext()) {
      reached.add(nodeId);
      if (!search.isOrigin(nodeId)) {
        paths.add(search.subPath(nodeId));
      }
    }
    if (partialLinks) {
      for (long nodeId : reached) {
        double left = maxCost - search.cost(nodeId);
        for (LogicalLink link : search.links(nodeId)) {
          if (left > 0 && link.getCost() > left) {
            double fraction = left / link.getCost();
            paths.add(search.subPath(nodeId, link, reverse ? 1 - fraction : fraction));
          }
        }
      }
      // The cost can run out on the origin's own link, before its first node.
      if (!origin.isNode()) {
        LogicalLink link = link(origin);
        double p = origin.getPercentage();
        double fraction = maxCost / link.getCost();
        if (!reverse && (1 - p) > fraction) {
          paths.add(onLink(link, p, p + fraction));
        } else if (reverse && p > fraction) {
          paths.add(onLink(link, p - fraction, p));
        }
      }
      paths.sort(Comparator.comparingDouble(LogicalSubPath::getCost));
    }
    return paths.toArray(new LogicalSubPath[0]);
  }

  private LogicalLink link(PointOnNet point) {
    return io.readLogicalLink(point.getId(), false);
  }

  /** The part of one link between two fractions of it. */
  private static LogicalSubPath onLink(LogicalLink link, double startPercentage, double endPercentage) {
    return new LogicalSubPath(new LogicalPath(Collections.singletonList(link), 0), startPercentage, endPercentage);
  }

  private static final class Entry {
    final long nodeId;
    final double key;

    Entry(long nodeId, double key) {
      this.nodeId = nodeId;
      this.key = key;
    }
  }

  /**
   * Settles nodes in order of their cost from the origin (or, reverse, to it), and of their ids
   * at equal cost, each reached over
   * the link recorded in "via". A point origin enters the network at its link's end node (or,
   * reverse, its start node), reached over that link.
   */
  private final class Search {

    private final PointOnNet origin;
    private final boolean reverse;
    private final LODNetworkConstraint constraint;
    private final LinkLevelSelector levels;
    private final ToDoubleFunction<Long> heuristic;
    private final Map<Long, Double> costs = new HashMap<Long, Double>();
    private final Map<Long, LogicalLink> via = new HashMap<Long, LogicalLink>();
    private final Set<Long> settled = new HashSet<Long>();
    private final PriorityQueue<Entry> queue = new PriorityQueue<Entry>(
        Comparator.comparingDouble((Entry e) -> e.key).thenComparingLong(e -> e.nodeId));
    private final long entryNode;

    Search(PointOnNet origin, boolean reverse, LODNetworkConstraint constraint, LinkLevelSelector levels,
           ToDoubleFunction<Long> heuristic) {
      this.origin = origin;
      this.reverse = reverse;
      this.constraint = constraint;
      this.levels = levels;
      this.heuristic = heuristic;
      if (origin.isNode()) {
        entryNode = origin.getId();
        reach(entryNode, 0, null);
      } else {
        LogicalLink link = link(origin);
        double p = origin.getPercentage();
        entryNode = reverse ? link.getStartNodeId() : link.getEndNodeId();
        reach(entryNode, (reverse ? p : 1 - p) * link.getCost(), link);
      }
    }

    boolean isOrigin(long nodeId) {
      return origin.isNode() && nodeId == origin.getId();
    }

    double cost(long nodeId) {
      return costs.get(nodeId);
    }

    /** The links that the search may take from the node, in its direction. */
    List<LogicalLink> links(long nodeId) {
      List<LogicalLink> allowed = new ArrayList<LogicalLink>();
      int linkLevel = levels.getLinkLevel(nodeId);
      for (LogicalLink link : reverse ? io.readInLinks(nodeId) : io.readOutLinks(nodeId)) {
        if (link.getLinkLevel() >= linkLevel
            && (constraint == null || constraint.isSatisfied(link))) {
          allowed.add(link);
        }
      }
      return allowed;
    }

    private void reach(long nodeId, double cost, LogicalLink link) {
      costs.put(nodeId, cost);
      via.put(nodeId, link);
      queue.add(new Entry(nodeId, cost + heuristic.applyAsDouble(nodeId)));
    }

    /** Settles the next nearest node and returns it, or null when none is left. */
    Long settleNext() {
      while (!queue.isEmpty()) {
        long nodeId = queue.poll().nodeId;
        if (!settled.add(nodeId)) {
          continue;
        }
        for (LogicalLink link : links(nodeId)) {
          long next = reverse ? link.getStartNodeId() : link.getEndNodeId();
          double cost = cost(nodeId) + link.getCost();
          if (!settled.contains(next) && (!costs.containsKey(next) || cost < costs.get(next))) {
            reach(next, cost, link);
          }
        }
        return nodeId;
      }
      return null;
    }

    /** The links between the origin and the node, in travel order. */
    private LinkedList<LogicalLink> chain(long nodeId) {
      LinkedList<LogicalLink> chain = new LinkedList<LogicalLink>();
      long current = nodeId;
      LogicalLink link = via.get(current);
      while (link != null) {
        if (reverse) {
          chain.addLast(link);
        } else {
          chain.addFirst(link);
        }
        if (current == entryNode) {
          break;
        }
        current = reverse ? link.getEndNodeId() : link.getStartNodeId();
        link = via.get(current);
      }
      return chain;
    }

    /** The fraction of the origin's link where the paths start (or, reverse, end). */
    private double originPercentage() {
      return origin.isNode() ? (reverse ? 1 : 0) : origin.getPercentage();
    }

    /** The path between the origin and the node. */
    LogicalSubPath subPath(long nodeId) {
      return new LogicalSubPath(new LogicalPath(chain(nodeId), nodeId),
                                reverse ? 0 : originPercentage(), reverse ? originPercentage() : 1);
    }

    /**
     * The path between the origin and the node, extended by a link that leaves the node (or,
     * reverse, enters it), ending (or starting) at that fraction of the link.
     */
    LogicalSubPath subPath(long nodeId, LogicalLink link, double percentage) {
      LinkedList<LogicalLink> links = chain(nodeId);
      if (reverse) {
        links.addFirst(link);
        return new LogicalSubPath(new LogicalPath(links, nodeId), percentage, originPercentage());
      }
      links.addLast(link);
      return new LogicalSubPath(new LogicalPath(links, nodeId), originPercentage(), percentage);
    }
  }
}
