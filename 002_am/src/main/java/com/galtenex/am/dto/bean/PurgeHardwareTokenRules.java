/*
 * Holds an ordered list of hardware token purge rules, each pairing an object status with an
 * integer period, and renders them one per line. getRules falls back to a new empty list when the
 * field is null, so additions to that returned list are not kept, whereas addRule writes to the
 * field itself.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.List;

public class PurgeHardwareTokenRules implements IJsonableTO {
	private static final long serialVersionUID = 1L;

	@Property(type = ArrayList.class, entryType = Rule.class)
	private List<Rule> rules = new ArrayList<Rule>();

	public List<Rule> getRules() {
		if (rules == null)
			return new ArrayList<Rule>();

		return rules;
	}

	public boolean addRule(Rule rule) {
		return rules.add(rule);
	}

	static public class Rule implements ITransferObject {
		private static final long serialVersionUID = 1L;
		@Property
		private EnumConstant.ObjectStatus status;
		@Property
		private int period;

		/**
		 * Joins the status name and the period with no separator, so a status named NAME with
		 * period 30 gives NAME30; a null status throws NullPointerException.
		 */
		public String getId() {
			return status.name() + period;
		}

		public void setStatus(EnumConstant.ObjectStatus status) {
			this.status = status;
		}

		public EnumConstant.ObjectStatus getStatus() {
			return status;
		}

		public void setPeriod(int period) {
			this.period = period;
		}

		public int getPeriod() {
			return period;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(status);
			sb.append(" - ");
			sb.append(period);
			return sb.toString();
		}
	}

	/**
	 * Writes one line per rule as status name, dash, period; unlike Rule.toString, a rule with a
	 * null status throws here because name() is called on it.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		List<Rule> rules = this.getRules();

		for (Rule r : rules) {
			sb.append(r.getStatus().name()).append(" - ");
			sb.append(r.getPeriod()).append("\n");
		}

		return sb.toString();

	}
}
