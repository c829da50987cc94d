package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

/**
 * The Transfer Object used to convert the criteria
 * used in the SQL where condition to UCM API call.
 */
public class UCMSearchCriteriaTO implements ITransferObject {

	/**
	 * Fixed serial version for this serializable transfer object. Subclasses declare their own.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Tells the consumer how the criteria of one search are joined together.
	 */
	public enum LOGIC_OPERATOR {
		and,
		or;
	};

	/**
	 * @ingroup CommonEnum
	 * @brief Define condition operator constants
	 */
	public enum OPERATOR {
		/**
		 * Index 0 is the plain comparison symbol. For the equality pair, index 1 is the form used
		 * with a set of values and index 2 the form used with null. The other operators carry only
		 * index 0.
		 */
		equal(new String[] {"=","in","is"}),
		notEqual(new String[] {"<>","not in","is not"}),
		greaterThan(new String[] {">"}),
		greaterThanEqual(new String[] {">="}),
		lessThan(new String[] {"<"}),
		lessThanEqual(new String[] {"<="}),
		like(new String[] {"like"});

		String[] operator;

		private OPERATOR(String[] operator) {
			this.operator = operator;
		}
		/**
		 * Always present, because every constant supplies at least one symbol.
		 */
		public String getOperator() {
			return operator[0];
		}
		/**
		 * Returns an empty string for operators without a set form, so callers must check for
		 * empty before building a set comparison.
		 */
		public String getInOperator() {
			return operator.length > 1 ? operator[1] : "";
		}
		public String getNotInOperator() {
			return operator.length > 1 ? operator[1] : "";
		}
		/**
		 * Returns an empty string unless a third symbol exists, which holds only for equal and
		 * notEqual.
		 */
		public String getIsOperator() {
			return operator.length > 2 ? operator[2] : "";
		}
		public String getIsNotOperator() {
			return operator.length > 1 ? operator[2] : "";
		}
	};

	/**
	 * Defaults to and, so criteria are combined conjunctively unless a caller switches to or.
	 */
	private LOGIC_OPERATOR logicOperator = LOGIC_OPERATOR.and;

	/**
	 * Constructor
	 */
	public UCMSearchCriteriaTO() { }

	/**
	 * @return the logic operator.
	 */
	public LOGIC_OPERATOR getLogicOperator() {
		return logicOperator;
	}

	/**
	 * @param operator set the logic operator.
	 */
	public void setLogicOperator(LOGIC_OPERATOR operator) {
		// Null is stored as given; no default is restored.
		this.logicOperator = operator;
	}
}
