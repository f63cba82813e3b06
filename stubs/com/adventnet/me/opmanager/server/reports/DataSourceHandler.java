// Stand-in for the monitoring server's widget data-source registry: makes the handler class named in
// a data source's WidgetDataSource row.
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DataSourceHandler
{
    private static final DataSourceHandler INSTANCE = new DataSourceHandler();

    public static DataSourceHandler getInstance()
    {
        return INSTANCE;
    }

    public WidgetDataSource getWidgetDataSource(Object dataSourceId) throws Exception
    {
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT CLASSNAME FROM WidgetDataSource WHERE DATASOURCEID = ?"))
        {
            ps.setObject(1, dataSourceId);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? (WidgetDataSource) Class.forName(rs.getString(1)).getDeclaredConstructor().newInstance() : null;
            }
        }
    }
}
