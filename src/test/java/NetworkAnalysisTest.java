/*
 * Runs every analysis directly on a NetworkContext taken from TestSupport.controller, with no form
 * involved. analyze sets the operation and both ends, runs the context, and splits its result text
 * into one string per path with TestSupport.paths. Each string gives the cost, the start fraction
 * on the first link and the end fraction on the last link, then the link ids in order. Settings
 * such as neighbour count, cost limit, constraint and link level persist between analyze calls
 * within a test. @Before gives each test a fresh context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The eight analyses through NetworkContext as NetworkController sets it up, each from a node and
 * from a point, with costs worked out by hand on the sample network (stubs/sample_network.sql).
 */
public class NetworkAnalysisTest {

  /**
   * Paths between nodes use their first and last links whole: from fraction 0 to fraction 1.
   */
  private static final String NODE = "0.000-1.000 ";

  private NetworkContext context;

  @Before
  public void chooseSampleNetwork() throws Exception {
    context = TestSupport.controller("analysis", "SAMPLE_NET").getContext();
  }

  /** Start and end as node ids, or as LinkID@Percentage. */
  private List<String> analyze(int operation, String start, String end) throws Exception {
    context.setOperation(operation);
    setEnd(start, true);
    setEnd(end, false);
    context.analyze();
    return TestSupport.paths(context.getResultText());
  }

  private void setEnd(String end, boolean isStart) {
    String[] point = end.split("@");
    long nodeId = point.length == 1 ? Long.parseLong(end) : -1L;
    if (isStart) {
      context.setStartNodeId(nodeId);
    } else {
      context.setEndNodeId(nodeId);
    }
    if (point.length == 2) {
      if (isStart) {
        context.setStartLinkId(Long.parseLong(point[0]));
        context.setStartPercentage(Double.parseDouble(point[1]));
      } else {
        context.setEndLinkId(Long.parseLong(point[0]));
        context.setEndPercentage(Double.parseDouble(point[1]));
      }
    }
  }

  @Test
  public void shortestPathBetweenNodesAndPoints() throws Exception {
    assertEquals(Arrays.asList("2800.00 " + NODE + "101 103 117"),
                 analyze(NetworkContext.ANALYSIS_SHORTEST_PATH, "1", "6"));
    assertTrue(context.getResultText().startsWith("Shortest Path from 1 to 6: "));
    // 2800 to node 6 goes through other links; this case gives 3650 along 101, 115 and 121, then
    // half of link 110.
    assertEquals(Arrays.asList("3650.00 0.000-0.500 101 115 121 110"),
                 analyze(NetworkContext.ANALYSIS_SHORTEST_PATH, "1", "110@0.5"));
    assertEquals(Arrays.asList("1500.00 0.500-1.000 105 107"),
                 analyze(NetworkContext.ANALYSIS_SHORTEST_PATH, "105@0.5", "6"));
    assertEquals(Arrays.asList("2150.00 0.500-0.500 105 121 110"),
                 analyze(NetworkContext.ANALYSIS_SHORTEST_PATH, "105@0.5", "110@0.5"));
    // Node 10 cannot be reached from node 1, so analyze throws, and the message names the start
    // node.
    try {
      analyze(NetworkContext.ANALYSIS_SHORTEST_PATH, "1", "10");
      throw new AssertionError("a path to node 10");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Path does not exist 1, "));
    }
  }

  @Test
  public void shortestPathAStarFindsDijkstrasCost() throws Exception {
    // For these pairs, with default settings, A* returns exactly Dijkstra's paths and costs.
    String[][] ends = {{"1", "6"}, {"1", "110@0.5"}, {"105@0.5", "6"}, {"105@0.5", "110@0.5"}, {"7", "3"}};
    for (String[] end : ends) {
      assertEquals(analyze(NetworkContext.ANALYSIS_SHORTEST_PATH, end[0], end[1]),
                   analyze(NetworkContext.ANALYSIS_SHORTEST_PATH_ASTAR, end[0], end[1]));
    }
  }

  @Test
  public void nearestNeighbors() throws Exception {
    context.setNumNeighbors(5);
    // The five nearest nodes come in rising cost order, and the end node plays no part.
    assertEquals(Arrays.asList("800.00 " + NODE + "101", "1200.00 " + NODE + "111", "1600.00 " + NODE + "101 103",
                               "2000.00 " + NODE + "101 115", "2400.00 " + NODE + "111 113"),
                 analyze(NetworkContext.ANALYSIS_NEAREST_NEIGHBORS, "1", "6"));
    context.setNumNeighbors(3);
    assertEquals(Arrays.asList("500.00 0.500-1.000 105", "1500.00 0.500-1.000 105 106", "1500.00 0.500-1.000 105 107"),
                 analyze(NetworkContext.ANALYSIS_NEAREST_NEIGHBORS, "105@0.5", "6"));
  }

  @Test
  public void nearestReachingNeighbors() throws Exception {
    context.setNumNeighbors(3);
    // Reaching searches find the nodes that reach node 6, so each path ends at 6, here via 107,
    // 117 or 120.
    assertEquals(Arrays.asList("1000.00 " + NODE + "107", "1200.00 " + NODE + "117", "1200.00 " + NODE + "120"),
                 analyze(NetworkContext.ANALYSIS_NEAREST_REACHING_NEIGHBORS, "6", "1"));
    context.setNumNeighbors(2);
    assertEquals(Arrays.asList("450.00 0.000-0.500 110", "1350.00 0.000-0.500 109 110"),
                 analyze(NetworkContext.ANALYSIS_NEAREST_REACHING_NEIGHBORS, "110@0.5", "1"));
  }

  @Test
  public void withinCost() throws Exception {
    context.setWithinCost(2000);
    // A path costing exactly 2000 is included, so the limit is inclusive.
    assertEquals(Arrays.asList("800.00 " + NODE + "101", "1200.00 " + NODE + "111", "1600.00 " + NODE + "101 103",
                               "2000.00 " + NODE + "101 115"),
                 analyze(NetworkContext.ANALYSIS_WITHIN_COST, "1", "6"));
    context.setWithinCost(1600);
    assertEquals(Arrays.asList("500.00 0.500-1.000 105", "1500.00 0.500-1.000 105 106", "1500.00 0.500-1.000 105 107"),
                 analyze(NetworkContext.ANALYSIS_WITHIN_COST, "105@0.5", "6"));
  }

  @Test
  public void withinReachingCost() throws Exception {
    context.setWithinCost(2000);
    assertEquals(Arrays.asList("1000.00 " + NODE + "107", "1200.00 " + NODE + "117", "1200.00 " + NODE + "120",
                               "2000.00 " + NODE + "103 117", "2000.00 " + NODE + "105 107"),
                 analyze(NetworkContext.ANALYSIS_WITHIN_REACHING_COST, "6", "1"));
    context.setWithinCost(1400);
    assertEquals(Arrays.asList("450.00 0.000-0.500 110", "1350.00 0.000-0.500 109 110"),
                 analyze(NetworkContext.ANALYSIS_WITHIN_REACHING_COST, "110@0.5", "1"));
  }

  @Test
  public void traceOutAddsTheLinksWhereTheCostRunsOut() throws Exception {
    context.setWithinCost(2000);
    // Where the cost runs out mid-link, the path stops at a fraction. For example, 111 costs 1200,
    // which leaves 800 of the 1000-cost link 105, so the path ends at 0.800.
    assertEquals(Arrays.asList("800.00 " + NODE + "101", "1200.00 " + NODE + "111", "1600.00 " + NODE + "101 103",
                               "2000.00 " + NODE + "101 115", "2000.00 0.000-0.800 111 105",
                               "2000.00 0.000-0.667 111 112", "2000.00 0.000-0.667 111 113",
                               "2000.00 0.000-0.500 101 103 104", "2000.00 0.000-0.333 101 103 117"),
                 analyze(NetworkContext.ANALYSIS_TRACE_OUT, "1", "6"));
    context.setWithinCost(600);
    assertEquals(Arrays.asList("500.00 0.500-1.000 105", "600.00 0.500-0.100 105 106", "600.00 0.500-0.100 105 107",
                               "600.00 0.500-0.083 105 116", "600.00 0.500-0.083 105 121"),
                 analyze(NetworkContext.ANALYSIS_TRACE_OUT, "105@0.5", "6"));
    context.setWithinCost(300);
    // Half of link 105 costs 500, and 300 more reaches 0.5 + 300/1000 = 0.800.
    assertEquals(Arrays.asList("300.00 0.500-0.800 105"), analyze(NetworkContext.ANALYSIS_TRACE_OUT, "105@0.5", "6"));
  }

  @Test
  public void traceInAddsTheLinksWhereTheCostRunsOut() throws Exception {
    context.setWithinCost(1500);
    // Trace in works backwards from node 6. For example, 107 costs 1000, which leaves 500 of link
    // 105, so the path starts at fraction 0.500.
    assertEquals(Arrays.asList("1000.00 " + NODE + "107", "1200.00 " + NODE + "117", "1200.00 " + NODE + "120",
                               "1500.00 0.500-1.000 105 107", "1500.00 0.500-1.000 108 107",
                               "1500.00 0.583-1.000 115 107", "1500.00 0.625-1.000 103 117",
                               "1500.00 0.750-1.000 118 117", "1500.00 0.700-1.000 122 117",
                               "1500.00 0.667-1.000 110 120", "1500.00 0.750-1.000 119 120"),
                 analyze(NetworkContext.ANALYSIS_TRACE_IN, "6", "1"));
    context.setWithinCost(400);
    // 400 of the 1000-cost link 105 before fraction 0.5 starts the path at 0.100.
    assertEquals(Arrays.asList("400.00 0.100-0.500 105"), analyze(NetworkContext.ANALYSIS_TRACE_IN, "105@0.5", "6"));
  }

  @Test
  public void theChosenConstraintDecidesWhichLinksAreUsed() throws Exception {
    context.setConstraintName("MDNETWORK:AVOID_HIGHWAYS");
    // Avoiding highways gives 3200 via 111, 105 and 107 instead of the 2800 route.
    assertEquals(Arrays.asList("3200.00 " + NODE + "111 105 107"),
                 analyze(NetworkContext.ANALYSIS_SHORTEST_PATH, "1", "6"));
    assertTrue(context.getResultText().contains("Constraint: MDNETWORK:AVOID_HIGHWAYS"));
    context.setNumNeighbors(2);
    assertEquals(Arrays.asList("1200.00 " + NODE + "111", "2200.00 " + NODE + "111 105"),
                 analyze(NetworkContext.ANALYSIS_NEAREST_NEIGHBORS, "1", "6"));
    context.setWithinCost(1500);
    // Half of link 112 costs 600, and the remaining 900 of 111's 1200 ends the path at 0.750.
    assertEquals(Arrays.asList("600.00 0.500-1.000 112", "1500.00 0.500-0.750 112 111"),
                 analyze(NetworkContext.ANALYSIS_TRACE_OUT, "112@0.5", "6"));
  }

  @Test
  public void aLogicalNetworkGivesTextOnly() throws Exception {
    // A logical network gives the same path text but no result image.
    context = TestSupport.controller("analysis", "SAMPLE_LOGICAL_NET").getContext();
    assertFalse(context.isSpatialNetwork());
    assertEquals(Arrays.asList("2800.00 " + NODE + "101 103 117"),
                 analyze(NetworkContext.ANALYSIS_SHORTEST_PATH, "1", "6"));
    assertNull(context.getResultImage());
  }

  @Test
  public void aPointLiesAtItsFractionOfTheLink() throws Exception {
    // Going forward from 0.2 to 0.7 costs half of link 105's 1000. Going back costs 300 to the
    // link's end, 1000 for 106, and 200 to reach 0.2, which totals 1500.
    assertEquals(Arrays.asList("500.00 0.200-0.700 105"),
                 analyze(NetworkContext.ANALYSIS_SHORTEST_PATH, "105@0.2", "105@0.7"));
    assertEquals(Arrays.asList("1500.00 0.700-0.200 105 106 105"),
                 analyze(NetworkContext.ANALYSIS_SHORTEST_PATH, "105@0.7", "105@0.2"));
  }

  @Test
  public void reachingSearchesRunAgainstTheLinks() throws Exception {
    context.setNumNeighbors(5);
    // Links are directed: reaching searches into node 8 start with 109 and 121, while the outward
    // search from 8 starts with 110.
    assertEquals(Arrays.asList("900.00 " + NODE + "109", "1200.00 " + NODE + "121"),
                 analyze(NetworkContext.ANALYSIS_NEAREST_REACHING_NEIGHBORS, "8", "1").subList(0, 2));
    assertEquals(Arrays.asList("900.00 " + NODE + "110"),
                 analyze(NetworkContext.ANALYSIS_NEAREST_NEIGHBORS, "8", "1").subList(0, 1));
  }

  @Test
  public void searchesUseLinksOfTheLevelAskedForOrHigher() throws Exception {
    // At level 2 only links of level 2 or higher are used; node 3 stays reachable, and node 6 no
    // longer does.
    context.setLinkLevel(2);
    assertEquals(Arrays.asList("1600.00 " + NODE + "101 103"),
                 analyze(NetworkContext.ANALYSIS_SHORTEST_PATH, "1", "3"));
    context.setNumNeighbors(5);
    assertEquals(Arrays.asList("800.00 " + NODE + "102", "800.00 " + NODE + "103"),
                 analyze(NetworkContext.ANALYSIS_NEAREST_NEIGHBORS, "2", "1"));
    try {
      analyze(NetworkContext.ANALYSIS_SHORTEST_PATH, "1", "6");
      throw new AssertionError("a level-2 path to node 6");
    } catch (Exception e) {
      assertTrue(e.getMessage().startsWith("Path does not exist"));
    }
  }

  @Test
  public void aStarTakesTheHighLevelFarFromBothEnds() throws Exception {
    String dijkstra = "3200.00 " + NODE + "101 115 121";
    assertEquals(Arrays.asList(dijkstra), analyze(NetworkContext.ANALYSIS_SHORTEST_PATH, "1", "8"));
    assertEquals(Arrays.asList(dijkstra), analyze(NetworkContext.ANALYSIS_SHORTEST_PATH_ASTAR, "1", "8"));
    // Node 2 lies over 100 m from nodes 1 and 8 and leaves on two highway links: from there only
    // the highway may be taken.
    context = TestSupport.controller("analysis", "SAMPLE_NET", 100, 1, 1.0).getContext();
    // Raising the second extra argument to 3, or lowering the third to 0.01, brings back
    // Dijkstra's path.
    assertEquals(Arrays.asList("3300.00 " + NODE + "111 113 109"),
                 analyze(NetworkContext.ANALYSIS_SHORTEST_PATH_ASTAR, "1", "8"));
    context = TestSupport.controller("analysis", "SAMPLE_NET", 100, 3, 1.0).getContext();
    assertEquals(Arrays.asList(dijkstra), analyze(NetworkContext.ANALYSIS_SHORTEST_PATH_ASTAR, "1", "8"));
    context = TestSupport.controller("analysis", "SAMPLE_NET", 100, 1, 0.01).getContext();
    assertEquals(Arrays.asList(dijkstra), analyze(NetworkContext.ANALYSIS_SHORTEST_PATH_ASTAR, "1", "8"));
  }
}
