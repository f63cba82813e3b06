// Stand-in for the monitoring server's database access: one shared JDBC connection, opened from the
// system properties db.url, db.user and db.password (default: database test of the local PostgreSQL,
// user postgres).
package com.adventnet.nms.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class RelationalAPI
{
    private Connection connection;

    public synchronized Connection getConnection() throws SQLException
    {
        if (connection == null || connection.isClosed())
        {
            connection = DriverManager.getConnection(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/test"),
                    System.getProperty("db.user", "postgres"), System.getProperty("db.password", ""));
        }
        return connection;
    }
}
