/*
 * Wraps a base object as a resource, reading address, connector and launcher values from its named
 * attributes. It also keeps resolved address, connector and launcher objects in separate fields
 * that only the setters fill. Those getters return null until populated, and
 * getLauncherForWorkStation filters the stored launcher list.
 */
package com.galtenex.am.dto.bean;

import java.util.ArrayList;
import java.util.List;

public class UCMResourceTO extends BaseObjectTO {

	private static final long serialVersionUID = 1L;
	private List<UCMResourceAddressTO> resourceAddress;
	private PasswordTargetResourceTO connector;
	private List<BaseObjectTO> launcher;

	public UCMResourceTO() {
	}

	public UCMResourceTO(BaseObjectTO to) {
		super(to);
	}

	public String[] getAttributeValueResourceAddress() {
		return getAttributeStringMultiValuesWithDefault("Address");
	}

	/**
	 * Yields an empty string when there is no "Connector" attribute; a present value is cast to
	 * String, so a value of another type throws ClassCastException.
	 */
	public String getAttributeValueConnectorUuid() {
		AttributeTO attrTO = getAttribute("Connector");
		return (attrTO != null) ? (String) attrTO.getObjectValue() : "";
	}

	public String[] getAttributeValueLauncher() {
		return getAttributeStringMultiValues("Launcher");
	}

	public List<UCMResourceAddressTO> getResourceAddress() {
		return resourceAddress;
	}

	public void setResourceAddress(final List<UCMResourceAddressTO> resourceAddress) {
		this.resourceAddress = resourceAddress;
	}

	public PasswordTargetResourceTO getConnector() {
		return connector;
	}

	public void setConnector(final PasswordTargetResourceTO connector) {
		this.connector = connector;
	}

	public List<BaseObjectTO> getLauncher() {
		return launcher;
	}

	public void setLauncher(final List<BaseObjectTO> launcher) {
		this.launcher = launcher;
	}

	/**
	 * Returns null when no launcher list was set, otherwise a new list (empty for an empty input).
	 * The list holds a fresh UCMLauncherTO wrapper for each launcher whose isShowInWorkStation is
	 * true, so callers get the wrappers, not the stored objects.
	 */
	public List<BaseObjectTO> getLauncherForWorkStation() {
		List<BaseObjectTO> res = null;
		if (launcher != null) {
			UCMLauncherTO launcherTO;
			res = new ArrayList<BaseObjectTO>();
			for (BaseObjectTO to : launcher) {
				launcherTO = new UCMLauncherTO(to);
				if (launcherTO.isShowInWorkStation()) {
					res.add(launcherTO);
				}
			}
		}
		return res;
	}

}
