/*
 * Builds the SQL condition text and its parameter list for credential searches, reading each field
 * of a UCMSearchCriteriaCredentialTO and delegating clause formatting to the inherited
 * UCMCriteriaGenerator helpers. genCriteria calls the per-field generators in a fixed order, and
 * each one appends to the same StringBuffer and adds its bound values to the same list, so
 * placeholders and parameters line up only while text and parameters are appended in step. The
 * access policy, dynamic tag, static tag and request UUID fields become parenthesised groups or IN
 * subqueries over the relation and tag-descriptor tables. Short-lived sub-generators build these,
 * sharing the caller's parameter list but keeping their own condition buffers.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCriteriaAccessPolicyTO;
import com.galtenex.am.dto.bean.UCMCriteriaDynamicTagTO;
import com.galtenex.am.dto.bean.UCMCriteriaTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaTO.OPERATOR;
import com.galtenex.am.dto.criteria.LikeExpression.MatchMode;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Generate search criteria for credentials
 * <p>
 * The class UCMCriteriaGeneratorCredential extends UCMCriteriaGenerator   
 * and implements UCMCriteriaGeneratorCredential specific methods
 * </p> 
 * <hr>
 */
public class UCMCriteriaGeneratorCredential extends UCMCriteriaGenerator {

    /**
     * Per-instance log4j logger, used only for trace messages when the composite criteria are
     * generated.
     */
    private Logger logger = Logger.getLogger(UCMCriteriaGeneratorCredential.class);

    /**
     * Uses "UCMCredentialTO" as the main table alias, which the static tag subquery later joins
     * against as "UCMCredentialTO.UUID".
     */
    public UCMCriteriaGeneratorCredential(UCMSearchCriteriaCredentialTO criteria) {
        super(criteria, "UCMCredentialTO");
    }
    
    /**
     * Lets a caller whose query aliases the credential table differently pass that alias, so
     * correlated subqueries refer to the right outer column.
     */
    public UCMCriteriaGeneratorCredential(UCMSearchCriteriaCredentialTO criteria, String mainTable) {
        super(criteria, mainTable);
    }

    /**
     * Clause order here fixes parameter order: each step appends its text and then its values, so
     * reordering calls keeps the query valid but changes which positions the values take.
     * Description is not among the fields handled here.
     */
    public void genCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        genStateCriteria(sqlCriteria, params);
        genTypeCriteria(sqlCriteria, params);
        genIdCriteria(sqlCriteria, params);
        genUsageModeCriteria(sqlCriteria, params);
        genStatusCriteria(sqlCriteria, params);
        genConnectorUuidCriteria(sqlCriteria, params);
        genAccessPolicyCriteria(sqlCriteria, params);
        genDynamicTagCriteria(sqlCriteria, params);
        genStaticTagCriteria(sqlCriteria, params);
        genSafeUuidCriteria(sqlCriteria, params);
        genUuidCriteria(sqlCriteria, params);
        genUserIdCriteria(sqlCriteria, params);
        genRequestUuidCriteria(sqlCriteria, params);
        
    }

    /**
     * The constructors accept only UCMSearchCriteriaCredentialTO, so this narrowing cast of the
     * inherited criteria field holds for instances built through them.
     */
    private UCMSearchCriteriaCredentialTO getCriteria() {
        return (UCMSearchCriteriaCredentialTO)criteria;
    }
    
    public void genStateCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        genCriteria(sqlCriteria, params, getCriteria().getState());
        
    }

    public void genTypeCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        genCriteria(sqlCriteria, params, getCriteria().getType());
        
    }

    public void genIdCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        genCriteria(sqlCriteria, params, getCriteria().getId());
        
    }

    public void genDescriptionCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        genCriteria(sqlCriteria, params, getCriteria().getDescription());
        
    }

    public void genUsageModeCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        genCriteria(sqlCriteria, params, getCriteria().getUsageMode());
        
    }

    public void genStatusCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        genCriteria(sqlCriteria, params, getCriteria().getStatus());
        
    }

    public void genConnectorUuidCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        genCriteria(sqlCriteria, params, getCriteria().getConnectorUuid());
        
    }
    
    /**
     * Collects the requester, safe and connector conditions into a single parenthesised group,
     * then joins that group to the outer conditions with this generator's own logic operator.
     */
    public void genAccessPolicyCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        // Any value that is not a UCMCriteriaAccessPolicyTO adds nothing to the query.
        Object value = getCriteria().getAccessPolicy();
        if (value != null && value instanceof UCMCriteriaAccessPolicyTO) {
            logger.trace("Generate access policy criteria");
            StringBuffer sqlSub = new StringBuffer();
            UCMCriteriaTO requester = ((UCMCriteriaAccessPolicyTO)value).getRequesterUuid(); 
            UCMCriteriaTO dynamicTagSafe = ((UCMCriteriaAccessPolicyTO)value).getSafeUuid(); 
            UCMCriteriaTO dynamicTagConnector = ((UCMCriteriaAccessPolicyTO)value).getConnectorUuid(); 
            UCMSearchCriteriaTO searchCriteriaSub = new UCMSearchCriteriaTO();
            // The sub-generator keeps track of the group's own clauses in sqlSub, so joining
            // inside the group never depends on what sqlCriteria already holds.
            UCMCriteriaGenerator criteriaGeneratorSub = new UCMCriteriaGenerator(searchCriteriaSub, mainTable);
            // Inside the group the three conditions are alternatives, so the sub-generator joins
            // them with or while the group itself is joined with the outer operator.
            criteriaGeneratorSub.setLogicOperator(UCMSearchCriteriaTO.LOGIC_OPERATOR.or.name());
            if (criteriaGeneratorSub.prepareCriteria(requester.getValue(), sqlSub)) {
            	OPERATOR operator = requester.getOperator();
            	String field = requester.getField();
            	// The requester is matched indirectly: the field must be IN the set of UUIDs
            	// related to the requester, and that subquery's parameters are added to params
            	// before any later clause's.
            	sqlSub.append(genCriteriaWithInSubQuery(operator, field, genRequesterCriteriaValue(requester, params)));
            }
            if (criteriaGeneratorSub.prepareCriteria(dynamicTagSafe.getValue(), sqlSub)) {
            	OPERATOR operator = dynamicTagSafe.getOperator();
            	String field = dynamicTagSafe.getField();
            	sqlSub.append(genCriteria(operator, MatchMode.exact, field, dynamicTagSafe.getValue(), params));
            }
            if (criteriaGeneratorSub.prepareCriteria(dynamicTagConnector.getValue(), sqlSub)) {
            	OPERATOR operator = dynamicTagConnector.getOperator();
            	String field = dynamicTagConnector.getField();
            	sqlSub.append(genCriteria(operator, MatchMode.exact, field, dynamicTagConnector.getValue(), params));
            }
            // If no part of the policy produced a clause, no empty parentheses or dangling
            // operator are written.
            if (sqlSub.length() > 0) {
                if (sqlCriteria.length() > 0) {
                    sqlCriteria.append(logicOperator+" ");
                }
                sqlCriteria.append("("+sqlSub.toString()+") ");
            }
        }
        
    }
    
    /**
     * Same grouping as the access policy, but only for safe and connector UUIDs, each checked for
     * null before use, and joined with the sub-generator's default operator rather than or.
     */
    public void genDynamicTagCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        Object value = getCriteria().getDynamicTag();
        if (value != null && value instanceof UCMCriteriaDynamicTagTO) {
            logger.trace("Generate dynamic tag criteria");
            StringBuffer sqlSub = new StringBuffer();
            UCMCriteriaTO dynamicTagSafe = ((UCMCriteriaDynamicTagTO)value).getSafeUuid(); 
            UCMCriteriaTO dynamicTagConnector = ((UCMCriteriaDynamicTagTO)value).getConnectorUuid(); 
            UCMSearchCriteriaTO searchCriteriaSub = new UCMSearchCriteriaTO();
            UCMCriteriaGenerator criteriaGeneratorSub = new UCMCriteriaGenerator(searchCriteriaSub, mainTable);
            if (dynamicTagSafe != null && 
            		criteriaGeneratorSub.prepareCriteria(dynamicTagSafe.getValue(), sqlSub)) {
            	OPERATOR operator = dynamicTagSafe.getOperator();
            	String field = dynamicTagSafe.getField();
            	sqlSub.append(genCriteria(operator, MatchMode.exact, field, dynamicTagSafe.getValue(), params));
            }
            if (dynamicTagConnector != null &&
            		criteriaGeneratorSub.prepareCriteria(dynamicTagConnector.getValue(), sqlSub)) {
            	OPERATOR operator = dynamicTagConnector.getOperator();
            	String field = dynamicTagConnector.getField();
            	sqlSub.append(genCriteria(operator, MatchMode.exact, field, dynamicTagConnector.getValue(), params));
            }
            if (sqlSub.length() > 0) {
                if (sqlCriteria.length() > 0) {
                    sqlCriteria.append(logicOperator+" ");
                }
                sqlCriteria.append("("+sqlSub.toString()+") ");
            }
        }
        
    }

    /**
     * Static tags are matched through an IN subquery on the tag-descriptor table, prepared against
     * the outer buffer so this clause joins the other top-level conditions directly.
     */
    public void genStaticTagCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        UCMCriteriaTO criteria = getCriteria().getStaticTag();
        if (criteria != null && prepareCriteria(criteria.getValue(), sqlCriteria)) {
            OPERATOR operator = criteria.getOperator();
            String field = criteria.getField();
            logger.trace("Generate "+field+" criteria");
            sqlCriteria.append(genCriteriaWithInSubQuery(operator, field, 
            		genStaticTagCriteriaValue(criteria, params)));
        }
        
    }

    public void genSafeUuidCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        genCriteria(sqlCriteria, params, getCriteria().getSafeUuid());
        
    }

    public void genUuidCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        genCriteria(sqlCriteria, params, getCriteria().getUuid());
        
    }

    public void genUserIdCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        genCriteria(sqlCriteria, params, getCriteria().getUserId());
        
    }

    /**
     * Restricts results to credentials related to the given request, through an IN subquery on the
     * relation table.
     */
    public void genRequestUuidCriteria(StringBuffer sqlCriteria, List<Object> params) {
        
        UCMCriteriaTO criteria = getCriteria().getRequestUuid();
        if (criteria != null && prepareCriteria(criteria.getValue(), sqlCriteria)) {
            OPERATOR operator = criteria.getOperator();
            String field = criteria.getField();
            logger.trace("Generate "+field+" criteria");
            sqlCriteria.append(genCriteriaWithInSubQuery(operator, field, 
            		genRequestUuidCriteriaValue(criteria, params)));
        }
        
    }

    /**
     * Returns the subquery text, or an empty string when the criterion or its value is null. For
     * value R it yields UUID2 values of rows where UUID1 = R and relation = 11, adding R and then
     * 11 to params.
     */
    private String genRequestUuidCriteriaValue(UCMCriteriaTO requestUuid, List<Object> params) {
        String res = "";
        if (requestUuid != null) {
            Object value = requestUuid.getValue();
            if (value != null) {
                StringBuffer sqlSub = new StringBuffer("select UCMRelation.UUID2 from UCMRelationTO UCMRelation where ");
                UCMSearchCriteriaTO searchCriteriaSub = new UCMSearchCriteriaTO();
                UCMCriteriaGenerator criteriaGeneratorSub = new UCMCriteriaGenerator(searchCriteriaSub, "UCMRelation");
                StringBuffer sqlCriteriaSub = new StringBuffer();
                if (criteriaGeneratorSub.prepareCriteria(value, sqlCriteriaSub)) {
                    sqlCriteriaSub.append(criteriaGeneratorSub.genCriteria(UCMSearchCriteriaTO.OPERATOR.equal, 
                            MatchMode.exact, "UUID1", value, params));
                }    
                // The relation condition is fixed here: only the request UUID comes from the
                // caller.
                if (criteriaGeneratorSub.prepareCriteria(1, sqlCriteriaSub)) {
                    sqlCriteriaSub.append(criteriaGeneratorSub.genCriteria(UCMSearchCriteriaTO.OPERATOR.equal, 
                            MatchMode.exact, "relation", 11, params));
                }
                sqlSub.append(sqlCriteriaSub);
                res = sqlSub.toString();
            }
        }
        return res;
    }

    /**
     * Mirror image of the request lookup: selects UUID1 where UUID2 equals the requester value,
     * relation = 1 and attr1Char16 equals the Requester role name. Params receive the value, 1 and
     * the role name in that order.
     */
    private String genRequesterCriteriaValue(UCMCriteriaTO requester, List<Object> params) {
        String res = "";
        if (requester != null) {
            Object value = requester.getValue();
            if (value != null) {
                StringBuffer sqlSub = new StringBuffer("select UCMRelation.UUID1 from UCMRelationTO UCMRelation where ");
                UCMSearchCriteriaTO searchCriteriaSub = new UCMSearchCriteriaTO();
                UCMCriteriaGenerator criteriaGeneratorSub = new UCMCriteriaGenerator(searchCriteriaSub, "UCMRelation");
                StringBuffer sqlCriteriaSub = new StringBuffer();
                if (criteriaGeneratorSub.prepareCriteria(value, sqlCriteriaSub)) {
                    sqlCriteriaSub.append(criteriaGeneratorSub.genCriteria(UCMSearchCriteriaTO.OPERATOR.equal, 
                            MatchMode.exact, "UUID2", value, params));
                }    
                if (criteriaGeneratorSub.prepareCriteria(1, sqlCriteriaSub)) {
                    sqlCriteriaSub.append(criteriaGeneratorSub.genCriteria(UCMSearchCriteriaTO.OPERATOR.equal, 
                            MatchMode.exact, "relation", 1, params));
                }
                // The role name is bound as a parameter like any other value rather than written
                // into the SQL text.
                if (criteriaGeneratorSub.prepareCriteria(IUCMConstant.Role.Requester.name(), sqlCriteriaSub)) {
                    sqlCriteriaSub.append(criteriaGeneratorSub.genCriteria(UCMSearchCriteriaTO.OPERATOR.equal, 
                            MatchMode.exact, "attr1Char16", IUCMConstant.Role.Requester.name(), params));
                }    
                sqlSub.append(sqlCriteriaSub);
                res = sqlSub.toString();
            }
        }
        return res;
    }

    /**
     * Selects credential UUIDs from the tag descriptors, with one parenthesised group per
     * requested tag and the groups joined by or. A credential therefore matches if any one tag
     * matches, and an empty string is returned when the criterion or its value is null.
     */
    private String genStaticTagCriteriaValue(UCMCriteriaTO staticTag, List<Object> params) {
        String res = "";
        if (staticTag != null) {
            Object value = staticTag.getValue();
            if (value != null) {
                StringBuffer sqlSub = new StringBuffer("select UCMCredentialTagDescriptor.credentialUUID from UCMCredentialTagDescriptor UCMCredentialTagDescriptor where ");
                UCMSearchCriteriaTO searchCriteriaSub = new UCMSearchCriteriaTO();
                UCMCriteriaGenerator criteriaGeneratorSub = new UCMCriteriaGenerator(searchCriteriaSub, "UCMCredentialTagDescriptor");
                criteriaGeneratorSub.setLogicOperator(UCMSearchCriteriaTO.LOGIC_OPERATOR.or.name());
                StringBuffer sqlCriteriaSub = new StringBuffer();
                // Only a String[] value adds tag conditions; for any other type, the subquery
                // keeps just its select and where text.
                if (value instanceof String[]) {
                    for (int nI = 0; nI < ((String[])value).length; nI++) {
                    	Object obj = ((String[])value)[nI];
                    	if (obj instanceof String) {
                    		String tag = (String)obj;
                    		// Each entry is "tagId-tagValue": "env-prod" gives tagId = env and
                    		// tagValue = prod, "env" gives only a tagId condition, and in "a-b-c"
                    		// only "a" and "b" are used.
                    		String[] tagValues = tag.split("-");
                    		if (criteriaGeneratorSub.prepareCriteria(tag, sqlCriteriaSub)) {
                    			if (tagValues != null && tagValues.length > 0) {
                                    UCMSearchCriteriaTO searchCriteriaSub1 = new UCMSearchCriteriaTO();
                                    // A fresh inner generator per tag keeps each tag's conditions
                                    // joined with the default operator inside their own
                                    // parentheses, separate from the or between tags.
                                    UCMCriteriaGenerator criteriaGeneratorSub1 = new UCMCriteriaGenerator(searchCriteriaSub1, "UCMCredentialTagDescriptor");
                                    StringBuffer sqlCriteriaSub1 = new StringBuffer();
    		                        // Correlates the descriptor row with the outer credential row
    		                        // by column comparison, so this condition binds no parameter.
    		                        if (criteriaGeneratorSub1.prepareCriteria(mainTable+".UUID", sqlCriteriaSub1)) {
    		                        	sqlCriteriaSub1.append(criteriaGeneratorSub1.genCriteriaWithField(UCMSearchCriteriaTO.OPERATOR.equal, "credentialUUID", mainTable+".UUID"));
    		                        }
    		                        if (criteriaGeneratorSub1.prepareCriteria(tagValues[0], sqlCriteriaSub1)) {
    		                            sqlCriteriaSub1.append(criteriaGeneratorSub1.genCriteria(UCMSearchCriteriaTO.OPERATOR.equal, MatchMode.exact, "tagId", tagValues[0], params));
    		                        }
    		                        if (tagValues.length > 1 && criteriaGeneratorSub1.prepareCriteria(tagValues[1], sqlCriteriaSub1)) {
    		                            sqlCriteriaSub1.append(criteriaGeneratorSub1.genCriteria(UCMSearchCriteriaTO.OPERATOR.equal, MatchMode.exact, "tagValue", tagValues[1], params));
    		                        }
    		                        // The group is appended even if only the correlation condition
    		                        // was produced, for example when the tag text gives an empty
    		                        // tagId.
    		                        sqlCriteriaSub.append("("+sqlCriteriaSub1+") ");
                    			}
                    		}
                    	}
                    }
                }
                sqlSub.append(sqlCriteriaSub);
                res = sqlSub.toString();
            }
        }
        return res;
    }

}
