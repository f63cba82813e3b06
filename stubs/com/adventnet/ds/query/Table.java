// Stand-in for the monitoring server's query framework: a table named in a SelectQuery.
package com.adventnet.ds.query;

public class Table
{
    private final String tableName;

    public Table(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }
}
