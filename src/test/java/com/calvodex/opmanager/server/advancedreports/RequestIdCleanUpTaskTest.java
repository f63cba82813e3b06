/*
 * Tests RequestIdCleanUpTask against a live database reached through NmsUtil.relapi, with the
 * schema loaded once and tables, handler collections, flags and captured log lines reset before
 * each test. Task and tests share state through the ReportsArchiverHandler singleton, whose live
 * collections the tests fill directly, and through the log messages copied into logs. Scheduled
 * runs are imitated by running the task on a thread named like the start-up, hourly or daily run,
 * and each name is expected to do different work. Asynchronous calls are awaited through the
 * task's private executor.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.reports.ReportsArchiverHandler;
import com.adventnet.nms.util.NmsUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestIdCleanUpTaskTest
{
    /**
     * Package of the handler classes whose full names lpvWidgets writes into the CLASSNAME column
     * of WidgetDataSource.
     */
    private static final String WIDGETS = "com.adventnet.me.opmanager.server.widgets.";
    /**
     * Held in a static field because java.util.logging keeps named loggers only weakly, so the
     * level and handler set in loadSchema could otherwise be lost.
     */
    private static final Logger TASK_LOG = Logger.getLogger("RequestIdCleanUpTask");
    /**
     * Copy-on-write because records arrive from scheduler and queue threads while the test thread
     * reads.
     */
    private static final List<String> logs = new CopyOnWriteArrayList<>();
    private final ReportsArchiverHandler handler = ReportsArchiverHandler.getInstance();

    @BeforeAll
    static void loadSchema() throws Exception
    {
        // UTC is the zone that runs on a non-central server are expected to follow, and the zone
        // Date.toString uses in the expected log lines.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The file_fdw extension and the cstore_server server let tests create foreign tables of
        // the kind CstoreUtil drops.
        sql(Files.readString(Path.of("stubs/schema.sql")), Files.readString(Path.of("src/main/resources/OnDemandWidgetCache.sql")),
                "CREATE EXTENSION IF NOT EXISTS file_fdw", "CREATE SERVER IF NOT EXISTS cstore_server FOREIGN DATA WRAPPER file_fdw");
        // Level ALL lets fine records through; the anonymous Handler keeps its default level,
        // which is also ALL.
        TASK_LOG.setLevel(Level.ALL);
        TASK_LOG.addHandler(new Handler() {
            public void publish(LogRecord record) { logs.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        RequestIdCleanUpTask.getInstance();
        // The tasks started here schedule their next runs at :05, :35, :20 and :50 past the hour
        // (UTC and Asia/Kolkata); start clear of them, so none falls inside the suite.
        while (List.of(2, 3, 4).contains(ZonedDateTime.now().getMinute() % 15))
        {
            // All four times are 5 modulo 15, so this waits out the three minutes before each: at
            // 10:18 (18 % 15 = 3) it sleeps in 10-second steps until 10:20.
            Thread.sleep(10_000);
        }
    }

    @BeforeEach
    void emptyTables() throws Exception
    {
        // The view goes first because it depends on OD_Archive_31 and would block that table's
        // drop. The DO block drops every plain or foreign table whose name contains OD_, the
        // backslash making the underscore literal, so OD_Other_24 and xOD_Archive_25 go too.
        sql("DROP VIEW IF EXISTS od_view", "TRUNCATE ManagedObject, RegionalServerInfo, Widget, WidgetAssociation, WidgetDataSource, OnDemandWidgetCache",
                "DO $$ DECLARE r record; BEGIN FOR r IN SELECT relname, relkind FROM pg_class WHERE relname LIKE '%OD\\_%' AND relkind IN ('r', 'f') LOOP "
                        + "EXECUTE CASE r.relkind WHEN 'f' THEN 'DROP FOREIGN TABLE ' ELSE 'DROP TABLE ' END || quote_ident(r.relname); END LOOP; END $$");
        for (Map<Long, Long> map : List.of(handler.getAllReportRequestIds(), handler.getAllWidgetRequestIds(), handler.getRequestIdVsCreatedTime()))
        {
            map.clear();
        }
        for (Collection<Long> ids : List.of(handler.getHourlyTableWidgetIds(), handler.getDailyTableWidgetIds(), handler.getInProgressRequestIds(), handler.getLPVWidgetAssociationIds()))
        {
            ids.clear();
        }
        NmsUtil.isCentral = false;
        NmsUtil.isOPMCentral_OR_OPMPlusCentral = false;
        System.clearProperty("LASTPOLLEDWIDGET_CACHE_INTERVAL");
        logs.clear();
    }

    /**
     * Uses the singleton under the start-up thread name. One run must sweep the orphaned tables,
     * expire the three-hour-old request, clear hourly and daily widget rows and log both next
     * schedules.
     */
    @Test
    void startRunsEveryCleanupOnceAndSchedulesTheNextRuns() throws Exception
    {
        // No report maps to request 1 or 2, so only the start-up sweep can drop these.
        tables("OD_Archive_1", "OD_Filter_2");
        report(5L, 50L, hoursAgo(3));
        handler.getHourlyTableWidgetIds().add(10L);
        handler.getDailyTableWidgetIds().add(20L);
        cache(10, "p", "c", 20, "p", "c");
        runOn(RequestIdCleanUpTask.getInstance(), "ServerStartUp");
        assertFalse(exists("OD_Archive_1") || exists("OD_Filter_2"));
        assertTrue(handler.getAllReportRequestIds().isEmpty());
        assertEquals(0, count("SELECT count(*) FROM OnDemandWidgetCache"));
        assertTrue(logs.stream().anyMatch(m -> m.startsWith("[RequestIdCleanUpTask]: Scheduling next hourly")));
        assertTrue(logs.stream().anyMatch(m -> m.startsWith("[RequestIdCleanUpTask]: Scheduling next daily")));
    }

    /**
     * Archive and Filter tables under the prefix must go, whether plain or foreign. OD_Other_24,
     * another kind, and xOD_Archive_25, whose prefix is not at the start, must stay.
     */
    @Test
    void sweepDropsPlainAndCstoreTempTablesAndLeavesOthers() throws Exception
    {
        tables("OD_Archive_21", "OD_Other_24", "xOD_Archive_25");
        // A file_fdw table over /dev/null is a foreign table, which CstoreUtil detects and drops
        // with DROP FOREIGN TABLE.
        sql("CREATE FOREIGN TABLE \"OD_Filter_22\" (a int) SERVER cstore_server OPTIONS (filename '/dev/null')");
        runOn(new RequestIdCleanUpTask(), "ServerStartUp");
        assertFalse(exists("OD_Archive_21") || exists("OD_Filter_22"));
        assertTrue(exists("OD_Other_24") && exists("xOD_Archive_25"));
    }

    @Test
    void sweepGoesOnPastAFailedDrop() throws Exception
    {
        tables("OD_Archive_31", "OD_Filter_32");
        // The view makes the drop of OD_Archive_31 fail. The sweep must still drop OD_Filter_32
        // and report 1 of 2.
        sql("CREATE VIEW od_view AS SELECT * FROM \"OD_Archive_31\"");
        runOn(new RequestIdCleanUpTask(), "ServerStartUp");
        assertTrue(exists("OD_Archive_31"));
        assertFalse(exists("OD_Filter_32"));
        assertTrue(logs.contains("[RequestIdCleanUpTask]: Startup cleanup complete. Dropped 1/2 orphaned temp tables."));
    }

    /**
     * The thread name follows the stub Scheduler's pattern of name, dash and counter, which
     * selects the hourly run. Both requests are three hours old and go with their tables, and the
     * widget rows drop from three to the one of daily widget 20.
     */
    @Test
    void hourlyCleanupRemovesOldRequestsAndClearsHourlyWidgetCaches() throws Exception
    {
        report(1L, 101L, hoursAgo(3));
        report(2L, 102L, hoursAgo(3));
        tables("OD_Archive_101", "OD_Filter_101", "OD_Archive_102");
        handler.getHourlyTableWidgetIds().addAll(List.of(10L, 11L));
        handler.getDailyTableWidgetIds().add(20L);
        cache(10, "p", "c", 11, "p", "c", 20, "p", "c");
        runOn(new RequestIdCleanUpTask(), "RequestIdHourlyCleanUpTask-1");
        assertTrue(handler.getAllReportRequestIds().isEmpty() && handler.getRequestIdVsCreatedTime().isEmpty());
        assertFalse(exists("OD_Archive_101") || exists("OD_Filter_101") || exists("OD_Archive_102"));
        assertEquals(1, count("SELECT count(*) FROM OnDemandWidgetCache WHERE WIDGETID = 20"));
        assertEquals(1, count("SELECT count(*) FROM OnDemandWidgetCache"));
    }

    /**
     * Request 111 is one hour old and stays. Request 113 is three hours old but in progress and
     * stays. Request 112 has no created time and goes, which leaves report keys 1 and 3.
     */
    @Test
    void twoHourRuleKeepsYoungAndInProgressRequestsAndDropsThoseWithoutCreatedTime() throws Exception
    {
        report(1L, 111L, hoursAgo(1));
        report(2L, 112L, null);
        report(3L, 113L, hoursAgo(3));
        handler.getInProgressRequestIds().add(113L);
        tables("OD_Archive_111", "OD_Archive_112", "OD_Archive_113");
        runOn(new RequestIdCleanUpTask(), "RequestIdHourlyCleanUpTask-1");
        assertEquals(Set.of(1L, 3L), handler.getAllReportRequestIds().keySet());
        assertTrue(exists("OD_Archive_111") && exists("OD_Archive_113"));
        assertFalse(exists("OD_Archive_112"));
    }

    /**
     * Traced by case, both probes in Tokyo lose their rows, UTC with Tokyo keeps only P2, and
     * Tokyo with Paris keeps both.
     */
    @Test
    void widgetCacheIsClearedByProbeTimeZone() throws Exception
    {
        // Probe time zones, then the probes whose rows stay. The zone due at start-up is UTC.
        Object[][] cases = {{"Asia/Tokyo", "Asia/Tokyo", List.of()}, {"UTC", "Asia/Tokyo", List.of("P2")},
                {"Asia/Tokyo", "Europe/Paris", List.of("P1", "P2")}};
        for (Object[] c : cases)
        {
            // BeforeEach runs once per test method, so each case resets by hand. The central flag
            // is set after that call because emptyTables clears it.
            emptyTables();
            NmsUtil.isOPMCentral_OR_OPMPlusCentral = true;
            sql("INSERT INTO ManagedObject VALUES ('P1', 'Region'), ('P2', 'Region')");
            update("INSERT INTO RegionalServerInfo VALUES ('P1', ?), ('P2', ?)", c[0], c[1]);
            handler.getHourlyTableWidgetIds().add(10L);
            cache(10, "P1", "c", 10, "P2", "c");
            runOn(new RequestIdCleanUpTask(), "RequestIdHourlyCleanUpTask-1");
            assertEquals(c[2], strings("SELECT PROBEID FROM OnDemandWidgetCache ORDER BY PROBEID"), "zones " + c[0] + ", " + c[1]);
        }
    }

    /**
     * A non-central server follows only UTC, while a central one takes the earliest time over all
     * probe zones. At 10:40 UTC, the next hourly run is 11:05 UTC against 11:35 UTC for Kolkata
     * (UTC+5:30), so UTC wins. The next daily run is 00:20 UTC tomorrow against 00:20 IST, which
     * is 18:50 UTC today, so Kolkata wins.
     */
    @Test
    void nextHourlyAndDailyRunsAreTheEarliestOverTheProbeTimeZones() throws Exception
    {
        sql("INSERT INTO ManagedObject VALUES ('P1', 'Region'), ('P2', 'Region')",
                "INSERT INTO RegionalServerInfo VALUES ('P1', 'UTC'), ('P2', 'Asia/Kolkata')");
        runOn(new RequestIdCleanUpTask(), "ServerStartUp");
        assertTrue(logs.contains("[RequestIdCleanUpTask]: Scheduling next hourly cleanup task at: " + new Date(next("UTC", false))));
        assertTrue(logs.contains("[RequestIdCleanUpTask]: Scheduling next daily cleanup task at: " + new Date(next("UTC", true))));
        NmsUtil.isOPMCentral_OR_OPMPlusCentral = true;
        runOn(new RequestIdCleanUpTask(), "ServerStartUp");
        long hourly = Math.min(next("UTC", false), next("Asia/Kolkata", false));
        long daily = Math.min(next("UTC", true), next("Asia/Kolkata", true));
        assertTrue(logs.contains("[RequestIdCleanUpTask]: Scheduling next hourly cleanup task at: " + new Date(hourly)));
        assertTrue(logs.contains("[RequestIdCleanUpTask]: Scheduling next daily cleanup task at: " + new Date(daily)));
    }

    /**
     * The daily thread name clears the rows of daily widgets 20 and 21 only and leaves the
     * three-hour-old request in place.
     */
    @Test
    void dailyCleanupClearsDailyWidgetCachesOnly() throws Exception
    {
        report(1L, 101L, hoursAgo(3));
        handler.getDailyTableWidgetIds().addAll(List.of(20L, 21L));
        handler.getHourlyTableWidgetIds().add(10L);
        cache(20, "p", "c", 21, "p", "c", 10, "p", "c");
        runOn(new RequestIdCleanUpTask(), "RequestIdDailyCleanUpTask-1");
        assertEquals(List.of("10"), strings("SELECT WIDGETID FROM OnDemandWidgetCache"));
        assertEquals(Map.of(1L, 101L), handler.getAllReportRequestIds());
    }

    /**
     * With a one-minute interval, the start-up run clears the rows of associations 1000 and 2000
     * and keeps 3000. The re-added rows must vanish again within 75 seconds through the interval
     * run alone, which leaves OD_Archive_99 untouched.
     */
    @Test
    void lpvCacheIsClearedEveryIntervalAndOnDemandInCentralOnly() throws Exception
    {
        NmsUtil.isCentral = true;
        System.setProperty("LASTPOLLEDWIDGET_CACHE_INTERVAL", "1");
        lpvWidgets();
        cache(1000, "p", "c", 2000, "p", "c", 3000, "p", "c");
        runOn(new RequestIdCleanUpTask(), "ServerStartUp");
        assertEquals(List.of("3000"), strings("SELECT WIDGETID FROM OnDemandWidgetCache"));
        cache(1000, "p", "c", 2000, "p", "c");
        tables("OD_Archive_99");
        long deadline = System.currentTimeMillis() + 75_000;
        while (count("SELECT count(*) FROM OnDemandWidgetCache") > 1 && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(1000);
        }
        assertEquals(List.of("3000"), strings("SELECT WIDGETID FROM OnDemandWidgetCache"));
        assertTrue(exists("OD_Archive_99"), "the interval run only clears the LPV cache");
        cache(1000, "p", "c");
        // The singleton sees the association ids because they live in the shared handler, filled
        // by the start-up run above. Only 3000's row is left.
        RequestIdCleanUpTask.getInstance().doLPVCleanup();
        assertEquals(1, count("SELECT count(*) FROM OnDemandWidgetCache"));
        NmsUtil.isCentral = false;
        cache(2000, "p", "c");
        // When the server is not central, the on-demand call clears nothing, so 2000's new row
        // makes the count two.
        RequestIdCleanUpTask.getInstance().doLPVCleanup();
        assertEquals(2, count("SELECT count(*) FROM OnDemandWidgetCache"));
    }

    /**
     * 4000's source shares source 1's class under the name Alarms, and 3000's names
     * WidgetDataSource itself, so only 1000 and 2000 are expected.
     */
    @Test
    void onlyAssociationsOfLastPolledValueHandlersAreLoaded() throws Exception
    {
        NmsUtil.isCentral = true;
        lpvWidgets();
        runOn(new RequestIdCleanUpTask(), "ServerStartUp");
        assertEquals(Set.of(1000L, 2000L), handler.getLPVWidgetAssociationIds());
    }

    /**
     * 0 and 61 fall outside the accepted range and abc is not a number, so each logs 5, while 7 is
     * kept. The logs are cleared per case so an earlier line cannot match.
     */
    @Test
    void lpvIntervalOutOfRangeOrNotANumberFallsBackToFive() throws Exception
    {
        NmsUtil.isCentral = true;
        for (String[] c : new String[][]{{"0", "5"}, {"61", "5"}, {"abc", "5"}, {"7", "7"}})
        {
            logs.clear();
            System.setProperty("LASTPOLLEDWIDGET_CACHE_INTERVAL", c[0]);
            runOn(new RequestIdCleanUpTask(), "ServerStartUp");
            assertTrue(logs.stream().anyMatch(m -> m.matches(".*(interval in minutes|using default): " + c[1])), c[0]);
        }
    }

    @Test
    void categoryWidgetsCacheClearsBothCategories() throws Exception
    {
        cache(1, "p", "old", 2, "p", "new", 3, "p", "other");
        RequestIdCleanUpTask.getInstance().clearCategoryWidgetsCache("old", "new");
        waitForQueue();
        assertEquals(List.of("other"), strings("SELECT CATEGORY FROM OnDemandWidgetCache"));
    }

    @Test
    void onDemandWidgetCacheAsyncClearsTheWholeCache() throws Exception
    {
        cache(1, "p", "a", 2, "q", "b");
        RequestIdCleanUpTask.getInstance().clearOnDemandWidgetCacheAsync();
        waitForQueue();
        assertEquals(0, count("SELECT count(*) FROM OnDemandWidgetCache"));
    }

    /**
     * The requests are created just now, so their removal cannot come from the two-hour rule.
     */
    @Test
    void submittedRequestsLoseTheirArchiverAndTempTables() throws Exception
    {
        report(1L, 801L, hoursAgo(0));
        report(2L, 802L, hoursAgo(0));
        tables("OD_Archive_801", "OD_Filter_801", "OD_Archive_802");
        RequestIdCleanUpTask.getInstance().submitCleanUpRequest(801L);
        RequestIdCleanUpTask.getInstance().submitCleanUpRequest(802L);
        waitForQueue();
        assertTrue(handler.getAllReportRequestIds().isEmpty());
        assertFalse(exists("OD_Archive_801") || exists("OD_Filter_801") || exists("OD_Archive_802"));
    }

    /**
     * -1 is skipped, which leaves report 9 and OD_Archive_-1. Widget request 701 leaves the widget
     * map and loses its table. In-progress 702 leaves the report map but keeps its table.
     */
    @Test
    void submitIgnoresMinusOneRemovesWidgetRequestsAndDefersInProgressOnes() throws Exception
    {
        handler.getAllReportRequestIds().put(9L, -1L);
        handler.getAllWidgetRequestIds().put(7L, 701L);
        report(8L, 702L, hoursAgo(0));
        handler.getInProgressRequestIds().add(702L);
        tables("OD_Archive_-1", "OD_Archive_701", "OD_Archive_702");
        for (long requestId : new long[]{-1L, 701L, 702L})
        {
            RequestIdCleanUpTask.getInstance().submitCleanUpRequest(requestId);
        }
        waitForQueue();
        assertEquals(Map.of(9L, -1L), handler.getAllReportRequestIds());
        assertTrue(handler.getAllWidgetRequestIds().isEmpty());
        assertTrue(exists("OD_Archive_-1") && exists("OD_Archive_702"));
        assertFalse(exists("OD_Archive_701"));
    }

    /**
     * Four data sources, each with one widget and one association: 1000 to 4000 through widgets
     * 100 to 400.
     */
    private void lpvWidgets() throws Exception
    {
        update("INSERT INTO WidgetDataSource VALUES (1, 'LastPolledValues', ?), (2, 'Last Polled Traffic of Specific Interface', ?), "
                        + "(3, 'SpecificMonitorsPolledValues', ?), (4, 'Alarms', ?)", WIDGETS + "MonitorsPolledValues",
                WIDGETS + "IntfLastPolledBandwidthUtil", WIDGETS + "WidgetDataSource", WIDGETS + "MonitorsPolledValues");
        sql("INSERT INTO Widget VALUES (100, 1), (200, 2), (300, 3), (400, 4)",
                "INSERT INTO WidgetAssociation VALUES (1000, 100), (2000, 200), (3000, 300), (4000, 400)");
    }

    /**
     * A null createdTime leaves the request out of the created-time map, the case the two-hour
     * rule drops.
     */
    private void report(Long reportId, Long requestId, Long createdTime)
    {
        handler.getAllReportRequestIds().put(reportId, requestId);
        if (createdTime != null)
        {
            handler.getRequestIdVsCreatedTime().put(requestId, createdTime);
        }
    }

    private static long hoursAgo(int hours)
    {
        return System.currentTimeMillis() - hours * 3_600_000L;
    }

    /**
     * The expected next run is five minutes past the next whole hour, or twenty past the next
     * midnight, in the given zone. At 10:02 the hourly value is 11:05, not 10:05, and at 00:10 the
     * daily value is tomorrow's 00:20.
     */
    private static long next(String zone, boolean daily)
    {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(zone));
        ZonedDateTime next = daily ? now.truncatedTo(ChronoUnit.DAYS).plusDays(1).plusMinutes(20) : now.truncatedTo(ChronoUnit.HOURS).plusHours(1).plusMinutes(5);
        return next.toInstant().toEpochMilli();
    }

    /**
     * join makes the run's effects visible before the asserts. An exception on that thread does
     * not fail the test directly; only its effects are checked.
     */
    private static void runOn(Runnable task, String threadName) throws InterruptedException
    {
        Thread thread = new Thread(task, threadName);
        thread.start();
        thread.join();
    }

    /**
     * Reads the task's private static executor and blocks until an empty task, submitted after the
     * test's work, has run.
     */
    private static void waitForQueue() throws Exception
    {
        Field queue = RequestIdCleanUpTask.class.getDeclaredField("cleanUpQueue");
        queue.setAccessible(true);
        ((ExecutorService) queue.get(null)).submit(() -> { }).get();
    }

    /**
     * Arguments come in triples of widget id, probe id and category.
     */
    private static void cache(Object... widgetProbeCategory) throws Exception
    {
        for (int i = 0; i < widgetProbeCategory.length; i += 3)
        {
            update("INSERT INTO OnDemandWidgetCache VALUES (?, ?, ?, 'data')", widgetProbeCategory[i], widgetProbeCategory[i + 1], widgetProbeCategory[i + 2]);
        }
    }

    /**
     * Quoting keeps case and characters such as the minus in OD_Archive_-1. PostgreSQL would fold
     * unquoted names to lower case, which the case-sensitive lookups would then miss.
     */
    private static void tables(String... names) throws Exception
    {
        for (String name : names)
        {
            sql("CREATE TABLE \"" + name + "\" (a int)");
        }
    }

    private static boolean exists(String table) throws Exception
    {
        return count("SELECT count(*) FROM pg_class WHERE relname = ?", table) > 0;
    }

    /**
     * Parses the first column of the first row, so the query must return a row.
     */
    private static long count(String query, Object... values) throws Exception
    {
        return Long.parseLong(strings(query, values).get(0));
    }

    private static List<String> strings(String query, Object... values) throws Exception
    {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(query, values); ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    private static void update(String query, Object... values) throws Exception
    {
        try (PreparedStatement ps = prepare(query, values))
        {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(String query, Object... values) throws Exception
    {
        PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query);
        for (int i = 0; i < values.length; i++)
        {
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }

    /**
     * Runs the statements in order, and the first failure throws and skips the rest.
     */
    private static void sql(String... statements) throws Exception
    {
        try (Statement statement = NmsUtil.relapi.getConnection().createStatement())
        {
            for (String s : statements)
            {
                statement.execute(s);
            }
        }
    }
}
