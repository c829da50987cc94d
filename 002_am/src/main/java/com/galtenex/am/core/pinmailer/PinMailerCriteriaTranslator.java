/*
 * Turns a criteria tree into a where-clause fragment plus an ordered list of positional parameter
 * values for pin mailer queries. Conjunctions and disjunctions recurse through the inherited
 * translate method and join their non-empty child fragments. Like and simple expressions become
 * parenthesized fragments through resolveField, except the contentId field, which resolveContentId
 * turns into a contentUUID restriction. A contentId in a non-domain store triggers a lookup
 * through the server context's query service. Text and parameters are built together in the same
 * order, so each "?" matches the parameter at the same position in the list.
 */
package com.galtenex.am.core.pinmailer;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.LikeExpression.MatchMode;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.criteria.SimpleExpression;
import com.galtenex.am.dto.criteria.SimpleExpression.Operator;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.infra.AbstractCriteriaTranslator;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class translates an am criteria into a query string with positional parameters.
 */
public class PinMailerCriteriaTranslator extends AbstractCriteriaTranslator {
    /**
     * SQL operator text for each SimpleExpression operator, padded with spaces so it can sit
     * directly between a column and a "?"; resolveField also compares against the eq and ne
     * entries to detect null checks.
     */
    private static final Map<SimpleExpression.Operator, String> operatorMap;
    /**
     * Field-to-column names; resolveField reads the UUID entry as the column the attribute
     * subselect filters on.
     */
    private static final Map<String, String>                    fieldMap;
    /**
     * Gives resolveContentId the query service and server session for looking up content in a
     * non-domain store.
     */
    private final IServerContext                                serverContext;

    public PinMailerCriteriaTranslator(IServerContext serverContext) {
        this.serverContext = serverContext;
    }

    /**
     * Joins each non-EMPTY child with " and " inside one pair of parentheses, e.g. children "(a =
     * ?)" and "(b > ?)" give "((a = ?) and (b > ?))" with their parameters in child order; with no
     * usable child the result is an empty string and empty list.
     */
    @Override
    protected TranslatedCriteria translateConjunction(ObjectClass objectClass, Conjunction criteria, int suffixId) {
        StringBuffer criteriaBuff = new StringBuffer();
        List<Object> criteriaParams = new ArrayList<Object>(); // Using List instead of Set - see comment below
        boolean firstLoop = true;

        for (Criterion criterion : criteria.getCriteria()) {
            TranslatedCriteria translatedCriteria = translate(objectClass, criterion);
            if (TranslatedCriteria.EMPTY.equals(translatedCriteria)) {
                continue;
            }
            if (firstLoop) {
                criteriaBuff.append("(");
                firstLoop = false;
            } else {
                criteriaBuff.append(" and ");
            }
            criteriaBuff.append(translatedCriteria.getCriteria());

            // The param list must always be kept in the right order as this list has positional parameters.
            criteriaParams.addAll(translatedCriteria.getCriteriaParams());
        }

        // The closing parenthesis is added only when an opening one was, so an all-empty
        // conjunction stays an empty string.
        if (!firstLoop) {
            criteriaBuff.append(")");
        }
        return new TranslatedCriteria(criteriaBuff.toString(), criteriaParams);
    }

    /**
     * Same scheme as translateConjunction but joined with " or ", e.g. "((a = ?) or (b = ?))".
     */
    @Override
    protected TranslatedCriteria translateDisjunction(ObjectClass objectClass, Disjunction criteria, int suffixId) {
        StringBuffer criteriaBuff = new StringBuffer();
        List<Object> criteriaParams = new ArrayList<Object>(); // Using List instead of Set - see comment below
        boolean firstLoop = true;

        for (Criterion criterion : criteria.getCriteria()) {
            TranslatedCriteria translatedCriteria = translate(objectClass, criterion);
            if (TranslatedCriteria.EMPTY.equals(translatedCriteria)) {
                continue;
            }

            if (firstLoop) {
                criteriaBuff.append("(");
                firstLoop = false;
            } else {
                criteriaBuff.append(" or ");
            }
            criteriaBuff.append(translatedCriteria.getCriteria());

            // The param list must always be kept in the right order as this list has positional parameters.
            criteriaParams.addAll(translatedCriteria.getCriteriaParams());
        }

        if (!firstLoop) {
            criteriaBuff.append(")");
        }
        return new TranslatedCriteria(criteriaBuff.toString(), criteriaParams);
    }

    /**
     * Outside contentId, the value is first wrapped with "%" by match mode, then passed to
     * resolveField with " like ", e.g. field "name", value "ab", mode start gives "(name like ?)"
     * with parameter "ab%".
     */
    @Override
    protected TranslatedCriteria translateLikeExpression(ObjectClass objectClass, LikeExpression likeExpression,
            int suffixId) {
        if ("contentId".equals(likeExpression.getField())) {
            return resolveContentId(likeExpression);
        } else {
            StringBuffer criteriaBuff = new StringBuffer();
            Object matchValue = resolveLike(likeExpression.getValue(), likeExpression.getMatchMode());
            TranslatedCriteria translatedCriteria = resolveField(objectClass, likeExpression.getField(),
                    " like ", matchValue);
            criteriaBuff.append("(").append(translatedCriteria.getCriteria()).append(")");

            return new TranslatedCriteria(criteriaBuff.toString(), translatedCriteria.getCriteriaParams());
        }
    }

    /**
     * The operator text comes from operatorMap; an eq or ne with a null value becomes "(field IS
     * NULL)" or "(field IS NOT NULL)" with no parameter.
     */
    @Override
    protected TranslatedCriteria translateSimpleExpression(ObjectClass objectClass, SimpleExpression simpleExpression,
            int suffixId) {
        if ("contentId".equals(simpleExpression.getField())) {
            return resolveContentId(simpleExpression);
        } else {
            StringBuffer criteriaBuff = new StringBuffer();
            Object simpleValue = simpleExpression.getValue();
            TranslatedCriteria translatedCriteria = resolveField(objectClass, simpleExpression.getField(),
                    operatorMap.get(simpleExpression.getOperator()), simpleValue);
            criteriaBuff.append("(").append(translatedCriteria.getCriteria()).append(")");

            return new TranslatedCriteria(criteriaBuff.toString(), translatedCriteria.getCriteriaParams());
        }
    }

    /**
     * Expects a String value of the form class:store:id; a blank value or fewer than three parts
     * yields EMPTY, which the conjunction and disjunction translators skip. The class part must
     * name an ObjectClass constant, since valueOf throws otherwise.
     */
    private TranslatedCriteria resolveContentId(Criterion contentIdCriteria) {
        LikeExpression likeExpression = null;
        SimpleExpression simpleExpression = null;
        String value = null;

        if (contentIdCriteria instanceof LikeExpression) {
            likeExpression = (LikeExpression) contentIdCriteria;
            value = (String) likeExpression.getValue();
        } else if (contentIdCriteria instanceof SimpleExpression) {
            simpleExpression = (SimpleExpression) contentIdCriteria;
            value = (String) simpleExpression.getValue();
        } else {
            // Only these two expression types carry the value and operator or match mode used
            // below.
            throw new QueryException("Only like and simple expressions are supported");
        }

        if (TypeUtil.stringEmpty(value, true)) {
            return TranslatedCriteria.EMPTY;
        }

        // Expected format: <contentClass>:<storeId>:<id>
        String[] array = value.trim().split(":", 3);
        if (array == null || array.length <= 2) {
            return TranslatedCriteria.EMPTY;
        }

        String contentId = array[2];
        String contentStoreId = array[1];
        ObjectClass contentClass = ObjectClass.valueOf(array[0]);

        // Content in another store can't be reached by a subselect here, so it is queried directly
        // with the store id passed as the "persistence.store.id" parameter, and the UUIDs found
        // become inline parameters.
        if ((contentStoreId != null) && !IUserStore.DOMAIN_STORE_ID.equals(contentStoreId)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("persistence.store.id", contentStoreId);

            Criterion criteria = null;
            if (likeExpression != null) {
                criteria = Restrictions.like("id", contentId, likeExpression.getMatchMode());
            } else {
                criteria = new SimpleExpression("id", contentId, simpleExpression.getOperator());
            }

            IBaseObject[] bos = serverContext.getQueryService().listObjects(serverContext.getServerSession(),
                contentClass, criteria, params);
            Set<String> uuids = UUIDUtil.extractUUIDs(Arrays.asList(bos));

            StringBuilder sb = new StringBuilder();
            List<Object> uuidParams = new ArrayList<Object>();

            // More than two matching UUIDs aborts the query with a labelled error carrying the
            // content class label as its argument.
            if (uuids.size() > 2) {
                QueryException ex = new QueryException.TooManyObjectsFound("Please refine your search criteria on contentId to limit the number of result");
                ex.setMessageLabel("Exc_TooManyObjectsFound_PinMailer_1");
                ex.setMessageArgs(Arrays.asList(contentClass.getLabel()));
                throw ex;
            }
            // "1 = 0" holds for no row, so a lookup with no matches yields no pin mailers instead
            // of dropping the restriction.
            if (uuids.size() == 0) {
                sb.append("1 = 0");
            } else {
                sb.append("contentUUID in ");
                sb.append(TypeUtil.buildInQuery(uuids.size()));
                // One parameter per UUID, added in the set's iteration order.
                uuidParams.addAll(uuids);
            }

            return new TranslatedCriteria(sb.toString(), uuidParams);
        }

        // Domain-store content is matched by a subselect on the content class's table, e.g. an eq
        // search for X gives "contentUUID in (select UUID from <class> where id = ?)" with
        // parameter X.
        StringBuilder sb = new StringBuilder();
        List<Object> uuidParams = new ArrayList<Object>();
        sb.append("contentUUID in (select UUID from ");
        sb.append(contentClass);
        sb.append(" where id");
        if (likeExpression != null) {
            sb.append(" like ?");
            // The like path escapes and wraps the id the same way as other like searches.
            String simpleValue = resolveLike(contentId, likeExpression.getMatchMode());
            uuidParams.add(simpleValue);
        } else {
            sb.append(operatorMap.get(simpleExpression.getOperator())).append("?");
            uuidParams.add(contentId);
        }
        sb.append(")");

        return new TranslatedCriteria(sb.toString(), uuidParams);
    }

    /**
     * Builds "field op ?" for plain fields or an attribute subselect for fields starting with
     * "attr_"; eq or ne with a null value become IS NULL or IS NOT NULL and add no parameter.
     * Because the like path passes " like ", a null-check never applies there.
     */
    private TranslatedCriteria resolveField(ObjectClass objectClass, String field, String operator, Object value) {
        StringBuilder criteriaBuff = new StringBuilder();
        List<Object> attrParams = new ArrayList<Object>();
        boolean isNullOp = (operatorMap.get(SimpleExpression.Operator.eq)).equals(operator) && value == null;
        boolean isNotNullOp = (operatorMap.get(SimpleExpression.Operator.ne)).equals(operator) && value == null;

        if (field.indexOf("attr_") == 0
                && field.length() > Criterion.Field_ATTR_PREFIX_LENGTH) {
            // The prefix is cut by Criterion's prefix length and the rest filtered, e.g.
            // "attr_color" with eq and "red" gives "UUID in (select UUID from PinMailerAttribute
            // where name = ? and value = ?)" with parameters "color" and "red".
            String attributeName = filterField(field.substring(Criterion.Field_ATTR_PREFIX_LENGTH));
            Object attributeValue = convertAttributeValue(value);
            criteriaBuff.append(fieldMap.get("UUID")).append(" in ").append("(");
            criteriaBuff
                    .append("select UUID from PinMailerAttribute where name = ? and ").append("value");
            attrParams.add(attributeName);
            if (isNullOp) {
                criteriaBuff.append(" IS NULL");
            } else if (isNotNullOp) {
                criteriaBuff.append(" IS NOT NULL");
            } else {
                criteriaBuff.append(operator).append("?");
                attrParams.add(attributeValue);
            }
            criteriaBuff.append(")");
        } else if (TypeUtil.stringEmpty(field, true))
            throw new IllegalArgumentException("field " + field + " is not supported");
        else {
            // Plain field names go into the query text itself, so they pass through filterField
            // first.
            criteriaBuff.append(filterField(field));
            if (isNullOp) {
                criteriaBuff.append(" IS NULL");
            } else if (isNotNullOp) {
                criteriaBuff.append(" IS NOT NULL");
            } else {
                criteriaBuff.append(operator);
                criteriaBuff.append("?");
                attrParams.add(value);
            }
        }

        return new TranslatedCriteria(criteriaBuff.toString(), attrParams);
    }

    /**
     * Attribute values are compared as text: strings pass through, IHasUUID objects become their
     * UUID, anything else its toString; null stays null.
     */
    private Object convertAttributeValue(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            return value;
        } else if (value instanceof IHasUUID) {
            return ((IHasUUID) value).getUUID();
        } else {
            return value.toString();
        }
    }

    /**
     * A null mode counts as exact; a null or empty value gives "" for exact and "%" otherwise.
     * Otherwise anywhere gives "%v%", end "%v" and start "v%", with each "%" in the value doubled
     * first, e.g. "5%" with anywhere gives "%5%%%".
     */
    private String resolveLike(Object value, LikeExpression.MatchMode matchMode) {
        if (matchMode == null) {
            // A null match mode means exact
            matchMode = MatchMode.exact;
        }

        StringBuffer buff = new StringBuffer();
        if ((value == null) || TypeUtil.stringEmpty(value.toString(), false)) {
            return MatchMode.exact.equals(matchMode) ? "" : "%";
        } else {
            if (MatchMode.anywhere.equals(matchMode) || MatchMode.end.equals(matchMode)) {
                buff.append("%");
            }

            buff.append(escape(value, "%", "%"));

            if (MatchMode.anywhere.equals(matchMode) || MatchMode.start.equals(matchMode)) {
                buff.append("%");
            }

            return buff.toString();
        }
    }

    /**
     * Puts escapeChar before each occurrence of charToEscape; both go through replaceAll as a
     * regex and a replacement, where "%" has no special meaning.
     */
    private String escape(Object value, String charToEscape, String escapeChar) {
        if (value == null) {
            return null;
        }

        return TypeUtil.stringEmpty(value.toString(), false) ? value.toString() : value.toString().replaceAll(
            charToEscape, escapeChar + charToEscape);
    }

    /**
     * Strips everything except ASCII letters, digits, underscore, dot and hyphen, e.g. "name;x y"
     * becomes "namexy".
     */
    private String filterField(String fieldName) {
        if (fieldName != null) {
            return fieldName.replaceAll("[^\\p{Alnum}_\\.\\-]", "");
        }
        return null;
    }

    static {
        // Both lookup maps are built once here and wrapped as unmodifiable.
        Map<Operator, String> opMap = new HashMap<Operator, String>();
        opMap.put(SimpleExpression.Operator.eq, " = ");
        opMap.put(SimpleExpression.Operator.ne, " <> ");
        opMap.put(SimpleExpression.Operator.gt, " > ");
        opMap.put(SimpleExpression.Operator.ge, " >= ");
        opMap.put(SimpleExpression.Operator.lt, " < ");
        opMap.put(SimpleExpression.Operator.le, " <= ");
        opMap.put(SimpleExpression.Operator.like, " like ");
        operatorMap = Collections.unmodifiableMap(opMap);

        Map<String, String> fldMap = new HashMap<String, String>();
        fldMap.put("id", "id");
        fldMap.put("UUID", "UUID");
        fieldMap = Collections.unmodifiableMap(fldMap);
    }
}
