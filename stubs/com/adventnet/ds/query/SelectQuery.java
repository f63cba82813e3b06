// Stand-in for the monitoring server's query framework: a SELECT built from tables, joins and a criteria.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery
{
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Table getBaseTable();

    List<Column> getSelectColumns();

    List<Join> getJoins();

    Criteria getCriteria();
}
