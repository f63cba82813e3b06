// Stand-in for the monitoring server's database settings: tells whether the configured database
// (system property db.url) is SQL Server.
package com.adventnet.me.opmanager.operations.dbutil;

public class ITOMDBParamUtil
{
    private static final ITOMDBParamUtil INSTANCE = new ITOMDBParamUtil();

    public static ITOMDBParamUtil getInstance()
    {
        return INSTANCE;
    }

    public boolean isMSSQL()
    {
        return System.getProperty("db.url", "").startsWith("jdbc:sqlserver:");
    }
}
