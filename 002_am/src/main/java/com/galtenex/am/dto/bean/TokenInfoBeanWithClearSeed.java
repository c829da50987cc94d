/*
 * Pairs a TokenInfoBean with a map of seed strings for XML transfer. Both are private fields
 * reached through getters and setters.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.server.soap.dto.SoapMap;
import com.galtenex.am.server.soap.util.MapXmlAdapter;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class TokenInfoBeanWithClearSeed extends BaseObjectInfoBean {
	private static final long serialVersionUID = 1L;

	@XmlElement
	@Property
	private TokenInfoBean tokenInfoBean;

	/**
	 * Marshalled through MapXmlAdapter, with SoapMap as the XML-side type.
	 */
	@XmlElement
	@XmlJavaTypeAdapter(type=SoapMap.class, value=MapXmlAdapter.class)
	@Property
	private Map<String,String> seeds;

	/**
	 * Leaves both fields null; JAXB needs a no-arg constructor to create instances.
	 */
	public TokenInfoBeanWithClearSeed(){
	}

	public TokenInfoBean getTokenInfoBean() {
		return tokenInfoBean;
	}

	public void setTokenInfoBean(TokenInfoBean tokenInfoBean) {
		this.tokenInfoBean = tokenInfoBean;
	}

	public Map<String, String> getSeeds() {
		return seeds;
	}

	public void setSeeds(Map<String, String> seeds) {
		this.seeds = seeds;
	}

}
