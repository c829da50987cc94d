/*
 * Transfer object for PIN mailer output. It carries font name, style and size, a sorted map of
 * CoordinateBasedTexts, the tokens as a full list and as a truncated summary, a ChallengeTO
 * response and a driver type string. Every field starts null and is read and written only through
 * plain accessors.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

public class TokenPinMailerTO implements ITransferObject {

	private static final long serialVersionUID = 1L;

	@Property
	private String font;	//Font name
	@Property
	private String style;	//Font style
	@Property
	private Integer size;	//Font size

	/**
	 * A SortedMap, so iteration follows the natural string order of its keys.
	 */
	@Property(type=SortedMap.class, entryType=CoordinateBasedTexts.class)
	private SortedMap<String, CoordinateBasedTexts> pinMailersInCoordinatedText;

	/**
	 * Holds the total count plus at most the first three and the last two tokens, as built by
	 * TruncatedResultsTO.
	 */
	@Property(type=TruncatedResultsTO.class, entryType=TokenTO.class)
	private TruncatedResultsTO<TokenTO> truncatedTokenResults;

	@Property(type=ArrayList.class, entryType=TokenTO.class)
	private List<TokenTO> tokens;

	@Property
	private ChallengeTO response;

	@Property
	private String driverType;

	public void setFont(String font) {
		this.font = font;
	}

	public String getFont() {
		return font;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getStyle() {
		return style;
	}

	/**
	 * Size is an Integer, so null means unset and is distinct from zero.
	 */
	public void setSize(Integer size) {
		this.size = size;
	}

	public Integer getSize() {
		return size;
	}

	public void setPinMailersInCoordinatedText(
			SortedMap<String, CoordinateBasedTexts> pinMailersInCoordinatedText) {
		this.pinMailersInCoordinatedText = pinMailersInCoordinatedText;
	}

	public SortedMap<String, CoordinateBasedTexts> getPinMailersInCoordinatedText() {
		return pinMailersInCoordinatedText;
	}

	public void setTruncatedTokenResults(
			TruncatedResultsTO<TokenTO> truncatedTokenResults) {
		this.truncatedTokenResults = truncatedTokenResults;
	}

	public TruncatedResultsTO<TokenTO> getTruncatedTokenResults() {
		return truncatedTokenResults;
	}

	public void setTokens(List<TokenTO> tokens) {
		this.tokens = tokens;
	}

	public List<TokenTO> getTokens() {
		return tokens;
	}

	public void setResponse(ChallengeTO response) {
		this.response = response;
	}

	public ChallengeTO getResponse() {
		return response;
	}

	public void setDriverType(String driverType) {
		this.driverType = driverType;
	}

	public String getDriverType() {
		return driverType;
	}

}
