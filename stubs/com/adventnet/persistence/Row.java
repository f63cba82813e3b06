// Stand-in for the monitoring server's persistence framework: one table's columns of a result row.
package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

public class Row
{
    final Map<String, Object> values = new HashMap<>();

    public Object get(String columnName)
    {
        return values.get(columnName);
    }

    public Long getLong(String columnName)
    {
        Object value = values.get(columnName);
        return value == null ? null : ((Number) value).longValue();
    }
}
