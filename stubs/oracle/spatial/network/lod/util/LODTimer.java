/*
 * Stand-in for the vendor's timer: runs from when it is made, or from startTotalTimer, to
 * stopTotalTimer. Times are in seconds.
 */
package oracle.spatial.network.lod.util;

public class LODTimer {

  private long start = System.nanoTime();
  private long stop = -1;

  public void startTotalTimer() {
    start = System.nanoTime();
    stop = -1;
  }

  public void stopTotalTimer() {
    stop = System.nanoTime();
  }

  /** The time until the stop, or until now while running. */
  public double getTotalTime() {
    return ((stop < 0 ? System.nanoTime() : stop) - start) / 1e9;
  }
}
