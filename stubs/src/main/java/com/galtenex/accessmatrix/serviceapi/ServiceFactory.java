// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.serviceapi): creates the
// services that connect to the old server; here they work on the in-memory directory named by the
// DIRECTORY property ("default" when not set), which a caller fills beforehand.
package com.galtenex.accessmatrix.serviceapi;

import com.galtenex.accessmatrix.base.dataset.Directory;

public class ServiceFactory {

	private final ServiceProperties serviceProperties;
	private final Directory directory;
	private boolean freed;

	private ServiceFactory(ServiceProperties serviceProperties) {
		this.serviceProperties = serviceProperties;
		this.directory = Directory.getInstance(serviceProperties.getProperty("DIRECTORY", Directory.DEFAULT_NAME));
	}

	public static ServiceFactory getInstance(ServiceProperties serviceProperties) {
		return new ServiceFactory(serviceProperties);
	}

	public ServiceProperties getServiceProperties() {
		return serviceProperties;
	}

	public synchronized MainService createMainService() throws ServiceException {
		if (freed) {
			throw new ServiceException("The service factory has been freed");
		}
		return new MainService(directory, serviceProperties.getAsBooleanWithDef("AUTO_LOGIN", false));
	}

	/**
	 * Releases the factory; no further services can be created.
	 */
	public synchronized void free() {
		freed = true;
	}

	@Override
	public String toString() {
		return "ServiceFactory[" + directory + "]";
	}
}
