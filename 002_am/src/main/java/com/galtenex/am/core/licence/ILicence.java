package com.galtenex.am.core.licence;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IServer;
import com.galtenex.am.dto.bean.LicenceTO;

import java.util.Map;

/**
 * Represents the licencing information.
 */
public interface ILicence extends IHasTO {
	/**
	 * AM5 Licence Key.
	 */
	String getLicenceKey();

	/**
	 * @return the licence modules
	 */
	Map<String, ILicenceModule> getModules();

	/**
	 * Converts this licence to its transfer object.
	 */
	LicenceTO toLicenceTO();

	/**
	 * Converts this licence to its transfer object, given a server.
	 */
	LicenceTO toLicenceTO(IServer server);
}
