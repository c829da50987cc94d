package com.galtenex.am.core.rule;

import java.util.ArrayList;

/**
 * Rule evaluation result.
 */
public class RuleResult {
	/**
	 * A rule that fired. ruleIndex is its position in the rule list, counting disabled rules too.
	 */
	public static class Match {
		/**
		 * The rule id.
		 */
		public String ruleId;
		/**
		 * The rule index within the policy rules list.
		 */
		public int ruleIndex;

		@Override
		public String toString() {
			final StringBuilder s = new StringBuilder("(");
			s.append("rule ").append(ruleIndex);
			if (ruleId != null)
				s.append(' ').append(ruleId);
			s.append(')');
			return s.toString();
		}
	}



	public ArrayList<Match> matches = new ArrayList<Match>();
}
