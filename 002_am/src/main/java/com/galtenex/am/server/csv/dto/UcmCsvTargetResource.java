/*
 * Holds one target resource. Its identity, description, type, subtype, host, segment and port come
 * from the constructor, while the device, the shell-script template id and the password update
 * connector are attached later through setters. isDirty reports a flag that starts false. toString
 * lists all fields as key:value text.
 */
package com.galtenex.am.server.csv.dto;

public class UcmCsvTargetResource {
	
	   private boolean     dirty = false;
	   private String      id;
	   private String      name;
	   private String      description;
	   private String      target_type;
	   private String      target_subtype;
	   private String      host;
	   private String      segment_id;
	   private int         port;
	   /**
	    * This field and the two below it are not constructor parameters, so they stay null until
	    * their setters run.
	    */
	   private String      device_id;
	   private String      shellscript_template_id;
	   private String      password_update_connector;
	   
	   
	   /**
	    * port is a primitive int, so the caller must always supply a number for it; the
	    * constructor makes no range check and stores every argument as given.
	    */
	   public UcmCsvTargetResource(String id,
	    String name,
	    String description,
	    String target_type,
	    String target_subtype,
	    String host,
	    String segment_id,
	    int port){
		this.id = id;
		this.name = name;
		this.description = description;
		this.target_type = target_type;
		this.target_subtype = target_subtype;
		this.host = host;
		this.segment_id = segment_id;
		this.port=port;	
	}

	public boolean isDirty() {
		return dirty;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getTarget_type() {
		return target_type;
	}

	public String getTarget_subtype() {
		return target_subtype;
	}

	public String getHost() {
		return host;
	}

	public String getSegment_id() {
		return segment_id;
	}

	public int getPort() {
		return port;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getShellscript_template_id() {
		return shellscript_template_id;
	}

	public void setShellscript_template_id(String shellscript_template_id) {
		this.shellscript_template_id = shellscript_template_id;
	}

	public String getPassword_update_connector() {
		return password_update_connector;
	}
	
	/**
	 * The parameter name differs from the field, but this method writes password_update_connector.
	 */
	public void setPassword_update_connector(String update_password_connector) {
		this.password_update_connector = update_password_connector;
	}


	/**
	 * Keys differ from the field names and order: type and subtype stand for target_type and
	 * target_subtype, and port is printed before segmentid. Every pair, including the last, is
	 * followed by a comma before the closing brace, and null fields print as null.
	 */
	@Override
	public String toString() {
		String str = "{";
		str += "id:" + getId() + ",";
		str += "name:" + getName() + ",";
		str += "description:" + getDescription() + ",";
		str += "type:" + getTarget_type() + ",";
		str += "subtype:" + getTarget_subtype() + ",";
		str += "host:" + getHost() + ",";
		str += "port:" + getPort() + ",";
		str += "segmentid:" + getSegment_id() + ",";
		str += "deviceid:" + getDevice_id() + ",";
		str += "shellscripttemplate:" + getShellscript_template_id() + ",";
		str += "passwordUpdateConnector:" + getPassword_update_connector() + ",";
		str += "}";	
		return str;
	}
}
