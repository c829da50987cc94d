/*
 * Applies a login policy's attribute settings at each stage of authentication and password
 * handling. The public evaluate methods for session login and for bare password verification each
 * hand off to one shared private routine per stage (before, after success, after failure). The
 * verify-password paths pass a null session, so checks that need a session are skipped. Before
 * authentication the code checks the client address and the account's start time, end time and
 * status; after failures it counts bad logins and then either disables the account or delays its
 * start time; after success it resets the count. The change-password hooks record counter and
 * status changes on the returned result object instead of editing the user, and initialize must
 * run before the shared routines, which use the stored server context.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.dto.AttributeConstant;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.QueryUtil;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

import socks.InetRange;

/**
 * Standard login policy handler.
 * If the policy has set loginCheckAccountStatus to true, the login account's
 * startTime, endTime and status are checked before authentication.
 */
public class BasicLoginPolicy implements ILoginPolicyHandler,
    ILoginPolicyHandler.VerifyPasswordHandler,
    ILoginPolicyHandler.ResetPasswordWithoutForceChangePassword,
    ILoginPolicyHandler.EnableAccountWithoutResetPassword,
    ILoginPolicyHandler.EvaluateOnChangePassword
{
  static Logger logger = Logger.getLogger(BasicLoginPolicy.class);
  /**
   * Names under which the policy stores its settings; the same strings name the definitions below,
   * so changing one here changes which policy attribute is read.
   */
  public static final String ATTR_loginLocationRestriction="loginLocationRestriction";
  public static final String ATTR_loginTimeRestriction="loginTimeRestriction";
  public static final String ATTR_loginCheckAccountStatus="loginCheckAccountStatus";
  public static final String ATTR_loginCheckMaxBadLoginCount="loginCheckMaxBadLoginCount";
  public static final String ATTR_includePasswordInChangeAndResetEvent="includePwdInChgRstPwdEvent";
  public static final String ATTR_enableAutoUnlockByTime="enableAutoUnlockByTime";
  public static final String ATTR_autoUnlockTimeDuration="autoUnlockTimeDuration";

  /**
   * The location restriction is a multi-value list of address entries, each added to an InetRange
   * in evaluateBeforeAuthen.
   */
  public static final AttributeDefinition DEF_loginLocationRestriction=new AttributeDefinition(
      ATTR_loginLocationRestriction,AttributeTO.DataType.MULTISTRING,AttributeTO.EncryptionFlag.NO,false);
  public static final AttributeDefinition DEF_loginTimeRestriction=new AttributeDefinition( 
      ATTR_loginTimeRestriction,AttributeTO.DataType.MULTISTRING,AttributeTO.EncryptionFlag.NO,false);
  public static final AttributeDefinition DEF_loginCheckAccountStatus=new AttributeDefinition( 
      ATTR_loginCheckAccountStatus,AttributeTO.DataType.BOOLEAN,AttributeTO.EncryptionFlag.NO,false) 
      .setDefaultValue(Boolean.TRUE);
  /**
   * Default of 3; every method here treats a value of 0 or less as switching off bad-login
   * counting, disabling and the change-password limits.
   */
  public static final AttributeDefinition DEF_loginCheckMaxBadLoginCount=new AttributeDefinition( 
      ATTR_loginCheckMaxBadLoginCount,AttributeTO.DataType.INTEGER,AttributeTO.EncryptionFlag.NO,false) 
      .setDefaultValue(3);
  public static final AttributeDefinition DEF_allowResetPasswordWithoutForceChangePassword=new AttributeDefinition( 
      "allowResetPwdWithoutForceChgPwd",AttributeTO.DataType.BOOLEAN,AttributeTO.EncryptionFlag.NO,false) 
      .setDefaultValue(Boolean.FALSE);
  public static final AttributeDefinition DEF_allowEnableAccountWithoutResetPassword=new AttributeDefinition( 
      "allowEnableAcctWithoutResetPwd",AttributeTO.DataType.BOOLEAN,AttributeTO.EncryptionFlag.NO,false) 
      .setDefaultValue(Boolean.FALSE);
  public static final AttributeDefinition DEF_allowChangePasswordWithoutVerifyingPassword=new AttributeDefinition( 
      "allowChangePwdWithoutVerifyingPwd",AttributeTO.DataType.BOOLEAN,AttributeTO.EncryptionFlag.NO,false) 
      .setDefaultValue(Boolean.FALSE);
  public static final AttributeDefinition DEF_includePasswordInChangeAndResetEvent=new AttributeDefinition( 
      ATTR_includePasswordInChangeAndResetEvent,AttributeTO.DataType.BOOLEAN,AttributeTO.EncryptionFlag.NO,false) 
      .setDefaultValue(Boolean.FALSE);
  public static final AttributeDefinition DEF_enableAutoUnlockByTime=new AttributeDefinition( 
      ATTR_enableAutoUnlockByTime,AttributeTO.DataType.BOOLEAN,AttributeTO.EncryptionFlag.NO,false) 
      .setDefaultValue(Boolean.FALSE);
  /**
   * Duration in minutes, declared with floor 1 and ceiling 1440 (24*60, one day).
   * implementAutoUnlockByTimeDuration multiplies it by 60*1000 in int arithmetic; 1440 gives
   * 86,400,000 ms, well inside int range.
   */
  public static final AttributeDefinition DEF_autoUnlockTimeDuration=new AttributeDefinition( 
      ATTR_autoUnlockTimeDuration,AttributeTO.DataType.INTEGER,AttributeTO.EncryptionFlag.NO,false) 
       .setDefaultValue(30).setFloor(1).setCeiling(24*60);
  /**
   * Turns the flag constant's int values into strings for setChoiceList; an empty input yields an
   * empty array.
   */
  private static String[] toStrings(int [] oo){
    String[] s=new String[oo.length];
    for (int i = 0; i < oo.length; i++) {
      s[i]=String.valueOf(oo[i]);
    }
    return s;
  }
  /**
   * Picks the counter the change-password hooks use: 1 means the account's login bad count, 2 the
   * separate change-password count, and any other value, including the default 0, makes them
   * neither check nor update a counter.
   */
  public static final AttributeDefinition DEF_changePasswordBadLoginCountFlag=new AttributeDefinition( 
      "changePasswordBadLoginCountFlag",AttributeTO.DataType.INTEGER,AttributeTO.EncryptionFlag.NO,false) 
      .setDefaultValue(0)
      .setChoiceList(toStrings(AttributeConstant.LoginPolicy.ChangePasswordBadLoginCountFlag.values()));
  /**
   * Must stay after the DEF_ fields, because static initializers run in textual order and moving
   * it above them would fill the array with nulls.
   */
  public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS=
  {  	
    DEF_loginLocationRestriction,
    DEF_loginCheckAccountStatus,
    DEF_loginCheckMaxBadLoginCount,
    DEF_allowResetPasswordWithoutForceChangePassword,
    DEF_allowEnableAccountWithoutResetPassword,
    DEF_changePasswordBadLoginCountFlag,
    DEF_includePasswordInChangeAndResetEvent,
    DEF_enableAutoUnlockByTime,
    DEF_autoUnlockTimeDuration,
  };
  /**
   * Built once from the array at class load; both getters below hand out these shared static
   * objects directly.
   */
  public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP=
      AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

  

  @Override
  public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
    return ATTRIBUTE_DEFINITIONS_MAP;
  }

  @Override
  public IAttributeDefinition[] getAttributeDefinitions() {
    return ATTRIBUTE_DEFINITIONS;
  }

  /**
   * Set by initialize; the shared routines take the update service and server session from it, so
   * initialize must come before any evaluation.
   */
  private IServerContext serverContext;
  @Override
  public void initialize(IServerContext ctx, IBaseObject mod) {
    this.serverContext=ctx;
  }

  @Override
  public ILoginPolicyHandler.EvalResult evaluateBeforeLogin(ILoginPolicy rule, 
      ISession session, ILoginModule mod, String userId, String password, Map<String, String> params) 
    throws QueryException
  {
    // Prefers the user cached on the session and loads the full object by UUID only when none is
    // cached. A user that is still null is logged and passed on, which leaves only the location
    // check able to deny.
    IUser user=session.getUser();
    if(user==null){
      // lazy loading
      user=(IUser)QueryUtil.getCompleteObject(session.getUserUUID());
    }
    if(user==null) {
      logger.warn("user=null, session.userUUID="+session.getUserUUID()+", params.userUUID="+params.get("userUUID"));
    }
    return evaluateBeforeAuthen(rule, session, user, mod, userId, password, params);
  }
  
  @Override
  public ILoginPolicyHandler.EvalResult evaluateBeforeVerifyPassword(ILoginPolicy rule, 
      IUser user, ILoginModule mod, String userId, String password, Map<String, String> params) 
    throws QueryException
  {
    // A null session skips the location restriction, which needs the session's login address.
    return evaluateBeforeAuthen(rule, null, user, mod, userId, password, params);
  }
  
  private ILoginPolicyHandler.EvalResult evaluateBeforeAuthen(ILoginPolicy rule, 
      ISession userSession, IUser user, ILoginModule mod, String userId, String password, Map<String, String> params) 
    throws QueryException
  {
    serverContext.getQueryService();
    EvalResult rs=new EvalResult();
    if(logger.isTraceEnabled())
      logger.trace(" ----------- evaluate rule "+ rule.getId() +" chkstat "+rule.getAttributeBooleanValueWithDefault(ATTR_loginCheckAccountStatus));
    // ac is null when there is no user or no account for this module; the start, end and status
    // checks are then skipped.
    ILoginAccount ac=user!=null?user.getLoginAccount(mod):null;
      
    String[] ipRestricts=rule.getAttributeStringMultiValuesWithDefault(ATTR_loginLocationRestriction);
    if(ipRestricts!=null && ipRestricts.length>0 && userSession!=null){
      InetRange range=new InetRange();
      range.add("localhost");
      range.add("127.0.0.1");
      for(int i=0;i<ipRestricts.length;i++)
        range.add(ipRestricts[i]);
      if(userSession.getLoginLocation()==null){
        logger.warn("Session remote addr not set - unable to check location restriction");
      }else{
        if(!range.contains(userSession.getLoginLocation())){
          // Returning here skips rs.allowed=true at the end, so this denial carries a remark but
          // no reason class.
          rs.remark="Login location not allowed for "+userSession.getLoginLocation();
          return rs;
        }
      }
    }


    if(ac!=null) {
      // A start time in the future or an end time in the past denies, and a null time sets no
      // limit. Example: a start time one hour after now makes d.after(now) true, and the remark
      // records both dates.
      if(rule.getAttributeBooleanValueWithDefault(ATTR_loginCheckAccountStatus)){
        Date now=new Date();
        Date d=ac.getStartTime();
        logger.debug(" ----------- evaluate rule "+ rule.getId() +", start "+d);
        if(d!=null && d.after(now)){
          rs.remark="StartTime "+d + " > now "+ now;
          return rs;
        }
        d=ac.getEndTime();
        logger.debug(" ----------- evaluate rule "+ rule.getId() +", end "+d);
        if(d!=null && d.before(now)){
          rs.remark="EndTime "+d + " < now "+ now;
          return rs;
        }
      }
      
      // A null status passes; any other status than Activated denies, with the reason set to the
      // class name of AccountNotEnabled.
      if(rule.getAttributeBooleanValueWithDefault(ATTR_loginCheckAccountStatus)){
        EnumConstant.ObjectStatus s=ac.getStatus();
        if(logger.isTraceEnabled())
          logger.trace(" ----------- evaluate rule "+ rule.getId() +", stat "+s);
        if(s!=null && !s.equals(EnumConstant.ObjectStatus.Activated)) {                       
          rs.remark="status: "+s.name()+", loginModule="+ac.getLoginModuleId();
          rs.reason=AuthenticationException.AccountNotEnabled.class.getName();
          return rs;
        }
      }
    }

    // Reached only when no check above denied.
    rs.allowed=true;
    return rs;
    
  }

  @Override
  public ILoginPolicyHandler.EvalResult evaluateAfterLoginSucceeded(ILoginPolicy rule, 
      ISession session, ILoginModule mod,
      String userId, String password, Map<String, String> params) throws QueryException 
  {
    // Unlike evaluateBeforeLogin, there is no lazy load here; with a null user the shared routine
    // skips the reset.
    IUser user=session.getUser();
    if(user==null) {
      logger.warn("user=null, session.userUUID="+session.getUserUUID()+", params.userUUID="+params.get("userUUID"));
    }
    return evaluateAfterAuthenSucceeded(rule, session, user, mod, userId,password, params);
  }

  @Override
  public ILoginPolicyHandler.EvalResult evaluateAfterVerifyPasswordSucceeded(ILoginPolicy rule, 
      IUser user, ILoginModule mod,
      String userId, String password, Map<String, String> params) throws QueryException 
  {
    // With a null session there is no cached user to clear after the reset is saved.
    return evaluateAfterAuthenSucceeded(rule, null, user, mod, userId,password, params);
  }

  private ILoginPolicyHandler.EvalResult evaluateAfterAuthenSucceeded(ILoginPolicy rule, 
      ISession userSession, IUser user, ILoginModule mod,
      String userId, String password, Map<String, String> params) throws QueryException 
  {
    serverContext.getQueryService();
    IUpdateService us=serverContext.getUpdateService();
    IEditableUser user2;
    EvalResult rs=new EvalResult();
    // The reset runs only when counting is on (max > 0); otherwise a nonzero count is left as it
    // is.
    int maxBadLogin=rule.getAttributeIntegerValueWithDefault(ATTR_loginCheckMaxBadLoginCount);
    if(maxBadLogin>0 && user!=null){
      ILoginAccount a=user.getLoginAccount(mod);
      // a is null when the user has no login account for this module. The save and the
      // cache clear happen only when there is a count to reset.
      if(a!=null && a.getBadLoginCount()>0) {
        // The user is opened for editing under the server session, the count is set to 0 and the
        // login accounts are saved; clearing the session's cached user drops the copy read before
        // the save.
        user2=(IEditableUser)us.edit(serverContext.getServerSession(), user, null);
        user2.setLoginAccountBadLoginCount(mod, 0);
        ((User)user2).saveLoginAccounts();
        if(userSession!=null)
          ((Session)userSession).clearCachedUser();
        logger.info("Reset bad login account to 0 from "+ a.getBadLoginCount());
      }
    }
    logger.trace("evalAfterLoginSuccess: maxBadLogin="+maxBadLogin);
    rs.allowed=true;
    return rs;
  }

  @Override
  public ILoginPolicyHandler.EvalResult evaluateAfterLoginFailed(AuthenticationException e, 
      ILoginPolicy rule, ISession session, ILoginModule mod, String userId, String password, 
      Map<String, String> params)  throws QueryException
  {
    // Passes the session user as is; the shared routine allows a null user without counting
    // anything.
    IUser user=session.getUser();
    return evaluateAfterAuthenFailed(e, rule, session, user, mod, userId, password, params);
  }

  @Override
  public ILoginPolicyHandler.EvalResult evaluateAfterVerifyPasswordFailed(AuthenticationException e, 
      ILoginPolicy rule, IUser user, ILoginModule mod, String userId, String password, 
      Map<String, String> params)  throws QueryException
  {
    return evaluateAfterAuthenFailed(e, rule, null, user, mod, userId, password, params);
  }

  private ILoginPolicyHandler.EvalResult evaluateAfterAuthenFailed(AuthenticationException e, 
      ILoginPolicy rule, ISession userSession, IUser user, ILoginModule mod, String userId, String password, 
      Map<String, String> params)  throws QueryException
  {
    EvalResult rs=new EvalResult();
    // Without a user there is no account to count against, so the failure is allowed and nothing
    // is written.
    if(user==null){
      logger.debug("evaluateAfterLoginFailed: no action for null user");
      rs.allowed=true;
      return rs;
    }
    serverContext.getQueryService();
    IUpdateService us=serverContext.getUpdateService();
    IEditableUser user2;
    // The count is read before this failure is added. The helpers increment their own copies, so
    // badLoginCount here keeps the value from before this failure.
    ILoginAccount ac=user.getLoginAccount(mod);
    int badLoginCount=ac.getBadLoginCount();
    int maxBadLogin=rule.getAttributeIntegerValueWithDefault(ATTR_loginCheckMaxBadLoginCount);
    logger.debug("badLoginCount="+badLoginCount+", maxBadLogin="+maxBadLogin+", e="+e.getClass());
    // Editing starts even when no change follows; nothing is saved unless a helper reports
    // modifications.
    user2=(IEditableUser) us.edit(serverContext.getServerSession(), user, null);
    // make the user to be editable, including modifying login accounts
    // auto unlock resets the bad login count and delays the account start time for a set duration
    int modifications=0;
    // Auto unlock and disabling are alternatives: with auto unlock on, reaching the max resets the
    // count and moves the start time instead of setting Disabled.
    boolean autoUnlockByTimeIsEnabled= rule.getAttributeBooleanValueWithDefault(ATTR_enableAutoUnlockByTime);
    int autoUnlockTimeDuration=rule.getAttributeIntegerValueWithDefault(ATTR_autoUnlockTimeDuration);
    if(autoUnlockByTimeIsEnabled){
      modifications=implementAutoUnlockByTimeDuration(e, ac, maxBadLogin, badLoginCount, modifications, user2, mod, autoUnlockTimeDuration);
    }else {
      modifications=implementIncrementBadLogin(e, ac, maxBadLogin, badLoginCount, modifications, user2, mod);  
    }
    // The helpers only stage changes on user2 and return a running total, so the increment and the
    // lock are written in one save.
    if (modifications > 0) { // save only once
        ((User) user2).saveLoginAccounts();
        if (userSession != null)
          ((Session) userSession).clearCachedUser();
      }


    logger.trace("evalAfterLoginFailed: maxBadLogin="+maxBadLogin);
    
    // Uses the count from before this failure, so the denial comes on the attempt after the one
    // that reached the max. Example without auto unlock, max 3: failures arriving with counts 0, 1
    // and 2 are allowed, and the third disables the account. A failure arriving with count 3
    // returns DeniedByPolicyMaxFailedAttemptsReached, but only when the account status check is
    // on.
    if(maxBadLogin>0 && badLoginCount==maxBadLogin && 
        rule.getAttributeBooleanValueWithDefault(ATTR_loginCheckAccountStatus)){
      rs.reason=AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached.class.getName();
      rs.allowed=false;
      rs.badLoginCount=badLoginCount;
      return rs;
    }
    rs.allowed=true;
    return rs;
  }  
  @Override
  public ILoginPolicyHandler.EvalResult evaluateBeforeResetPassword(
      ILoginPolicy policy, ILoginModule loginModule,
      IUser user, Map<String, String> params) throws AuthenticationException {
    EvalResult rs=new EvalResult();
    // Allowed only when this flag is true (default false); otherwise the result denies with an
    // empty reason.
    if (policy.getAttributeBooleanValueWithDefault(DEF_allowResetPasswordWithoutForceChangePassword.getName())) {
      rs.allowed = true;
    } else {
      rs.allowed = false;
      rs.reason="";
    }
    return rs;
  }  
  
  @Override
  public ILoginPolicyHandler.EvalResult evaluateBeforeEnableAccount(
      ILoginPolicy policy, ILoginModule loginModule, IUser user,
      ILoginAccount acct, Map<String, String> params) throws AuthenticationException {
    EvalResult rs=new EvalResult();
    // Follows the same pattern with the enable-account flag; a denial carries a fixed message.
    if (policy.getAttributeBooleanValueWithDefault(DEF_allowEnableAccountWithoutResetPassword.getName())) {
      rs.allowed = true;
    } else {
      rs.allowed = false;
      rs.reason = "Policy does not allow enabling account without resetting password";
    }
    return rs;
  }
  
  @Override
  public ILoginPolicyHandler.EvalResultWithoutSideEffects evaluateBeforeChangePassword(
      ILoginPolicy policy, ILoginModule loginModule, IUser user,
      ILoginAccount acct, Map<String, String> params) throws AuthenticationException {
    // Starts allowed; only a chosen counter at or above a positive max denies. Example with flag 1
    // and max 3: an account bad count of 3 denies, and 2 allows.
    EvalResultWithoutSideEffects rs=new EvalResultWithoutSideEffects();
    rs.allowed =true;
    
    // perform max bad login check for change password
    
    int badLoginFlag=policy.getAttributeIntegerValueWithDefault(DEF_changePasswordBadLoginCountFlag.getName());
    // The limit is the same attribute that caps login failures, so both counters share one max.
    int badMax=policy.getAttributeIntegerValueWithDefault(DEF_loginCheckMaxBadLoginCount.getName());
    if(badLoginFlag==1){
      // account bad login count
      if(badMax>0 && acct.getBadLoginCount()>=badMax) rs.allowed=false;
    }
    else if(badLoginFlag==2){
      // ch pwd bad login count
      if(badMax>0 && acct.getBadLoginCountForChangePwd()>=badMax) rs.allowed=false;
    }
    
    return rs;
  }
  
  @Override
  public ILoginPolicyHandler.EvalResultWithoutSideEffects evaluateAfterChangePasswordSucceeded(
      ILoginPolicy policy, ILoginModule loginModule, IUser user,
      ILoginAccount acct, Map<String, String> params) throws AuthenticationException {
    // Changes are staged on rs, not on acct, and a counter already at 0 is not touched.
    EvalResultWithoutSideEffects rs=new EvalResultWithoutSideEffects();
    
    // clear the bad login count selected by the policy flag

    int badLoginFlag=policy.getAttributeIntegerValueWithDefault(DEF_changePasswordBadLoginCountFlag.getName());
    if(badLoginFlag==2){
      if(acct.getBadLoginCountForChangePwd() > 0) 
        rs.setLoginAccountBadLoginCountForChgPwd(0);
    } else
      if(badLoginFlag==1){
        if(acct.getBadLoginCount() > 0)
          rs.setLoginAccountBadLoginCount(0);
      } 
    
    return rs;
  }
  
  @Override
  public ILoginPolicyHandler.EvalResultWithoutSideEffects evaluateAfterChangePasswordFailed(
      ILoginPolicy policy, ILoginModule loginModule, IUser user,
      ILoginAccount acct, AuthenticationException exc, Map<String, String> params) 
      throws AuthenticationException {
    EvalResultWithoutSideEffects rs=new EvalResultWithoutSideEffects();
    // Only a failed verification counts; other failures return an empty result with no counter or
    // status change.
    if(!(exc instanceof AuthenticationException.VerificationFailed)) return rs;
    
    int badMax=policy.getAttributeIntegerValueWithDefault(DEF_loginCheckMaxBadLoginCount.getName());
    int badLoginFlag=policy.getAttributeIntegerValueWithDefault(DEF_changePasswordBadLoginCountFlag.getName());
    // Both counters are read so that the disable check and the exception see both, though only the
    // one chosen by the flag is incremented.
    int c1=acct.getBadLoginCount();
    int c2=acct.getBadLoginCountForChangePwd();
    boolean lastTry=false;
    if(badLoginFlag==1){
      c1++;
      rs.setLoginAccountBadLoginCount(c1);
      // lastTry marks the point where one more failure reaches the max. Example with max 3: the
      // count going from 1 to 2 gives 2 == 3-1, so lastTry is true.
      if(badMax>0 && c1 == badMax-1) lastTry=true;
    } else if(badLoginFlag==2){
      c2++;
      rs.setLoginAccountBadLoginCountForChgPwd(c2);
      if(badMax>0 && c2 == badMax-1) lastTry=true; 
    }
    
    EnumConstant.ObjectStatus status=acct.getStatus();
    // Either counter at or above the max disables the account. With flag 2, an account whose login
    // count has already reached the max is disabled on any failed change-password verification.
    if(badMax>0 && (c1>=badMax || c2>=badMax)){
      status=EnumConstant.ObjectStatus.Disabled;
      rs.setLoginAccountStatus(status, 2); // disable account once either bad login count reaches the max
    }
    
    if(exc instanceof AuthenticationException.VerificationFailed){
      AuthenticationException.VerificationFailed exvf=(AuthenticationException.VerificationFailed)exc;
      // The exception carries the new counts and the lastTry flag back to whoever holds it.
      exvf.setLastTry(lastTry);
      exvf.setBadLoginCount(c1);
      exvf.setBadLoginCountForChgPwd(c2);
    }
    
    // status shows Disabled when it was just set, and otherwise the account's current status,
    // which may be null.
    logger.info("badLoginCountFlag="+badLoginFlag+" maxBadLogins="+badMax+" badLoginCount="+c1+" badLoginCountForChgPwd="+c2+" status="+(status!=null?status.name():null));
    
    return rs;
    
  }

  public boolean includePasswordInChangeResetEvent(ILoginPolicy policy) {
    
    // Reads the flag, which is false by default per its definition.
    return policy.getAttributeBooleanValueWithDefault(ATTR_includePasswordInChangeAndResetEvent);
  }
  
  private static final GenericRepository gr = new GenericRepository();
  /**
   * Returns modifications plus the number of changes staged: one for counting the failure and one
   * more for disabling. With max 0 or less nothing happens. Example with max 3 and a prior count
   * of 2: the count becomes 3, lastTry stays unset because 3-3 is 0, the account is disabled, and
   * the result is modifications+2.
   */
  private int implementIncrementBadLogin(AuthenticationException e, ILoginAccount ac, int maxBadLogin, int badLoginCount, 
      int modifications,IEditableUser editableUser, ILoginModule mod){
    if(maxBadLogin>0){
      // Only a verification failure increments. Other exceptions still reach the disable step when
      // the stored count is already at or above the max, which disables the account again and
      // reports another event.
      if (e instanceof AuthenticationException.VerificationFailed) {
        badLoginCount++; // XXX: the badLoginCount is not thread-sync so checking max bad counter is unreliable
        AuthenticationException.VerificationFailed e1 = (AuthenticationException.VerificationFailed) e;
        e1.setBadLoginCount(badLoginCount);
        e1.setBadLoginCountForChgPwd(ac.getBadLoginCountForChangePwd());
        modifications++;
        editableUser.setLoginAccountBadLoginCount(mod, badLoginCount);
        // Set when exactly one failure remains before the max, for example with max 3 and a new
        // count of 2.
        if (maxBadLogin - badLoginCount == 1)
          e1.setLastTry(true);
        logger.info("Incremented bad login count to " + e1.getBadLoginCount() + ",lastTry=" + e1.isLastTry());
      
      }
      
      if (badLoginCount >= maxBadLogin) {
        // The account is taken from the editable user, so the status and change time land on the
        // copy that the caller saves; setLoginAccount writes it back.
        LoginAccount acc = (LoginAccount)editableUser.getLoginAccount(mod);
        acc.setStatus(EnumConstant.ObjectStatus.Disabled);
        acc.setLastStatusChanged(new Date());
        editableUser.setLoginAccount(mod, acc);
        logger.info("Disabled login account for bad login count " + badLoginCount + ">=" + maxBadLogin);
        // The audit event is reported right away through the global server context's event
        // service, before the caller saves the account.
        Event event = AuditUtil.createEventForLoginAccount(serverContext.getServerSession(),
            EnumConstant.EventType.Principal.ModifyLoginAccount, acc,
            editableUser);
        J2seServerContext.getInstance().getEventService().reportEvent(event);
        logger.info("Record bad login into audit table.");
        modifications++;
      }
    } 
    return modifications;
  }

  
  /**
   * Counts failures and sets lastTry exactly like implementIncrementBadLogin, and differs only in
   * what happens at the max.
   */
  private int implementAutoUnlockByTimeDuration(AuthenticationException e, ILoginAccount ac, int maxBadLogin, int badLoginCount, 
      int modifications,IEditableUser editableUser, ILoginModule mod, int autoUnlockTimeDuration  ){
  // Once the bad login count is exceeded, the account start time is pushed forward by the preset
  // duration (in minutes) and the bad login count is reset to 0
      
    if(maxBadLogin>0){
      if (e instanceof AuthenticationException.VerificationFailed) {
        badLoginCount++; // XXX: the badLoginCount is not thread-sync so checking max bad counter is unreliable
        AuthenticationException.VerificationFailed e1 = (AuthenticationException.VerificationFailed) e;
        e1.setBadLoginCount(badLoginCount);
        e1.setBadLoginCountForChgPwd(ac.getBadLoginCountForChangePwd());
        modifications++;
        editableUser.setLoginAccountBadLoginCount(mod, badLoginCount);
        if (maxBadLogin - badLoginCount == 1)
          e1.setLastTry(true);
        logger.info("Incremented bad login count to " + e1.getBadLoginCount() + ",lastTry=" + e1.isLastTry());
      
      }
      
      // At the max the count goes back to 0 and the start time moves forward; evaluateBeforeAuthen
      // then denies by start time until that moment passes, provided the account status check is
      // on. No status change or audit event happens here. Example with a duration of 30: the start
      // time becomes now plus 1,800,000 ms. The 0 is set after the incremented count was stored,
      // and the account is then written back with setLoginAccount.
      if (badLoginCount >= maxBadLogin) {
        LoginAccount acc = (LoginAccount)editableUser.getLoginAccount(mod);
        acc.setBadLoginCount(0);
        long now=System.currentTimeMillis();
        long startTime=now+(autoUnlockTimeDuration*60*1000);
        acc.setStartTime(new Date(startTime));
        editableUser.setLoginAccount(mod, acc);
        modifications++;
        logger.info("Disabled login account for bad login count " + badLoginCount + ">=" + maxBadLogin);
      }
    } 
    return modifications;
  }
}
