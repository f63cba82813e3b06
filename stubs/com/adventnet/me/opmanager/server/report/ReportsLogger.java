// Stand-in for the monitoring server's reports logger, on java.util.logging.
package com.adventnet.me.opmanager.server.report;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportsLogger
{
    private final Logger logger;

    public ReportsLogger(String name)
    {
        logger = Logger.getLogger(name);
    }

    public void info(String message)
    {
        logger.info(message);
    }

    public void warning(String message)
    {
        logger.warning(message);
    }

    public void fine(String message)
    {
        logger.fine(message);
    }

    public void throwing(Throwable thrown)
    {
        logger.log(Level.WARNING, String.valueOf(thrown), thrown);
    }
}
