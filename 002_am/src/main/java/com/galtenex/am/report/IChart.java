/*
 * Lets callers fetch a chart builder by name from a static map in the nested Chart class; each
 * IChart turns parameters into a JFreeChart, and unknown names return null.
 */
package com.galtenex.am.report;

import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.JFreeChart;

public interface IChart {
	public JFreeChart getChartFromStatistic(Map<String, String> parameters);
	
	public static class Chart{
		private static Map<String, IChart> chartMap = new HashMap<String, IChart>();
		static{
			chartMap.put("ServerMonitoringChart", ServerMonitoringChart.getInstance());
		}
		
		public static IChart getChartInstance(String name){
			return chartMap.get(name);
		}
	}
}
