/*
 * Decides whether a user's password has expired or is close to expiring. evaluate takes the user
 * from the session, or from the "user" entry of params when there is no session, and builds an
 * Evaluator. The Evaluator parses the policy's segmentRules text into SegRule rows and picks the
 * first rule whose segment is the user's parent segment or one of its ancestors, walking up
 * through SegmentRepository. When no rule matches, it falls back to the policy's
 * passwordExpiryDays and passwordWarningDays. Expiry is computed as the last password change plus
 * that many days, and the result flags a forced change or a warning window. initialize must run
 * before evaluate, because the server context it stores is passed to every Evaluator.
 */
package com.galtenex.am.core.pwdbasic;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.ILoginAccount;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.IServerContext;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.apache.log4j.Logger;

public class PasswordExpiryPolicyHandler implements IPasswordExpiryPolicyHandler {

	public static final String ATTR_passwordExpiryDays = "passwordExpiryDays";
	public static final String ATTR_passwordWarningDays = "passwordWarningDays";
	public static final String ATTR_segmentRules = "segmentRules";
	
	/**
	 * Range 0 to 999 with a default of 30; evaluate treats 0 as "never expires" because it only
	 * computes an expiry date when the value is above zero.
	 */
	public static final AttributeDefinition DEF_passwordExpiryDays = (new AttributeDefinition(ATTR_passwordExpiryDays, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_passwordExpiryDays"))
		.setFloor(new Integer(0)).setCeiling(new Integer(999))
		.setDefaultValue(new Integer(30));
	
	/**
	 * Warning days are counted back from the expiry date, so a value of 0 never produces a
	 * warning.
	 */
	public static final AttributeDefinition DEF_passwordWarningDays = (new AttributeDefinition(ATTR_passwordWarningDays, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_passwordWarningDays"))
		.setFloor(new Integer(0)).setCeiling(new Integer(999))
		.setDefaultValue(new Integer(5));
	
	/**
	 * CLOB text holding one segment rule per line, which parseSegRules splits on newlines.
	 */
	public static final AttributeDefinition DEF_segmentRules = (new AttributeDefinition(ATTR_segmentRules, AttributeTO.DataType.CLOB, AttributeTO.EncryptionFlag.NO, false, "Lbl_segmentRules"));
		
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			DEF_passwordExpiryDays,
			DEF_passwordWarningDays,
	};
	
	public static final Map ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * Both fields are set by initialize; serverContext is handed to each Evaluator, and module is
	 * read by isSegmentRulesEnabled.
	 */
	private IServerContext serverContext;
	private IBaseObject module;

	@Override
	public Map getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	// whether per-segment rules (attribute segmentRules) are enabled on the module
	boolean isSegmentRulesEnabled() {
		return module.getAttributeBooleanValue("segmentRulesEnabled");
	}

	// one line of segmentRules: segUUID,segId,expiryDays,warningDays
	private static class SegRule {
		/**
		 * The empty-string defaults keep both ids non-null for lines with fewer fields, so the
		 * equals calls in matchSegment cannot throw; expiry and warning stay 0 when missing, which
		 * evaluate reads as no expiry and no warning.
		 */
		String segId = "";
		String segUUID = "";
		int expiry;
		int warning;
		
		static final char sep = ',';
		
		SegRule(String rule) {
			// Example: "u1,SEG,60,7" gives UUID u1, id SEG, 60 expiry days and 7 warning days. A
			// non-numeric third or fourth field throws NumberFormatException out of the Evaluator
			// constructor.
			String ss[] = rule.split(",");
			if (ss.length > 0) segUUID = ss[0];
			if (ss.length > 1) segId = ss[1];
			if (ss.length > 2) expiry = Integer.parseInt(ss[2]);
			if (ss.length > 3) warning = Integer.parseInt(ss[3]);
		}
	}

	private static SegRule[] parseSegRules(IPasswordExpiryPolicy rule) {
		String s = rule.getAttributeStringValue(ATTR_segmentRules);
		// A null attribute yields no rules; an empty string yields one rule with empty fields.
		String ruls[] = s != null ? s.split("\\n") : new String[0];
		SegRule[] rules = new SegRule[ruls.length];
		for (int i = 0; ruls != null && i < ruls.length; i++) {
			SegRule sr = new SegRule(ruls[i]);
			rules[i] = sr;
		}
		return rules;
	}
	
	public static class Evaluator {
		SegRule[] segRules;
		SegRule matched;
		int defaultWarning;
		int defaultExpiry;
		SegmentRepository segRepo;
		IServerContext serverContext;

		// true if the rule's segment is the user's parent segment or one of its ancestors
		private boolean matchSegment(SegRule sr, IUser user) {
			// Users with no parent segment never match any rule, so they always get the policy
			// defaults.
			if (user.getParentUUID() == null) return false;
			
			String uuid = user.getParentUUID();
			if (sr.segUUID.equals(uuid)) return true;
			
			ISegment parent = null;
			// Each pass looks up the current segment and compares its parent UUID. Example: a user
			// in C, where C's parent is B and B's parent is A, matches a rule for A on the second
			// lookup. The walk stops when a segment is not found or has no parent.
			while (uuid != null) {
				parent = segRepo.findSegmentByUUID(serverContext.getServerSession(), uuid, false);
				if (parent == null) break;
				uuid = parent.getParentUUID();
				if (sr.segUUID.equals(uuid)) return true;
			}
			return false;
		}

		/**
		 * @see #Evaluator(IServerContext, IPasswordExpiryPolicy, IUser)
		 * @param rule
		 * @param session
		 */
		private Evaluator(IServerContext serverContext, IPasswordExpiryPolicy rule, ISession session) {
			this(serverContext, rule, session.getUser());
		}

		/**
		 * 
		 * @param rule
		 * @param user the user whose segments are matched against the segment rules
		 */
		public Evaluator(IServerContext serverContext, IPasswordExpiryPolicy rule, IUser user) {
			this.serverContext = serverContext;
			segRepo = SegmentRepository.newInstance(serverContext);
			segRules = parseSegRules(rule);
			// The first matching rule in text order wins. A rule for an ancestor listed before a
			// rule for a nearer segment therefore takes precedence over it.
			for (int i = 0; i < segRules.length; i ++) {
				if (matchSegment(segRules[i], user)) {
					matched = segRules[i];
					break;
				}
			}
			// The defaults are read even when a rule matched, but they are returned only when
			// matched is null.
			defaultExpiry = rule.getAttributeIntegerValueWithDefault(ATTR_passwordExpiryDays);
			defaultWarning = rule.getAttributeIntegerValueWithDefault(ATTR_passwordWarningDays);
		}
		
		public int getPasswordExpiryDays() {
			// A matched rule overrides both values, including a 0 that turns expiry or warnings
			// off for that segment.
			return matched != null ? matched.expiry : defaultExpiry;
		}
		
		public int getPasswordWarningDays() {
			return matched != null ? matched.warning : defaultWarning;
		}
	}
	
	private static Logger logger = Logger.getLogger(PasswordExpiryPolicyHandler.class);
	
	@Override
	public void initialize(IServerContext serverContext, IBaseObject module) {
		this.serverContext = serverContext;
		this.module = module;
	}

	@Override
	public EvalResult evaluate(IPasswordExpiryPolicy rule, ILoginModule lm, ISession session, Map params) throws QueryException {
		// Either a session or a params map holding "user" must be supplied, because the user's
		// login account is read right after.
		IUser user = null;
		if (session != null) user = session.getUser();
		else {
			user = (IUser) params.get("user");
		}
		ILoginAccount ac = user.getLoginAccount(lm);
		EvalResult rs = new EvalResult();
		// The session constructor only takes session.getUser(), so both branches match segments
		// for the same user.
		Evaluator eval = session != null ? new Evaluator(serverContext, rule, session) : new Evaluator(serverContext, rule, user);
		
		
		// if n in days = 0 or n < 0, then no expiry
		int n = eval.getPasswordExpiryDays();
		GregorianCalendar pwdExpires = null;
		
		Date now = new Date();
		Date lastchg = ac.getLastPasswordChanged();
		logger.trace("passwordExpiryDays=" + n + " lastPwdChg=" + lastchg);
		// Example: a password last changed on day D with n = 30 expires on D+30; evaluating after
		// that time sets forceChangePassword.
		if (n > 0) {
			pwdExpires = new GregorianCalendar();
			if (lastchg == null) {
				// no last password change recorded: expiry is set one second from now
				pwdExpires.setTimeInMillis(now.getTime() + 1000l);
			} else {
				pwdExpires.setTime(lastchg);
				pwdExpires.add(Calendar.DATE, n);
			}
			rs.pwdExpiryTime = pwdExpires.getTime();
			// When no change time is recorded, the expiry lies one second ahead, so this check is
			// false on this call, but any positive warning window below already covers that
			// instant.
			if (now.after(pwdExpires.getTime())) {
				rs.forceChangePassword = true;
				rs.remark = "Password expired: days=" + n;
				if (lastchg != null) {
					rs.remark += ", lastchg=" + lastchg;
				}
			}
		}
		
		n = eval.getPasswordWarningDays();
		// Runs only when an expiry date was computed. Example: expiry on day 30 with 5 warning
		// days opens the window on day 25, and from then on pwdExpiryWarning holds the expiry
		// time; its remark replaces any expired remark set above.
		if (n > 0 && pwdExpires != null) {
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(pwdExpires.getTime());
			c.add(Calendar.DATE, -n);
			if (c.getTime().before(now)) {
				rs.pwdExpiryWarning = pwdExpires.getTime();
				rs.remark = "Password warning: days=" + n + ", expiry=" + rs.pwdExpiryWarning;
			}
		}
		// Login is never refused here; expiry is reported only through forceChangePassword,
		// pwdExpiryWarning and the remark.
		rs.allowed = true;
		return rs;
	}

}
