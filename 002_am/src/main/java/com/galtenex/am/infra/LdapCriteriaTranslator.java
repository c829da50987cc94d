/*
 * Translates criterion trees (conjunctions, disjunctions, like and simple comparisons) into search
 * filter strings for one user store, using that store's attribute mappings. Each translate method
 * takes the last placeholder index used so far and returns a TranslatedCriteria holding the filter
 * text, its bound parameters and the new last index. The composite methods thread that index
 * through their children, so placeholders such as {1} and {2} are numbered in order across the
 * whole filter. Field names are resolved to store attributes before each term is built, and a term
 * whose field cannot be resolved comes back as EMPTY and is dropped from any enclosing conjunction
 * or disjunction. Group criteria become a disjunction, either on the store's memberOf attribute or
 * on member UUIDs found through the server's query service.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.criteria.SimpleExpression;
import com.galtenex.am.dto.criteria.SimpleExpression.Operator;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LdapCriteriaTranslator extends AbstractCriteriaTranslator
{
    private static final Logger log = LogManager.getLogger(LdapCriteriaTranslator.class);
    
    /**
     * Shared constant with no parameters, returned where a group criterion can match nothing: an
     * empty group value or no group found.
     */
    private static final TranslatedCriteria TRANSLATED_NO_MATCH = new TranslatedCriteria("(1=0)", new ArrayList<Object>());
    
    /**
     * serverContext runs the Membership query, store supplies attribute names, mapped attributes
     * and date formatting, and storeModule's id identifies this store inside UUIDs.
     */
    private final IServerContext serverContext;
    private final LdapUserStore store;
    private final IBaseObject storeModule;
    
    public LdapCriteriaTranslator(IServerContext serverContext, LdapUserStore store, IBaseObject storeModule)
    {
        this.serverContext = serverContext;
        this.store = store;
        this.storeModule = storeModule;
    }

    /**
     * Read-only after class initialisation; translateSimpleExpression looks the operator up here
     * and decides separately whether to wrap the term in a negation.
     */
    private static final Map<Operator, String> operatorMap;
    static
    {
        Map<Operator, String> map = new HashMap<Operator, String>();
        
        map.put(Operator.eq,  "=");
        // ne, gt and lt have no filter operator of their own; they are written as the negation of
        // "=", "<=" and ">=" respectively.
        map.put(Operator.ne,  "=");
        map.put(Operator.gt,  "<=");
        map.put(Operator.ge,  ">=");
        // For a value of 10, lt becomes "(!(attr>={n}))", so it matches anything below 10.
        map.put(Operator.lt,  ">=");
        map.put(Operator.le,  "<=");
        // A like operator in a simple expression compares by plain equality with a bound value;
        // wildcards come only from translateLikeExpression.
        map.put(Operator.like,  "=");
        
        operatorMap = Collections.unmodifiableMap(map);
    }
    
    @Override
    protected TranslatedCriteria translateConjunction(EnumConstant.ObjectClass objectClass, Conjunction conjunction, int lastParamIndex)
    {
        // A single child is translated directly, so no "(&...)" wrapper is written around one
        // term.
        if (conjunction.getCriteria().size() == 1)
        {
            return translate(objectClass, conjunction.getCriteria().get(0), lastParamIndex);
        }
        
        StringBuffer sb = new StringBuffer();
        List<Object> params = new ArrayList<Object>();

        sb.append("(&");
        int numOfCriteria = 0;
        TranslatedCriteria lastNotEmptyTranslated = TranslatedCriteria.EMPTY;
        for (Criterion criterion : conjunction.getCriteria())
        {
            TranslatedCriteria translated = translate(objectClass, criterion, lastParamIndex);
            // Children whose field could not be resolved come back as EMPTY and are left out, so
            // they neither add a term nor use up a placeholder index.
            if (TranslatedCriteria.EMPTY.equals(translated))
            {
                continue;
            }
            numOfCriteria++;
            lastNotEmptyTranslated = translated;
            
            sb.append(translated.getCriteria());
            params.addAll(translated.getCriteriaParams());
            // Carry the index forward so the next child numbers its placeholders after this one's;
            // starting at 0, two simple expressions become {1} and {2}, with params in the same
            // order.
            lastParamIndex = translated.getLastParamIndex();
        }
        sb.append(")");
        
        // If only one child produced a term, it is returned unwrapped; if none did, EMPTY is
        // returned and the buffer text is discarded.
        return (numOfCriteria > 1)?new TranslatedCriteria(sb.toString(), params, lastParamIndex):lastNotEmptyTranslated;
    }

    @Override
    protected TranslatedCriteria translateDisjunction(EnumConstant.ObjectClass objectClass, Disjunction disjunction, int lastParamIndex)
    {
        if (disjunction.getCriteria().size() == 1)
        {
            return translate(objectClass, disjunction.getCriteria().get(0), lastParamIndex);
        }
    
        StringBuffer sb = new StringBuffer();
        List<Object> params = new ArrayList<Object>();

        // Same pattern as translateConjunction but with the OR operator, so children a and b yield
        // "(|(a)(b))".
        sb.append("(|");
        int numOfCriteria = 0;
        TranslatedCriteria lastNotEmptyTranslated = TranslatedCriteria.EMPTY;
        for (Criterion criterion : disjunction.getCriteria())
        {
            TranslatedCriteria translated = translate(objectClass, criterion, lastParamIndex);
            if (TranslatedCriteria.EMPTY.equals(translated))
            {
                continue;
            }
            numOfCriteria++;
            lastNotEmptyTranslated = translated;
    
            sb.append(translated.getCriteria());
            params.addAll(translated.getCriteriaParams());
            lastParamIndex = translated.getLastParamIndex();
        }
        sb.append(")");

        // One surviving child is returned on its own, and no survivors gives EMPTY.
        return (numOfCriteria > 1)?new TranslatedCriteria(sb.toString(), params, lastParamIndex):lastNotEmptyTranslated;
    }

    @Override
    protected TranslatedCriteria translateLikeExpression(EnumConstant.ObjectClass objectClass, LikeExpression expr, int lastParamIndex)
    {
        StringBuffer sb = new StringBuffer();
        List<Object> params = new ArrayList<Object>();

        String resolvedField = resolveField(objectClass, expr.getField());
        // An unmapped "attr_" field resolves to null, so the whole like term is dropped as EMPTY.
        if (TypeUtil.stringEmpty(resolvedField, true))
        {
            return TranslatedCriteria.EMPTY;
        }
        sb.append("(");
        // The value is escaped and written inline rather than bound, so params stays empty and
        // lastParamIndex is returned unchanged.
        sb.append(resolvedField).append("=").append(resolveLike(expr.getValue(), expr.getMatchMode()));
        sb.append(")");
        
        return new TranslatedCriteria(sb.toString(), params, lastParamIndex);
    }
    
    @Override
    protected TranslatedCriteria translateSimpleExpression(EnumConstant.ObjectClass objectClass, SimpleExpression expr, int lastParamIndex)
    {
        StringBuffer sb = new StringBuffer();
        List<Object> params = new ArrayList<Object>();

        String resolvedField = resolveField(objectClass, expr.getField());
        if (TypeUtil.stringEmpty(resolvedField, true))
        {
            return TranslatedCriteria.EMPTY;
        }
        Object value = expr.getValue();
        // ne, gt and lt are written as the negation of their operatorMap entry, so the term gets
        // an extra "(!" prefix and a matching closing parenthesis at the end.
        boolean negated = Operator.ne == expr.getOperator() || Operator.gt == expr.getOperator() || Operator.lt == expr.getOperator();
        sb.append(negated ? "(!(" : "(");
        sb.append(resolvedField).append(operatorMap.get(expr.getOperator()));
        // The test uses the caller's field name, not the resolved attribute. A UUID string is
        // converted to the store's external form and written inline as hex-escaped binary, with no
        // parameter bound.
        if ("UUID".equals(expr.getField()) && value instanceof String)
        {
            String uuid = UUIDUtil.getExternalUUID(value.toString());
            sb.append(LdapConnector.escapeHexbin(uuid));
        }
        else if (("createdTime".equals(expr.getField()) || "modifiedTime".equals(expr.getField())) && value instanceof Date)
        {
            // The index is incremented before use, so placeholders start at lastParamIndex + 1; a
            // field resolved to "sn" with operator gt and incoming index 0 gives "(!(sn<={1}))",
            // with params holding the value.
            lastParamIndex++;
            // createdTime and modifiedTime dates are stored as strings in the store's own format, so they are
            // converted before being bound.
            params.add(store.convertDateToString((Date)value));
            sb.append("{").append(lastParamIndex).append("}");
        }
        else
        {
            lastParamIndex++;
            params.add(value);
            sb.append("{").append(lastParamIndex).append("}");
        }
        if (negated)
        {
            sb.append(")");
        }
        
        sb.append(")");

        return new TranslatedCriteria(sb.toString(), params, lastParamIndex);        
    }
    
    private String resolveField(EnumConstant.ObjectClass objectClass, String field)
    {
        String resolved;
        String reserved = getMappedField(objectClass, field);
        
        if (TypeUtil.stringEmpty(reserved, true))
        {
            // Fields prefixed with "attr_" name a mapped attribute: the text after the prefix is
            // looked up in the store's mapping, and the length check requires some name after the
            // prefix.
            if (field.startsWith("attr_") && (field.length() > com.galtenex.am.dto.criteria.Criterion.Field_ATTR_PREFIX_LENGTH))
            {
                String mappedAttrName = field.substring(Criterion.Field_ATTR_PREFIX_LENGTH);
                String ldapAttrName = getLdapAttributeName(mappedAttrName);
                if (TypeUtil.stringEmpty(ldapAttrName, true))
                {
                    log.info("The attribute is not mapped in the user store for field " + field + ", skip this");
                    // Returning null makes the callers return EMPTY, so an unmapped attribute
                    // drops its term instead of failing.
                    return null;
                }
                else
                {
                    resolved = ldapAttrName;
                }
            }
            else if (field.startsWith("attrraw_") && (field.length() > com.galtenex.am.dto.criteria.Criterion.Field_ATTR_RAW_PREFIX_LENGTH))
            {
                // For "attrraw_" fields the text after the prefix is used directly as the
                // attribute name, without consulting the mapping.
                resolved = field.substring(Criterion.Field_ATTR_RAW_PREFIX_LENGTH);
            }
            else
            {
                // Any other field is rejected; a recognised Criterion field that this store does
                // not handle gets a different message from an unknown one.
                if (Criterion.isField(field))
                {
                    throw new IllegalArgumentException("Translator does not handle field " + field + " for user store " + store);
                }
                else
                {
                    throw new IllegalArgumentException("field " + field + " is not supported");
                }
            }
        }
        else
        {
            resolved = reserved;
        }
        // Each resolved name, whether built in or from a prefix, passes through filterField, so
        // only letters and digits reach the filter text.
        return filterField(resolved);
    }
    
    private String resolveLike(Object value, LikeExpression.MatchMode matchMode)
    {
        // A null mode is treated as exact.
        if (matchMode == null)
        {
            matchMode = LikeExpression.MatchMode.exact;
        }
            
        StringBuffer sb = new StringBuffer();

        // For the value "ab*": start gives "ab\2a*", end gives "*ab\2a", anywhere gives "*ab\2a*"
        // and exact gives "ab\2a".
        if (value != null && !TypeUtil.stringEmpty(value.toString(), false))
        {
            if (LikeExpression.MatchMode.anywhere.equals(matchMode) || LikeExpression.MatchMode.end.equals(matchMode))
            {
                sb.append("*");
            }
            
            sb.append(escapeSearchFilter(value));

            if (LikeExpression.MatchMode.anywhere.equals(matchMode) || LikeExpression.MatchMode.start.equals(matchMode))
            {
                sb.append("*");
            }
            
            return sb.toString();
        }
        else
        {
            // For a null or empty value, exact yields an empty string (filter "(attr=)"), while
            // any other mode yields "*", a presence test on the attribute.
            return LikeExpression.MatchMode.exact.equals(matchMode)?"":"*"; 
        }
    }

    /**
     * Maps the built-in field names to the store's attribute names. "id" depends on the object
     * class: the OU id for segments, the group id for groups and the general id otherwise. Other
     * names return null, which sends resolveField on to the prefix rules.
     */
    String getMappedField(EnumConstant.ObjectClass objectClass, String field)
    {
        if ("id".equals(field))
        {
            if (EnumConstant.ObjectClass.Segment == objectClass)
            {
                return store.getAttributeForOUId(); 
            }
            else if (EnumConstant.ObjectClass.Group == objectClass)
            {
                return store.getAttributeForGrpId();
            }
            return store.getAttributeForId();
        }
        else if ("DN".equals(field))
        {
            return store.getAttributeForDN();
        }
        else if ("name".equals(field))
        {
            return store.getAttributeForName();
        }
        else if ("UUID".equals(field))
        {
            return store.getAttributeForUUID();
        }
        else if ("createdTime".equals(field))
        {
            return store.getAttributeForCreatedTime();
        }
        else if ("modifiedTime".equals(field))
        {
            return store.getAttributeForModifiedTime();
        }
        
        return null;
    }
    
    /**
     * Translates a criterion whose value is a group UUID into a filter over that group's members
     * within this store.
     */
    private TranslatedCriteria translateGroupCriteria(EnumConstant.ObjectClass objectClass, SimpleExpression expr, int lastParamIndex)
    {
        // The value is cast to String, so a non-String value fails here; a null or blank value
        // means no match.
        if (TypeUtil.stringEmpty((String)expr.getValue(), true))
        {
            return TRANSLATED_NO_MATCH;
        }
        
        // Groups are found by applying the same operator to their UUID, in the store that the UUID
        // names.
        Criterion grpExpr = new SimpleExpression("UUID", expr.getValue(), expr.getOperator());
        String storeId = UUIDUtil.getUserStoreId(expr.getValue().toString());

        Map<String, String> params = new HashMap<String, String>();
        params.put("persistence.store.id", storeId);
        IGroup[] grps = J2seServerContext.getInstance().getQueryService().listGroups(J2seServerContext.getInstance().getServerSession(), grpExpr, params);
        if (grps.length == 0)
        {
            return TRANSLATED_NO_MATCH;
        }
        
        Disjunction dis = Restrictions.disjunction();
        // When the group lives in this store, members are matched by a memberOf attribute that
        // holds the group's DN; the "attr_" prefix makes resolveField look that name up in the
        // mapped attributes.
        if (storeModule.getId().equals(storeId))
        {
            for (IGroup grp : grps)
            {
                dis.add(Restrictions.eq("attr_" + store.getAttributeForMemberOf(), grp.getDN()));
            }
        }
        else
        {
            // For a group in another store, membership rows are queried instead. grpUUIDs supplies
            // the "?" values in order: the group UUIDs first, then the like pattern.
            List<String> grpUUIDs = new ArrayList<String>(grps.length);
            StringBuffer grpUUIDQuery = new StringBuffer("SELECT object1UUID FROM Membership WHERE (");
            boolean isFirstUUID = true;
            for (IGroup grp : grps)
            {
                grpUUIDs.add(grp.getUUID());
                if (isFirstUUID)
                {
                    grpUUIDQuery.append("object2UUID = ?");
                    isFirstUUID = false;
                }
                else
                {
                    grpUUIDQuery.append("OR object2UUID = ?");
                }

            }
            grpUUIDQuery.append(") AND object1UUID like ?");
            // The pattern "<storeId>:%" keeps only members whose UUID begins with this store's id.
            grpUUIDs.add(storeModule.getId() + ":%");
    
            List<String> memberUUIDs = serverContext.getQueryService().findByQuery(serverContext.getServerSession(), grpUUIDQuery.toString(), grpUUIDs, null);
            for (String memberUUID : memberUUIDs)
            {
                // Each member becomes a UUID equality, which translateSimpleExpression writes as
                // an inline hex-escaped value.
                dis.add(Restrictions.eq("UUID", memberUUID));
            }
        }
        
        return translateDisjunction(objectClass, dis, lastParamIndex);
    }
    
    private String escapeSearchFilter(Object value)
    {
        if (value == null)
        {
            return null;
        }
        
        if (TypeUtil.stringEmpty(value.toString(), false))
        {
            return value.toString();
        }

        String escapedStr = value.toString();        
        // Backslash must be escaped first; done later, it would re-escape the backslashes added by
        // the other replacements, turning "*" into "\5c2a".
        escapedStr = escapedStr.replaceAll("\\\\", "\\\\5c");
        escapedStr = escapedStr.replaceAll("\\*", "\\\\2a");
        escapedStr = escapedStr.replaceAll("\\(", "\\\\28");
        escapedStr = escapedStr.replaceAll("\\)", "\\\\29");
        escapedStr = escapedStr.replaceAll("\\" + Character.toString('\0'), "\\\\00");
        
        return escapedStr;
    }

    private String filterField(String field)
    {
        // "mail-addr" becomes "mailaddr"; a null name stays null.
        return (field!=null)?field.replaceAll("[^\\p{Alnum}]", ""):null;
    }
    
    private String getLdapAttributeName(String mappedAttrName)
    {
        // Null when the store has no mapping for the name.
        return store.getMappedAttributes().get(mappedAttrName);
    }
}
