// Stand-in for the monitoring server's column-store utilities: the prefix of on-demand report temp
// tables and their drop. Column-store tables are foreign tables (server cstore_server).
package com.adventnet.me.opmanager.server.cstore;

import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class CstoreUtil
{
    public static String tempTablePrefixForOD = "OD_";

    public static void dropTable(String tableName) throws SQLException
    {
        Connection connection = NmsUtil.relapi.getConnection();
        boolean isForeign;
        try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM information_schema.foreign_tables WHERE foreign_table_name = ?"))
        {
            ps.setString(1, tableName);
            isForeign = ps.executeQuery().next();
        }
        try (Statement statement = connection.createStatement())
        {
            statement.execute("DROP " + (isForeign ? "FOREIGN " : "") + "TABLE IF EXISTS \"" + tableName.replace("\"", "\"\"") + "\"");
        }
    }
}
