/*
 * Declares setters for a server record: its licence key and IP address, the RADIUS port and enable
 * flag, and the cache port. The last three set the event manager pool's maximum, queue size and
 * queue blocking wait time.
 */
package com.galtenex.am.core;

public interface IEditableServer extends IEditableBaseObject, IServer {

	public void setLicenceKey(String licenceKey);

	public void setIpAddress(String ipAddress);

	public void setRadiusAuthPort(int radiusAuthPort);

	public void setRadiusServerEnabled(boolean radiusServerEnabled);

	public void setCachePort(int cachePort);

	public void setEventMgrPoolMax(int eventMgrPoolMax);
	public void setEventMgrPoolQueueSize(int eventMgrPoolQueueSize);
	public void setEventMgrPoolQueueBlockingWaitTime(int eventMgrPoolQueueBlockingWaitTime);
}
