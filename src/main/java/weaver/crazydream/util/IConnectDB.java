/*
 * Supplies JDBC connections and closes the connections, statements and result sets that
 * EntityService opens.
 */
package weaver.crazydream.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public interface IConnectDB {
	
	public abstract Connection getConnection();
	public abstract void close(Connection conn);
	public abstract void close(PreparedStatement pstmt);
	public abstract void close(ResultSet rs);
	
}
