/*
 * Keeps one shared line chart of live server statistics plotted against time. The constructor
 * builds a spline plot with a date x-axis and an integer y-axis and creates eleven series keyed by
 * statistic id. Each series holds at most 10 one-second points and starts filled with zeros. Only
 * series created enabled (just jvm.freeMemory) are put into the displayed collection at first.
 * getChartFromStatistic appends one point to every series and returns the same chart object each
 * time, while enableTimeSeries and disableTimeSeries only change which series that collection
 * shows.
 */
package com.galtenex.am.report;

import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;

public class ServerMonitoringChart implements IChart {

    /**
     * Adds an enabled flag that is read only when the constructor picks the initially shown
     * series; enabling or disabling later does not change it.
     */
    private class TimeSeriesEx extends TimeSeries {

        private static final long serialVersionUID = 1L;
        private boolean enabled;

        public TimeSeriesEx(Comparable<String> name, Class<?> timePeriod, boolean initialStateEnabled) {
            super(name, (Class) timePeriod);
            this.enabled = initialStateEnabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Every series by statistic id, shown or not; the TreeMap means loops over it run in id order.
     */
    private SortedMap<String, TimeSeriesEx> timeSeriesMap = new TreeMap<String, TimeSeriesEx>();
    private static ServerMonitoringChart instance = null;
    private TimeSeriesCollection timeSeriesCollection;
    private JFreeChart chart;
    private XYPlot plot;
    private Logger logger = Logger.getLogger(ServerMonitoringChart.class);

    private ServerMonitoringChart() {

        plot = new XYPlot();
        plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));

        chart = new JFreeChart(plot);

        XYSplineRenderer renderer = new XYSplineRenderer();
        // Draws smooth lines without point markers.
        renderer.setBaseShapesVisible(false);
        DateAxis xAxis = new DateAxis();
        NumberAxis yAxis = new NumberAxis();

        plot.setRangeAxis(0, yAxis);
        plot.setDomainAxis(0, xAxis);
        plot.setRenderer(renderer);
        plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
        // Zero margins make the x-axis run exactly from the oldest to the newest point.
        xAxis.setLowerMargin(0.0D);
        xAxis.setUpperMargin(0.0D);
        yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        // The series must exist before the collection below is built from them.
        createTimeSeries();

        timeSeriesCollection = new TimeSeriesCollection();
        for (TimeSeriesEx timeSeries : timeSeriesMap.values()) {
            if (timeSeries.isEnabled()) {
                timeSeriesCollection.addSeries(timeSeries);
            }
        }

        addDataset(timeSeriesCollection);

    }

    private void addDataset(XYDataset dataset) {
        // Appends the dataset at the next free index, which is 0 for the freshly created plot.
        addDataset(plot.getDatasetCount(), dataset);
    }

    private void addDataset(int index, XYDataset dataset) {
        plot.setDataset(index, dataset);
    }

    private void createTimeSeries() {

        addNewTimeSeries("jvm.freeMemory", ServerLabelManager.getProperty("Lbl_SystemInfo_jvm.freeMemory") + " (MB)",
                Second.class, true);
        addNewTimeSeries("jvm.threadCount", ServerLabelManager.getProperty("Lbl_SystemInfo_jvm.threadCount"),
                Second.class, false);
        addNewTimeSeries("eventManager.threadPoolActiveCount",
                ServerLabelManager.getProperty("Lbl_SystemInfo_eventManager.threadPoolActiveCount"), Second.class, false);
        addNewTimeSeries("eventManager.threadPoolQueueSize",
                ServerLabelManager.getProperty("Lbl_SystemInfo_eventManager.threadPoolQueueSize"), Second.class, false);
        addNewTimeSeries("hibernate.sessionCount",
                ServerLabelManager.getProperty("Lbl_SystemInfo_hibernate.sessionCount"), Second.class, false);
        addNewTimeSeries("am.cachedSession", ServerLabelManager.getProperty("Lbl_SystemInfo_am.cachedSession"),
                Second.class, false);
        addNewTimeSeries("am.auth.responseTime", ServerLabelManager.getProperty("Lbl_SystemInfo_am.auth.responseTime"),
                Second.class, false);
        addNewTimeSeries("am.auth.responseTime90th",
                ServerLabelManager.getProperty("Lbl_SystemInfo_am.auth.responseTime90th"), Second.class, false);
        addNewTimeSeries("am.tomcat.thread.busy.count",
                ServerLabelManager.getProperty("Lbl_SystemInfo_am.tomcat.thread.busy.count"), Second.class, false);
        addNewTimeSeries("am.tomcat.thread.current.count",
                ServerLabelManager.getProperty("Lbl_SystemInfo_am.tomcat.thread.current.count"), Second.class, false);
        addNewTimeSeries("am.e2eeNonExpiredSessionCache",
                ServerLabelManager.getProperty("Lbl_SystemInfo_am.e2eeNonExpiredSessionCache"), Second.class, false);

        // Starting from the current second and stepping back ten times puts a 0 at each of the ten
        // preceding seconds, so every series is already at its 10-item limit.
        Object period = new Second();

        // pre-fill each series with zero values for the previous seconds
        for (int i = 0; i < 10; i++) {
            period = ((RegularTimePeriod) period).previous();
            Iterator seriesIterator = timeSeriesMap.values().iterator();
            while (seriesIterator.hasNext()) {
                TimeSeries timeSeries = (TimeSeriesEx) seriesIterator.next();
                timeSeries.add((RegularTimePeriod) period, 0.0);
            }
        }

    }

    public static ServerMonitoringChart getInstance() {
        if (instance == null) {
            instance = new ServerMonitoringChart();
        }

        return instance;
    }

    /**
     * Returns whatever series was stored under the id before, or null for a new id; the item limit
     * makes each later addition drop the oldest point.
     */
    private TimeSeries addNewTimeSeries(String id, String name, Class<?> timePeriod, boolean enabled) {
        TimeSeriesEx timeSeries = new TimeSeriesEx(name, timePeriod, enabled);
        timeSeries.setMaximumItemCount(10);
        return timeSeriesMap.put(id, timeSeries);
    }

    /**
     * disable.other.lines defaults to false here; when true every line is cleared before the
     * chosen one is added, otherwise the series is removed first so it ends up in the collection
     * once. An unknown id only logs a warning.
     */
    public void enableTimeSeries(String id, Map<String, String> params) {
        boolean disableOthers = MapUtil.getPropertyAsBoolean(params, "disable.other.lines", false);
        TimeSeriesEx timeSeries = timeSeriesMap.get(id);
        if (timeSeries != null) {
            if (disableOthers) {
                // disable other lines, enable only clicked one
                timeSeriesCollection.removeAllSeries();
            } else {
                timeSeriesCollection.removeSeries(timeSeries);
            }
            timeSeriesCollection.addSeries(timeSeries);
        } else {
            logger.warn("Item " + id + " does not exist in TimeSeries collection");
        }
    }

    /**
     * disable.other.lines defaults to true here, which removes just this series; passing false
     * instead re-adds every series, including this one, so all lines are shown again.
     */
    public void disableTimeSeries(String id, Map<String, String> params) {
        boolean disableOthers = MapUtil.getPropertyAsBoolean(params, "disable.other.lines", true);
        TimeSeriesEx timeSeries = timeSeriesMap.get(id);
        if (timeSeries != null) {
            if (!disableOthers) {
                // enable all lines again
                timeSeriesCollection.removeAllSeries();
                for (TimeSeriesEx ts : timeSeriesMap.values()) {
                    timeSeriesCollection.addSeries(ts);
                }
            } else {
                timeSeriesCollection.removeSeries(timeSeries);
            }
        } else {
            logger.warn("Item " + id + " does not exist in TimeSeries collection");
        }
    }

    @Override
	public JFreeChart getChartFromStatistic(Map<String, String> statistic) {
        for (String key : timeSeriesMap.keySet()) {
            TimeSeries timeSeries = (TimeSeries) timeSeriesMap.get(key);
            long value = 0;
            try {
                if (statistic.get(key) != null) {
                    value = Long.parseLong(statistic.get(key));
                    // Free memory arrives in bytes and is divided down to whole MB to match its
                    // label, e.g. 536870912 becomes 512.
                    if (key == "jvm.freeMemory") {
                        value = value / 1024 / 1024;
                    }
                }
            } catch (NumberFormatException e) {
                logger.error("Statistic value '" + key + "' cannot be parsed into long", e);
            }
            // The point is stamped one second ahead of now; addOrUpdate overwrites the value when
            // two calls fall in the same second.
            timeSeries.addOrUpdate(new Second().next(), value);
        }

        return chart;
    }
}
