// Stand-in for the monitoring server's host utilities: the setup flags, the database access and the
// server parameters, read from system properties of the same names.
package com.adventnet.nms.util;

public class NmsUtil
{
    public static boolean isCentral = Boolean.getBoolean("isCentral");
    public static boolean isOPMCentral_OR_OPMPlusCentral = Boolean.getBoolean("isOPMCentral_OR_OPMPlusCentral");
    public static RelationalAPI relapi = new RelationalAPI();

    public static String getParameter(String name)
    {
        return System.getProperty(name);
    }
}
