/*
 * Turns the data layer's criterion tree into a Hibernate query condition string plus an ordered
 * list of bound parameters. Conjunctions and disjunctions translate each child through the
 * inherited translate, drop empty results and join the rest. Simple and like expressions both go
 * through resolveField. It writes a reserved-column comparison, a subquery on the Attribute table
 * for attr_ and attrbo_ fields, or a raw property comparison for attrraw_ fields. Placeholders
 * always appear in the same order as the parameters they bind.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.LikeExpression.MatchMode;
import com.galtenex.am.dto.criteria.SimpleExpression;
import com.galtenex.am.dto.criteria.SimpleExpression.Operator;
import com.galtenex.am.util.LdapHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HibernateCriteriaTranslator extends AbstractCriteriaTranslator {
	/**
	 * Operator strings carry their own surrounding spaces, so they are concatenated directly
	 * between the field and the placeholder.
	 */
	private static final Map<Operator, String> operatorMap;
	/**
	 * Maps reserved public field names to persisted property names. Only DN differs, because it is
	 * compared against DNUpper.
	 */
	private static final Map<String, String> fieldMap;

	static {
		Map<Operator, String> operators = new HashMap<Operator, String>();
		operators.put(Operator.eq, " = ");
		operators.put(Operator.ne, " <> ");
		operators.put(Operator.gt, " > ");
		operators.put(Operator.ge, " >= ");
		operators.put(Operator.lt, " < ");
		operators.put(Operator.le, " <= ");
		operators.put(Operator.like, " like ");
		operatorMap = Collections.unmodifiableMap(operators);

		Map<String, String> fields = new HashMap<String, String>();
		fields.put("id", "id");
		fields.put("idUpper", "idUpper");
		fields.put("DN", "DNUpper");
		fields.put("name", "name");
		fields.put("UUID", "UUID");
		fields.put("discriminator1", "discriminator1");
		fields.put("discriminator2", "discriminator2");
		fields.put("parentUUID", "parentUUID");
		fields.put("handlerClass", "handlerClass");
		fields.put("createdTime", "createdTime");
		fields.put("modifiedTime", "modifiedTime");
		fields.put("status", "status");
		fieldMap = Collections.unmodifiableMap(fields);
	}

	@Override
	protected TranslatedCriteria translateConjunction(ObjectClass objectClass, Conjunction conjunction, int lastParamIndex) {
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		boolean firstLoop = true;
		// Example: children id = 1 and name = "a" give "((id = ?) and (name = ?))" with parameters
		// [1, "a"]. If every child translates to EMPTY, the result is an empty string with no
		// parameters.
		for (Criterion criterion : conjunction.getCriteria()) {
			TranslatedCriteria translated = translate(objectClass, criterion);
			if (TranslatedCriteria.EMPTY.equals(translated)) {
				continue;
			}
			if (firstLoop) {
				sb.append("(");
				firstLoop = false;
			} else {
				sb.append(" and ");
			}
			sb.append(translated.getCriteria());
			params.addAll(translated.getCriteriaParams());
		}
		// The closing parenthesis is added only if an opening one was written.
		if (!firstLoop) {
			sb.append(")");
		}

		return new TranslatedCriteria(sb.toString(), params);
	}

	@Override
	protected TranslatedCriteria translateDisjunction(ObjectClass objectClass, Disjunction disjunction, int lastParamIndex) {
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		boolean firstLoop = true;
		// Same structure as the conjunction, but the children are joined with " or ".
		for (Criterion criterion : disjunction.getCriteria()) {
			TranslatedCriteria translated = translate(objectClass, criterion);
			if (TranslatedCriteria.EMPTY.equals(translated)) {
				continue;
			}
			if (firstLoop) {
				sb.append("(");
				firstLoop = false;
			} else {
				sb.append(" or ");
			}
			sb.append(translated.getCriteria());
			params.addAll(translated.getCriteriaParams());
		}
		if (!firstLoop) {
			sb.append(")");
		}

		return new TranslatedCriteria(sb.toString(), params);
	}

	@Override
	protected TranslatedCriteria translateLikeExpression(ObjectClass objectClass, LikeExpression expr, int lastParamIndex) {
		StringBuffer sb = new StringBuffer();
		// The match mode goes into the bound value, not the query text. For example, field name,
		// value "ab" and mode anywhere give "(name like ?)" bound to "%ab%".
		Object value = resolveLike(expr.getValue(), expr.getMatchMode());
		TranslatedCriteria translated = resolveField(objectClass, expr.getField(), operatorMap.get(Operator.like), value);
		sb.append("(").append(translated.getCriteria()).append(")");
		return new TranslatedCriteria(sb.toString(), translated.getCriteriaParams());
	}

	@Override
	protected TranslatedCriteria translateSimpleExpression(ObjectClass objectClass, SimpleExpression expr, int lastParamIndex) {
		StringBuffer sb = new StringBuffer();
		Object value = expr.getValue();
		TranslatedCriteria translated = resolveField(objectClass, expr.getField(), operatorMap.get(expr.getOperator()), value);
		sb.append("(").append(translated.getCriteria()).append(")");
		return new TranslatedCriteria(sb.toString(), translated.getCriteriaParams());
	}

	/**
	 * Returns the persisted name of a field reserved at the Hibernate persistence layer, or null.
	 */
	String getResolvedField(String field) {
		// Returns null for any field outside fieldMap, including attr_, attrbo_ and attrraw_
		// fields.
		return fieldMap.get(field);
	}

	private TranslatedCriteria resolveField(ObjectClass objectClass, String field, String operator, Object value) {
		String reserved = fieldMap.get(field);
		StringBuffer resolved = new StringBuffer();
		List<Object> params = new ArrayList<Object>();

		// An eq or ne comparison against null becomes IS NULL or IS NOT NULL, because "= ?" bound
		// to null matches no rows in SQL.
		boolean useIsNull = operatorMap.get(Operator.eq).equals(operator) && value == null;
		boolean useIsNotNull = operatorMap.get(Operator.ne).equals(operator) && value == null;

		if (!TypeUtil.stringEmpty(reserved, true)) {// if it's a reserved
													// field, return the
													// "translated" field
			resolved.append(reserved);
			if (useIsNull) {// if value is null and operator is "equal", then it
							// should be "IS NULL"
				resolved.append(" IS NULL");
			} else if (useIsNotNull) {// if value is null and operator is
										// "not equal", then it should be
										// "IS NOT NULL"
				resolved.append(" IS NOT NULL");
			} else {// other cases, just use the operator and attach the [value]
					// to the params
				resolved.append(operator);
				resolved.append("?");
				if ("DN".equals(field) && value != null) {// for DN, we need
															// to normalize
															// the value
															// back to
															// (dbNorm)
															// DNUpper
					params.add(LdapHelper.normalizeDN(value.toString()));
				} else {
					params.add(value);
				}
			}
		} else {// it's not a reserved field, it might be an attribute
			// The subquery binds objectClass and the attribute name before the value, matching the
			// order of its placeholders. A null value resolves to stringValueForPersistence, so an
			// attr_ field compared eq to null yields "UUID in (select ... and
			// stringValueForPersistence IS NULL)" with two parameters.
			if ((field.indexOf("attr_") == 0) && (field.length() > Criterion.Field_ATTR_PREFIX_LENGTH)) {// a
																											// normalized
																											// attribute
				String attrName = filterField(field.substring(Criterion.Field_ATTR_PREFIX_LENGTH));
				String attrValuePropertyName = resolveAttributeValuePropertyName(value);
				Object convertedValue = convertAttributeValue(value);

				resolved.append(fieldMap.get("UUID")).append(" in (select UUID from Attribute where objectClass = ? and name = ? and ")
						.append(attrValuePropertyName);
				params.add(objectClass);
				params.add(attrName);

				if (useIsNull) {
					resolved.append(" IS NULL").append(")");
				} else if (useIsNotNull) {
					resolved.append(" IS NOT NULL").append(")");
				} else {
					resolved.append(operator).append("?").append(")");
					params.add(convertedValue);
				}

			} else if ((field.indexOf("attrbo_") == 0)
					&& (field.length() > Criterion.Field_ATTR_BASEOBJECT_PREFIX_LENGTH)) {// a
																							// normalized
																							// attribute,
																							// referencing
																							// a
																							// BaseObject
				String attrName = filterField(field.substring(Criterion.Field_ATTR_BASEOBJECT_PREFIX_LENGTH));
				// Here the column is fixed to the base-object value whatever the value's type.
				// convertAttributeValue reduces an IHasUUID argument to its UUID string.
				String attrValuePropertyName = "baseObjectValueForPersistence";
				Object convertedValue = convertAttributeValue(value);

				resolved.append(fieldMap.get("UUID")).append(" in (select UUID from Attribute where objectClass = ? and name = ? and ")
						.append("baseObjectValueForPersistence");
				params.add(objectClass);
				params.add(attrName);

				if (useIsNull) {
					resolved.append(" IS NULL").append(")");
				} else if (useIsNotNull) {
					resolved.append(" IS NOT NULL").append(")");
				} else {
					resolved.append(operator).append("?").append(")");
					params.add(convertedValue);
				}

			} else if ((field.indexOf("attrraw_") == 0) && (field.length() > Criterion.Field_ATTR_RAW_PREFIX_LENGTH)) {// the
																														// attribute
																														// is
																														// built-in,
																														// e.g.,
																														// version
				resolved.append(filterField(field.substring(Criterion.Field_ATTR_RAW_PREFIX_LENGTH)));

				// The filtered raw property name goes into the query text itself rather than being
				// bound, and the value is bound unconverted.
				if (useIsNull) {
					resolved.append(" IS NULL");
				} else if (useIsNotNull) {
					resolved.append(" IS NOT NULL");
				} else {
					resolved.append(operator);
					resolved.append("?");
					params.add(value);
				}
			} else {
				// A field that is neither reserved nor longer than one of the three prefixes is
				// rejected.
				throw new IllegalArgumentException("field " + field + " is not supported");
			}
		}
		return new TranslatedCriteria(resolved.toString(), params);
	}

	/**
	 * Resolve Attribute property name for an Object type.
	 */
	static String resolveAttributeValuePropertyName(Object value) {
		// String is tested first. Number and Boolean share the long column because
		// convertAttributeValue turns booleans into Attribute's long constants. Any other type,
		// including null, falls back to the string column.
		if (value instanceof String) {
			return "stringValueForPersistence";
		} else if (value instanceof Number) {
			return "longValueForPersistence";
		} else if (value instanceof Boolean) {
			return "longValueForPersistence";
		} else if (value instanceof Date) {
			return "dateValue";
		} else if (value instanceof IHasUUID) {
			return "baseObjectValueForPersistence";
		}

		return "stringValueForPersistence";
	}

	/**
	 * Convert value to be persisted in Attributes.
	 */
	private Object convertAttributeValue(Object value) {

		if (value instanceof String) {
			return value;

		} else if (value instanceof Number) {
			// Every Number is narrowed to long, so a Double of 2.7 is compared as 2.
			return ((Number) value).longValue();

		} else if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? Attribute.LONG_BOOLEAN_TRUE : Attribute.LONG_BOOLEAN_FALSE;

		} else if (value instanceof IHasUUID) {
			return ((IHasUUID) value).getUUID();
		}
		return value;
	}

	private String resolveLike(Object value, LikeExpression.MatchMode matchMode) {

		// A null match mode is treated as exact.
		if (matchMode == null) {
			matchMode = MatchMode.exact;
		}

		StringBuffer sb = new StringBuffer();

		if (value != null && !TypeUtil.stringEmpty(value.toString(), false)) {
			if (MatchMode.anywhere.equals(matchMode) || MatchMode.end.equals(matchMode)) {
				sb.append("%");
			}
			// "%" in the search value is doubled
			sb.append(escape(value, "%", "%"));

			if (MatchMode.anywhere.equals(matchMode) || MatchMode.start.equals(matchMode)) {
				sb.append("%");
			}
			return sb.toString();
		}
		// A null or empty value gives "" for exact matching and "%" for any other mode, and "%"
		// matches every non-null value.
		return MatchMode.exact.equals(matchMode) ? "" : "%";
	}

	private String escape(Object value, String charToEscape, String escapeChar) {
		if (value == null) {
			return null;
		}

		if (TypeUtil.stringEmpty(value.toString(), false)) {
			return value.toString();
		}

		// replaceAll treats charToEscape as a regex. "%" has no special meaning there, so "50%"
		// becomes "50%%".
		return value.toString().replaceAll(charToEscape, escapeChar + charToEscape);
	}

	private String filterField(String field) {
		if (field == null) {
			return null;
		}
		// Removes every character other than letters, digits, '_', '.' and '-', so "my name;"
		// becomes "myname" before it is spliced into the query text or bound as the attribute
		// name.
		return field.replaceAll("[^\\p{Alnum}_\\.\\-]", "");
	}
}
