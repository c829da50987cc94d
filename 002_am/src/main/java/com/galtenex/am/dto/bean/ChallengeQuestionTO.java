/*
 * Presents a BaseObjectTO as a challenge question. Its text, mandatory flag and in-use flag live
 * as the named attributes Question, MandatoryFlag and InUseFlag, read and written through the base
 * class. A comparator orders questions by numeric id. The nested ChallengeQuestion is a flat
 * JAXB-mapped record of the same data plus a uuid and a question number.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlAttribute;

public class ChallengeQuestionTO extends BaseObjectTO  {
	private static final long serialVersionUID = 1L;

	public ChallengeQuestionTO() {
	}

	public ChallengeQuestionTO(BaseObjectTO to, String question,
				boolean mandatory, boolean inUse) {
		super(to);
	}
	
	/**
	 * Reads the InUseFlag attribute, the same key that setInUse writes, so the two names must stay
	 * identical.
	 */
	public boolean isInUse() {
		return getAttributeBooleanValueWithDefault("InUseFlag");
	}

	public void setInUse(boolean inUse) {
		setAttributeValue("InUseFlag", inUse);
	}
	
	public boolean isMandatory() {
		return getAttributeBooleanValueWithDefault("MandatoryFlag");
	}

	public void setMandatory(boolean mandatory) {
		setAttributeValue("MandatoryFlag", mandatory);
	}

	public String getQuestion() {
		return getAttributeStringValueWithDefault("Question");
	}

	public void setQuestion(String question) {
		setAttributeValue("Question", question);
	}
	
	/**
	 * Sorts in ascending order by getIdInteger; for example, ids 7 and 3 give 4, which puts 3
	 * first. The shared instance holds no state, so every caller can use it.
	 */
	public static class DefaultComparator implements Comparator<ChallengeQuestionTO> {
		public static final DefaultComparator instance = new DefaultComparator();
		public int compare(ChallengeQuestionTO o1, ChallengeQuestionTO o2) {
			return o1.getIdInteger().intValue() - o2.getIdInteger().intValue();
		}
	}

	public static class ChallengeQuestion implements ITransferObject  {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Each field is a required XML attribute, so a schema generated by JAXB marks all five as
		 * mandatory.
		 */
		@XmlAttribute(required=true)
		@Property
		private String uuid;
		@XmlAttribute(required=true)
		@Property
		private int questionNumber;
		@XmlAttribute(required=true)
		@Property
		private String question;
		@XmlAttribute(required=true)
		@Property
		private boolean mandatory;
		@XmlAttribute(required=true)
		@Property
		private boolean inUse;
		
		
		/**
		 * No-arg constructor that JAXB needs for unmarshalling.
		 */
		public ChallengeQuestion(){
		}

		public ChallengeQuestion(String uuid, int questionNumber, String question,
										boolean mandatory, boolean inUse) {
			this.uuid = uuid;
			this.questionNumber = questionNumber;
			this.question = question;
			this.mandatory = mandatory;
			this.inUse = inUse;
		}

		public String getUUID() {
			return uuid;
		}

		public int getQuestionNumber() {
			return questionNumber;
		}

		public String getQuestion() {
			return question;
		}
		
		public boolean isMandatory() {
			return mandatory;
		}

		public boolean isInUse() {
			return inUse;
		}
	}
}
