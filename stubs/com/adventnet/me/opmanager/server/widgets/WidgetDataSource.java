// Stand-in for the monitoring server's widget data source: the handler that computes a dashboard widget's data.
// The task only tells the handler types apart, so the stand-in holds no data logic.
package com.adventnet.me.opmanager.server.widgets;

public class WidgetDataSource
{
}
