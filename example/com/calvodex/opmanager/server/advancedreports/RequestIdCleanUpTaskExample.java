package com.calvodex.opmanager.server.advancedreports;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Does the monitoring server's part: gets the task, runs it once on a start-up thread, then submits
 * the cleanup of each request id read from standard input (a report its user closed). The task's
 * schedules keep the program running until it is stopped.
 */
public class RequestIdCleanUpTaskExample
{
    public static void main(String[] args) throws Exception
    {
        RequestIdCleanUpTask task = RequestIdCleanUpTask.getInstance();
        Thread startUp = new Thread(task, "ServerStartUp");
        startUp.start();
        startUp.join();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            if (!line.isBlank())
            {
                task.submitCleanUpRequest(Long.parseLong(line.trim()));
            }
        }
    }
}
