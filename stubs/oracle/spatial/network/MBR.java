/*
 * Stand-in for the vendor's minimum bounding rectangle: a low and a high corner with the same
 * number of dimensions.
 */
package oracle.spatial.network;

public class MBR {

  /** One corner of the rectangle. */
  public static class Corner {

    private final double[] ordinates;

    public Corner(double[] ordinates) {
      this.ordinates = ordinates;
    }

    public double[] getOrd() {
      return ordinates;
    }
  }

  private final Corner low;
  private final Corner high;

  public MBR(double[] low, double[] high) {
    this.low = new Corner(low);
    this.high = new Corner(high);
  }

  public int getNoOfDims() {
    return low.getOrd().length;
  }

  public Corner getLow() {
    return low;
  }

  public Corner getHigh() {
    return high;
  }
}
