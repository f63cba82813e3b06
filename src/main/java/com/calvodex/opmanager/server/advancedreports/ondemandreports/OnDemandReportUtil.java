/*
 * Deletes what on-demand work leaves behind. cleanUpRequest drops a request's two temp tables
 * through CstoreUtil. Each cache method builds one DELETE and hands its values, in marker order,
 * to execute, which runs it on the connection from NmsUtil.relapi. The class keeps no state, and
 * every SQLException comes back wrapped in an IllegalStateException.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.me.opmanager.server.cstore.CstoreUtil;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Cleans up after on-demand reports and widgets: the temp tables of a report request, and the rows of
 * the on-demand widget cache (table OnDemandWidgetCache, DDL in OnDemandWidgetCache.sql), which the
 * rest of the server fills as it computes widgets.
 */
public class OnDemandReportUtil
{
    private static final OnDemandReportUtil INSTANCE = new OnDemandReportUtil();

    public static OnDemandReportUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * Drops the Archive table before the Filter one, and if the first drop throws, the second is
     * never tried. For request 42 the names are the prefix followed by Archive_42 and Filter_42.
     */
    public void cleanUpRequest(long requestId)
    {
        try {
            CstoreUtil.dropTable(CstoreUtil.tempTablePrefixForOD + "Archive_" + requestId);
            CstoreUtil.dropTable(CstoreUtil.tempTablePrefixForOD + "Filter_" + requestId);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not drop the temp tables of request " + requestId, e);
        }
    }

    public void clearOnDemandWidgetCache(Long widgetId)
    {
        execute("DELETE FROM OnDemandWidgetCache WHERE WIDGETID = ?", Collections.singletonList(widgetId));
    }

    /**
     * The widget id goes in at index 0 so it binds the WIDGETID marker, and the probe ids bind the
     * IN markers in list order: probes [a, b] give IN (?, ?) with values [widget, a, b].
     */
    public void clearWidgetCache(Long widgetId, List<String> probeIds)
    {
        String placeholders = String.join(", ", Collections.nCopies(probeIds.size(), "?"));
        List<Object> values = new ArrayList<>(probeIds);
        values.add(0, widgetId);
        execute("DELETE FROM OnDemandWidgetCache WHERE WIDGETID = ? AND PROBEID IN (" + placeholders + ")", values);
    }

    /**
     * List.of rejects null elements, so a null category throws NullPointerException before any SQL
     * runs.
     */
    public void clearCategoryWidgetCache(String oldCategory, String newCategory)
    {
        execute("DELETE FROM OnDemandWidgetCache WHERE CATEGORY = ? OR CATEGORY = ?", List.of(oldCategory, newCategory));
    }

    public void clearOnDemandWidgetCache()
    {
        execute("DELETE FROM OnDemandWidgetCache", Collections.emptyList());
    }

    /**
     * Only the statement is closed by the try block; the connection is left to relapi.
     */
    private void execute(String query, List<?> values)
    {
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not clear the on-demand widget cache: " + query, e);
        }
    }
}
