package com.galtenex.am.dto.bean;

import java.io.Serializable;

/**
 * LoggingConfiguration represents a logger and all its configurable properties. 
 */

public class LoggingConfiguration implements Serializable{

	private static final long serialVersionUID = 1L;
	private String loggerName;
	private String level;
	/**
	 * enabled is set by no constructor, so it starts as false until setEnabled is called.
	 */
	private boolean additivity;
	private String label;
	private boolean enabled;
	private String description;
	
	/**
	 * LoggingConfiguration constructor, make a new LoggingConfiguration
	 */
	public LoggingConfiguration() {
		super();
	}

	/**
	 * LoggingConfiguration constructor based on the loggerName, level, additivity, label and description
	 * @param loggerName
	 * @param level
	 * @param additivity
	 * @param label
	 * @param description
	 */
	public LoggingConfiguration(String loggerName, String level, boolean additivity,
			String label, String description) {
		super();
		this.loggerName = loggerName;
		this.level = level;
		this.additivity = additivity;
		this.label = label;
		this.description = description;
	}

	/**
	 * @return loggerName
	 */
	public String getLoggerName() {
		return loggerName;
	}

	/**
	 * @return level
	 */
	public String getLevel() {
		return level ;
	}

	/**
	 * @return additivity
	 */
	public boolean getAdditivity() {
		return additivity;
	}

	/**
	 * @return label
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * @return true if Enabled, false Disabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param level set level
	 */
	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * @param enabled set enabled or disabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return description
	 */
	public String getDescription() {
		return description;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Leaves out label and description.
		return "LoggingConfiguration={loggerName=" + loggerName + ",level=" + level +",additivity=" + additivity + ",enabled=" + enabled+"}";
	}
}
