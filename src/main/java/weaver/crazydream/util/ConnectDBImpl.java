/*
 * Opens a JDBC connection from the url, user and password keys in db.properties on the classpath,
 * with auto-commit off. The close methods skip nulls and print errors instead of throwing them.
 */
package weaver.crazydream.util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * 从classpath上的db.properties读取url、user、password，用DriverManager取得连接(关闭自动提交)
 */
public class ConnectDBImpl implements IConnectDB {

	public Connection getConnection() {
		Connection conn = null;
		try {
			Properties properties = new Properties();
			// If the file is missing, this stream is null and loading fails, so the method returns
			// null.
			InputStream in = ConnectDBImpl.class.getClassLoader().getResourceAsStream("db.properties");
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			conn = DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"),
					properties.getProperty("password"));
			// Callers must commit their own changes, as EntityServiceTest does after its raw SQL
			// updates.
			conn.setAutoCommit(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}

	public void close(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close(PreparedStatement pstmt) {
		try {
			if (pstmt != null) {
				pstmt.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
