package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import javax.xml.bind.annotation.XmlElement;

/**
 * Holds the result of a biometric match; its setters return this object so calls can be chained.
 */
public class BiometricResultTO implements ITransferObject {
	/**
	 * @see java.io.Serializable
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * [OUTPUT]
	 * isMatch : return true if match.
	 */
	@XmlElement
	@Property
	private boolean isMatch;

	/**
	 * [OUTPUT]:
	 * matchScore.
	 */
	@XmlElement
	@Property
	private String matchScore;

	/**
	 * storedTemplate
	 */
	@XmlElement
	@Property
	private byte[] storedTemplate;

	/**
	 * Default constructor
	 */
	public BiometricResultTO() {
		super();
	}

	/**
	 * Set isMatch.
	 * @param isMatch[boolean]: set to true if matched. false otherwise.
	 * @return this object [BiometricResultTO]
	 */
	public BiometricResultTO setIsMatch(boolean isMatch) {
		this.isMatch = isMatch;
		return this;
	}

	/**
	 * Get isMatch.
	 * @return isMatch[boolean]
	 */
	public boolean getIsMatch() {
		return isMatch;
	}

	/**
	 * Set matchScore.
	 * @param matchScore[String]: the matching score.
	 * @return this object [BiometricResultTO]
	 */
	public BiometricResultTO setMatchScore(String matchScore) {
		this.matchScore = matchScore;
		return this;
	}

	/**
	 * Get matchScore.
	 * @return matchScore[String]
	 */
	public String getMatchScore() {
		return matchScore;
	}

	/**
	 * Set storedTemplate.
	 * @param storedTemplate[byte[]]: the stored template.
	 * @return this object [BiometricResultTO]
	 */
	public BiometricResultTO setStoredTemplate(byte[] storedTemplate) {
		// The array is stored by reference, not copied; the getter returns the same array.
		this.storedTemplate = storedTemplate;
		return this;
	}

	/**
	 * Get storedTemplate.
	 * @return storedTemplate[byte[]]
	 */
	public byte[] getStoredTemplate() {
		return storedTemplate;
	}
}
