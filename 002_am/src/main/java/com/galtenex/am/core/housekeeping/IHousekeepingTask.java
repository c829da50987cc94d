/*
 * Defines the stored attributes and accessor contract for a scheduled housekeeping task: the
 * policy it runs, a simulation flag, a repeat interval in hours, a first run time, a server and a
 * last backup timestamp. Each attribute is declared once as an AttributeDefinition with its data
 * type and any default, then collected in one array and a map built from that array, while
 * getJobTrigger exposes the Quartz trigger used for scheduling.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.HousekeepingTaskTO;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.quartz.Trigger;

public interface IHousekeepingTask extends IEditableBaseObject, IsSerializable 
{
	static public final String OBJECT_ID="DefaultHousekeepingTask";
	/**
	 * Durations in milliseconds: ONE_HOUR is 3,600,000 and ONE_DAY is 86,400,000, computed in long
	 * arithmetic.
	 */
	public static final long ONE_HOUR = 3600L * 1000L;
	public static final long ONE_DAY = ONE_HOUR * 24L;
	public static final String _ATTR_housekeeping_policy =  "_housekeepingPolicy" ;
	public static final String ATTR_simulation = "simulation";
	public static final String ATTR_interval = "interval";
	public static final String ATTR_first_time = "firstTime";
	public static final String ATTR_server = "server";
	static public final String ATTR_lastDerbyBackup="lastDerbyBackup";
	
	static public final AttributeDefinition _HOUSEKEEPING_POLICY 
		= new AttributeDefinition(_ATTR_housekeeping_policy,
                AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true)
         	.setObjectClassChoiceList(EnumConstant.ObjectClass.HousekeepingPolicy);
	
	/**
	 * Defaults to false, so a task acts for real unless simulation is switched on.
	 */
	static public final AttributeDefinition SIMULATION 
		= new AttributeDefinition(ATTR_simulation,
        AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(new Boolean(false));
	
	/**
	 * A default of 24 means one run a day when the interval is read in hours, as getInterval
	 * documents.
	 */
	static public final AttributeDefinition INTERVAL 
		= new AttributeDefinition(ATTR_interval,
        AttributeTO.DataType.LONG, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(new Long(24));

	/**
	 * The default is a single Date fixed when HouseKeepingConstant is initialised, not recomputed
	 * for each task.
	 */
	public static final AttributeDefinition  FIRST_TIME	
		= new AttributeDefinition(ATTR_first_time,
        AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(HouseKeepingConstant.TIME_TODAY_4AM);

	
	public static final AttributeDefinition SERVER
		= new AttributeDefinition(ATTR_server,
        AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
        .setObjectClassChoiceList(EnumConstant.ObjectClass.Server);

	public static final AttributeDefinition LAST_DERBY_BACKUP
		= new AttributeDefinition(ATTR_lastDerbyBackup,
	        AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO, false);
	
	/**
	 * An attribute must appear in this array to be part of the definition map below.
	 */
	static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS 
		= new IAttributeDefinition[] {
			_HOUSEKEEPING_POLICY,
			SIMULATION,
			INTERVAL,
			FIRST_TIME,
			SERVER,
			LAST_DERBY_BACKUP
		};
	
    /**
     * Static fields initialise in textual order, so this map must stay after the array it is built
     * from; declared earlier it would see a null array.
     */
    static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP  = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
     
	IHousekeepingPolicy getHousekeepingPolicy();
	void setHousekeepingPolicy(IHousekeepingPolicy housekeepingPolicy);
    
    /** Get the  housekeep interval time 
     * @return the interval in unit of hour
     * */
    Integer getInterval() ;

    /** set the  housekeep interval time 
     * @param  interval in unit of hour
     * */
    void setInterval(Integer interval);
    
    Properties getProperties();
    
    Date getFirstTime();
    void setFirstTime(Date date);
    
    IServer getServer();
    void setServer(IServer server);
    
    IHousekeepingTask edit() ;
    
    HousekeepingTaskTO toHousekeepingTaskTO();
    
    Date getLastBackup();          
    void setLastBackup(Date d);
    
    /*
     * Determines if in simulation mode or not. In simulation mode, nothing 
     * is actually done.  This value is usually part of TaskRuntime's. But here the 
     * definition default to the simulation mode for this task; runtime can override it for a given run.
     */
    boolean isSimulationMode();
    void setSimulationMode(Boolean simulation);
    
    Trigger getJobTrigger();
    
    
    /**
     * A class nested in an interface is implicitly public and static; its constant is computed
     * once, the first time the class is initialised.
     */
    class HouseKeepingConstant
    {
        static public final Date TIME_TODAY_4AM;
        static
        {
            // Uses the default time zone and locale of the running JVM.
            Calendar cal=Calendar.getInstance();
            // Zeroing minutes, seconds and milliseconds gives exactly 04:00:00.000 of the current
            // day; if the class loads at 15:30, the value is already 11.5 hours in the past.
            cal.set(Calendar.HOUR_OF_DAY, 4);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            TIME_TODAY_4AM=cal.getTime();
        }
    }

}
