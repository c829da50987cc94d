/*
 * Turns a Criterion tree into an SQL condition string with ? placeholders, plus the list of values
 * to bind in placeholder order. Conjunctions and disjunctions translate each child through the
 * inherited translate call and join the non-empty results. Simple and like expressions go through
 * resolveField, which maps the field to a column: first from the per-class field map, then as an
 * attr_ attribute name, and otherwise the field is skipped or rejected. Skipped parts yield
 * TranslatedCriteria.EMPTY and drop out of the enclosing group.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.LikeExpression.MatchMode;
import com.galtenex.am.dto.criteria.SimpleExpression;
import com.galtenex.am.dto.criteria.SimpleExpression.Operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Translates criteria into SQL conditions with positional parameters.
 */

public class SimpleJdbcCriteriaTranslator extends AbstractCriteriaTranslator
{
	
	private final static Logger log = LogManager.getLogger(SimpleJdbcCriteriaTranslator.class);
	
	/**
	 * Per object class, a map from object field to the column expression used in the query. 
	 */
	private final Map<ObjectClass, Map<String, String>> objectFieldMap = new HashMap<ObjectClass, Map<String, String>>();
	
	private  static final Map<Operator, String>  operatorMap;
	static 
	{
		Map<Operator, String> map = new HashMap<Operator, String>();
		// Operators are padded with spaces so resolveField can join column, operator and ?
		// directly, e.g. "name" + " = " + "?" gives "name = ?".
		map.put(Operator.eq, " = ");
		map.put(Operator.ne, " <> ");
		map.put(Operator.gt, " > ");
		map.put(Operator.ge, " >= ");
		map.put(Operator.lt, " < ");
		map.put(Operator.le, " <= ");
		map.put(Operator.like, " like ");
		operatorMap = Collections.unmodifiableMap(map);
	}
	
	/**
	 * Mapping from attribute name to column, used for attribute criteria. 
	 */
	private final Map<String, String> mappings = new HashMap<String, String>(); 
	
	

	/**
	 * Put a field mapping for specific object class.
	 */
	public void putFieldMap(ObjectClass oc, Map<String, String> map) {
		// The map for a class must be registered here before criteria for that class are
		// translated, since resolveField looks fields up in it directly. A later call for the same
		// class replaces the earlier map.
		objectFieldMap.put(oc, map);
	}

	@Override
	protected TranslatedCriteria translateConjunction(ObjectClass objectClass, Conjunction conjunction, int lastParamIndex) {
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		
		boolean firstLoop = true;
		for (Criterion criterion : conjunction.getCriteria()) {
			TranslatedCriteria translated = translate(objectClass, criterion);
			// Skipped children add neither a connector nor parentheses; if every child is skipped,
			// the result is EMPTY.
			if (TranslatedCriteria.EMPTY.equals(translated)) 
				continue;
			
			// The opening parenthesis is written only with the first non-empty child, so a group
			// whose children are all EMPTY produces no text. Example: children (a = ?), a skipped
			// one, and (b IS NULL) give ((a = ?) and (b IS NULL)) with one parameter.
			if (firstLoop) {
				sb.append("(");
				firstLoop = false;
			}
			else 
				sb.append(" and ");

			sb.append(translated.getCriteria());
			// Parameters are appended in the same order as the SQL fragments, which keeps them
			// aligned with the ? placeholders.
			params.addAll(translated.getCriteriaParams());
		}
		if (firstLoop) 
			return TranslatedCriteria.EMPTY;
		sb.append(")");

		return new TranslatedCriteria(sb.toString(), params);
	}
	
	@Override
	protected TranslatedCriteria translateDisjunction(ObjectClass objectClass, Disjunction disjunction, int lastParamIndex) {
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		
		boolean firstLoop = true;
		for (Criterion criterion : disjunction.getCriteria()) {
			TranslatedCriteria translated = translate(objectClass, criterion);
			// Same shape as translateConjunction, joined with or instead of and.
			if (TranslatedCriteria.EMPTY.equals(translated)) 
				continue;
			
			if (firstLoop) {
				sb.append("(");
				firstLoop = false;
			}
			else 
				sb.append(" or ");

			sb.append(translated.getCriteria());
			params.addAll(translated.getCriteriaParams());
		}
		if (firstLoop) 
			return TranslatedCriteria.EMPTY;
		sb.append(")");

		return new TranslatedCriteria(sb.toString(), params);
	}
	
	@Override
	protected TranslatedCriteria translateLikeExpression(ObjectClass objectClass, LikeExpression expr, int lastParamIndex) {
		StringBuffer sb = new StringBuffer();
		// resolveLike returns a string with the match mode's wildcards and never null, so a like
		// condition always binds a parameter.
		Object value = resolveLike(expr.getValue(), expr.getMatchMode());
		TranslatedCriteria translated = resolveField(objectClass, expr.getField(), " like ", value);
		if (TranslatedCriteria.EMPTY.equals(translated))
			return translated;
		sb.append("(")
		.append(translated.getCriteria())
		.append(")");
		
		return new TranslatedCriteria(sb.toString(), translated.getCriteriaParams());
	}
	
	@Override
	protected TranslatedCriteria translateSimpleExpression(ObjectClass objectClass, SimpleExpression expr, int lastParamIndex) {
		StringBuffer sb = new StringBuffer();

		TranslatedCriteria translated = resolveField(objectClass, expr.getField(), operatorMap.get(expr.getOperator()), expr.getValue());
		if (TranslatedCriteria.EMPTY.equals(translated))
			return translated;
		// Each leaf is wrapped in its own parentheses, e.g. (status = ?).
		sb.append("(")
			.append(translated.getCriteria())
			.append(")");

		return new TranslatedCriteria(sb.toString(), translated.getCriteriaParams());
	}
	
	
	private TranslatedCriteria resolveField(ObjectClass objectClass, String field,  String operator, Object value) {
		Map<String, String> fieldMap = objectFieldMap.get(objectClass);
		String reserved =  fieldMap.get(field);
		StringBuffer resolved = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		
		// eq or ne with a null value is written as IS NULL or IS NOT NULL with no parameter, since
		// in SQL a comparison with NULL is never true. The check compares operator strings, so
		// like never takes this path.
		boolean useIsNull = operatorMap.get(Operator.eq).equals(operator) && value == null;
		boolean useIsNotNull = operatorMap.get(Operator.ne).equals(operator) && value == null;
		
		String key;
		// A column from the class's field map takes priority and is used as given, without
		// filtering.
		if (!TypeUtil.stringEmpty(reserved, true))
			key = reserved;
		
		else if (field.indexOf("attr_") == 0 && field.length() > Criterion.Field_ATTR_PREFIX_LENGTH) {
			// The attribute name is the text after the first Criterion.Field_ATTR_PREFIX_LENGTH
			// characters. mappings may rename it; otherwise the name itself is the column. In both
			// cases the result goes through filterField.
			String attrName = field.substring(Criterion.Field_ATTR_PREFIX_LENGTH);
					
				// we do some mapping.
			key = mappings.get(attrName);
			if (key == null)
				key = attrName;
			
			key = filterField(key);
		}
		else if (Criterion.isField(field)) {
			// A field that Criterion.isField recognizes but that has no mapping is logged and
			// skipped as EMPTY. Any other field name throws IllegalArgumentException.
			log.info("Translator does not handle field " + field + ", skip this");
			return TranslatedCriteria.EMPTY;
		}
		else 
			throw new IllegalArgumentException("field "  + field + " is not supported");

		resolved.append(key);
		
		if (useIsNull)
			resolved.append(" IS NULL");
		else if (useIsNotNull)
			resolved.append(" IS NOT NULL");
		else {
			resolved.append(operator);
			resolved.append("?");
			params.add(value);
		}
		return new TranslatedCriteria(resolved.toString(), params);
	}
	
	private String resolveLike(Object value, MatchMode matchMode) {
		// A null match mode is treated as exact.
		if (matchMode == null)
			matchMode = MatchMode.exact;

		StringBuffer sb = new StringBuffer();
		// For a null or empty value, exact yields an empty string and every other mode yields a
		// single %, which matches any value.
		if (value == null || TypeUtil.stringEmpty(value.toString(), false)) 
			return MatchMode.exact.equals(matchMode) ? "" : "%";

		// anywhere adds % on both sides, end adds it only in front and start only behind, e.g. ab
		// with start gives ab%.
		if (MatchMode.anywhere.equals(matchMode) || MatchMode.end.equals(matchMode)) 
				sb.append("%");
		// Each % inside the value is doubled before the wildcards are added, e.g. 5% with anywhere
		// gives %5%%%.
		sb.append(escape(value, "%", "%"));
		
		if (MatchMode.anywhere.equals(matchMode) || MatchMode.start.equals(matchMode)) 
			sb.append("%");
		return sb.toString();
	}
	
	private String escape(Object value, String charToEscape, String escapeChar) {
		if (value == null)
			return null;

		if (TypeUtil.stringEmpty(value.toString(), false))
			return value.toString();
		
		// replaceAll takes a regex, but % is not a regex metacharacter and the replacement holds
		// no $ or backslash, so both are treated literally here.
		return value.toString().replaceAll(charToEscape, escapeChar + charToEscape);
	}
	
	private String filterField(String field) {
		// Removes every character other than ASCII letters, digits, underscore, dot and hyphen,
		// e.g. "mail;x y" becomes "mailxy".
		if (field != null)
			// allow Alpha-numeric, underscore, . or -
			return field.replaceAll("[^\\p{Alnum}_\\.\\-]", "");
		
		return null;
	}

}
