/*
 * Stores a policy's rules as a single JSON attribute, converts between that JSON and transfer
 * objects, renders the rules as IF/THEN text and runs them. The toJSON and json2_ methods are
 * inverse mappings: a policy becomes {"rules":[{"id","w","d","a":[...],"c":[...]}]}, where each
 * antecedent or consequent is an object whose "$n" key holds its name and whose other keys hold
 * its parameters, with String[] values stored as JSON arrays. setRules and merge write this JSON
 * into the _Rules attribute, and toTO reads it back. execute and rulesToString both start from
 * toTO and look up handlers by name in RuleBasedPolicyHandlers, so every name used in stored rules
 * must be registered first. An EngineSpec sets how many passes execute makes and how many rules
 * may fire in each pass.
 */
package com.galtenex.am.core.rule;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AntecedentTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ConsequentTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.RuleBasedPolicyDisplayBean;
import com.galtenex.am.dto.bean.RuleBasedPolicyTO;
import com.galtenex.am.dto.bean.RuleTO;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RuleBasedPolicy extends BaseObject implements IModuleFeature.IHasAttributeDefinitions {
	private static final long serialVersionUID = 1L;

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.RuleBasedPolicy;
	}

	/**
	 * Holds the whole rule set of the policy as one JSON value; it is the only attribute this
	 * class declares.
	 */
	public static final AttributeDefinition DEF_Rules = new AttributeDefinition("_Rules", AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, true);

	public final static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { //
	DEF_Rules,//
	};

	public final static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	/**
	 * Turns a JSON array into a String[] built from each element's toString, so a numeric element
	 * 5 becomes "5". Any other value is returned through a cast to Serializable.
	 */
	public static Serializable json2_value(Object value) {
		if (value instanceof JSONArray) {
			final JSONArray arr = (JSONArray) value;
			final String[] s = new String[arr.length()];
			for (int i = 0; i < s.length; i++) {
				s[i] = arr.opt(i).toString();
			}
			return s;
		}
		return (Serializable) value;
	}

	/**
	 * Inverse of json2_value: a String[] becomes a JSONArray of the same strings, and any other
	 * value is returned unchanged.
	 */
	public static Object toJSONValue(BasicType b) {
		final Object s = b.getValue();
		if (s instanceof String[]) {
			final String[] arr = (String[]) s;
			final JSONArray ja = new JSONArray();
			for (int i = 0; i < arr.length; i++) {
				ja.put(arr[i]);
			}
			return ja;
		}
		return s;
	}

	/**
	 * The "$n" key becomes the antecedent name, or "" when it is absent. Every other key is copied
	 * as a parameter field.
	 */
	public static AntecedentTO json2_AntecendentTO(JSONObject json) {
		final Iterator<String> keys = json.keys();
		final AntecedentTO antecedent = new AntecedentTO(json.optString("$n"));
		while (keys.hasNext()) {
			final String field = keys.next();
			if ("$n".equals(field)) {
				continue;
			}
			antecedent.put(field, json2_value(json.opt(field)));
		}
		return antecedent;
	}

	public static ConsequentTO json2_ConsequentTO(JSONObject json) {
		final Iterator<String> keys = json.keys();
		final ConsequentTO consequent = new ConsequentTO(json.optString("$n"));
		while (keys.hasNext()) {
			final String field = keys.next();
			if ("$n".equals(field)) {
				continue;
			}
			consequent.put(field, json2_value(json.opt(field)));
		}
		return consequent;
	}

	/**
	 * Appends to to.getRules() without clearing it, so a second call adds every rule again.
	 * optJSONArray returns null for a missing key, so the JSON must contain "rules", and each rule
	 * must contain "a" and "c". Missing id, w and d default to "", 1 and "". For example,
	 * {"id":"r1","a":[],"c":[]} yields rule r1 with weight 1 and no conditions.
	 */
	public static void json2_RuleBasedPolicyTO(JSONObject jo, RuleBasedPolicyTO to) {
		final JSONArray arr = jo.optJSONArray("rules");
		for (int i = 0; i < arr.length(); i++) {
			final RuleTO r = new RuleTO();
			to.getRules().add(r);
			final JSONObject jr = arr.optJSONObject(i);
			r.setId(jr.optString("id", ""));
			r.setWeight(jr.optInt("w", 1));
			r.setDesc(jr.optString("d", ""));
			final JSONArray ja = jr.optJSONArray("a");
			for (int j = 0; j < ja.length(); j++) {
				final AntecedentTO a = json2_AntecendentTO(ja.optJSONObject(j));
				r.add(a);
			}
			final JSONArray jc = jr.optJSONArray("c");
			for (int j = 0; j < jc.length(); j++) {
				final ConsequentTO c = json2_ConsequentTO(jc.optJSONObject(j));
				r.add(c);
			}
		}
	}

	public static JSONObject toJSON(AntecedentTO antecedent) {
		final JSONObject json = new JSONObject();
		JSONUtil.put(json, "$n", antecedent.getName());
		final HashMap<String, BasicType> flds = antecedent.getFields();
		for (String k : flds.keySet()) {
			JSONUtil.put(json, k, toJSONValue(flds.get(k)));
		}
		return json;
	}

	public static JSONObject toJSON(ConsequentTO consequent) {
		final JSONObject json = new JSONObject();
		JSONUtil.put(json, "$n", consequent.getName());
		final HashMap<String, BasicType> flds = consequent.getFields();
		for (String k : flds.keySet()) {
			JSONUtil.put(json, k, toJSONValue(flds.get(k)));
		}
		return json;
	}

	/**
	 * Produces exactly the shape json2_RuleBasedPolicyTO reads. Each rule object is added to the
	 * array before its "a" and "c" arrays are filled, which works because the array holds a
	 * reference to that object.
	 */
	public static JSONObject toJSON(RuleBasedPolicyTO policy) {
		final JSONObject json = new JSONObject();
		final JSONArray arr = new JSONArray();
		JSONUtil.put(json, "rules", arr);
		for (RuleTO rule : policy.getRules()) {
			final JSONObject jr = new JSONObject();
			
			JSONUtil.put(jr, "id", rule.getId());
			JSONUtil.put(jr, "w", rule.getWeight());
			JSONUtil.put(jr, "d", rule.getDesc());
			
			arr.put(jr);

			final JSONArray ja = new JSONArray();
			JSONUtil.put(jr, "a", ja);
			for (AntecedentTO a : rule.getAntecedents()) {
				ja.put(toJSON(a));
			}
			
			final JSONArray jc = new JSONArray();
			JSONUtil.put(jr, "c", jc);
			
			for (ConsequentTO c : rule.getConsequents()) {
				jc.put(toJSON(c));
			}
		}
		return json;
	}

	/**
	 * Replaces the stored rule JSON as a whole. No existing rule is kept.
	 */
	public void setRules(RuleBasedPolicyTO to) {
		final JSONObject jo = toJSON(to);
		setAttribute(DEF_Rules.getName(), jo, DEF_Rules.getDataType());
	}

	@Override
	public BaseObjectTO toBaseObjectTO() {
		return toTO();
	}

	@Override
	public BaseObjectTO toTO() {
		// Rules are filled in only when the object is complete and the _Rules attribute is
		// present. Otherwise the TO carries the base fields alone.
		final RuleBasedPolicyTO to = new RuleBasedPolicyTO(super.toBaseObjectTO());
		if (isComplete()) {
			final JSONObject jo = getAttributeJSONValue(DEF_Rules.getName());
			if (jo != null) {
				json2_RuleBasedPolicyTO(jo, to);
			}
		}
		return to;
	}

	@Override
	public void merge(ITransferObject to) {
		merge(to, null, null);
	}

	@Override
	public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects) {
		super.merge(to, params, cachedObjects);
		// The cast means any transfer object other than a RuleBasedPolicyTO throws
		// ClassCastException, and it does so after the base merge has already run.
		final RuleBasedPolicyTO policy = (RuleBasedPolicyTO) to;
		final JSONObject jo = toJSON(policy);
		setAttribute(DEF_Rules.getName(), jo, DEF_Rules.getDataType());
	}

	/**
	 * Returns one spec per antecedent name the handler supports, in the same order. A name that is
	 * not registered makes RuleBasedPolicyHandlers throw SystemException.
	 */
	private RuleBasedPolicyTO.AntecedentSpec[] getAntecedentSpecs(IServerContext cx, IRuleBasedPolicyHandler h) {
		final String[] s = h.getSupportedAntecedents();
		final RuleBasedPolicyTO.AntecedentSpec[] a = new RuleBasedPolicyTO.AntecedentSpec[s.length];
		for (int i = 0; i < a.length; i++) {
			final IAntecedent ha = RuleBasedPolicyHandlers.getAntecedent(cx, s[i]);
			a[i] = ha.getSpec();
		}
		return a;
	}

	private RuleBasedPolicyTO.ConsequentSpec[] getConsequentSpecs(IServerContext cx, IRuleBasedPolicyHandler h) {
		final String[] s = h.getSupportedConsequents();
		final RuleBasedPolicyTO.ConsequentSpec[] a = new RuleBasedPolicyTO.ConsequentSpec[s.length];
		for (int i = 0; i < a.length; i++) {
			final IConsequent ha = RuleBasedPolicyHandlers.getConsequent(cx, s[i]);
			a[i] = ha.getSpec();
		}
		return a;
	}

	/**
	 * Returns one string per rule, in rule order. For example: "[r1]\nIF      <antecedent text>\n
	 * AND  <next antecedent>\nTHEN    <consequent text>\n". The display bean first gathers the
	 * values that still need labels for each choice factory, then fetches all of a factory's
	 * labels in one call.
	 */
	public String[] rulesToString(IServerContext cx, String locale) {
		final RuleBasedPolicyTO to = (RuleBasedPolicyTO) toTO();
		final RuleBasedPolicyDisplayBean db = new RuleBasedPolicyDisplayBean();
		// The handler is looked up by object class and this policy's id, and the cast requires it
		// to implement IRuleBasedPolicyHandler.
		final IRuleBasedPolicyHandler h = (IRuleBasedPolicyHandler) cx.getModuleHandler(getObjectClass(), getId());
		final RuleBasedPolicyTO.Spec ruleSpec = new RuleBasedPolicyTO.Spec();
		ruleSpec.setSupportedAntecedents(getAntecedentSpecs(cx, h));
		ruleSpec.setSupportedConsequents(getConsequentSpecs(cx, h));
		db.init(ruleSpec, to);
		final ArrayList<String> choiceFactoryNames = new ArrayList<String>();
		final ArrayList<HashSet<String>> values = new ArrayList<HashSet<String>>();
		db.collectValuesWithNullLabels(choiceFactoryNames, values);
		// choiceFactoryNames and values are parallel lists, so index i pairs a factory with the
		// set of values it must label.
		for (int i = 0; i < choiceFactoryNames.size(); i++) {
			final IParamChoiceFactory fac = RuleBasedPolicyHandlers.getParamChoiceFactory(cx, choiceFactoryNames.get(i));
			if (fac != null) {
				final Map<String, String> labels = fac.getValueLabelMap(cx, values.get(i).toArray(new String[values.get(i).size()]), null);
				db.setChoiceFactoryLabels(choiceFactoryNames.get(i), labels);
			}
		}

		final ArrayList<RuleTO> rules = to.getRules();
		final String[] ss = new String[rules.size()];
		for (int ruleIdx = 0; ruleIdx < rules.size(); ruleIdx++) {
			final RuleTO r = rules.get(ruleIdx);
			final StringBuilder s = new StringBuilder();
			s.append('[').append(r.getId()).append("]\n");
			s.append("IF      ");
			final AntecedentTO[] aa = r.getAntecedents();
			for (int i = 0; i < aa.length; i++) {
				if (i > 0)
					s.append("    AND  ");
				// Without a spec, the TO's own toString is appended. When toString returns null
				// because the spec has no label, StringBuilder appends the text "null".
				final RuleBasedPolicyTO.AntecedentSpec as = db.getSpec(aa[i]);
				if (as != null) {
					s.append(toString(cx, locale, db, as.getLabel(), as.getParamSpecs(), aa[i].getFields()));
				} else {
					s.append(aa[i]);
				}
				s.append('\n');
			}
			s.append("THEN    ");
			final ConsequentTO[] cc = r.getConsequents();
			for (int i = 0; i < cc.length; i++) {
				if (i > 0)
					s.append("    AND  ");
				final RuleBasedPolicyTO.ConsequentSpec cs = db.getSpec(cc[i]);
				if (cs != null) {
					s.append(toString(cx, locale, db, cs.getLabel(), cs.getParamSpecs(), cc[i].getFields()));
				} else {
					s.append(cc[i]);
				}
				s.append('\n');
			}
			ss[ruleIdx] = s.toString();
		}
		return ss;
	}

	/**
	 * Caches custom labels under the key locale+"$"+label. A marker entry under locale+"$$$"
	 * records that the locale's custom properties file has been read.
	 */
	private static final HashMap<String, String> customLabels = new HashMap<String, String>();

	/**
	 * Uses ServerLabelManager first, and falls back to the custom files when it returns null or
	 * the very same String object passed in. For locale "de" and label "x", the cache key is
	 * "de$x" and the file is "wpecustom_de.properties". A null locale reads
	 * "wpecustom.properties". The file is searched only on the call that loads it; later misses
	 * keep ServerLabelManager's result.
	 */
	private static String getLabel(String locale, String label) {
		String l = ServerLabelManager.getProperty(locale, label);
		if (l == null || l == label) {
			if (locale == null)
				locale = "";
			final String key = locale + "$" + label;
			final String customBundleKey = locale + "$$$";
			synchronized (customLabels) {
				if (customLabels.containsKey(key))
					l = customLabels.get(key);
				else {
					if (!customLabels.containsKey(customBundleKey)) {
						Properties p = new Properties();
						final String file = locale.length() > 0 ? "wpecustom_" + locale + ".properties" : "wpecustom.properties";
						try {
							InputStream inStream = ServerLabelManager.class.getClassLoader().getResourceAsStream(file);
							if (inStream != null) {
								p.load(inStream);
								System.out.println("rxx load " + file + " props=" + p.size());
								inStream.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The marker is stored even when the file is missing or fails to load, so
						// each locale's file is attempted only once per process.
						customLabels.put(customBundleKey, "loaded");
						for (Object k : p.keySet()) {
							customLabels.put(locale + "$" + k, p.getProperty(k.toString()));
						}
						l = customLabels.get(key);
					}
				}
			}
		}
		if (l == null) {
			System.err.println("rxx null label=" + label);
		}
		return l;
	}

	/**
	 * Replaces {0}, {1} and so on in the resolved label with the field values, taken in param-spec
	 * order and mapped through db.getLabel. Array values are joined with ", ". For example, "In
	 * {0} for {1}" with fields ["a","b"] and 3 gives "In A, B for 3" if the bean labels a and b as
	 * A and B. Every param spec needs a matching field; otherwise b is null.
	 */
	private String toString(IServerContext cx, String locale, RuleBasedPolicyDisplayBean db, String label, RuleBasedPolicyTO.ParamSpec[] ps, Map<String, BasicType> flds) {
		String resolvedLabel = label != null ? getLabel(locale, label) : null;
		final String[] fldvals = new String[ps.length];
		for (int i = 0; i < fldvals.length; i++) {
			final BasicType b = flds.get(ps[i].getName());
			if (b.getValue() instanceof String[]) {
				final String[] ss = (String[]) b.getValue();
				final StringBuilder sb = new StringBuilder();
				for (int j = 0; j < ss.length; j++) {
					if (j > 0)
						sb.append(", ");
					// Writes the label back into the field's own array as well as into the joined
					// text.
					ss[j] = db.getLabel(ps[i], ss[j]);
					sb.append(ss[j]);
				}
				fldvals[i] = sb.toString();
			} else {
				fldvals[i] = b.getValue().toString();
				fldvals[i] = db.getLabel(ps[i], fldvals[i]);
			}
			// A value with no label is shown as "<null>" so the replacement below always has a
			// string to insert.
			if (fldvals[i] == null) {
				System.err.println("rxx Warn fld is null for " + ps[i].getName() + " label=" + resolvedLabel + '/' + label + " bt=" + b);
				fldvals[i] = "<null>";
			}
		}

		// index flds
		if (resolvedLabel != null) {
			// String.replace is literal, not a regex. A placeholder with no matching parameter
			// stays in the text.
			for (int i = 0; i < fldvals.length; i++) {
				resolvedLabel = resolvedLabel.replace("{" + i + "}", fldvals[i]);					
			}			
			return resolvedLabel;
		}
		return null;
	}

	/**
	 * Controls a run of execute: the maximum number of passes, a per-pass cap on fired rules, and
	 * a halt condition checked after each pass. The abstract methods are package-private, so only
	 * classes in this package can implement them.
	 */
	public static abstract class EngineSpec {
		abstract int getMaxIterations();

		/**
		 * @return <code>-1</code>: unlimited
		 */
		abstract int getMaxRulesFiredPerIteration();

		public interface IHaltCondition {
			boolean isHalted(IServerContext cx, RuleContext rcx);
		}

		abstract IHaltCondition getHaltCondition();
	}

	/**
	 * Makes a single pass with no cap and no halt condition, so each rule whose antecedents all
	 * hold fires once.
	 */
	public static class StatelessRuleIterator extends EngineSpec {
		@Override
		final int getMaxIterations() {
			return 1;
		}

		@Override
		final int getMaxRulesFiredPerIteration() {
			return -1;
		}

		@Override
		IHaltCondition getHaltCondition() {
			return null;
		}
	}

	/**
	 * Fires at most one rule per pass, always the first matching rule in list order. It repeats
	 * until a pass matches nothing, the halt condition holds, or the constructor's maxIterations
	 * passes have run.
	 */
	public static class SimpleProductionSystem extends EngineSpec {
		private int max = 100;
		private EngineSpec.IHaltCondition ihalt;

		@Override
		int getMaxIterations() {
			return max;
		}

		@Override
		int getMaxRulesFiredPerIteration() {
			return 1;
		}

		@Override
		IHaltCondition getHaltCondition() {
			return ihalt;
		}

		public SimpleProductionSystem(int maxIterations, IHaltCondition hc) {
			max = maxIterations;
			ihalt = hc;
		}
	}

	public RuleResult execute(IServerContext cx, RuleContext rcx) {
		return execute(cx, rcx, new StatelessRuleIterator());
	}

	/**
	 * Returns the result of the last pass only. It returns null when getMaxIterations is 0 or
	 * less. A rule with weight 0 is skipped; no other weight value changes the outcome.
	 * Antecedents are evaluated in order and stop at the first false one. For a firing rule,
	 * consequents are applied first, then the match is recorded, then listeners are notified.
	 */
	public RuleResult execute(IServerContext cx, RuleContext rcx, EngineSpec engs) {
		final RuleBasedPolicyTO to = (RuleBasedPolicyTO) toTO();
		final ArrayList<RuleTO> rules = to.getRules();
		RuleResult rs = null;
		final Logger log = Logger.getLogger(getClass());
		for (int iteration = 0; iteration < engs.getMaxIterations(); iteration++) {
			rs = new RuleResult();
			int fires = 0;
			for (int i = 0; i < rules.size(); i++) {
				if (rules.get(i).getWeight() != 0) {
					boolean lhs = true;
					// The index and the current rule are set before any antecedent is evaluated,
					// so handlers and listeners can read which rule they belong to.
					rcx.setRuleIndex(i);
					rcx.setCurrentRule(rules.get(i));
					for (AntecedentTO a : rules.get(i).getAntecedents()) {
						final IAntecedent ha = RuleBasedPolicyHandlers.getAntecedent(cx, a.getName());
						final boolean b = ha.evaluate(cx, rcx, a);
						final String msg = "rxx " + rules.get(i).getId() + " " + a.getName() + " " + a.getFields() + "=" + b;
						log.trace(msg);
						if (b == false) {
							lhs = false;
							break;
						}
					}

					if (lhs) {
						fires++;
						// The count is raised before the check, so with a cap of 1 the second
						// matching rule is neither applied nor recorded, and it ends the pass.
						if (engs.getMaxRulesFiredPerIteration() > -1 && fires > engs.getMaxRulesFiredPerIteration()) {
							break;
						}
						for (ConsequentTO c : rules.get(i).getConsequents()) {
							final IConsequent ha = RuleBasedPolicyHandlers.getConsequent(cx, c.getName());
							ha.apply(cx, rcx, c);
						}
						final RuleResult.Match m = new RuleResult.Match();
						m.ruleId = rules.get(i).getId();
						m.ruleIndex = i;
						rs.matches.add(m);

						final RuleContext.Listener[] ll = rcx.getListeners();
						for (RuleContext.Listener l : ll) {
							l.ruleFired(rcx);
						}
					}
				} else {
					log.trace("rxx skip rule wt=" + rules.get(i).getWeight() + ' ' + rules.get(i).getId());
				}
			}
			// A pass with no matches also ends the run, so later passes happen only while some
			// rule keeps firing.
			if ((engs.getHaltCondition() != null && engs.getHaltCondition().isHalted(cx, rcx)) || rs.matches.size() < 1) {
				break;
			}
		}
		return rs;
	}
}
