/*
 * Turns criterion trees for users, groups and segments of a JDBC user store into SQL condition
 * fragments with "?" placeholders plus a parameter list in the same order. The constructor reads
 * column names and attribute mappings from the store once. The inherited translate dispatches to
 * the conjunction, disjunction, like and simple methods here. Leaf expressions go through
 * resolveField, which maps a field to a column or returns EMPTY to drop the clause. Dropped
 * clauses vanish from their parent, and a parent whose children are all dropped is EMPTY as well.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.SimpleExpression;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * JDBC criteria translator.
 */
public class JdbcCriteriaTranslator extends AbstractCriteriaTranslator {

    private static final Logger log = LogManager.getLogger(JdbcCriteriaTranslator.class);

    /**
     * Supplies the column names and the user store id that UUID values are checked against.
     */
    private final JdbcUserStore store;

    /**
     * Maps the logical field names of each object class to store columns; it is built once and
     * cannot be changed afterwards.
     */
    private final Map<EnumConstant.ObjectClass, Map<String, String>> objectFieldMap;

    /**
     * Attribute mappings used for "attr_" fields; resolveField allows a class to have no mapping
     * here.
     */
    private final Map<EnumConstant.ObjectClass, UserStoreTO.AttributesMapping> mappings = new HashMap<>();

    // operator in simple expressions
    private static final Map<SimpleExpression.Operator, String> operatorMap;

    static {
        Map<SimpleExpression.Operator, String> map = new HashMap<>();
        // Each operator keeps its surrounding spaces so it can sit directly between a column and
        // "?". resolveField also compares against these exact strings to detect the eq and ne null
        // checks.
        map.put(SimpleExpression.Operator.eq, " = ");
        map.put(SimpleExpression.Operator.ne, " <> ");
        map.put(SimpleExpression.Operator.gt, " > ");
        map.put(SimpleExpression.Operator.ge, " >= ");
        map.put(SimpleExpression.Operator.lt, " < ");
        map.put(SimpleExpression.Operator.le, " <= ");
        map.put(SimpleExpression.Operator.like, " like ");

        operatorMap = Collections.unmodifiableMap(map);
    }

    public JdbcCriteriaTranslator(JdbcUserStore store) {
        this.store = store;

        Map<EnumConstant.ObjectClass, Map<String, String>> map = new HashMap<>();
        Map<String, String> userMap = new HashMap<>();
        // If TypeUtil.stringEmpty reports a configured column as empty, resolveField does not use
        // it and falls through to the attribute and unsupported-field branches.
        userMap.put("createdTime", store.getMappingUserCreatedTime());
        userMap.put("DN", store.getMappingUserDN());
        userMap.put("id", store.getMappingUserId());
        userMap.put("name", store.getMappingUserName());
        userMap.put("parentUUID", store.getMappingUserParentUUID());
        userMap.put("UUID", store.getMappingUserUUID());

        Map<String, String> groupMap = new HashMap<>();
        groupMap.put("createdTime", store.getMappingGroupCreatedTime());
        groupMap.put("DN", store.getMappingGroupDN());
        groupMap.put("id", store.getMappingGroupId());
        groupMap.put("name", store.getMappingGroupName());
        groupMap.put("parentUUID", store.getMappingGroupParentUUID());
        groupMap.put("UUID", store.getMappingGroupUUID());

        // Segments have no createdTime or DN entry, so those fields take the non-reserved branches
        // in resolveField.
        Map<String, String> segmentMap = new HashMap<>();
        segmentMap.put("id", store.getMappingSegmentId());
        segmentMap.put("name", store.getMappingSegmentName());
        segmentMap.put("parentUUID", store.getMappingSegmentParentUUID());
        segmentMap.put("UUID", store.getMappingSegmentUUID());

        map.put(EnumConstant.ObjectClass.User, Collections.unmodifiableMap(userMap));
        map.put(EnumConstant.ObjectClass.Group, Collections.unmodifiableMap(groupMap));
        map.put(EnumConstant.ObjectClass.Segment, Collections.unmodifiableMap(segmentMap));

        objectFieldMap = Collections.unmodifiableMap(map);

        mappings.put(EnumConstant.ObjectClass.User, store.getMappingAttributes(EnumConstant.ObjectClass.User));
        mappings.put(EnumConstant.ObjectClass.Group, store.getMappingAttributes(EnumConstant.ObjectClass.Group));
        mappings.put(EnumConstant.ObjectClass.Segment, store.getMappingAttributes(EnumConstant.ObjectClass.Segment));
    }

    @Override
    protected TranslatedCriteria translateConjunction(EnumConstant.ObjectClass objectClass, Conjunction conjunction,
                    int lastParamIndex) {
        StringBuffer sb = new StringBuffer();
        List<Object> params = new ArrayList<>();

        boolean firstLoop = true;
        // Children that translate to EMPTY are dropped. Parentheses are only added once at least
        // one child remains. If all children are dropped, the result is EMPTY.
        for (Criterion criterion : conjunction.getCriteria()) {
            // Example: fields "attr_a" eq 1 and "attr_b" eq 2, with no attribute mapping, give
            // "((a = ?) and (b = ?))" with params [1, 2].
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
            // Parameters are appended in child order, which keeps them aligned with the "?"
            // placeholders.
            params.addAll(translated.getCriteriaParams());
        }
        if (firstLoop) {
            return TranslatedCriteria.EMPTY;
        }
        sb.append(")");

        return new TranslatedCriteria(sb.toString(), params);
    }

    @Override
    protected TranslatedCriteria translateDisjunction(EnumConstant.ObjectClass objectClass, Disjunction disjunction,
                    int lastParamIndex) {
        StringBuffer sb = new StringBuffer();
        List<Object> params = new ArrayList<>();

        boolean firstLoop = true;
        // Children are dropped and parenthesised the same way as in translateConjunction, but
        // joined with " or ".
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
        if (firstLoop) {
            return TranslatedCriteria.EMPTY;
        }
        sb.append(")");

        return new TranslatedCriteria(sb.toString(), params);
    }

    @Override
    protected TranslatedCriteria translateLikeExpression(EnumConstant.ObjectClass objectClass,
                    LikeExpression expr, int lastParamIndex) {
        StringBuffer sb = new StringBuffer();
        // Wildcards are added to the value before binding. For example, "ab" with match mode
        // anywhere becomes "%ab%".
        Object value = resolveLike(expr.getValue(), expr.getMatchMode());
        // The literal " like " never equals the eq or ne strings, so a like expression never
        // becomes IS NULL or IS NOT NULL.
        TranslatedCriteria translated = resolveField(objectClass, expr.getField(), " like ", value);
        if (TranslatedCriteria.EMPTY.equals(translated)) {
            return translated;
        }
        sb.append("(").append(translated.getCriteria()).append(")");

        return new TranslatedCriteria(sb.toString(), translated.getCriteriaParams());
    }

    @Override
    protected TranslatedCriteria translateSimpleExpression(EnumConstant.ObjectClass objectClass,
                    SimpleExpression expr, int lastParamIndex) {
        StringBuffer sb = new StringBuffer();
        // The operator's SQL text comes from operatorMap, so the same string is what resolveField
        // compares for the null checks.
        TranslatedCriteria translated = resolveField(objectClass, expr.getField(), operatorMap.get(expr
                        .getOperator()), expr.getValue());
        if (TranslatedCriteria.EMPTY.equals(translated)) {
            return translated;
        }
        sb.append("(").append(translated.getCriteria()).append(")");

        return new TranslatedCriteria(sb.toString(), translated.getCriteriaParams());
    }

    private TranslatedCriteria resolveField(EnumConstant.ObjectClass objectClass, String field, String operator,
                    Object value) {
        Map<String, String> fieldMap = objectFieldMap.get(objectClass);
        String reserved = fieldMap.get(field);

        StringBuffer resolved = new StringBuffer();
        List<Object> params = new ArrayList<>();

        // Binding null with "=" or "<>" matches no rows in SQL, so eq and ne with a null value
        // become IS NULL and IS NOT NULL with no parameter. Other operators bind the null as it
        // is.
        boolean useIsNull = operatorMap.get(SimpleExpression.Operator.eq).equals(operator) && value == null;
        boolean useIsNotNull = operatorMap.get(SimpleExpression.Operator.ne).equals(operator) && value == null;

        String key;
        if (!TypeUtil.stringEmpty(reserved, true)) {
            key = reserved;

            // Only UUID-style fields carry a user store id, which is compared with this store's id
            // before the external part is bound.
            if (value != null && ("UUID".equals(field) || "parentUUID".equals(field))) {
                // For UUID and parentUUID, strip the user store id part; values belonging
                // to another user store are skipped.
                String storeId = UUIDUtil.getUserStoreId(value.toString());
                if (!store.getUserStore().getId().equals(storeId)) {
                    log.info("UUID " + value + " is not part of the user store " + store.getUserStore()
                                    + ", skip this");
                    return TranslatedCriteria.EMPTY;
                }
                String uuid = UUIDUtil.getExternalUUID(value.toString());
                value = uuid;
            }
        } else if (field.indexOf("attr_") == 0
                        && field.length() > Criterion.Field_ATTR_PREFIX_LENGTH) {
            String attrName = field.substring(Criterion.Field_ATTR_PREFIX_LENGTH);
            // If the class has no mapping, or the mapping has no target, the raw attribute name is
            // used as the column.
            key = mappings.get(objectClass) != null ? mappings.get(objectClass).getMappedTo(attrName) : null;
            if (key == null) {
                key = attrName;
            }

            // filter the key to prevent injection
            key = filterField(key);
        } else if (Criterion.isField(field)) {
            // fields not supported
            log.info("Translator does not handle field " + field + ", skip this");
            return TranslatedCriteria.EMPTY;
        } else {
            throw new IllegalArgumentException("field " + field + " is not supported");
        }

        // The column text comes only from store configuration or a filtered attribute name. Values
        // always travel as bound parameters.
        resolved.append(key);
        if (useIsNull) {
            resolved.append(" IS NULL");
        } else if (useIsNotNull) {
            resolved.append(" IS NOT NULL");
        } else {
            resolved.append(operator);
            resolved.append("?");

            params.add(value);
        }

        return new TranslatedCriteria(resolved.toString(), params);
    }

    /**
     * Resolve value for like expressions according to match mode.
     *
     * @param value the value in like expression
     * @param matchMode the match mode
     * @return resolved value with LIKE syntax.
     */
    private String resolveLike(Object value, LikeExpression.MatchMode matchMode) {
        // A missing match mode is treated as exact.
        if (matchMode == null) {
            matchMode = LikeExpression.MatchMode.exact;
        }

        StringBuffer sb = new StringBuffer();
        // For a non-empty value "x": end gives "%x", start gives "x%", anywhere gives "%x%" and
        // exact gives "x". For a null or empty value, exact gives "" and any other mode gives "%".
        if (value != null && !TypeUtil.stringEmpty(value.toString(), false)) {
            if (LikeExpression.MatchMode.anywhere.equals(matchMode)
                            || LikeExpression.MatchMode.end.equals(matchMode))
                sb.append("%");
            // A literal percent sign in the value is doubled, so "50%" with mode start becomes
            // "50%%%".
            sb.append(escape(value, "%", "%"));
            if (LikeExpression.MatchMode.anywhere.equals(matchMode)
                            || LikeExpression.MatchMode.start.equals(matchMode))
                sb.append("%");

            return sb.toString();
        } else {
            return LikeExpression.MatchMode.exact.equals(matchMode) ? "" : "%";
        }
    }

    /**
     * charToEscape is used as a regex and escapeChar + charToEscape as a replacement string, so
     * only characters that are literal in both may be passed.
     */
    private String escape(Object value, String charToEscape, String escapeChar) {
        if (value == null) {
            return null;
        }

        // An empty string is returned unchanged.
        if (TypeUtil.stringEmpty(value.toString(), false)) {
            // don't escape empty string
            return value.toString();
        }

        return value.toString().replaceAll(charToEscape, escapeChar + charToEscape);
    }

    /**
     * Filter field to prevent potential injection. Only alpha, number and _.- are allowed
     * in field.
     *
     * @param field the field to filter
     * @return filtered field
     */
    private String filterField(String field) {
        // A null field stays null. For example, "mail;x" is filtered to "mailx".
        if (field != null) {
            return field.replaceAll("[^\\p{Alnum}_\\.\\-]", "");
        }

        return null;
    }
}
