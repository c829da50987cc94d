/*
 * Persistent housekeeping task whose settings (policy, interval in hours, first run time, server,
 * last Derby backup time, simulation flag) live in the BaseObject attribute store. getProperties
 * and getJobTrigger both turn firstTime and interval into an hourly fixed-rate schedule, treating
 * an interval of 0 as one hour. toBaseObjectTO and merge convert to and from HousekeepingTaskTO,
 * carrying the policy and server as ids.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.HousekeepingTaskTO;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class HousekeepingTask extends BaseObject implements IHousekeepingTask, IHasTO {
	private static final long serialVersionUID = 1L;
	private static final long ONE_HOUR = 3600000;

	public IHousekeepingPolicy getHousekeepingPolicy() {
		return (IHousekeepingPolicy) getAttributeValueWithDefault("_housekeepingPolicy");
	}

	public void setHousekeepingPolicy(IHousekeepingPolicy value) {
		setAttribute("_housekeepingPolicy", value);
	}

	public Integer getInterval() {
		return getAttributeIntegerValueWithDefault("interval");
	}

	public void setInterval(Integer value) {
		setAttribute("interval", value);
	}

	public Date getFirstTime() {
		return getAttributeDateValueWithDefault("firstTime");
	}

	public void setFirstTime(Date value) {
		setAttribute("firstTime", value);
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public String taskGetId() {
		return getId();
	}

	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.HousekeepingTask;
	}

	@Override
	public Properties getProperties() {
		// Interval is in hours, and 0 means one hour; for example, interval 6 gives 6 * 3600000 =
		// 21600000 ms. The int is widened to long before the multiply.
		long period = (getInterval().intValue() == 0) ? ONE_HOUR : (getInterval().intValue() * ONE_HOUR);
		Date firstTime = getFirstTime();

		Properties props = new Properties();
		props.setProperty("firstTime", TypeUtil.dateToString(firstTime));
		props.setProperty("mode", "scheduleAtFixedRate");
		props.setProperty("period", String.valueOf(period));
		// getServer throws ObjectNotFound when the referenced server is not in the cache, and that
		// exception passes out of this method.
		props.setProperty("runOn", (getServer() == null) ? "*" : getServer().getId());
		props.setProperty("skipMissedSchedule", "true");
		return props;
	}
	@Override
	public Trigger getJobTrigger() {
		// Quartz form of the same schedule: identity "HousekeepingTask-<id>", first fire at
		// firstTime, then every interval hours forever, with 0 again treated as 1.
		return TriggerBuilder.newTrigger()
				.withIdentity(getObjectClass().name() + "-" + getId())
				.startAt(getFirstTime())
				.withSchedule(SimpleScheduleBuilder.repeatHourlyForever((getInterval().intValue() == 0) ? 1 : getInterval().intValue()))
				.build();
	}

	public IHousekeepingTask edit() {
		BaseServerContext cx = J2seServerContext.getInstance();
		// Goes through the update service with the global server session and casts whatever it
		// returns.
		return (IHousekeepingTask) cx.getUpdateService().edit(cx.getServerSession(), this, null);
	}

	@Override
	public void merge(ITransferObject to) {
		// Only a HousekeepingTaskTO is accepted; the type check comes first, so the base merge
		// never sees another TO.
		if (!(to instanceof HousekeepingTaskTO)) {
			throw new IllegalArgumentException("Failed to merge TO to object, since TO is not " + HousekeepingTaskTO.class.getName());
		}

		super.merge(to);
	}

	@Override
	public BaseObjectTO toBaseObjectTO() {
		BaseObjectTO baseObjectTO = super.toBaseObjectTO();
		String policyId = null;
		String serverId = null;

		// Policy and server ids are filled only for a complete TO; otherwise both stay null.
		if (baseObjectTO.isComplete()) {
			if (getHousekeepingPolicy() != null) {
				policyId = getHousekeepingPolicy().getId();
			}
			try {
				if (getServer() != null) {
					serverId = getServer().getId();
				}
			} catch (QueryException.ObjectNotFound e) {
				serverId = null;
			}
		}

		return new HousekeepingTaskTO(baseObjectTO, policyId, serverId);
	}

	public HousekeepingTaskTO toHousekeepingTaskTO() {
		// The cast holds because toBaseObjectTO above always builds a HousekeepingTaskTO.
		return (HousekeepingTaskTO) toBaseObjectTO();
	}

	public IServer getServer() {
		// Only the stored UUID is read here; the server itself comes from the ServerRepository
		// cache of complete servers.
		String uuid = this.getAttributeBaseObjectValueUUID("server");
		IServer server = ServerRepository.getInstance().getCompleteServerByUUIDFromCache(uuid);

		if (server == null) {
			throw new QueryException.ObjectNotFound("Server object cannot be found, it may have been deleted.");
		}

		return server;
	}

	public void setServer(IServer server) {
		setAttribute("server", server);
	}

	public Date getLastBackup() {
		return getAttributeDateValueWithDefault("lastDerbyBackup");
	}

	public void setLastBackup(Date value) {
		setAttribute("lastDerbyBackup", value);
	}

	public boolean isSimulationMode() {
		return getAttributeBooleanValueWithDefault("simulation");
	}

	public void setSimulationMode(Boolean isSimulationMode) {
		setAttribute("simulation", isSimulationMode);
	}

}
