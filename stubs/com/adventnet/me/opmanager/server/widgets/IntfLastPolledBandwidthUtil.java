// Stand-in for the monitoring server's widget data source: the last-polled bandwidth-utilisation handler of interfaces.
// The task only tells the handler types apart, so the stand-in holds no data logic.
package com.adventnet.me.opmanager.server.widgets;

public class IntfLastPolledBandwidthUtil extends WidgetDataSource
{
}
