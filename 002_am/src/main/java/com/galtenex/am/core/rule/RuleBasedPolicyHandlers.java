/*
 * Keeps process-wide registries that map names to antecedent, consequent and
 * parameter-choice-factory handlers, which RuleBasedPolicy looks up using the names stored in rule
 * JSON. Registration refuses a name that already has a non-null handler. A lookup of an
 * unregistered name throws SystemException, and clear empties all three maps so names can be
 * registered again. Each map is guarded by its own lock, and the ctx arguments are not used here.
 */
package com.galtenex.am.core.rule;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;

import java.util.HashMap;

public class RuleBasedPolicyHandlers {
	private static final HashMap<String, IAntecedent> hmapAntecedents = new HashMap<String, IAntecedent>();
	private static final HashMap<String, IConsequent> hmapConsequents = new HashMap<String, IConsequent>();
	private static final HashMap<String, IParamChoiceFactory> hmapParamChoiceFacts = new HashMap<String, IParamChoiceFactory>();

	public static synchronized void clear() {
		hmapAntecedents.clear();
		hmapConsequents.clear();
		hmapParamChoiceFacts.clear();		
	}
	
	/**
	 * The duplicate check uses get() != null, so a name registered with a null handler can be
	 * registered again.
	 */
	public static void registerAntecedent(IServerContext ctx, String name, IAntecedent h) {
		synchronized (hmapAntecedents) {
			if (hmapAntecedents.get(name) != null) {
				throw new SystemException.JavaRuntimeException("Antecedent already registered: " + name + " -> " + hmapAntecedents.get(name));
			}
			hmapAntecedents.put(name, h);
		}
	}

	public static void registerConsequent(IServerContext ctx, String name, IConsequent h) {
		synchronized (hmapConsequents) {
			if (hmapConsequents.get(name) != null) {
				throw new SystemException.JavaRuntimeException("Consequent already registered: " + name + " -> " + hmapConsequents.get(name));
			}
			hmapConsequents.put(name, h);
		}
	}

	public static void registerParamChoiceFactory(IServerContext ctx, String name, IParamChoiceFactory h) {
		synchronized (hmapParamChoiceFacts) {
			if (hmapParamChoiceFacts.get(name) != null) {
				throw new SystemException.JavaRuntimeException("ParamChoiceFactory already registered: " + name + " -> " + hmapParamChoiceFacts.get(name));
			}
			hmapParamChoiceFacts.put(name, h);
		}
	}

	/**
	 * The check uses containsKey, so a name registered with a null handler returns null instead of
	 * throwing.
	 */
	public static IAntecedent getAntecedent(IServerContext ctx, String name) {
		synchronized (hmapAntecedents) {
			if (!hmapAntecedents.containsKey(name)) {
				throw new SystemException("No antecedent handler for " + name);
			}
			return hmapAntecedents.get(name);
		}
	}

	public static IConsequent getConsequent(IServerContext ctx, String name) {
		synchronized (hmapConsequents) {
			if (!hmapConsequents.containsKey(name)) {
				throw new SystemException("No consequent handler for " + name);
			}
			return hmapConsequents.get(name);
		}
	}

	public static IParamChoiceFactory getParamChoiceFactory(IServerContext ctx, String name) {
		synchronized (hmapParamChoiceFacts) {
			if (!hmapParamChoiceFacts.containsKey(name)) {
				throw new SystemException("No ParamChoiceFactory handler for " + name);
			}
			return hmapParamChoiceFacts.get(name);
		}
	}
}
