/*
 * Reacts to each ServerStatistics snapshot it is notified of. It reads figures and status entries
 * from the snapshot's string map and compares them with thresholds from the
 * ServerMonitoringConfiguration module, adding one ReasonValue for each breach. Each reason is
 * formatted through its Reason template into a critical or warning text, and prepareEvent turns
 * these texts into Server category events handed to the event service. A snapshot with both kinds
 * of breach yields one critical and one warning event; a snapshot with none yields a single info
 * event. The nested Unit enum rescales the memory threshold for display.
 */
package com.galtenex.am.server;

import com.galtenex.am.core.IEventService;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.util.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * <p>
 * Observes server statistics, checks them against the configured monitoring
 * thresholds and reports the resulting monitoring events.
 * 
 */
public class ServerStatisticsEventNotifier implements Observer {

	/**
	 * Looked up once in the constructor and reused for every update, so the notifier keeps the
	 * context and event service it was built with.
	 */
	private IServerContext context;
	private IEventService eventService;
	private Logger logger;


	/**
	 * <p>
	 * Default constructor. Looks up the server context, its event service and
	 * the logger.
	 * 
	 */
	public ServerStatisticsEventNotifier() {
		context = J2seServerContext.getInstance();
		eventService = context.getEventService();
		logger = Logger.getLogger(ServerStatisticsEventNotifier.class);
	}

	/**
	 * <p>
	 * Invoked with the latest server statistics. The statistics are checked
	 * against the configured thresholds and a monitoring event is reported
	 * for the outcome.
	 * 
	 */
	@Override
	public void update(Observable observer, Object data) {

		// Notifications whose payload is not a ServerStatistics are ignored and report nothing.
		if(data instanceof ServerStatistics) {

			ServerStatistics info = (ServerStatistics)data;
			Map<String, String> statistics = info.getStatistics();

			// The third argument is the fallback used for a missing entry, so a snapshot without
			// jvm.freeMemory reads as 0 bytes and falls into the critical memory branch whenever
			// that threshold is above zero.
			long freeMem = MapUtil.getPropertyAsLong(statistics, "jvm.freeMemory", 0L);
			int poolQueueSize = MapUtil.getPropertyAsInt(statistics, "eventManager.threadPoolQueueSize", 0);
			int hSessionCount = MapUtil.getPropertyAsInt(statistics, "hibernate.sessionCount", 0);
			int avgReponse = MapUtil.getPropertyAsInt(statistics, "am.auth.responseTime", 1000);
			int tomcatBusyThread = MapUtil.getPropertyAsInt(statistics, "am.tomcat.thread.busy.count", 0);

			// Fetched on every update rather than cached, so each snapshot is judged by the
			// thresholds the module returns at that moment.
			ServerMonitoringConfiguration config = (ServerMonitoringConfiguration) context
					.getModuleHandler(ObjectClass.Configuration, "ServerMonitoringConfiguration");

			// Memory thresholds are configured in megabytes and scaled to bytes here; a warn
			// threshold of 128 becomes 134217728 bytes.
			long warnFreeMem     = config.getFreeMemWarnThreshold() * _1_MB;
			long criticalFreeMem = config.getFreeMemCritThreshold() * _1_MB;
			int maxQueueSize     = config.getEventMgrMaxPoolQueue();
			int hSessionCountWarn= config.getHibernateSessionCount();
			String[] NAFServiceProviderIds = config.getNAF_Connectivity_By_Service_Providers();
			
			int warmBusyThread = config.getThreadBusyCountWarn();
			int critBusyThread = config.getThreadBusyCountCritical();
			long warnAvgAuthnTime = config.getAverageAuthenticationResponseTimeWarn();
			long criticalAuvAuthnTime = config.getAverageAuthenticationResponseTimeCritical();


			// Critical is tested before warn for each metric, so a metric adds at most one reason.
			// Response time and busy threads must strictly exceed their threshold, while session
			// count and queue size trigger on reaching it.
			List<ReasonValue> reasons = new ArrayList<ReasonValue>();


			// The message shows the threshold converted back to megabytes: Byte.convert(Megabyte,
			// 67108864) multiplies by 8 / (8*1024*1024), giving 64.0, so the text reads "Free
			// memory below 64.0 Mb".
			if (freeMem < criticalFreeMem) {
				reasons.add(new ReasonValue(Reason.MEM_CRIT, String.valueOf(Unit.Byte.convert(Reason.MEM_CRIT.getUnit(), criticalFreeMem))));
			} else if (freeMem < warnFreeMem) {
				reasons.add(new ReasonValue(Reason.MEM_WARN, String.valueOf(Unit.Byte.convert(Reason.MEM_WARN.getUnit(), warnFreeMem))));
			}

			// add average auth checks
			if(avgReponse>criticalAuvAuthnTime) {
				reasons.add(new ReasonValue(Reason.RESP_CRIT, String.valueOf(criticalAuvAuthnTime)));
			}else if(avgReponse>warnAvgAuthnTime) {
				reasons.add(new ReasonValue(Reason.RESP_WARN, String.valueOf(warnAvgAuthnTime)));
			}

			//Tomcat Busy Thread Check
			if(tomcatBusyThread>critBusyThread) {
				reasons.add(new ReasonValue(Reason.TOMCAT_CRIT, String.valueOf(critBusyThread)));
			}else if(tomcatBusyThread>warmBusyThread) {
				reasons.add(new ReasonValue(Reason.TOMCAT_WARN, String.valueOf(warmBusyThread)));
			}

			//add hibernate session count and event manager thread pool queue size checks
			if(hSessionCount>=hSessionCountWarn){
				reasons.add(new ReasonValue(Reason.HBNT_WARN, String.valueOf(hSessionCountWarn)));
			}
			// With a maximum of 100, sizes 50 to 99 warn and 100 or more are critical; integer
			// division makes a maximum of 101 warn from 50. The warning also carries the full
			// maximum, which its text describes as "half of".
			if(poolQueueSize>=maxQueueSize){
				reasons.add(new ReasonValue(Reason.QUEUE_CRIT, String.valueOf(maxQueueSize)));
			}else if(poolQueueSize>=maxQueueSize/2){
				reasons.add(new ReasonValue(Reason.QUEUE_WARN, String.valueOf(maxQueueSize)));
			}

			// add PHEFT
			String hsmIds[] = config.getSafenetPHEFT_HSMs();
			// An HSM passes only when all five entries are present and equal the string "0"; any
			// absent or other value adds one critical reason naming that HSM.
			if(hsmIds != null){

				for(String hsmId : hsmIds) {

					String batteryStatus    = statistics.get("HSM_PHEFT." + hsmId + "." + "BatteryStatus");
					String hdStatus     	= statistics.get("HSM_PHEFT." + hsmId + "." + "HardDiskStatus");
					String hostPortStatus   = statistics.get("HSM_PHEFT." + hsmId + "." + "HostPortStatus");
					String ramStatus        = statistics.get("HSM_PHEFT." + hsmId + "." + "RAMStatus");
					String romStatus        = statistics.get("HSM_PHEFT." + hsmId + "." + "ROMStatus");

					if(!(     batteryStatus != null && batteryStatus.equals("0")
							&&hdStatus != null && hdStatus.equals("0")
							&& hostPortStatus != null && hostPortStatus.equals("0")
							&& ramStatus != null && ramStatus.equals("0")
							&& romStatus != null && romStatus.equals("0"))) {

						reasons.add(new ReasonValue(Reason.HSM_CRIT, "HSM ID: " + hsmId));
					}
				}
			}

			// add JCPROV
			String[] tokenLabels = config.getSafenetJcprov_TokenLabels();
			// The Initialize entry gates the per-token checks: when it is not OK, ignoring case
			// and including when it is absent, one reason is added and no token is examined.
			if(tokenLabels!= null && tokenLabels.length > 0) {
				String initialize = statistics.get("HSM_Jcprov.Initialize");
				String finalize = statistics.get("HSM_Jcprov.Finalize");

				if(!("OK".equalsIgnoreCase(initialize))) {
					reasons.add(new ReasonValue(Reason.HSM_CRIT, "Initialize: " + initialize));
				}else{

					for(String tokenLabel : tokenLabels) {

						// OpenSession is checked first and CloseSession only if that passed, so
						// each token adds at most one reason, whose text is the failing status,
						// possibly null.
						String tokenInitialize = statistics.get("HSM_Jcprov." + tokenLabel + "." + "OpenSession");
						String tokenFinalize = statistics.get("HSM_Jcprov." + tokenLabel + "." + "CloseSession");
						if(!("OK".equalsIgnoreCase(tokenInitialize))) {
							reasons.add(new ReasonValue(Reason.HSM_CRIT, tokenLabel + ": " + tokenInitialize));
						} else if(!("OK".equalsIgnoreCase(tokenFinalize))) {
							reasons.add(new ReasonValue(Reason.HSM_CRIT, tokenLabel + ": " + tokenFinalize));
						}
					}
				}
			}
			
			// add Service Provider connectivity status
			if(NAFServiceProviderIds != null) {
				// Every listed provider whose Connectivity entry is not OK adds a critical reason
				// whose text is only that status value, null when the entry is absent.
				String status = null;
				for(String spId: NAFServiceProviderIds) {
					status = statistics.get("NAF_SERVICE_PROVIDER." +spId+ "." + "Connectivity");
					if(!("OK".equalsIgnoreCase(status))) {
						reasons.add(new ReasonValue(Reason.NAF_SP_CONN_CRIT, status));
					}
				}
			}
			
			
			int countWarn = 0;
			int countCritical = 0;

			// Each reason is routed by its event type into the critical or warning text and
			// counted there; every entry starts on a new line as "category[CRIT]: message" or
			// "category[WARN]: message".
			StringBuilder serverMonitoringReasonAll = new StringBuilder();
			StringBuilder serverMonitoringReasonCritical = new StringBuilder();
			StringBuilder serverMonitoringReasonWarn = new StringBuilder();

			for(ReasonValue i: reasons) {
				// The %s in the template takes the stored value, so RESP_WARN with 500 gives "Avg.
				// auth response is higher than 500 ms".
				String message = String.format(i.reason.getMessage(), i.value);

				if(i.reason.getEventType() == EventTypeTO.MonitoringCritical) {

					if(++countCritical > 0) {
						serverMonitoringReasonCritical.append('\n');
					}

					serverMonitoringReasonCritical.append(i.reason.monitoringcategory).append("[CRIT]: ");
					serverMonitoringReasonCritical.append(message);
				} else if(i.reason.getEventType() == EventTypeTO.MonitoringWarn) {

					if(++countWarn > 0) {
						serverMonitoringReasonWarn.append('\n');
					}

					serverMonitoringReasonWarn.append(i.reason.monitoringcategory).append("[WARN]: ");
					serverMonitoringReasonWarn.append(message);
				}
			}

			// The combined text lists all critical entries ahead of all warnings.
			serverMonitoringReasonAll.append(serverMonitoringReasonCritical);
			serverMonitoringReasonAll.append(serverMonitoringReasonWarn);

			if(logger.isDebugEnabled()){
				logger.debug("Server statistics=" + statistics.toString());

				if(!reasons.isEmpty()) {
					logger.debug(serverMonitoringReasonAll);
				}
			}

			IEvent event;
			// The critical and warning checks are independent, and each event carries both counts
			// and the full combined text.
			if(countCritical > 0){
				event = prepareEvent(EventTypeTO.MonitoringCritical
						, statistics.toString()
						, countCritical, countWarn
						, serverMonitoringReasonAll.toString()
						, serverMonitoringReasonCritical.toString()
						, serverMonitoringReasonWarn.toString()
						);
				eventService.reportEvent(event);
			}

			if(countWarn > 0){
				event = prepareEvent(EventTypeTO.MonitoringWarn
						, statistics.toString()
						, countCritical, countWarn
						, serverMonitoringReasonAll.toString()
						, serverMonitoringReasonCritical.toString()
						, serverMonitoringReasonWarn.toString()
						);
				eventService.reportEvent(event);
			}

			// The info event is sent only when no check breached.
			if(countWarn == 0 && countCritical == 0){
				event = prepareEvent(EventTypeTO.MonitoringInfo
						, statistics.toString()
						, countCritical, countWarn
						, serverMonitoringReasonAll.toString()
						, serverMonitoringReasonCritical.toString()
						, serverMonitoringReasonWarn.toString()
						);
				eventService.reportEvent(event);
			}
		}
	}

	/**
	 * <p>
	 * Builds the server monitoring event of the given type, carrying the
	 * statistics and the reason texts as event fields.
	 * 
	 */
	private IEvent prepareEvent(EventTypeTO eventType
			, String serverMonitoringDetail
			, int countCritical
			, int countWarn
			, String serverMonitoringReasonAll
			, String serverMonitoringReasonCritical
			, String serverMonitoringReasonWarn) {

		// Longer than 253 characters becomes the first 253 plus three dots, 256 in all; the uncut
		// statistics still go into serverMonitoringDetail.
		String shortStat = serverMonitoringDetail.length() > 253
				? serverMonitoringDetail.substring(0, 253) + "..."
				: serverMonitoringDetail;
		IEvent event = new Event(null, EventCategoryTO.Server, eventType, shortStat,
				null, null, TypeUtil.listSingleValue(J2seServerContext.getInstance().getServerSession()));

		event.setField("countCritical", countCritical);
		event.setField("countWarn", countWarn);
		event.setField("serverMonitoringDetail", serverMonitoringDetail);

		// Reason fields are set only when something breached, and serverMonitoringReason holds
		// just the entries matching this event's own type.
		if(countCritical >0 || countWarn >0){
			event.setField("serverMonitoringReasonAll", serverMonitoringReasonAll);

			if(eventType == EventTypeTO.MonitoringCritical) {
				event.setField("serverMonitoringReason", serverMonitoringReasonCritical);
			} else if(eventType == EventTypeTO.MonitoringWarn) {
				event.setField("serverMonitoringReason", serverMonitoringReasonWarn);
			}
		}

		// Every monitoring event is marked successful; severity is carried by the event type
		// alone.
		event.setResult(EventResult.SUCCESSFUL);
		return event;		
	}

	/**
	 * <p>
	 * A monitoring reason paired with the threshold value shown in its
	 * message.
	 * 
	 */
	private static class ReasonValue {
		/**
		 * The value is the text substituted into the reason's message template.
		 */
		final Reason reason;
		final String value;

		ReasonValue(Reason reason, String value) {
			this.reason = reason;
			this.value = value;
		}
	}

	/**
	 * Base values count bits per unit, so a conversion factor is the ratio of two base values;
	 * None has base 0 and no label.
	 */
	public static enum Unit {
		None(null,0f), Byte("Byte", 8f), Kilobyte("Kb", 8f * 1024f), Megabyte("Mb", 8f * 1024f * 1024f);

		private final String label;
		private final float baseValue;
		Unit(String label, float baseValue) {
			this.label = label;
			this.baseValue = baseValue;
		}
		public String getLabel() {
			return label;
		}
		public float getBaseValue() {
			return baseValue;
		}

		/**
		 * The receiver is the source unit and the argument the target: Kilobyte.convert(Byte, 2)
		 * gives 2 * 8192 / 8 = 2048. A null or None target returns the value unchanged, which also
		 * avoids dividing by None's zero base.
		 */
		public float convert(Unit unit, float value) {
			if(unit == null || unit == Unit.None) {
				return value;
			}
			float f = getBaseValue()/unit.getBaseValue();
			return value * f;
		}
	}

	/**
	 * Bytes per megabyte; being a long, it keeps the threshold products in long arithmetic.
	 */
	public static final long _1_MB = 1024l*1024l;

	/**
	 * Each reason fixes the category prefix of its report line, a template with one %s, the
	 * severity that picks which text and event it feeds, and, for memory, the unit the threshold
	 * is shown in.
	 */
	public static enum Reason {
		MEM_WARN("Memory", "Free memory below %s " + Unit.Megabyte.getLabel(), EventTypeTO.MonitoringWarn, Unit.Megabyte),
		MEM_CRIT("Memory", "Free memory below %s " + Unit.Megabyte.getLabel(), EventTypeTO.MonitoringCritical, Unit.Megabyte),
		RESP_WARN("ResponseTime", "Avg. auth response is higher than %s ms", EventTypeTO.MonitoringWarn, null),
		RESP_CRIT("ResponseTime", "Avg. auth response is higher than %s ms", EventTypeTO.MonitoringCritical, null),
		TOMCAT_WARN("TomcatThread", "Tomcat busy thread is higher than %s ", EventTypeTO.MonitoringWarn, null),
		TOMCAT_CRIT("TomcatThread", "Tomcat busy thread is higher than %s ", EventTypeTO.MonitoringCritical, null),
		HSM_CRIT("HSM", "HSM status check result is failed, %s", EventTypeTO.MonitoringCritical, null),
		HBNT_WARN("HSM", "Number of session to database is greater or equal than %s ", EventTypeTO.MonitoringWarn, null),
		QUEUE_WARN("EventQueue", "The event manager thread pool size is greater or equal than half of %s ", EventTypeTO.MonitoringWarn, null),
		QUEUE_CRIT("EventQueue", "The event manager thread pool size is greater or equal than %s ", EventTypeTO.MonitoringCritical, null),
		NAF_SP_CONN_CRIT("NAF", "NAF Service Provider Connectivity status check result is failed: %s", EventTypeTO.MonitoringCritical, null);

		

		private final String monitoringcategory;
		private final String message;
		private final EventTypeTO eventType;
		private final Unit unit;

		private Reason(String monitoringcategory, String message, EventTypeTO eventType,  Unit unit) {
			this.monitoringcategory = monitoringcategory;
			this.message = message;
			this.eventType = eventType;
			this.unit = unit;
		}

		public String getMonitoringcategory() {
			return monitoringcategory;
		}

		public String getMessage() {
			return message;
		}

		public EventTypeTO getEventType() {
			return eventType;
		}

		public Unit getUnit(){
			return unit;
		}
	}
}
