/*
 * Event listener that records the latest run details of each scheduled task. Each reported event
 * becomes a ScheduledTaskTO, keyed by a title derived from the event. Entries go into a static map
 * shared by all instances, where a newer event for the same title replaces the older one. Other
 * code reads that map through getLastEventScheduledStore.
 */
package com.galtenex.am.server;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.util.StringEnum;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ScheduledTaskTO;

import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class OnScheduledTaskRun implements IEventListener {

    private static HashMap<String, ScheduledTaskTO> lastEventScheduledStore = new HashMap<String, ScheduledTaskTO>();

    private final static Logger logger = Logger.getLogger(OnScheduledTaskRun.class);

    @Override
    public void eventReported(IEvent event) {
        ScheduledTaskTO schedTO = getScheduledTaskTOFromEvent(event);
        if (schedTO != null) {
            // put replaces any earlier entry with the same title, so the map holds one entry per
            // title.
            lastEventScheduledStore.put(schedTO.getTitle(), schedTO);
            logger.info("Put last event of schedule task " + schedTO.getTitle()
                    + " into memory, number of scheduled task in memory: " + lastEventScheduledStore.size());
        }
    }

    private ScheduledTaskTO getScheduledTaskTOFromEvent(IEvent event) {
        if (event != null) {
            // Fields that are missing or not a Date become null rather than failing the
            // conversion.
            final Object nextExecObj = event.getFieldAsObject("nextExecTime");
            final Date nextExecTime = (nextExecObj instanceof Date) ? (Date) event.getFieldAsObject("nextExecTime")
                    : null;

            final StringEnum resultObj = event.getResult();
            final EnumConstant.EventResultTO result = (resultObj != null)
                    ? EnumConstant.EventResultTO.EventResults.get(resultObj.getEnumValue())
                    : null;

            final Object startTimeObj = event.getFieldAsObject("startTime");
            final Date startTime = (startTimeObj instanceof Date) ? (Date) event.getFieldAsObject("startTime") : null;

            final Object endTimeObj = event.getFieldAsObject("endTime");
            final Date endTime = (endTimeObj instanceof Date) ? (Date) event.getFieldAsObject("endTime") : null;

            long elapsedTime = -1L;
            try {
                // A missing field gives the string "null", which fails to parse, so elapsedTime
                // stays -1; any non-numeric value does the same.
                elapsedTime = Long.valueOf(String.valueOf(event.getFieldAsObject("elapsedTime")));
            } catch (Exception e) {
                // Do nothing
            }

            // For UCM events the title is the type name with its Started or Completed suffix
            // removed, so both events of one task share a key and the later overwrites the
            // earlier; other categories use the category name alone.
            final String title = (event.getCategory() == EnumConstant.EventCategoryTO.UCM)
                    ? getClearTitle(event.getType()) : event.getCategory().name();
            return new ScheduledTaskTO(title, nextExecTime, result, startTime, endTime, elapsedTime);
        }
        return null;
    }

    private String getClearTitle(EnumConstant.EventTypeTO type) {
        final String longName = type.name();
        // Cuts at the last occurrence of the suffix: a type named "SyncStarted" gives "Sync"; a
        // name containing neither suffix is returned unchanged.
        if (longName.contains(EnumConstant.EventTypeTO.Started.name())) {
            return longName.substring(0, longName.lastIndexOf(EnumConstant.EventTypeTO.Started.name()));
        } else if (longName.contains(EnumConstant.EventTypeTO.Completed.name())) {
            return longName.substring(0,
                    longName.lastIndexOf(EnumConstant.EventTypeTO.Completed.name()));
        }
        return longName;
    }

    /**
     * Returns the live map itself, so callers see later updates and any change they make.
     */
    public static HashMap<String, ScheduledTaskTO> getLastEventScheduledStore() {
        return lastEventScheduledStore;
    }
}
