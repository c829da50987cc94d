package com.galtenex.am.core.licence;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.dto.bean.LicenceTO;

import java.util.Map;

public interface ILicenceModule extends IHasTO {

	/**
	 * Module name, as used for the key in ILicence.getModules.
	 */
	String getName();

	boolean isEnabled();

	/**
	 * All the properties of the module.
	 * 
	 * @return a representative map of the module
	 */
	Map<String, String> getAttributes();

	/**
	 * Converts this module to its base transfer object.
	 */
	LicenceTO.BaseModuleTO toBaseModuleTO();
}
