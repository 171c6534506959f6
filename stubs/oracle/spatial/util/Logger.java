/*
 * Stand-in for the vendor library's logger. A message is printed to stderr when its level reaches
 * the global level: 9 fatal, 7 error, 5 warn, 4 info, 3 debug, 0 finest.
 */
package oracle.spatial.util;

public class Logger {

  private static final int WARN = 5;
  private static final int ERROR = 7;

  private static int globalLevel = 4;

  private final String name;

  private Logger(String name) {
    this.name = name;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }

  public static void setGlobalLevel(int level) {
    globalLevel = level;
  }

  public void warn(Object message) {
    log(WARN, "WARN", message);
  }

  public void error(Object message) {
    log(ERROR, "ERROR", message);
  }

  private void log(int level, String levelName, Object message) {
    if (level >= globalLevel) {
      System.err.println(levelName + " " + name + ": " + message);
    }
  }
}
