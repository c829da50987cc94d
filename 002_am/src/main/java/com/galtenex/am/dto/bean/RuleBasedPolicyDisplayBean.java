/*
 * Prepares a rule-based policy for readable display. init must run first: it indexes antecedent
 * and consequent specs by name and stores every parameter spec under a typed key. It then sweeps
 * each rule's field values and records each value with a null label in the label set of its
 * parameter's choice factory. Callers can list the values that still lack labels with
 * collectValuesWithNullLabels, fill them in with setChoiceFactoryLabels or putLabel, and then
 * resolve display text with getLabel. Label sets are keyed by factory, so all parameters that use
 * the same factory share one set.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.RuleBasedPolicyTO.AntecedentSpec;
import com.galtenex.am.dto.bean.RuleBasedPolicyTO.ConsequentSpec;
import com.galtenex.am.dto.bean.RuleBasedPolicyTO.ParamSpec;
import com.galtenex.am.dto.bean.RuleBasedPolicyTO.Spec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;

/** Encapsulation of rule-based policy spec and object that facilitates the UI to display a rule-based policy
 * in a readable format. 
 *
 */
public class RuleBasedPolicyDisplayBean {
	
	/**
	 * Filled by init, keyed by spec name; csqSpecs below does the same for consequents.
	 */
	private HashMap<String,AntecedentSpec> antSpecs = new HashMap<String,AntecedentSpec>();
	private HashMap<String,ConsequentSpec> csqSpecs = new HashMap<String,ConsequentSpec>();
	private Spec ruleSpec;
	/**
	 * Keys come from getKey. For example, antecedent "Time" with parameter "start" is stored as "A
	 * Time start". The "A"/"C" prefix keeps an antecedent and a consequent with the same name
	 * apart.
	 */
	private HashMap<String,ParamSpec> paramSpecMap = new HashMap<String,ParamSpec>();
	/**
	 * Outer key is "F " plus a choice factory name. The inner map goes from field value to label,
	 * and a null label means the value was seen but not yet labelled.
	 */
	private HashMap<String, HashMap<String,String>> labelMap = new HashMap<String, HashMap<String,String>>();
	private RuleBasedPolicyTO policy;
	public Spec getRuleSpec() {
		return ruleSpec;
	}
	public RuleBasedPolicyTO getPolicy(){
		return policy;
	}
	
	/**
	 * Returns null before init or when no supported antecedent has this name.
	 */
	public AntecedentSpec getSpec(AntecedentTO a){
		return antSpecs.get(a.getName());
	}
	
	public ConsequentSpec getSpec(ConsequentTO a){
		return csqSpecs.get(a.getName());
	}
	/**
	 * The spec overloads and the TO overloads build identical strings, so a parameter stored from
	 * a spec in init is found later from a TO with the same name and field name.
	 */
	private String getKey(AntecedentSpec a, ParamSpec p){
		return new StringBuilder("A ").append(a.getName()).append(' ').append(p.getName()).toString();
	}
	private String getKey(AntecedentTO a, String fldName){
		return new StringBuilder("A ").append(a.getName()).append(' ').append(fldName).toString();
	}
	private String getKey(ConsequentSpec a, ParamSpec p){
		return new StringBuilder("C ").append(a.getName()).append(' ').append(p.getName()).toString();
	}
	private String getKey(ConsequentTO a, String fldName){
		return new StringBuilder("C ").append(a.getName()).append(' ').append(fldName).toString();
	}

	
	private void putParamSpec(AntecedentSpec a, ParamSpec p){
		paramSpecMap.put(getKey(a,p), p);
	}
	private void putParamSpec(ConsequentSpec a, ParamSpec p){
		paramSpecMap.put(getKey(a,p), p);
	}
	
	public ParamSpec getParamSpec(AntecedentTO a, String fldName){
		return paramSpecMap.get(getKey(a,fldName));
	}
	public ParamSpec getParamSpec(ConsequentTO a, String fldName){
		return paramSpecMap.get(getKey(a,fldName));
	}
	
	
	/**
	 * For example, factory "Groups" gives "F Groups". collectValuesWithNullLabels depends on this
	 * two-character prefix and strips it.
	 */
	private String getLabelSetKeyForChoiceFactory(String name){
		return new StringBuilder("F ").append(name).toString();
	}
	/**
	 * Only parameters with a choice factory get a label set. A null parameter or one without a
	 * factory yields null, and callers then stop without storing anything.
	 */
	private String getLabelSetKey(ParamSpec p){
		if (p == null) return null;
		if (p.getChoiceFactory() != null) return getLabelSetKeyForChoiceFactory(p.getChoiceFactory());
		return null;
	}
	
	/**
	 * Records values that need a label. A String[] is handled one element at a time through
	 * recursion, and any other value is stored by its toString() text.
	 */
	public void putEmptyLabel(ParamSpec p, Serializable fldvalue){
		String key = getLabelSetKey(p);
		if (key==null) return;
		
		if (fldvalue instanceof String[]){
			for (String s: (String[])fldvalue){
				putEmptyLabel(p, s);
			}
		}else if (p != null){
			HashMap<String, String> lblset = labelMap.get(key);
			if (lblset == null) {
				lblset = new HashMap<String, String>();
				labelMap.put(key, lblset);
			}
			lblset.put(fldvalue.toString(), null); // if already exists, it doesn't matter
			
		}	
	}
	
	
	/**
	 * Silently ignored when the field has no matching parameter spec, or when that spec has no
	 * choice factory.
	 */
	public void putLabel(AntecedentTO a, String fldName, String fldvalue, String label){
		ParamSpec p = getParamSpec(a, fldName);
		if (p != null) putLabel(p, fldvalue, label);
	}
	
	public void putLabel(ConsequentTO a, String fldName, String fldvalue, String label){
		ParamSpec p = getParamSpec(a, fldName);
		if (p != null) {
			putLabel(p, fldvalue, label);
		}
	}
	
	/**
	 * Overwrites any label already stored for this value, including the null placeholder, so the
	 * value then drops out of collectValuesWithNullLabels.
	 */
	public void putLabel(ParamSpec p, String fldvalue, String label){
		String key = getLabelSetKey(p);
		if (key==null) return;
		
		HashMap<String, String> lblset = labelMap.get(key);
		if (lblset == null) {
			lblset = new HashMap<String, String>();
			labelMap.put(key, lblset);
		}
		lblset.put(fldvalue, label);
	}

	public String getLabel(AntecedentTO a, String fldName, String value){
		ParamSpec p = getParamSpec(a, fldName);
		return getLabel(p, value);
	}
	
	/**
	 * A fixed choiceValuesAndLabels table takes priority; when it exists, the factory label set is
	 * never consulted. For example, rows {{"1","Admins"}} map "1" to "Admins", while "2", or a row
	 * with a null label, falls through to return the raw value. Rows with a null value are logged
	 * to stderr and skipped.
	 */
	public String getLabel(ParamSpec p, String value){
		if (p.getChoiceValuesAndLabels()!=null){
			
			for (String[] ss: p.getChoiceValuesAndLabels()){
				if (ss[0]==null) {
					System.err.println("RuleDisplayBean null[0] [1]="+ss[1] + " for "+p.getName());
					
				}
				if (ss[0] != null && ss[0].equals(value)){
					if (ss[1] != null) return ss[1];
				}
			}
			return value;
		}
		
		// Falls back to the factory's label set, where a missing value or a null placeholder also
		// returns the raw value.
		String key = getLabelSetKey(p);
		if (key != null) {
			HashMap<String, String> lblset = labelMap.get(key);
			if (lblset != null && lblset.get(value) != null) return lblset.get(value);
		}
		
		return value;
	}
	/**
	 * Merges the labels into the factory's set, creating it if needed; an incoming label replaces
	 * any existing label for the same value. A null map does nothing.
	 */
	public void setChoiceFactoryLabels(String choiceFactory, Map<String,String> labels){
		String key = getLabelSetKeyForChoiceFactory(choiceFactory);
		if (key == null || labels == null) return;
		HashMap<String, String> lblset = labelMap.get(key);
		if (lblset == null) {
			lblset = new HashMap<String, String>();
			labelMap.put(key, lblset);
		}
		
		lblset.putAll(labels);
	}
	
	/**
	 * Adds to the existing maps without clearing them, so a second call merges with the first. All
	 * the other lookups depend on this having run.
	 */
	public void init(Spec ruleSpec, RuleBasedPolicyTO policy){
		this.ruleSpec = ruleSpec;
		for (AntecedentSpec a: ruleSpec.getSupportedAntecedents()){
			antSpecs.put(a.getName(), a);
			for (int i=0; i<a.getParamSpecCount(); i++){
				putParamSpec(a, a.getParamSpec(i));
			}
		}
		for (ConsequentSpec c: (ruleSpec).getSupportedConsequents()){
			csqSpecs.put(c.getName(), c);
			for (int i=0; i<c.getParamSpecCount(); i++){
				putParamSpec(c, c.getParamSpec(i));
			}
		}
		
		this.policy = policy;
		// sweep through the policy to find all possible values actually used
		for (RuleTO r: policy.getRules()){
			for (AntecedentTO a: r.getAntecedents()){
				// Each field value is read through getField and may be a String[], in which case
				// every element is registered on its own.
				for (Entry<String,BasicType> ent: a.getFields().entrySet()){
					ParamSpec p = getParamSpec(a, ent.getKey());
					// A field with no matching param spec gives null p, which putEmptyLabel
					// skips.
					putEmptyLabel(p, a.getField(ent.getKey()));
				}
			}
			for (ConsequentTO a: r.getConsequents()){
				for (Entry<String,BasicType> ent: a.getFields().entrySet()){
					ParamSpec p = getParamSpec(a, ent.getKey());
					putEmptyLabel(p, a.getField(ent.getKey()));
				}
			}
		}
	}


	/** Collection of values that have no matching choice label
	 * @param choiceFactoryNames List to collect the names of choice factories where we still need labels for.
	 * @param values List of HashSets which will be populated with the values that have no choice label yet.
	 * @return Number groups of values
	 */
	public int collectValuesWithNullLabels(ArrayList<String> choiceFactoryNames, ArrayList<HashSet<String>> values) {
		// Counts only the groups that this call appends; the two output lists are appended to, not
		// cleared.
		int k=0;
		for (Entry<String, HashMap<String,String>> ent: labelMap.entrySet()){
			HashSet<String> vals = new HashSet<String>();
			if (!ent.getKey().startsWith("F ")) continue; //get only the ones tagged by choice factories
			for (Entry<String,String> entval: ent.getValue().entrySet()){
				if (entval.getValue() == null) vals.add(entval.getKey());
			}
			// Only factories with at least one unlabelled value are reported, and the name list
			// and value list grow together, so index i in one matches index i in the other. For
			// example, set "F Groups" holding {"g1"→null, "g2"→"Admins"} adds "Groups" and {"g1"},
			// and k becomes 1.
			if (vals.size()>0) {
				choiceFactoryNames.add(ent.getKey().substring(2));
				values.add(vals);
				k++;
			}
		}
		return k;
	}
	
}
