// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.serviceapi): creates the
// services that connect to the old server; here they work on the in-memory directory named by the
// DIRECTORY property ("default" when not set), which a caller fills beforehand or the data file
// that the DIRECTORY_FILE property names fills anew (Directory.load).
package com.galtenex.accessmatrix.serviceapi;

import com.galtenex.accessmatrix.base.dataset.Directory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class ServiceFactory {

	private final ServiceProperties serviceProperties;
	private final Directory directory;
	private boolean freed;

	private ServiceFactory(ServiceProperties serviceProperties) {
		this.serviceProperties = serviceProperties;
		this.directory = Directory.getInstance(serviceProperties.getProperty("DIRECTORY", Directory.DEFAULT_NAME));
	}

	public static ServiceFactory getInstance(ServiceProperties serviceProperties) throws ServiceException {
		ServiceFactory sf = new ServiceFactory(serviceProperties);
		String file = serviceProperties.getProperty("DIRECTORY_FILE");
		if (file != null && file.trim().length() > 0) {
			try (Reader in = new InputStreamReader(new FileInputStream(file.trim()), StandardCharsets.UTF_8)) {
				sf.directory.load(in);
			} catch (IOException e) {
				throw new ServiceException("Failed to load the directory from " + file.trim() + ", " + e.getMessage(), e);
			}
		}
		return sf;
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
