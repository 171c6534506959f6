/*
 * Stand-in for the vendor's network manager: reads a network constraint stored in the database.
 */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class NetworkManager {

  /**
   * Looks the constraint "OWNER:NAME" up in all_sdo_network_constraints, loads its class and
   * returns a new instance of it. A missing row or class throws.
   */
  public static Object readNetworkConstraintObject(Connection conn, String key) throws Exception {
    int colon = key.indexOf(':');
    PreparedStatement stmt = conn.prepareStatement(
        "SELECT class_name FROM all_sdo_network_constraints WHERE owner = ? AND \"CONSTRAINT\" = ?");
    try {
      stmt.setString(1, key.substring(0, colon));
      stmt.setString(2, key.substring(colon + 1));
      ResultSet rset = stmt.executeQuery();
      if (!rset.next()) {
        throw new Exception("Network constraint " + key + " not found");
      }
      return Class.forName(rset.getString(1)).getDeclaredConstructor().newInstance();
    } finally {
      stmt.close();
    }
  }
}
