package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

/**
 * A link offered to the users of a domain: its name, the label shown, the URL and whether it is
 * enabled.
 */
public class UrlTO implements ITransferObject {
	private static final long serialVersionUID = 1L;

	@Property
	private String name;

	@Property
	private boolean enabled;

	@Property
	private String label;

	@Property
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
