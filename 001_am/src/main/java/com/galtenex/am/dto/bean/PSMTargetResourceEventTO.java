/*
 * Carries one target-resource event as named values. The no-argument constructor starts empty, and
 * the other constructor fills the bean from a clientcore PSMTargetResourceEventTO through setFrom.
 * Each getter or setter reads or writes one value under a string key equal to its FieldDoc name.
 * convertPSMTargetResourceEventTO turns the values back into a clientcore object and keeps it in
 * the inherited $to field. The two static helpers apply the single-object conversions element by
 * element to arrays. Every value is handled as a String except the event time, which is a Date.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

@ClassDoc(name="PSMTargetResourceEventTO", chineseName="PSM目标资源事件")
public final class PSMTargetResourceEventTO extends DataTransferObject {
	
	/**
	 * The constructor body is empty, so no value exists until a setter or setFrom supplies it. The
	 * RealObjectClass annotation points at the clientcore PSMTargetResourceEventTO class, the same
	 * type that convertPSMTargetResourceEventTO produces.
	 */
	@RealObjectClass(com.galtenex.am.xmlrpc.clientcore.PSMTargetResourceEventTO.class)
	public PSMTargetResourceEventTO(){
		
	}

	/**
	 * Creates a data transfer object holding the values of the provided TO object.
	 * @param to		the corresponding data object
	 */
	public PSMTargetResourceEventTO(com.galtenex.am.xmlrpc.clientcore.PSMTargetResourceEventTO to) {
		super.setFrom(to);
	}
	/**
	 * @return The converted TO object.
	 */
	public com.galtenex.am.xmlrpc.clientcore.PSMTargetResourceEventTO convertPSMTargetResourceEventTO() {
		// The instanceof test is false while $to is null or holds another type. In that case the
		// clientcore object is built; once it is built, later calls return that same cached
		// instance without reading the values again.
		if (!(super.$to instanceof com.galtenex.am.xmlrpc.clientcore.PSMTargetResourceEventTO)) {
			// The map is taken before $to is replaced, then a fresh clientcore object is created,
			// stored in $to and filled from the map with setFrom.
			Map m = super.toMap();
			super.$to = new com.galtenex.am.xmlrpc.clientcore.PSMTargetResourceEventTO();
			super.$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.PSMTargetResourceEventTO) super.$to;
	}
	/**
	 * Convert a PSMTargetResourceEventTO object array to it's corresponding data transfer object.
	 * @param values		the PSMTargetResourceEventTO object array to convert
	 * @return				the converted data transfer object array.com.isprint.am.xmlrpc.clientcore.PSMTargetResourceEventTO[]
	 * @see #readPSMTargetResourceEventTOs(com.galtenex.am.xmlrpc.clientcore.PSMTargetResourceEventTO[]) 
	 */
	public static com.galtenex.am.xmlrpc.clientcore.PSMTargetResourceEventTO[] convertPSMTargetResourceEventTOs(
			PSMTargetResourceEventTO[] values){
		// A null array gives null rather than an empty array, while an empty array gives an empty
		// result.
		if (values == null){
			return null;
		}
		com.galtenex.am.xmlrpc.clientcore.PSMTargetResourceEventTO[] oo = 
			new com.galtenex.am.xmlrpc.clientcore.PSMTargetResourceEventTO[values.length];
		// The result keeps the input length and order, so three beans give a three-element array
		// in which oo[1] comes from values[1]. A null element throws NullPointerException when its
		// convert method is called.
		for(int i = 0; i < oo.length; i++){
			oo[i] = (values[i]).convertPSMTargetResourceEventTO();
		}
		return oo;
	}
	/**
	 * Convert the provided TO object array to it's corresponding data transfer object.
	 * @param values		com.galtenex.am.xmlrpc.clientcore.PSMTargetResourceEventTO[]		the data array to convert
	 * @return array.PSMTargetResourceEventTO[],The converted the data transfer object array.
	 * @see #convertPSMTargetResourceEventTOs(PSMTargetResourceEventTO[]) 
	 */
	public static  PSMTargetResourceEventTO[] readPSMTargetResourceEventTOs(
			com.galtenex.am.xmlrpc.clientcore.PSMTargetResourceEventTO[] values){
		// Uses the same null rule as convertPSMTargetResourceEventTOs, so both helpers map null to
		// null.
		if(values == null){
			return null;
		}
		PSMTargetResourceEventTO[] oo = new PSMTargetResourceEventTO[values.length];
		for(int i = 0; i < oo.length; i++){
			// Each element gets a new bean, filled through the constructor that calls setFrom.
			oo[i] = new PSMTargetResourceEventTO(values[i]);
		}
		return oo;
	}
	
	
	
	@FieldDoc(name="targetResourceId", chineseName="目标资源id", defaultValue="", notNull="是")
	public String getTargetResourceId() {
		// This key string must stay equal to the one setTargetResourceId writes, or a value that
		// was set is never read back.
		return getString("targetResourceId");
	}
	public void setTargetResourceId(String targetResourceId) {
		set("targetResourceId", targetResourceId);
	}
	
	@FieldDoc(name="eventType", chineseName="事件类型", defaultValue="", notNull="是")
	public String getEventType() {
		return getString("eventType");
	}
	public void setEventType(String eventType) {
		set("eventType", eventType);
	}
	
	@FieldDoc(name="eventTime", chineseName="事件时间", defaultValue="", notNull="是")
	public Date getEventTime() {
		// Read with getDate, which makes this the only value in the bean not handled as a String.
		return getDate("eventTime");
	}
	public void setEventTime(Date eventTime) {
		set("eventTime", eventTime);
	}
	
	@FieldDoc(name="eventMessage", chineseName="事件消息", defaultValue="", notNull="是")
	public String getEventMessage() {
		return getString("eventMessage");
	}
	public void setEventMessage(String eventMessage) {
		set("eventMessage", eventMessage);
	}
	
	@FieldDoc(name="psmGatewayIP", chineseName="psmip", defaultValue="", notNull="是")
	public String getPsmGatewayIP() {
		return getString("psmGatewayIP");
	}
	public void setPsmGatewayIP(String psmGatewayIP) {
		set("psmGatewayIP", psmGatewayIP);
	}
	
	@FieldDoc(name="remoteClientIP", chineseName="远程客户端ip", defaultValue="", notNull="是")
	public String getRemoteClientIP() {
		return getString("remoteClientIP");
	}
	public void setRemoteClientIP(String remoteClientIP) {
		set("remoteClientIP", remoteClientIP);
	}
	
	@FieldDoc(name="targetResourceIp", chineseName="目标资源ip", defaultValue="", notNull="是")
	public String getTargetResourceIp() {
		return getString("targetResourceIp");
	}
	public void setTargetResourceIp(String targetResourceIp) {
		set("targetResourceIp", targetResourceIp);
	}
	
	@FieldDoc(name="targetResourcePort", chineseName="目标资源端口", defaultValue="", notNull="是")
	public String getTargetResourcePort() {
		// The port is stored and returned as a String, so callers that need a number must parse it
		// themselves.
		return getString("targetResourcePort");
	}
	public void setTargetResourcePort(String targetResourcePort) {
		set("targetResourcePort", targetResourcePort);
	}
	
	@FieldDoc(name="ssoProtocal", chineseName="单点登陆协议", defaultValue="", notNull="是")
	public String getSsoProtocal() {
		return getString("ssoProtocal");
	}
	public void setSsoProtocal(String ssoProtocal) {
		set("ssoProtocal", ssoProtocal);
	}
	
	@FieldDoc(name="credentialId", chineseName="凭证id", defaultValue="", notNull="是")
	public String getCredentialId() {
		return getString("credentialId");
	}
	public void setCredentialId(String credentialId) {
		set("credentialId", credentialId);
	}
	
	@FieldDoc(name="autoLoginAgentType", chineseName="自动登陆代理类型", defaultValue="", notNull="是")
	public String getAutoLoginAgentType() {
		return getString("autoLoginAgentType");
	}
	public void setAutoLoginAgentType(String autoLoginAgentType) {
		set("autoLoginAgentType", autoLoginAgentType);
	}
	
	@FieldDoc(name="autoLoginProcessName", chineseName="自动登陆进程名称", defaultValue="", notNull="是")
	public String getAutoLoginProcessName() {
		return getString("autoLoginProcessName");
	}
	public void setAutoLoginProcessName(String autoLoginProcessName) {
		set("autoLoginProcessName", autoLoginProcessName);
	}
	
}
