// Stand-in for the monitoring server's persistence framework: runs a SelectQuery as one SELECT on
// NmsUtil.relapi's connection, with the criteria's values as parameters.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAccess
{
    public static DataObject get(SelectQuery query) throws SQLException
    {
        List<Column> columns = query.getSelectColumns();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++)
        {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).getTableAlias()).append('.').append(columns.get(i).getColumnName());
        }
        sql.append(" FROM ").append(query.getBaseTable().getTableName());
        for (Join join : query.getJoins())
        {
            sql.append(join.toSql());
        }
        Criteria criteria = query.getCriteria();
        if (criteria != null)
        {
            sql.append(" WHERE ").append(criteria.toSql());
        }
        DataObject dataObject = new DataObject();
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(sql.toString()))
        {
            for (int i = 0; criteria != null && i < criteria.getValues().length; i++)
            {
                ps.setObject(i + 1, criteria.getValues()[i]);
            }
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    Map<String, Row> resultRow = new HashMap<>();
                    for (int i = 0; i < columns.size(); i++)
                    {
                        Column column = columns.get(i);
                        resultRow.computeIfAbsent(column.getTableAlias(), table -> new Row()).values.put(column.getColumnName(), rs.getObject(i + 1));
                    }
                    dataObject.resultRows.add(resultRow);
                }
            }
        }
        return dataObject;
    }
}
