/*
 * Holds the mutable state that execute shares with the antecedent and consequent handlers during a
 * run: the subject (user, token, object), a free-form params map, and the index and rule currently
 * being evaluated. Listeners are called after each rule fires.
 */
package com.galtenex.am.core.rule;

import com.galtenex.am.core.IUser;
import com.galtenex.am.core.tokenmgmt.IToken;
import com.galtenex.am.dto.bean.RuleTO;

import java.util.ArrayList;
import java.util.HashMap;

public class RuleContext {
	private IUser user;
	private IToken token;
	private Object object;
	private RuleTO currentRule;
	/**
	 * -1 until execute starts evaluating a rule.
	 */
	private int ruleIndex = -1;

	public int getRuleIndex() {
		return ruleIndex;
	}

	public void setRuleIndex(int ruleIndex) {
		this.ruleIndex = ruleIndex;
	}

	public HashMap<String, Object> params = new HashMap<String, Object>();

	private ArrayList<Listener> listeners = new ArrayList<RuleContext.Listener>();

	public static interface Listener {
		void ruleFired(RuleContext context);
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}

	/**
	 * Returns a copy, so a listener that adds listeners does not change the array being iterated.
	 */
	public Listener[] getListeners() {
		return listeners.toArray(new Listener[listeners.size()]);
	}

	/**
	 * Package-private, so only code in this package sets the current rule.
	 */
	void setCurrentRule(RuleTO r) {
		currentRule = r;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public IToken getToken() {
		return token;
	}

	public void setToken(IToken token) {
		this.token = token;
	}

	public IUser getUser() {
		return user;
	}

	public void setUser(IUser user) {
		this.user = user;
	}

	public RuleTO getCurrentRule() {
		return currentRule;
	}
}
