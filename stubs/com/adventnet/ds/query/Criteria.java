// Stand-in for the monitoring server's query framework: a WHERE condition of a SelectQuery.
// The task only asks for comparator 8, IN over an array of values, so that is what this stand-in renders.
package com.adventnet.ds.query;

import java.util.Collections;

public class Criteria
{
    private final Column column;
    private final Object[] values;

    public Criteria(Column column, Object value, int comparator)
    {
        this.column = column;
        this.values = (Object[]) value;
    }

    public String toSql()
    {
        return column.getTableAlias() + "." + column.getColumnName() + " IN (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")";
    }

    public Object[] getValues()
    {
        return values;
    }
}
