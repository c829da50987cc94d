/*
 * Holds a set of rules, each naming two application ids and two roles, in a map keyed by those
 * four values joined with commas. addRule and removeRule both build the key through getMapKey, so
 * adding a rule whose four values match an existing rule replaces that rule.
 */
package com.galtenex.am.dto.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ConflictingRole implements IJsonableTO {

	/**
	 * A plain serializable holder of four values with no equals or hashCode, so rules are matched
	 * only through the key from getMapKey.
	 */
	static public class Rule implements Serializable {
		private static final long serialVersionUID = 1L;

		public Rule(){}

		@Property private String applicationId1;

		@Property private String applicationId2;

		@Property private String role1;

		@Property private String role2;

		public String getRole1(){
			return role1;
		}

		public String getRole2(){
			return role2;
		}

		public String getApplicationId1(){
			return applicationId1;
		}

		public String getApplicationId2(){
			return applicationId2;
		}

		public void setRole1(String role1){
			this.role1 = role1;
		}

		public void setRole2(String role2){
			this.role2 = role2;
		}

		public void setApplicationId1(String applicationId1){
			this.applicationId1 = applicationId1;
		}

		public void setApplicationId2(String applicationId2){
			this.applicationId2 = applicationId2;
		}
	}

	private static final long serialVersionUID = 1L;

	@Property(type = HashMap.class, recordActualType=true)
	private Map<String, Rule> rules = new HashMap<String,Rule>();

	public void addRule(Rule rule){
		rules.put(getMapKey(rule),rule);
	}
	public void removeRule(Rule rule){
		rules.remove(getMapKey(rule));
	}

	/**
	 * The live map is returned, so entries put through it skip getMapKey and may not match the
	 * keys that removeRule derives.
	 */
	public Map<String, Rule> getRules(){
		return rules;
	}

	/**
	 * For example, application A with role r1 and application B with role r2 give the key
	 * "A,r1,B,r2". A null value shows up as "null" in the key, and a null rule throws
	 * NullPointerException.
	 */
	public String getMapKey(Rule rule){
		return rule.getApplicationId1()+","+rule.getRole1()+","+ rule.getApplicationId2()+","+ rule.role2;
	}
}
