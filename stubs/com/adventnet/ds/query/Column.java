// Stand-in for the monitoring server's query framework: a column of a table in a SelectQuery.
package com.adventnet.ds.query;

public class Column
{
    private final String tableAlias;
    private final String columnName;

    public Column(String tableAlias, String columnName)
    {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    public String getColumnName()
    {
        return columnName;
    }
}
