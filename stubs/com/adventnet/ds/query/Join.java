// Stand-in for the monitoring server's query framework: a join between two tables of a SelectQuery.
// The task only asks for type 2, the inner join, so that is the join this stand-in renders.
package com.adventnet.ds.query;

public class Join
{
    private final String sql;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
    {
        StringBuilder on = new StringBuilder();
        for (int i = 0; i < baseColumns.length; i++)
        {
            on.append(i == 0 ? "" : " AND ").append(baseTable).append('.').append(baseColumns[i])
                    .append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        sql = " INNER JOIN " + referencedTable + " ON " + on;
    }

    public String toSql()
    {
        return sql;
    }
}
