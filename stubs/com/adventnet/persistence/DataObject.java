// Stand-in for the monitoring server's persistence framework: the rows that DataAccess.get read,
// kept per result row and table.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataObject
{
    final List<Map<String, Row>> resultRows = new ArrayList<>();

    public Iterator<Row> getRows(String tableName)
    {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Row> resultRow : resultRows)
        {
            if (resultRow.containsKey(tableName))
            {
                rows.add(resultRow.get(tableName));
            }
        }
        return rows.iterator();
    }

    public Row getRow(String tableName, Row row)
    {
        for (Map<String, Row> resultRow : resultRows)
        {
            if (resultRow.containsValue(row))
            {
                return resultRow.get(tableName);
            }
        }
        return null;
    }
}
