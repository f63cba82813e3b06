// Stand-in for the monitoring server's in-memory record of on-demand report and widget requests.
// The getters return the live collections, which the server fills.
package com.adventnet.me.opmanager.server.reports;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportsArchiverHandler
{
    private static final ReportsArchiverHandler INSTANCE = new ReportsArchiverHandler();
    private final Map<Long, Long> reportIdVsRequestId = new ConcurrentHashMap<>();
    private final Map<Long, Long> widgetIdVsRequestId = new ConcurrentHashMap<>();
    private final Map<Long, Long> requestIdVsCreatedTime = new ConcurrentHashMap<>();
    private final List<Long> hourlyTableWidgetIds = new CopyOnWriteArrayList<>();
    private final List<Long> dailyTableWidgetIds = new CopyOnWriteArrayList<>();
    private final Set<Long> inProgressRequestIds = ConcurrentHashMap.newKeySet();
    private final Set<Long> deferredCleanupRequestIds = ConcurrentHashMap.newKeySet();
    private final Set<Long> lpvWidgetAssociationIds = ConcurrentHashMap.newKeySet();

    public static ReportsArchiverHandler getInstance()
    {
        return INSTANCE;
    }

    public Map<Long, Long> getAllReportRequestIds()
    {
        return reportIdVsRequestId;
    }

    public Map<Long, Long> getAllWidgetRequestIds()
    {
        return widgetIdVsRequestId;
    }

    public Long getWidgetIdVsRequestId(Long widgetId)
    {
        return widgetIdVsRequestId.get(widgetId);
    }

    public Map<Long, Long> getRequestIdVsCreatedTime()
    {
        return requestIdVsCreatedTime;
    }

    public List<Long> getHourlyTableWidgetIds()
    {
        return hourlyTableWidgetIds;
    }

    public List<Long> getDailyTableWidgetIds()
    {
        return dailyTableWidgetIds;
    }

    public Set<Long> getInProgressRequestIds()
    {
        return inProgressRequestIds;
    }

    public boolean isRequestInProgress(Long requestId)
    {
        return inProgressRequestIds.contains(requestId);
    }

    public void markForDeferredCleanup(Long requestId)
    {
        deferredCleanupRequestIds.add(requestId);
    }

    public Set<Long> getLPVWidgetAssociationIds()
    {
        return lpvWidgetAssociationIds;
    }

    public void addLPVWidgetAssociationId(Long associationId)
    {
        lpvWidgetAssociationIds.add(associationId);
    }

    public void removeArchiver(Long requestId, Long id, boolean isWidget)
    {
        (isWidget ? widgetIdVsRequestId : reportIdVsRequestId).values().remove(requestId);
        requestIdVsCreatedTime.remove(requestId);
    }
}
