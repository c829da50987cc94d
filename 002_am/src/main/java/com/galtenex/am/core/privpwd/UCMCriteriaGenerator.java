package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.bean.UCMCriteriaTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaTO;
import com.galtenex.am.dto.criteria.LikeExpression;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * UCM criteria generator class. This class is used to generate UCM search
 * criteria.
 * 
 */
public class UCMCriteriaGenerator {

	/**
	 * Logger instance.
	 */
	private Logger logger = Logger.getLogger(UCMCriteriaGenerator.class);

	/**
	 * Search criteria.
	 */
	protected UCMSearchCriteriaTO criteria;

	/**
	 * Logic operator.
	 */
	protected String logicOperator = UCMSearchCriteriaTO.LOGIC_OPERATOR.and.name();

	/**
	 * Main table mapping.
	 */
	protected String mainTable;

	/**
	 * Set logic operator.
	 * 
	 * @param logicOperator
	 *            logic operator
	 */
	public void setLogicOperator(String logicOperator) {
		// A call after construction overrides the operator taken from the criteria.
		this.logicOperator = logicOperator;
	}

	/**
	 * Criteria generator constructor.
	 * 
	 * @param criteria
	 *            criteria to generates
	 * @param mainTable
	 *            main table name used to qualify the fields
	 */
	public UCMCriteriaGenerator(UCMSearchCriteriaTO criteria, String mainTable) {
		this.criteria = criteria;
		this.mainTable = mainTable;
		if (criteria != null) {
			// With null criteria the default "and" operator is kept.
			logicOperator = criteria.getLogicOperator().name();
		}
	}

	/**
	 * Is criteria null.
	 * 
	 * @return if criteria null
	 */
	protected boolean isCriteriaNull() {
		return (criteria == null);
	}

	/**
	 * Prepare and creating criteria.
	 * 
	 * @param value
	 *            Criteria search field value
	 * @param sqlCriteria
	 *            Criteria generated from UCM criteria
	 * @return Success when generate criteria or else
	 */
	protected boolean prepareCriteria(Object value, StringBuffer sqlCriteria) {
		// Integer must be tested before Number. Other numbers are truncated with intValue only for
		// the range check, while the original value is still bound later. For example, -0.5
		// truncates to 0 and passes.
		if (value instanceof String) {
			return prepareCriteria((String) value, sqlCriteria);
		} else if (value instanceof Integer) {
			return prepareCriteria((Integer) value, sqlCriteria);
		} else if (value instanceof Number) {
			return prepareCriteria(Integer.valueOf(((Number) value).intValue()), sqlCriteria);
		} else if (value instanceof Date) {
			return prepareCriteria((Date) value, sqlCriteria);
		} else if (value instanceof String[]) {
			return prepareCriteria((String[]) value, sqlCriteria);
		} else if (value instanceof Integer[]) {
			return prepareCriteria((Integer[]) value, sqlCriteria);
		}
		// Null and unsupported types return false, so the criterion is silently left out.
		return false;
	}

	/**
	 * Prepare criteria of string type.
	 * 
	 * @param value
	 *            criteria value
	 * @param sqlCriteria
	 *            criteria generated from UCM criteria
	 * @return success when generate criteria or else
	 */
	private boolean prepareCriteria(String value, StringBuffer sqlCriteria) {
		if (value == null) {
			return false;
		}
		// The joining operator goes in only between criteria, giving for example "t.a = ? and t.b
		// = ? ".
		if (sqlCriteria.length() > 0) {
			sqlCriteria.append(logicOperator + " ");
		}
		return true;
	}

	/**
	 * Prepare criteria of string[] type.
	 * 
	 * @param value
	 *            criteria value
	 * @param sqlCriteria
	 *            criteria generated from UCM criteria
	 * @return success when generate criteria or else
	 */
	private boolean prepareCriteria(String[] value, StringBuffer sqlCriteria) {
		boolean hasValue = false;
		if (value != null) {
			for (int nI = 0; nI < value.length; nI++) {
				// One non-empty element is enough to accept the array. Null and empty elements are
				// still bound as parameters by genCriteria.
				if (value[nI] != null && !value[nI].isEmpty()) {
					hasValue = true;
					break;
				}
			}
		}
		if (value == null || value.length < 1 || !hasValue) {
			return false;
		}
		if (sqlCriteria.length() > 0) {
			sqlCriteria.append(logicOperator + " ");
		}
		return true;
	}

	/**
	 * Prepare criteria of integer[] type.
	 * 
	 * @param value
	 *            criteria value
	 * @param sqlCriteria
	 *            criteria generated from UCM criteria
	 * @return success when generate criteria or else
	 */
	private boolean prepareCriteria(Integer[] value, StringBuffer sqlCriteria) {
		boolean hasValue = false;
		if (value != null) {
			for (int nI = 0; nI < value.length; nI++) {
				if (value[nI] != null) {
					hasValue = true;
					break;
				}
			}
		}
		if (value == null || value.length < 1 || !hasValue) {
			return false;
		}
		if (sqlCriteria.length() > 0) {
			sqlCriteria.append(logicOperator + " ");
		}
		return true;
	}

	/**
	 * Prepare criteria of integer type.
	 * 
	 * @param value
	 *            criteria value
	 * @param sqlCriteria
	 *            criteria generated from UCM criteria
	 * @return success when generate criteria or else
	 */
	private boolean prepareCriteria(Integer value, StringBuffer sqlCriteria) {
		// Negative values mean not set, while zero is accepted.
		if (value < 0) {
			return false;
		}
		if (sqlCriteria.length() > 0) {
			sqlCriteria.append(logicOperator + " ");
		}
		return true;
	}

	/**
	 * Prepare criteria of Date type.
	 * 
	 * @param value
	 *            criteria value
	 * @param sqlCriteria
	 *            criteria generated from UCM criteria
	 * @return success when generate criteria or else
	 */
	private boolean prepareCriteria(Date value, StringBuffer sqlCriteria) {
		if (value == null) {
			return false;
		}
		if (sqlCriteria.length() > 0) {
			sqlCriteria.append(logicOperator + " ");
		}
		return true;
	}

	/**
	 * Build criteria field, operator and value.
	 * 
	 * @param operator
	 *            criteria operator
	 * @param matchMode
	 *            like expression mode
	 * @param field
	 *            field name
	 * @param value
	 *            value of the field
	 * @param params
	 *            query params parameter
	 * @return the criteria
	 */
	protected String genCriteria(UCMSearchCriteriaTO.OPERATOR operator, LikeExpression.MatchMode matchMode,
			String field, Object value, List<Object> params) {
		String res = "";
		// like takes precedence over the value's type, so an array is turned into text by
		// String.valueOf.
		if (operator == UCMSearchCriteriaTO.OPERATOR.like) {
			res = this.genCriteriaLike(matchMode, field, value, params);
		} else if (operator == UCMSearchCriteriaTO.OPERATOR.equal
				&& (value instanceof Integer[] || value instanceof String[])) {
			// An array becomes the operator's in-form with one placeholder per element. For
			// example, {1,2,3} gives "t.f <in> (?,?,?) " and three parameters.
			res = mainTable + "." + field + " " + operator.getInOperator()
					+ " ";
			res += "(";
			if (value instanceof Integer[]) {
				int size = ((Integer[]) value).length;
				for (int nI = 0; nI < size; nI++) {
					res += "?";
					if (nI < size - 1) {
						res += ",";
					}
					params.add(((Integer[]) value)[nI]);
				}
			} else if (value instanceof String[]) {
				int size = ((String[]) value).length;
				for (int nI = 0; nI < size; nI++) {
					res += "?";
					if (nI < size - 1) {
						res += ",";
					}
					params.add(((String[]) value)[nI]);
				}
			} else {
				res += "?";
				params.add(value);
			}
			res += ") ";
		} else if (operator == UCMSearchCriteriaTO.OPERATOR.notEqual
				&& (value instanceof Integer[] || value instanceof String[])) {
			res = mainTable + "." + field + " " + operator.getNotInOperator()
					+ " ";
			res += "(";
			if (value instanceof Integer[]) {
				int size = ((Integer[]) value).length;
				for (int nI = 0; nI < size; nI++) {
					res += "?";
					if (nI < size - 1) {
						res += ",";
					}
					params.add(((Integer[]) value)[nI]);
				}
			} else if (value instanceof String[]) {
				int size = ((String[]) value).length;
				for (int nI = 0; nI < size; nI++) {
					res += "?";
					if (nI < size - 1) {
						res += ",";
					}
					params.add(((String[]) value)[nI]);
				}
			} else {
				res += "?";
				params.add(value);
			}
			res += ") ";
		} else {
			String opr = operator.getOperator();
			boolean isNullTest = false;
			// Only the literal string "null" with equal or notEqual becomes an is or is-not test
			// with no parameter. Other operators bind "null" as ordinary text.
			if (value instanceof String && value.equals("null")) {
				if (operator == UCMSearchCriteriaTO.OPERATOR.equal) {
					opr = operator.getIsOperator();
					isNullTest = true;
				} else if (operator == UCMSearchCriteriaTO.OPERATOR.notEqual) {
					opr = operator.getIsNotOperator();
					isNullTest = true;
				}
			}
			res = mainTable + "." + field + " " + opr + " ";
			if (isNullTest) {
				res += "null ";
			} else {
				res += "? ";
				params.add(value);
			}
		}
		return res;
	}

	/**
	 * Build criteria field, operator and sub query.
	 * 
	 * @param operator
	 *            criteria operator
	 * @param field
	 *            field name
	 * @param value
	 *            sub query
	 * @return the criteria
	 */
	protected String genCriteriaWithInSubQuery(UCMSearchCriteriaTO.OPERATOR operator, String field,
			Object value) {
		// The value's text is placed into the SQL as is and no parameter is added, so it must
		// already be a complete subquery.
		return mainTable + "." + field + " " + operator.getInOperator()
				+ " (" + value.toString() + ") ";
	}

	/**
	 * Build criteria field, operator and value.
	 * 
	 * @param operator
	 *            criteria operator
	 * @param field
	 *            field name
	 * @param value
	 *            value of the field
	 * @return the criteria
	 */
	protected String genCriteriaWithField(UCMSearchCriteriaTO.OPERATOR operator, String field,
			Object value) {
		// The value's text is inserted as is, without a placeholder, for comparing against another
		// column or expression.
		return mainTable + "." + field + " " + operator.getOperator() + " "
				+ value.toString() + " ";
	}

	/**
	 * Build criteria field, operator and value with like expression.
	 * 
	 * @param matchMode
	 *            like expression match mode
	 * @param field
	 *            field name
	 * @param value
	 *            value of the field
	 * @param params
	 *            query parameter
	 * @return the criteria
	 */
	protected String genCriteriaLike(LikeExpression.MatchMode matchMode, String field,
			Object value, List<Object> params) {
		String str;
		// case-insensitive searching
		String res = "lower(" + mainTable + "." + field + ") "
				+ UCMSearchCriteriaTO.OPERATOR.like.getOperator() + " ? ";
		str = String.valueOf(value).toLowerCase();
		switch (matchMode) {
		case anywhere:
			params.add("%" + str + "%");
			break;

		case end:
			params.add("%" + str);
			break;

		case start:
			params.add(str + "%");
			break;

		case exact:
			params.add(str);
			break;

		// An unlisted mode behaves like anywhere.
		default:
			params.add("%" + str + "%");
		}
		return res;
	}

	/**
	 * Build criteria field, operator and value.
	 * 
	 * @param sqlCriteria
	 *            SQL criteria
	 * @param params
	 *            query parameter
	 * @param criteria
	 *            UCM criteria
	 */
	protected void genCriteria(StringBuffer sqlCriteria, List<Object> params,
			UCMCriteriaTO criteria) {
		if (criteria != null) {
			Object value = criteria.getValue();
			// prepareCriteria both accepts the value and appends the joining operator, so it must
			// run before the fragment is appended.
			if (this.prepareCriteria(value, sqlCriteria)) {
				UCMSearchCriteriaTO.OPERATOR operator = criteria.getOperator();
				LikeExpression.MatchMode matchMode = criteria.getMatchMode();
				String field = criteria.getField();
				logger.trace("Generate " + field + " criteria");
				sqlCriteria.append(this.genCriteria(operator, matchMode, field,
						value, params));
			}
		}
	}

}
