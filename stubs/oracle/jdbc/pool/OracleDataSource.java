/*
 * Stand-in for the vendor's JDBC data source. It keeps the URL and credentials and hands them on
 * to java.sql.DriverManager, so an H2 URL reaches the H2 database that stands in for the server.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class OracleDataSource {

  private String url;
  private String user;
  private String password;

  public void setURL(String url) {
    this.url = url;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Connection getConnection() throws SQLException {
    return DriverManager.getConnection(url, user, password);
  }
}
