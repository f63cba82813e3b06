/*
 * Periodically clears on-demand report and widget caches, driven by up to three schedulers that
 * all re-run this same Runnable and are told apart by thread name. The first run creates the
 * schedulers, drops leftover temp tables and runs every cleanup once. After that, the hourly and
 * daily passes each book their own next run in a finally block, and on central setups the
 * last-polled-value pass repeats at a configured minute interval. With the central flag set,
 * hourly and daily times are computed per probe timezone and the earliest wins, with the chosen
 * zone kept in a field so the next widget clear targets only that zone's probes. Public methods
 * queue cache clears and request cleanups on a shared executor.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.itom.framework.concurrent.ITOMThreadPoolExecutor;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.cstore.CstoreUtil;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.reports.DataSourceHandler;
import com.adventnet.me.opmanager.server.reports.ReportsArchiverHandler;
import com.adventnet.me.opmanager.server.widgets.IntfLastPolledBandwidthUtil;
import com.adventnet.me.opmanager.server.widgets.MonitorsPolledValues;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RequestIdCleanUpTask implements Runnable
{
    /**
     * Lazily created by getInstance, which also creates cleanUpQueue at the same moment.
     */
    private static RequestIdCleanUpTask task = null;
    /**
     * Age limit for report requests: 2 * 60 * 60 * 1000 = 7,200,000 ms, i.e. two hours;
     * clearReportCache removes only requests older than this.
     */
    private static final int CHECK_TIME = 2 * 60 * 60 * 1000;
    private ReportsLogger logger = new ReportsLogger("RequestIdCleanUpTask");
    /**
     * Set at the end of the first run so the schedulers are created only once.
     */
    private boolean started = false;
    private Scheduler scheduler = null;
    private Scheduler dailyScheduler = null;
    private Scheduler lpvScheduler = null;
    /**
     * Minutes between last-polled-value passes; replaced in run from
     * LASTPOLLEDWIDGET_CACHE_INTERVAL when central.
     */
    private long lpvIntervalMins = 5;
    /**
     * Field initializers run in declaration order, so this map must be built before the two
     * schedule maps below, which iterate its keys; all three are null when the central flag is
     * off.
     */
    Map<String, List<String>> timeZoneVsProbeIds = getTimezoneVsProbeDetails();
    Map<String, Long> nextHourlySchTimeOfAllProbes = getNextSchTimeOfAllProbes(false);
    Map<String, Long> nextDailySchTimeOfAllProbes = getNextSchTimeOfAllProbes(true);
    /**
     * Zone whose probes the next hourly widget clear targets; starts as the server's default zone
     * ID and is reassigned by getNextSchTime each time it picks the earliest zone.
     */
    String timeZoneToClearHourlyCache = Calendar.getInstance().getTimeZone().toZoneId().toString(); // Default timezone
    String timeZoneToClearDailyCache = timeZoneToClearHourlyCache; // Default timezone

    /**
     * Created in getInstance with a pool size of 1 and a LinkedBlockingQueue of capacity 1000; the
     * public async methods submit their work here.
     */
    private static ITOMThreadPoolExecutor cleanUpQueue = null;
    public static RequestIdCleanUpTask getInstance()
    {
        // Creates the instance and the executor together on the first call; later calls return the
        // same instance.
        if (task == null)
        {
            task = new RequestIdCleanUpTask();
            cleanUpQueue = new ITOMThreadPoolExecutor("REPORTS_ONDEMAND_CACHE_CLEANUP", 1,0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(1000));
        }

        return task;
    }
    /**
     * Expires old report requests, then clears the cache of each hourly table widget for the
     * current hourly zone; the finally block always books the next hourly run, so an exception
     * here does not stop the cycle.
     */
    private void doHourlyCleanup() {
        try {
            Map<Long, Long> allReportRequestIds = ReportsArchiverHandler.getInstance().getAllReportRequestIds();
            if (allReportRequestIds != null && !allReportRequestIds.isEmpty()) {
                // Iterates a copy, so entries removed by clearReportCache during the loop cannot
                // disturb the iteration.
                Map<Long, Long> snapshot = new HashMap<>(allReportRequestIds);
                for (Map.Entry<Long, Long> entry : snapshot.entrySet()) {
                    Long reportId = entry.getKey();
                    Long requestId = entry.getValue();
                    clearReportCache(reportId, requestId);
                }
            }

            List<Long> widgetIds = ReportsArchiverHandler.getInstance().getHourlyTableWidgetIds();
            logger.info("[RequestIdCleanUpTask]: Hourly Widget Ids to clear cache: " + widgetIds);
            if (widgetIds != null && !widgetIds.isEmpty()) {
                for (Long widgetId : widgetIds) {
                    // The request ID passed in is used only in the log message when no probe
                    // matches the zone.
                    clearWidgetCache(widgetId, ReportsArchiverHandler.getInstance().getWidgetIdVsRequestId(widgetId), timeZoneToClearHourlyCache);
                }
            }
        } catch (Exception ex) {
            logger.warning("Exception in hourly RequestIdCleanUpTask.");
            logger.throwing(ex);
        } finally {
            // getNextSchTime also advances timeZoneToClearHourlyCache, so the next run clears the
            // zone it was booked for.
            long nextScheduleTime = getNextSchTime();
            logger.info("[RequestIdCleanUpTask]: Scheduling next hourly cleanup task at: " + new Date(nextScheduleTime));
            scheduler.scheduleTask(this, nextScheduleTime);
        }
    }

    /**
     * The daily pass handles only daily table widgets; report requests are expired by the hourly
     * pass alone.
     */
    private void doDailyCleanup() {
        try {
            List<Long> widgetIds = ReportsArchiverHandler.getInstance().getDailyTableWidgetIds();
            logger.info("[RequestIdCleanUpTask]: Daily Widget Ids to clear cache: " + widgetIds);
            if (widgetIds != null && !widgetIds.isEmpty()) {
                for (Long widgetId : widgetIds) {
                    clearWidgetCache(widgetId, ReportsArchiverHandler.getInstance().getWidgetIdVsRequestId(widgetId), timeZoneToClearDailyCache);
                }
            }
        } catch (Exception ex) {
            logger.warning("Exception in Daily RequestIdCleanUpTask.");
            logger.throwing(ex);
        } finally {
            // As in the hourly pass, the reschedule sits in finally and updates
            // timeZoneToClearDailyCache for the next run.
            long nextScheduleTime = getNextDailySchTime();
            logger.info("[RequestIdCleanUpTask]: Scheduling next daily cleanup task at: " + new Date(nextScheduleTime));
            dailyScheduler.scheduleTask(this, nextScheduleTime);
        }
    }

    /**
     * Removes a report request when it is not in progress and is either untracked in the
     * created-time map or older than CHECK_TIME; both its archiver and its on-demand data are
     * cleaned up.
     */
    private void clearReportCache(Long reportId , Long requestId)
    {
        // A running request is skipped, not removed; the next hourly pass checks it again.
        if (ReportsArchiverHandler.getInstance().isRequestInProgress(requestId)) {
            logger.info("[RequestIdCleanUpTask]: Skipping cleanup for in-progress requestId: " + requestId + " , reportId: " + reportId);
            return;
        }
        Map<Long, Long> requestIdVsCreatedTime = ReportsArchiverHandler.getInstance().getRequestIdVsCreatedTime();
        // With no created times recorded at all, every idle request is treated as stale.
        if (requestIdVsCreatedTime == null || requestIdVsCreatedTime.isEmpty())
        {
            logger.fine("[RequestIdCleanUpTask]: requestIdVsCreatedTime map is null/empty, cleaning up requestId: " + requestId);
            ReportsArchiverHandler.getInstance().removeArchiver(requestId, reportId, false);
            OnDemandReportUtil.getInstance().cleanUpRequest(requestId);
            return;
        }
        Long createdTimeMillis = requestIdVsCreatedTime.get(requestId);
        if (createdTimeMillis == null)
        {
            logger.fine("[RequestIdCleanUpTask]: No created time found for requestId: " + requestId + ", cleaning up stale entry.");
            ReportsArchiverHandler.getInstance().removeArchiver(requestId, reportId, false);
            OnDemandReportUtil.getInstance().cleanUpRequest(requestId);
            return;
        }
        // Strict comparison: for a request created at 10:00, it is kept at exactly 12:00
        // (7,200,000 ms) and removed at 12:01 (7,260,000 ms).
        if (System.currentTimeMillis() - createdTimeMillis > CHECK_TIME)
        {
            logger.fine("[RequestIdCleanUpTask]: Cleaning up report request id in scheduler: " + requestId);
            ReportsArchiverHandler.getInstance().removeArchiver(requestId, reportId, false);
            OnDemandReportUtil.getInstance().cleanUpRequest(requestId);
        }
    }

    /**
     * Chooses how widely to clear: all probes when there are no regional probe zones or only one,
     * otherwise only the probes of the given zone.
     */
    private void clearWidgetCache(Long widgetId  , Long requestId, String timeZone)
    {
        if (timeZoneVsProbeIds == null || timeZoneVsProbeIds.isEmpty())
        {
            OnDemandReportUtil.getInstance().clearOnDemandWidgetCache(widgetId); // Server Setup / No regional probes added
            return;
        }
        // With a single zone, every probe shares the schedule, so clearing the widget everywhere
        // is the same as clearing that zone.
        if (timeZoneVsProbeIds.size() == 1) // Regional probes added in same timezone
        {
            OnDemandReportUtil.getInstance().clearOnDemandWidgetCache(widgetId);
        }
        else // Regional probes added in different timezones
        {
            // If the zone is not a key, nothing is cleared and only warnings are logged; this
            // happens when the field still holds the server default zone and no probe uses it.
            if (timeZoneVsProbeIds.containsKey(timeZone))
            {
                List<String> probeIds = timeZoneVsProbeIds.get(timeZone);
                OnDemandReportUtil.getInstance().clearWidgetCache(widgetId , probeIds);
            }
            else {
                logger.warning("RequestIdCleanUpTask: No probe found for timezone: " + timeZone + " while cleaning up request id: " + requestId);
                logger.warning("RequestIdCleanUpTask: Timezone vs Probe Ids: " + timeZoneVsProbeIds);
            }
        }
    }

    /**
     * Returns the next hourly run time; without the central flag it is simply five past the next
     * server hour.
     */
    private long getNextSchTime()
    {
        if (!NmsUtil.isOPMCentral_OR_OPMPlusCentral)
        {
            return getCurrentSetupNextSchTime(false);
        }

        // Move to next hour for the timezone just cleaned
        nextHourlySchTimeOfAllProbes.put(timeZoneToClearHourlyCache , getNextSchTimeForTimeZone(timeZoneToClearHourlyCache , false));

        // Next nearest hour by going through all timezones
        long earliestSchTime = Long.MAX_VALUE;
        // Picks the smallest pending time across probe zones; ties keep the first zone met in map
        // order. With no probe zones the loop does nothing and the zone just cleaned, advanced
        // above, is used again.
        for (String timeZone : timeZoneVsProbeIds.keySet())
        {
            // Unboxing here cannot meet a missing key, because the schedule map was built from the
            // same keys.
            long probeSchTime = nextHourlySchTimeOfAllProbes.get(timeZone);
            if (probeSchTime < earliestSchTime)
            {
                earliestSchTime = probeSchTime;
                timeZoneToClearHourlyCache = timeZone;
            }
        }

        long nextScheduleTime = nextHourlySchTimeOfAllProbes.get(timeZoneToClearHourlyCache);
        logger.info("[RequestIdCleanUpTask]: [Hourly] :: Next clean up schedule time for the timezone: " + timeZoneToClearHourlyCache + " is " + new Date(nextScheduleTime));
        return nextScheduleTime;
    }

    /**
     * Same selection as getNextSchTime, but over the daily map and the daily zone field.
     */
    private long getNextDailySchTime()
    {
        if (!NmsUtil.isOPMCentral_OR_OPMPlusCentral)
        {
            return getCurrentSetupNextSchTime(true);
        }

        // Move to next day for the timezone just cleaned
        nextDailySchTimeOfAllProbes.put(timeZoneToClearDailyCache , getNextSchTimeForTimeZone(timeZoneToClearDailyCache , true));

        // Next nearest schedule by going through all timezones
        long earliestSchTime = Long.MAX_VALUE;
        for (String timeZone : timeZoneVsProbeIds.keySet())
        {
            long probeSchTime = nextDailySchTimeOfAllProbes.get(timeZone);
            if (probeSchTime < earliestSchTime)
            {
                earliestSchTime = probeSchTime;
                timeZoneToClearDailyCache = timeZone;
            }
        }

        long nextScheduleTime = nextDailySchTimeOfAllProbes.get(timeZoneToClearDailyCache);
        logger.info("[RequestIdCleanUpTask]: [Daily] :: Next clean up schedule time for the timezone: " + timeZoneToClearDailyCache + " is " + new Date(nextScheduleTime));
        return nextScheduleTime;
    }

    /**
     * Computes the next slot as wall-clock time in the given zone: five past the next hour, or
     * twenty past midnight of the next day when isDaily. For example, with the server on UTC and a
     * probe zone of +05:30, at 10:10 UTC (15:40 there) the hourly slot is 16:05 there, which is
     * 10:35 UTC.
     */
    private long getNextSchTimeForTimeZone(String timeZone , boolean isDaily)
    {
        long millis = -1L;
        TimeZone centralTimeZone = Calendar.getInstance().getTimeZone();
        try {
            // TimeZone.getTimeZone returns GMT for an unknown ID rather than null, so the fallback
            // below runs only after an exception.
            TimeZone probeTimeZone = TimeZone.getTimeZone(timeZone);
            if (probeTimeZone != null) {
                ZonedDateTime nowProbe = ZonedDateTime.now(probeTimeZone.toZoneId());
                // Move to next hour for the given timezone
                ZonedDateTime nextHourProbe = nowProbe.truncatedTo(ChronoUnit.HOURS).plusHours(1).plusMinutes(5);
                if (isDaily)
                {
                    // Daily example: in a +05:30 zone the next 00:20 local time falls at 18:50 UTC
                    // of the previous UTC day.
                    nextHourProbe = nowProbe.truncatedTo(ChronoUnit.DAYS).plusDays(1).plusMinutes(20);
                }
                ZonedDateTime nextHourCentral = nextHourProbe.withZoneSameInstant(centralTimeZone.toZoneId()); // Convert to central timezone
                millis = nextHourCentral.toInstant().toEpochMilli();
            }
        } catch (Exception e) {
            logger.warning("RequestIdCleanUpTask: Exception while getting timezone diff" + timeZone); // No I18N
            logger.throwing(e);
        }

        // -1 marks that no time was computed, and the server's own next slot is used instead.
        if (millis == -1L)
        {
            logger.warning("RequestIdCleanUpTask: Invalid timezone found: " + timeZone + ", So considering next hour of central timezone for schedule.");
            millis = getCurrentSetupNextSchTime(isDaily);
        }

        return millis;
    }

    /**
     * Server-zone version of the same slot rule: at 14:37 it returns 15:05 today, or 00:20
     * tomorrow when isDaily. Callers pass primitives, so the Boolean is never null here.
     */
    private  long getCurrentSetupNextSchTime(Boolean isDaily)
    {
        // Simple Setup
        TimeZone centralTimeZone = Calendar.getInstance().getTimeZone();
        ZonedDateTime nowCentral = ZonedDateTime.now(centralTimeZone.toZoneId());
        ZonedDateTime nextHourCentral = nowCentral.truncatedTo(ChronoUnit.HOURS).plusHours(1).plusMinutes(5);
        if (isDaily)
        {
            nextHourCentral = nowCentral.truncatedTo(ChronoUnit.DAYS).plusDays(1).plusMinutes(20);
        }
        return nextHourCentral.toInstant().toEpochMilli();
    }

    /**
     * Builds the initial pending time for every probe zone; returns null without the central flag,
     * a case in which the schedule getters return before reading these maps.
     */
    private Map<String , Long> getNextSchTimeOfAllProbes(boolean isDaily)
    {
        if (!NmsUtil.isOPMCentral_OR_OPMPlusCentral)
        {
            return null;
        }
        Map<String , Long> schTime = new HashMap<>();
        for (String timeZone : timeZoneVsProbeIds.keySet())
        {
            schTime.put(timeZone , getNextSchTimeForTimeZone(timeZone , isDaily));
        }
        logger.info("[RequestIdCleanUpTask]: Next Schedule Time Of All Probes: " + schTime + " , isDaily: " + isDaily);
        return schTime;
    }
    /**
     * Groups regional probe names by their TIMEZONE value from the database, giving a map from
     * zone ID to the probes in it.
     */
    private Map<String, List<String>> getTimezoneVsProbeDetails() 
    {
        if (!NmsUtil.isOPMCentral_OR_OPMPlusCentral)
        {
            return null;
        }
        Map<String, List<String>> timeZoneVsProbeId = new HashMap<>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String query = "select rsi.NAME,rsi.TIMEZONE from ManagedObject mo INNER JOIN RegionalServerInfo rsi on mo.NAME=rsi.NAME where TYPE='Region'";
            ps = NmsUtil.relapi.getConnection().prepareStatement(query);
            rs = ps.executeQuery();
            // A NULL NAME or TIMEZONE makes toString throw; the catch logs it and the rows read so
            // far stay in the returned map.
            while (rs.next()) {
                String probeId = rs.getObject("NAME").toString();
                String timeZone = rs.getObject("TIMEZONE").toString();
                // Probes sharing a zone are appended to one list, so the map size is the number of
                // distinct zones, which clearWidgetCache relies on.
                if (timeZoneVsProbeId.containsKey(timeZone)) {
                    timeZoneVsProbeId.get(timeZone).add(probeId);
                } else {
                    List<String> probeIds = new ArrayList<>();
                    probeIds.add(probeId);
                    timeZoneVsProbeId.put(timeZone, probeIds);
                }
            }
            logger.info("[RequestIdCleanUpTask]: Timezone vs Probe Ids: " + timeZoneVsProbeId);
        } catch (Exception e) {
            logger.warning("Exception in getProbeTimezone method of RequestIdCleanUpTask. ");
            logger.throwing(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                logger.throwing(e);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                logger.throwing(e);
            }
        }
        // On a query failure the map comes back empty, so clearWidgetCache falls back to clearing
        // all probes.
        return timeZoneVsProbeId;
    }
    @Override
    public void run()
    {
        // One-time setup: creates the hourly and daily schedulers, and on central also the
        // last-polled-value scheduler with its first run booked one interval from now.
        if (!started)
        {
            scheduler = Scheduler.createScheduler("RequestIdHourlyCleanUpTask", 1);
            scheduler.start();
            dailyScheduler = Scheduler.createScheduler("RequestIdDailyCleanUpTask", 1);
            dailyScheduler.start();
            if (NmsUtil.isCentral)
            {
                long intervalMins = 5; // default
                try {
                    String intervalStr = NmsUtil.getParameter("LASTPOLLEDWIDGET_CACHE_INTERVAL");
                    if (intervalStr != null && !intervalStr.trim().isEmpty()) {
                        intervalMins = Long.parseLong(intervalStr.trim());
                        // Values outside 1 to 60 fall back to 5: "90" gives 5, "10" gives a
                        // 600,000 ms interval. A non-numeric value throws before assignment, so 5
                        // stays then too.
                        if (intervalMins <= 0 || intervalMins > 60) {
                            intervalMins = 5; // reset to default if value is invalid
                        }
                    }
                    logger.fine("[RequestIdCleanUpTask] Cache refresh interval in minutes: " + intervalMins);

                } catch (Exception ex) {
                    logger.warning("[RequestIdCleanupTask] Error reading LASTPOLLEDWIDGET_CACHE_INTERVAL, using default: " + intervalMins);
                }
                lpvIntervalMins = intervalMins;

                // IDs are loaded before the LPV scheduler starts, so its first pass already sees
                // them.
                loadLPVWidgetAssociationIds();
                lpvScheduler = Scheduler.createScheduler("RequestIdLPVCleanUpTask", 1);
                lpvScheduler.start();
                lpvScheduler.scheduleTask(this, System.currentTimeMillis() + lpvIntervalMins * 60 * 1000);
            }
            started = true;
        }

        // The thread name picks the pass: names starting with a scheduler's name run that
        // scheduler's pass, and any other thread is treated as the first execution.
        String name = Thread.currentThread().getName();
        if (name.startsWith("RequestIdHourlyCleanUpTask")) {
            doHourlyCleanup();
        } else if (name.startsWith("RequestIdDailyCleanUpTask")) {
            doDailyCleanup();
        } else if (name.startsWith("RequestIdLPVCleanUpTask")) {
            doLPVCleanupWithReschedule();
        } else {
            // First execution. Clean stale temp tables, then run all cleanups.
            cleanupOrphanedTempTables();
            // The first execution runs the hourly and daily passes, which book their own next
            // runs; the LPV pass here is the plain one because its scheduler was booked during
            // setup.
            doHourlyCleanup();
            doDailyCleanup();
            doLPVCleanup();
        }
    }

    /**
     * Collects association IDs of widgets whose data source is a last-polled-value type, joining
     * associations to widgets and their data sources filtered by data-source name. Each row's data
     * source is then resolved and kept only if it is a MonitorsPolledValues or
     * IntfLastPolledBandwidthUtil instance. Failures are logged and leave whatever IDs were
     * already added.
     */
    private void loadLPVWidgetAssociationIds() {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
            sq.addSelectColumn(new Column("WidgetAssociation", "ASSOCIATIONID"));
            sq.addSelectColumn(new Column("WidgetAssociation", "WIDGETID"));
            sq.addSelectColumn(new Column("Widget", "WIDGETID"));
            sq.addSelectColumn(new Column("Widget", "DATASOURCEID"));
            sq.addJoin(new Join("WidgetAssociation", "Widget", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, 2));
            sq.addJoin(new Join("Widget", "WidgetDataSource", new String[]{"DATASOURCEID"}, new String[]{"DATASOURCEID"}, 2));
            sq.setCriteria(new Criteria(new Column("WidgetDataSource", "DATASOURCENAME"),
                    new String[]{"LastPolledValues",
                            "SpecificMonitorsPolledValues",
                            "IntfLastPolledBandwidthUtilization",
                            "Last Polled Traffic of Specific Interface"}, 8));
            DataObject dataObject = DataAccess.get(sq);
            Iterator<Row> iterator = dataObject.getRows("WidgetAssociation");
            while (iterator.hasNext()) {
                Row assocRow = iterator.next();
                Long assocId = assocRow.getLong("ASSOCIATIONID");
                Row widgetRow = dataObject.getRow("Widget", assocRow);
                // An association without a matching widget row is skipped.
                if (widgetRow == null) continue;
                WidgetDataSource wds = DataSourceHandler.getInstance().getWidgetDataSource(widgetRow.get("DATASOURCEID"));
                if (wds instanceof MonitorsPolledValues ||
                        wds instanceof IntfLastPolledBandwidthUtil) {
                    ReportsArchiverHandler.getInstance().addLPVWidgetAssociationId(assocId);
                }
            }
            logger.info("[RequestIdCleanUpTask] Loaded LPV widget association IDs: " +
                    ReportsArchiverHandler.getInstance().getLPVWidgetAssociationIds());
        } catch (Exception e) {
            logger.warning("[RequestIdCleanUpTask] Exception while loading LPV widget association IDs.");
            logger.throwing(e);
        }
    }

    /**
     * The next LPV run is booked in finally, one interval after this pass ends, so a failing pass
     * does not end the cycle.
     */
    private void doLPVCleanupWithReschedule() {
        try {
            doLPVCleanup();
        } finally {
            lpvScheduler.scheduleTask(this, System.currentTimeMillis() + lpvIntervalMins * 60 * 1000);
        }
    }

    /**
     * Clears the cache for each stored LPV association; it is public so it can run outside the
     * scheduler, where it still does nothing unless central.
     */
    public void doLPVCleanup() {
        try {
            Set<Long> lpvWidgetAssociationIds = ReportsArchiverHandler.getInstance().getLPVWidgetAssociationIds();
            if(!NmsUtil.isCentral || lpvWidgetAssociationIds.isEmpty()){
                logger.fine("[RequestIDCleanupTask] No entries found in lpvWidgetAssociationIds for LPV cleanup / Its not Central. So skipping");
                return;
            }
            for (Long widgetAssocId : lpvWidgetAssociationIds) {
                // Per-ID try, so one failing association does not stop the rest.
                try {
                    OnDemandReportUtil.getInstance().clearOnDemandWidgetCache(widgetAssocId);
                } catch (Exception e) {
                    logger.warning("[RequestIdCleanUpTask] Failed cleanup for widget: " + widgetAssocId);
                    logger.throwing(e);
                }
            }
        } catch (Exception ex) {
            logger.warning("[RequestIDCleanupTask] Exception in LPV RequestIdCleanUpTask. ");
            logger.throwing(ex);
        }
    }
    /**
     * Finds tables whose names start with the on-demand temp prefix plus Archive_ or Filter_ and
     * drops each; runs only on the first execution.
     */
    private void cleanupOrphanedTempTables() {
        String archivePrefix = CstoreUtil.tempTablePrefixForOD + "Archive_";
        String filterPrefix = CstoreUtil.tempTablePrefixForOD + "Filter_";
        List<String> orphanedTables = new ArrayList<>();
        String query;
        // MSSQL lists tables from INFORMATION_SCHEMA with two patterns; otherwise foreign tables
        // on cstore_server are united with pg_tables, which needs four bound patterns.
        if (ITOMDBParamUtil.getInstance().isMSSQL()) {
            query = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE ? OR TABLE_NAME LIKE ?";
        } else {
            query = "SELECT foreign_table_name AS TABLE_NAME FROM information_schema.foreign_tables WHERE foreign_server_name = 'cstore_server' AND (foreign_table_name LIKE ? OR foreign_table_name LIKE ?)" +
                    " UNION " +
                    "SELECT tablename AS TABLE_NAME FROM pg_tables WHERE tablename LIKE ? OR tablename LIKE ?";
        }

        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
            ps.setString(1, archivePrefix + "%");
            ps.setString(2, filterPrefix + "%");
            // The third and fourth parameters exist only in the non-MSSQL query, so they are bound
            // only there.
            if (!ITOMDBParamUtil.getInstance().isMSSQL()) {
                ps.setString(3, archivePrefix + "%");
                ps.setString(4, filterPrefix + "%");
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    orphanedTables.add(rs.getString("TABLE_NAME"));
                }
            }
        } catch (Exception e) {
            logger.warning("[RequestIdCleanUpTask]: Exception while querying orphaned temp tables: " + e.getMessage());
            logger.throwing(e);
            // If listing fails, nothing is dropped.
            return;
        }

        if (orphanedTables.isEmpty()) {
            logger.info("[RequestIdCleanUpTask]: No orphaned temp tables found on startup.");
            return;
        }

        logger.info("[RequestIdCleanUpTask]: Found " + orphanedTables.size() + " orphaned temp tables to drop: " + orphanedTables);
        int dropped = 0;
        // Each drop is tried on its own; dropped counts only successes, e.g. 3/5 when two drops
        // fail.
        for (String tableName : orphanedTables) {
            try {
                CstoreUtil.dropTable(tableName);
                dropped++;
                logger.info("[RequestIdCleanUpTask]: Dropped orphaned temp table: " + tableName);
            } catch (Exception e) {
                logger.warning("[RequestIdCleanUpTask]: Failed to drop orphaned temp table: " + tableName + " - " + e.getMessage());
            }
        }
        logger.info("[RequestIdCleanUpTask]: Startup cleanup complete. Dropped " + dropped + "/" + orphanedTables.size() + " orphaned temp tables.");
    }
    /**
     * Queues the category widget cache clear on cleanUpQueue and returns at once; the catch covers
     * only the submit call, not the work run later.
     */
    public void clearCategoryWidgetsCache(String oldCategory, String newCategory) {
        try {
            cleanUpQueue.submit(() -> {
                OnDemandReportUtil.getInstance().clearCategoryWidgetCache(oldCategory, newCategory);
            });
        } catch (Exception ex) {
            logger.warning("Exception in clearing widget cache in RequestIdCleanUpTask.");
            logger.throwing(ex);
        }
    }
    /**
     * Same pattern as above, for clearing all on-demand widget cache.
     */
    public void clearOnDemandWidgetCacheAsync() {
        try {
            cleanUpQueue.submit(() -> {
                OnDemandReportUtil.getInstance().clearOnDemandWidgetCache();
            });
        } catch (Exception e) {
            logger.warning("Exception in clearing widget cache in RequestIdCleanUpTask.");
            logger.throwing(e);
        }
    }

    /**
     * Removes the archiver for a request, then either marks it for deferred cleanup if it is still
     * running or queues its cleanup on cleanUpQueue; -1 is ignored.
     */
    public void submitCleanUpRequest(long requestId) {
        if (requestId == -1L) {
            return;
        }
        try {
            // A request found among the widget request values is handled as a widget request and
            // its key is found by a linear scan; otherwise widgetId stays -1 and isWidget false.
            boolean isWidget = ReportsArchiverHandler.getInstance().getAllWidgetRequestIds().containsValue(requestId);
            Long widgetId = -1L;
            if (isWidget) {
                for (Map.Entry<Long, Long> entry : ReportsArchiverHandler.getInstance().getAllWidgetRequestIds().entrySet()) {
                    // Comparing the primitive with the Long unboxes it, so values are compared.
                    if (requestId == entry.getValue()) {
                        widgetId = entry.getKey();
                        break;
                    }
                }
            }
            // The archiver is removed before the in-progress check, so even a running request
            // loses it here; only the on-demand cleanup is deferred.
            ReportsArchiverHandler.getInstance().removeArchiver(requestId, widgetId, isWidget);
        } catch (Exception e) {
            logger.warning("Exception removing archiver for requestId: " + requestId);
            logger.throwing(e);
        }
        // If report is still running, defer cleanup until execution finishes.
        if (ReportsArchiverHandler.getInstance().isRequestInProgress(requestId)) {
            logger.info("[RequestIdCleanUpTask]: Deferred cleanup for in-progress requestId: " + requestId);
            ReportsArchiverHandler.getInstance().markForDeferredCleanup(requestId);
            return;
        }
        try {
            // The task catches its own exceptions so failures are logged with the request ID; the
            // outer catch covers only submission.
            cleanUpQueue.submit(() -> {
                try {
                    OnDemandReportUtil.getInstance().cleanUpRequest(requestId);
                } catch (Exception ex) {
                    logger.warning("Exception in async cleanup for requestId: " + requestId);
                    logger.throwing(ex);
                }
            });
        } catch (Exception ex) {
            logger.warning("Exception submitting cleanup task for requestId: " + requestId);
            logger.throwing(ex);
        }
    }


}
