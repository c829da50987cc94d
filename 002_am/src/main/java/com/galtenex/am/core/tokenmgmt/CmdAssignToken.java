/*
 * Assigns tokens to a user (the holder) and unassigns tokens from that user, running as one
 * command. initialize reads the parameters, resolves the token store handler and loads the holder.
 * On the first call, execute runs getReadyToExec once, and the state string it returns decides
 * whether execution goes on. getReadyToExec fills the s2_ fields: assignments to add and to
 * remove, the edited tokens and the group moves. For a group spec it picks and reserves a free
 * token through SysAssgUtil. execute then saves the assignments, enforces the token limit, sets
 * token statuses, saves the edited tokens, moves groups, adjusts realm accounts and returns the
 * result fields.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.auth.AuthnRealm;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.ILoginAccount;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.AbstractCommand;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.StaleObjectStateException;
import org.json.JSONObject;

/**
 * This command can assign a set of tokens to a user, and also
 * unassign a set of tokens from the same user.
 * To be used for assigning new tokens and maybe reassigning
 * tokens from one user to another.
 * Parameters:
 *        1. storeId
 *        2. holderUUID (uuid of desired user) 
 *        3. tokensToAssign (list of token UUIDs; an empty entry or a json string {model:..,vendor:..,groupUUID:..} selects a token from a token group for system assignment)
 *        4. tokensToUnassign (list of token UUIDs)
 *        5. tokenStatusAfterAssignment       
 *        6. tokenStatusAfterUnassignment       
 *        7. moveGroupsAfterAssignment (source and target token group uuids for the assigned token(s))
 *        8. moveGroupsAfterUnassignment (source and target token group uuids for the unassigned token(s))
 *        9. realmIdToAssign
 *        10. realmIdToUnassign 
 * 
 * Returns the fields messages, assignedTokenUUIDs, assignedTokenModels and assignedTokenSerialNumbers.
 */
public class CmdAssignToken extends AbstractCommand
{
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(CmdAssignToken.class);

	/**
	 * Stored in the parameter map; initialize reads it once to load the holder, so it has to be
	 * set before initialize runs.
	 */
	public String getHolderUUID() 
	{
		return getParameterAsString("holderUUID");
	}
	public void setHolderUUID(String uuid)
	{
		setParameter("holderUUID",uuid);
	}
	public String getStoreId()
	{
		return getParameterAsString("storeId");
	}
	public void setStoreId(String id)
	{
		setParameter("storeId", id);
	}
	
	/**
	 * Each entry is one of three things: a concrete token UUID, a null or empty entry, or a JSON
	 * group spec accepted by TokenAssignmentSpec.parse. The last two kinds ask for system
	 * assignment from a token group.
	 */
	public String[] getTokensToAssign() 
	{
		return getParameterAsMultiString("tokensToAssign");
	}
	public void setTokensToAssign(String[] uuids)
	{
		setParameter("tokensToAssign",uuids);
	}
	public String[] getTokensToUnssign() 
	{
		return getParameterAsMultiString("tokensToUnassign");
	}
	public void setTokensToUnassign(String[] uuids)
	{
		setParameter("tokensToUnassign",uuids);
	}
	/**
	 * This method is intended for call only when creating a user, adding the token at the same time, and the user is not yet in database.
	 */
	public void setHolderForNewUserNotYetSaved(IUser u)
	{
		// Only a user that is still new is accepted; initialize then keeps this instance instead
		// of querying the holder by UUID, which would not find an unsaved user.
		if (!u.isNew())
			throw new SystemException.JavaRuntimeException("this method should only be called for a new user not yet saved");
		setHolderUUID(u.getUUID());
		s2_holder = u;
	}
	/**
	 * Filled only at the end of a successful execute, from the msgs list.
	 */
	public String[] getMessages()
	{
		return getParameterAsMultiString("messages");
	}
	
	public String getTokenStatusAfterUnassignment() 
	{
		return getParameterAsString("tokenStatusAfterUnassignment");
	}
	public void setTokenStatusAfterUnassignment(String s)
	{
		setParameter("tokenStatusAfterUnassignment",s);
	}
	public String getTokenStatusAfterAssignment() 
	{
		return getParameterAsString("tokenStatusAfterAssignment");
	}
	public void setTokenStatusAfterAssignment(String s)
	{
		setParameter("tokenStatusAfterAssignment",s);
	}

	/**
	 * User Realm id, if !=null, an authn account for this realm is added to the user.
	 */
	public String getRealmIdToAssign() 
	{
		return getParameterAsString("realmIdToAssign");
	}
	public void setRealmIdToAssign(String realmId)
	{
		setParameter("realmIdToAssign",realmId);
	}
	/**
	 * User Realm id, if !=null, the authn account of this realm and the login accounts used only by this realm are removed from the user.
	 */
	public String getRealmIdToUnassign() 
	{
		return getParameterAsString("realmIdToUnassign");
	}
	public void setRealmIdToUnassign(String realmId)
	{
		setParameter("realmIdToUnassign",realmId);
	}
	
	/**
	 * Returns the source and target token group uuids to move the assigned tokens between.
	 */
	public String[] getTokenGroupMovementAfterAssignment()
	{
		return getParameterAsMultiString("moveGroupsAfterAssignment");
	}
	/**
	 * Group ids are resolved to UUIDs now, so a wrong id fails at this call with ObjectNotFound
	 * rather than during execute.
	 */
	public void setTokenGroupMovementAfterAssignment(String srcStoreId, String srcGrpId, String targetStoreId, String targetGrpId)
	{
		setTokenGroupMovementAfterAssignment("moveGroupsAfterAssignment", srcStoreId, srcGrpId, targetStoreId, targetGrpId);
	}
	/**
	 * Builds a two-slot array: index 0 is the source group UUID and index 1 is the target group
	 * UUID, and either slot may stay null. The parameter is written only when at least one group
	 * id is given, so with two null ids the parameter stays unset and no move happens.
	 */
	private void setTokenGroupMovementAfterAssignment(String paramName, String srcStoreId, String srcGrpId, String targetStoreId, String targetGrpId)
	{
		String uuids[] = new String[2];
		if (srcGrpId != null)
		{
			IBaseObject g1 = QueryUtil.getObject(srcStoreId, IPersistenceProvider.SegmentCriterionFlag.NO_CRITERION, srcGrpId, EnumConstant.ObjectClass.TokenGroup, false);
			if (g1 == null)
				throw new QueryException.ObjectNotFound("TokenGroup storeId="+srcStoreId+" id="+srcGrpId);
			uuids[0] = g1.getUUID();
		}
		if (targetGrpId != null)
		{
			IBaseObject g1 = QueryUtil.getObject(targetStoreId, IPersistenceProvider.SegmentCriterionFlag.NO_CRITERION, targetGrpId, EnumConstant.ObjectClass.TokenGroup, false);
			if (g1 == null)
				throw new QueryException.ObjectNotFound("TokenGroup storeId="+targetStoreId+" id="+targetGrpId);
			uuids[1] = g1.getUUID();
		}
		if (srcGrpId != null || targetGrpId != null)
			setParameter(paramName,uuids);
	}
	public String[] getTokenGroupMovementAfterUnassignment()
	{
		return getParameterAsMultiString("moveGroupsAfterUnassignment");
	}
	public void setTokenGroupMovementAfterUnassignment(String srcStoreId, String srcGrpId, String targetStoreId, String targetGrpId)
	{
		// Reuses the same private helper as the assignment variant; only the parameter name
		// differs.
		setTokenGroupMovementAfterAssignment("moveGroupsAfterUnassignment",srcStoreId, srcGrpId, targetStoreId, targetGrpId);
	}

	/**
	 * Applied by execute to every token being assigned; names map to String or Integer values.
	 */
	private HashMap<String,Object> attrsForAssignedTokens = new HashMap<String,Object>();
	private String storeId;
	private String holderUUID;
	private String[] tokensToAssign;
	private String[] tokensToUnassign;
	private Map<String,String> params;
	/**
	 * Store handler for storeId, set in initialize and used for all token reads, edits and saves.
	 */
	private ITokenStoreHandler h;
	/**
	 * VENDOR_EQUALS from params; default vendor for system assignment when the group spec does not
	 * give one.
	 */
	private String vendor;
	/**
	 * Sets an anoymous (not tied to any extension object) attribute to the 
	 * assigned token.
	 * The value must be a Java String or Integer.
	 */
	public void setAttributeForAssignedToken(String name, Object value)
	{
		// The type is checked now so an unsupported value fails here rather than in execute. A
		// null value passes the check and is stored, but checkAndSetAttr later sets nothing for
		// it.
		checkAndSetAttr(null,name,value);
		attrsForAssignedTokens.put(name, value);
	}
	
	/**
	 * With a null token this only validates the type; with a token it also writes the attribute
	 * with the matching data type.
	 */
	private void checkAndSetAttr(Token tok, String name, Object value)
	{
		if (value instanceof String)
		{
			if (tok != null)
				tok.setAttribute(name, value, AttributeTO.DataType.STRING);
		}
		else if (value instanceof Integer)
		{
			if (tok != null)
				tok.setAttribute(name, value, AttributeTO.DataType.INTEGER);
		}
		else
			{
				if (value != null)
					throw new SystemException.JavaRuntimeException("Attribute type not supported: name="+name+", type="+value.getClass().getName());
			}
	}
	
	/**
	 * True only when params holds "simulation" = "true". execute then skips saving assignments,
	 * saving tokens, moving groups and reporting events.
	 */
	private boolean simulation = false;
	/**
	 * Static, so one repository instance is shared by all commands.
	 */
	private static TokenRepository repository = new TokenRepository();
	
	@Override
	protected void initialize()
	{
		// params must be read before vendor and simulation, which are taken from it.
		super.initialize();
		storeId = getStoreId();
		holderUUID = getHolderUUID();
		tokensToAssign = getTokensToAssign();
		tokensToUnassign = getTokensToUnssign();
		params = getParameterAsMap("params");
		vendor = params==null? null: params.get(TokenConsts.TokenSearchKeys.VENDOR_EQUALS.name());
		if (params != null)
			simulation = "true".equals(params.get("simulation"));
		
		// The handler depends on storeId, which was read just above.
		h = TokenRepository.getTokenStoreHandler(storeId);
		
		// A holder set through setHolderForNewUserNotYetSaved is kept while it is still new; in
		// every other case the holder is loaded by UUID.
		if (this.s2_holder == null || !s2_holder.isNew())
			this.s2_holder = (IUser)QueryUtil.getCompleteObject(holderUUID);
		else
			logger.info("user is newly created and not yet saved: "+s2_holder);
		// A missing holder is recorded as a state rather than thrown; execute and
		// checkAuthorization each raise TokenHolderNotFound for it.
		if (s2_holder == null)
			state = S_HOLDER_NOT_FOUND;
	}
	/**
	 * Collected by both getReadyToExec and execute, and returned as the "messages" field.
	 */
	private ArrayList<String> msgs = new ArrayList<String>();
	// all of the following are set up in getReadyToExec():
	private String state = null;
	// constants:
	private static final String S_READY_TO_EXEC = "2_READY_TO_EXEC";
	/**
	 * A negative prefix marks a failure state. The constants are compared by reference (==), so
	 * state must always hold one of these constant instances.
	 */
	private static final String S_HOLDER_NOT_FOUND = "-1_HOLDER_NOT_FOUND";
	private static final String S_NO_TOKEN_FOR_SYSTEM_ASSIGN = "-2_NO_TOKEN_FOR_SYSTEM_ASSIGN";
	private static final String S_CANNOT_UNASSIGN_TOKEN_NOT_ASSIGNED_TO_USER = "-3_CANNOT_UNASSIGN_TOKEN_NOT_ASSIGNED_TO_USER";
	// state: 2_READY_TO_EXEC
	private List<TokenAssignment> s2_assgAdding = new ArrayList<TokenAssignment>();
	/**
	 * Assignments built by getReadyToExec; the holder is set on each, and the token is the edited
	 * copy.
	 */
	private List<TokenAssignment> s2_assgRemoving = new ArrayList<TokenAssignment>();
	/**
	 * Edited tokens keyed by token UUID; every token in this map is saved once in execute's save
	 * loop, unless in simulation.
	 */
	private HashMap<String,Token> s2_tokensToUpdate = new HashMap<String,Token>();
	/**
	 * These four lists hold at most one group UUID each, taken from the movement parameters in
	 * getReadyToExec.
	 */
	private ArrayList<String> s2_moveGroupFromAfterAssg = new ArrayList<String>();
	private ArrayList<String> s2_moveGroupToAfterAssg = new ArrayList<String>();
	private ArrayList<String> s2_moveGroupFromAfterUnassg = new ArrayList<String>();
	private ArrayList<String> s2_moveGroupToAfterUnassg = new ArrayList<String>();
	private IUser s2_holder;
	/**
	 * Supplies the domain attributes and the server session in execute. This is a different object
	 * from the inherited serverContext.
	 */
	private BaseServerContext server = J2seServerContext.getInstance();
	/**
	 * Keeps getReadyToExec to one run per instance, so a repeated execute neither reserves another
	 * token nor appends duplicate assignments.
	 */
	boolean hasCalledReadyToExec = false;
	@Override
	@SuppressWarnings("unchecked")
	public CommandResult execute(ISession session) throws BaseException
	{
		CommandResult cr = new CommandResult();
			try
			{
				// getReadyToExec is skipped when the holder is missing, so that state is reported
				// as TokenHolderNotFound below.
				if (!hasCalledReadyToExec && this.state != S_HOLDER_NOT_FOUND)
				{
					this.state = getReadyToExec();
					hasCalledReadyToExec = true;
				}
				if (this.state == S_HOLDER_NOT_FOUND)
					throw new DataValidationException.TokenHolderNotFound("Token holder not found");
				if (this.state == S_NO_TOKEN_FOR_SYSTEM_ASSIGN)
					throw new DataValidationException.NoTokensAvailable("No more tokens available");
				if (this.state == S_CANNOT_UNASSIGN_TOKEN_NOT_ASSIGNED_TO_USER)
					throw new DataValidationException.CannotUnassignTokenNotAssignedToUser("Cannot unassign - token not assigned to user");
				// Catches any state left that is not ready, including a null state.
				if (this.state != S_READY_TO_EXEC)
					throw new SystemException.JavaRuntimeException("Command not ready for execution; state="+state);
	
				if (s2_holder.getId().equals("rollback"))
					throw new SystemException.JavaRuntimeException("Simulate rollback for userId=rollback");
				
				// The Challenge collects the result attributes and is also returned as the
				// "response" field.
				Challenge c = new Challenge();
				cr.setField("response", c);
				if (simulation)
				{
					c.setMessage("simulation mode, no exec lah");
					cr.setField("simulation","not executed");
				}
				
				final IServerContext cx = serverContext;

				// collect the uuids of tokens to unassign
				// this second set serves to check that all these tokens has zero assignment later on
				// after the unassignment update script
				HashSet<String> tokensToSetStatusUnassigned = new HashSet<String>();
				// The set removes duplicate UUIDs, so each unassigned token is checked and edited
				// only once after the assignment update has run.
				if (tokensToUnassign != null)
				{
					for (String uuid:tokensToUnassign)
					{
						tokensToSetStatusUnassigned.add(uuid);
					}
				}
				
				// call update script
				if (!simulation)
					h.saveTokenAssignments(session, s2_assgAdding, s2_assgRemoving, params);

				// The count is taken after saveTokenAssignments, so it includes the new
				// assignments. Example with a limit of 2: a user with 2 tokens who gets 1 more has
				// 3 listed, giving count 2; 2 <= 2, so the call throws. A user with 1 token who
				// gets 1 more has 2 listed, giving count 1, so it passes.
				if (s2_assgAdding.size() > 0)
				{
					//check token number only for assigning token
					List<String> uuids = new ArrayList<String>();
					uuids.add(s2_holder.getUUID());
					List<String> listTokens = repository.findTokenUUIDByUserUUID(server.getServerSession(), uuids, params);
					// A value of 0 or less turns the limit check off.
					int maxTokenAssign = server.getDomain().getAttributeIntegerValueWithDefault("NumberOfAssignableTokensToUser");
					int countTokens = listTokens.size()-1;
					if ((maxTokenAssign > 0) && (maxTokenAssign <= countTokens))
						throw new DataValidationException.TokenAlreadyAssigned("Unable to assign, maximum assignable token(s) to user is " + maxTokenAssign + ". User's tokens have reached limit.");
				}
				// The parameter wins over the domain attribute; if both are null, the value
				// becomes "DefaultValue" inside the loop.
				String unassignedTokenStatus = getTokenStatusAfterUnassignment();
				if (unassignedTokenStatus == null)
				{
					unassignedTokenStatus = server.getDomain().getAttributeStringValueWithDefault("TokenStatusAfterTokenUnassign");
				}
				for (String uuid:tokensToSetStatusUnassigned)
				{
					/*
					 * make sure the token really has no more assignment
					 * after the above update script is run
					 */
					List<TokenAssignment> ass = 
						h.findTokenAssignmentByToken(cx.getServerSession(), uuid, null);
					// Only a token with no assignment left gets the unassigned status; a token
					// still held by another user keeps its status.
					if (ass.size()==0)
					{
						// The s2_tokensToUpdate map is handed over; the save loop below writes
						// every token in that map.
						Token tok = GenericTokenService.editToken(session, h, uuid, false, s2_tokensToUpdate);
						if (tok != null)
						{
							EnumConstant.ObjectStatus oldStatus = tok.getStatus();
							// Three cases: "NoChange" keeps the status, "DefaultValue" asks the
							// domain attribute, and any other value must name an ObjectStatus
							// constant.
							if (unassignedTokenStatus==null )unassignedTokenStatus = "DefaultValue";
							// "NoChange" may appear in the tokenStatusAfterUnassignment param or the domain attribute
							if (unassignedTokenStatus.equals("NoChange"))
							{
								// status of the unassigned token unchanged in this case
								tok.setStatus(tok.getStatus());

							} else if (unassignedTokenStatus.equals("DefaultValue"))
							{
								// The variable is overwritten here, so later iterations use the
								// domain value directly. Example: the domain says "Inactive", so
								// the first token takes this branch and the next tokens take the
								// generic branch with "Inactive".
								unassignedTokenStatus = server.getDomain().getAttributeStringValueWithDefault("TokenStatusAfterTokenUnassign");
								// status of the unassigned token unchanged if the domain attribute is "NoChange"
								if (!"NoChange".equals(unassignedTokenStatus))
									tok.setStatus(EnumConstant.ObjectStatus.valueOf(unassignedTokenStatus));
	
							} else // this branch includes the generic case of setting status after the tokenStatusAfterUnassignment param
								tok.setStatus(EnumConstant.ObjectStatus.valueOf(unassignedTokenStatus));
							// One message is added per token that has lost its last assignment.
							msgs.add("Token "+tok.getUUID()+' '+tok.getSerialNum()+" has no more assignment; status set to "+tok.getStatus());
							// check if status is indeed changed
							if (oldStatus != tok.getStatus())
							// add status history
							tok.addStatusHistory(oldStatus, tok.getStatus(), session.getUserUUID(), 2, params == null ? null : params.get("remark"));
							// Clearing the last-holder field lets system assignment choose this
							// token again, because getReadyToExec skips tokens where that field is
							// set.
							SysAssgUtil.setLastHolderUUID(tok, null);
						}
					}
				}
				
				// attributes and status of the assigned tokens
				String tokenStatusAfterAss = getTokenStatusAfterAssignment();
				// Same lookup order as for unassignment: the parameter first, then the domain
				// attribute.
				if (tokenStatusAfterAss == null)
				{
					tokenStatusAfterAss = server.getDomain().getAttributeStringValueWithDefault("TokenStatusAfterTokenAssign");
				}
				
				for (TokenAssignment ta: s2_assgAdding)
				{
					// A token is edited only when there are attributes to set or a status to
					// apply.
					if (attrsForAssignedTokens.size() > 0 || tokenStatusAfterAss != null)
					{
						Token tok = GenericTokenService.editToken(session, h, ta.getToken().getUUID(), false, this.s2_tokensToUpdate);
						for (String name : attrsForAssignedTokens.keySet())
						{
							checkAndSetAttr(tok,name,attrsForAssignedTokens.get(name));
						}
						if (tokenStatusAfterAss != null)
						{
							// Overwritten once, as in the unassignment loop, so later tokens use
							// the domain value directly.
							if (tokenStatusAfterAss.equals("DefaultValue"))
							{
								tokenStatusAfterAss = server.getDomain().getAttributeStringValueWithDefault("TokenStatusAfterTokenAssign");
							}
							// With "NoChange" each token keeps its own current status.
							if (!tokenStatusAfterAss.equals("NoChange"))
								tok.setStatus(EnumConstant.ObjectStatus.valueOf(tokenStatusAfterAss));
						}
					}
				}
				
				// Saves the tokens edited here and those edited in getReadyToExec (start and end
				// times, unassigned tokens) one at a time; a concurrent change surfaces as
				// ObjectHasBeenModified.
				if (s2_tokensToUpdate.size() > 0)
				{
					for (Token token: s2_tokensToUpdate.values())
					{
						if (!simulation)
						{
							// concurrency exceptions are left to propagate
							logger.debug("before saving token ver="+token.getVersion());
							SysAssgUtil.saveTokenWithConcurrencyCheck(h, session, token);
							logger.debug("after save tok ver="+token.getVersion());
						}
					}
				}
				
				// Runs only when tokens were assigned and a source or target group was given; the
				// repository takes the target list before the source list.
				if (s2_assgAdding.size() > 0 && s2_moveGroupFromAfterAssg.size() + s2_moveGroupToAfterAssg.size() > 0)
				{
					ArrayList<ISession> sessions = new ArrayList<ISession>();
					sessions.add(session);
					ArrayList<String> tokenUUIDs = new ArrayList<String>();
					for (TokenAssignment a: s2_assgAdding)
					{
						tokenUUIDs.add(a.getTokenUUID());
					}
					if (!simulation)
					repository.saveTokenGroupAssignment(sessions, tokenUUIDs, s2_moveGroupToAfterAssg, s2_moveGroupFromAfterAssg, params, null);
					msgs.add("after assignment, move token group fromUUID="+s2_moveGroupFromAfterAssg+" toUUID="+s2_moveGroupToAfterAssg);
				}
				// Same as above for unassigned tokens, using the unassignment group lists.
				if (s2_assgRemoving.size() > 0 && s2_moveGroupFromAfterUnassg.size() + s2_moveGroupToAfterUnassg.size() > 0)
				{
					ArrayList<ISession> sessions = new ArrayList<ISession>();
					sessions.add(session);
					ArrayList<String> tokenUUIDs = new ArrayList<String>();
					for (TokenAssignment a: s2_assgRemoving)
					{
						tokenUUIDs.add(a.getTokenUUID());
					}
					if (!simulation)
					repository.saveTokenGroupAssignment(sessions, tokenUUIDs, s2_moveGroupToAfterUnassg, s2_moveGroupFromAfterUnassg, params, null);
					msgs.add("after unassignment, move token group fromUUID="+s2_moveGroupFromAfterUnassg+" toUUID="+s2_moveGroupToAfterUnassg);
				}
				// Works on an edited copy of the holder. The realm to assign gets a fresh
				// AuthnAccount marked as realm-assigned.
				if (getRealmIdToAssign() != null || getRealmIdToUnassign() != null)
				{
					User user = (User)s2_holder.edit();
					if (getRealmIdToAssign() != null)
					{
						AuthnAccount acc = new AuthnAccount();
						acc.setRealmId(getRealmIdToAssign());
						acc.setRealmAssigned(Boolean.TRUE);
						user.setAuthnAccount(acc.getRealmId(), acc);
					}
					int loginAccsRemoved = 0;
					if (getRealmIdToUnassign() != null)
					{
						// Login modules of the user mapped to the user's realms that use them; see
						// getLoginModuleToRealmMap.
						HashMap<String,HashSet<String>> loginModuleToRealmMap = getLoginModuleToRealmMap(user);
						for (String loginModuleId: loginModuleToRealmMap.keySet())
						{
							HashSet<String> realmIds = loginModuleToRealmMap.get(loginModuleId);
							// remove login accounts used only by the realm being unassigned
							if (realmIds.contains(getRealmIdToUnassign()) && realmIds.size() == 1)
							{
								user.setLoginAccount(loginModuleId, null);
								loginAccsRemoved ++;
							}
						}
						
						user.setAuthnAccount(getRealmIdToUnassign(), null);
					}
					// Authn accounts are always saved in this block; login accounts are saved only
					// when at least one was removed.
					user.saveAuthnAccounts();
					if (loginAccsRemoved > 0)
						user.saveLoginAccounts();
				}
				
				// The three lists follow the order of s2_assgAdding, so index i of each describes
				// the same token.
				List<String> assignedTokenUUIDs = new ArrayList<String>();
				List<String> assignedTokenSerNums = new ArrayList<String>();
				List<String> assignedTokenModels = new ArrayList<String>();
				// One response object is shared by all success events of this call.
				IResponse res = new Challenge();
				for (TokenAssignment a: s2_assgAdding)
				{
					assignedTokenUUIDs.add(a.getToken().getUUID());
					assignedTokenModels.add(a.getToken().getModel());
					assignedTokenSerNums.add(a.getToken().getSerialNum());					
					
					if (!simulation)
					{
						TokenEvent te = TokenEvent.ev_set(res, a);
						cr.addEventToReport(TokenEvent.readySuccessEventToReport(te, TypeUtil.listSingleValue(session), EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.Assign, s2_holder, res, null, null, null, params));
					}
				}
				List<String> unassignedTokenUUIDs = new ArrayList<String>();
				for (TokenAssignment a: this.s2_assgRemoving)
				{
					unassignedTokenUUIDs.add(a.getToken().getUUID());
					if (!simulation)
					{
						TokenEvent te = TokenEvent.ev_set(res, a);
						cr.addEventToReport(TokenEvent.readySuccessEventToReport(te, TypeUtil.listSingleValue(session), EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.Unassign, s2_holder, res, null, null, null, params));
					}
				}
				// Messages are stored as a parameter first so getMessages returns them.
				// unassignedTokenUUIDs goes only on the Challenge, not into the returned fields.
				setParameter("messages",msgs.toArray(new String[msgs.size()]));
				c.setAttribute("messages", this.getMessages());
				c.setAttribute("assignedTokenUUIDs", assignedTokenUUIDs.toArray(new String[0]));
				c.setAttribute("assignedTokenSerialNumbers", assignedTokenSerNums.toArray(new String[0]));
				c.setAttribute("assignedTokenModels", assignedTokenModels.toArray(new String[0]));
				c.setAttribute("unassignedTokenUUIDs", unassignedTokenUUIDs.toArray(new String[0]));
				//this is the return value info to client:
				cr.setField("messages", this.getParameterAsMultiString("messages"));
				cr.setField("assignedTokenUUIDs", c.getStringArrayAttribute("assignedTokenUUIDs"));
				cr.setField("assignedTokenModels", c.getStringArrayAttribute("assignedTokenModels"));
				cr.setField("assignedTokenSerialNumbers", c.getStringArrayAttribute("assignedTokenSerialNumbers"));

				return cr;
			} catch (BaseRuntimeException e)
			{
				// Failure events are built from whatever the s2_ lists hold at that point, then
				// the exception is rethrown unchanged.
				List<GenericTokenService.EventReporter> eventReporters = getEventReporter(session, EventResult.FAILED, e, null);
				for (GenericTokenService.EventReporter er: eventReporters)
				{
					er.reportError(s2_holder,params);
				}
				throw e;
			}
	}
	
	/**
	 * Keys are only the login modules of the user's own login accounts; each set lists the user's
	 * realms that use that module. A realm missing from the cache is skipped, and a module with an
	 * empty set is used by none of the user's realms.
	 */
	HashMap<String,HashSet<String>> getLoginModuleToRealmMap(User user)
	{
		HashMap<String,HashSet<String>> map = new HashMap<String,HashSet<String>>();
		for (ILoginAccount acc: user.getLoginAccounts())
		{
			map.put(acc.getLoginModuleId(),new HashSet<String>());
		}
		for (String realmId: user.getAuthAccountIds())
		{
			AuthnRealm realm = (AuthnRealm)serverContext.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.AuthnRealm, realmId, null);
			if (realm == null)
				continue;
			for (ILoginModule lm: realm.getLoginModules())
			{
				HashSet<String> set = map.get(lm.getId());
				if (set != null)
				{
					set.add(realmId);
				}
			}
		}
		return map;
	}
	
	@Override
	public String getWorkflowAction() {
		// Both arrays non-null with a non-empty unassign list gives ReassignToken, a null assign
		// list gives UnassignToken, and anything else gives AssignToken. Example: an assign array
		// with unassign null gives AssignToken.
		if (tokensToAssign != null && tokensToUnassign != null)
			if (tokensToUnassign.length > 0)
				return AdminOperationTO.ActionTO.ReassignToken.name();
		if (tokensToAssign == null) {
			return AdminOperationTO.ActionTO.UnassignToken.name();
		}
		return AdminOperationTO.ActionTO.AssignToken.name();
	}

	@Override
	public String getWorkflowType() {
		return EnumConstant.ObjectClass.User.name();
	}

	@Override
	public String getWorkflowContent() {
		// The workflow content is the holder's object id, looked up from its UUID.
		Map<String,String> result = qs.retrieveObjectIdByUUID(serverContext.getServerSession(), Arrays.asList(new String[] { this.getHolderUUID() }), null);
		return result.get(getHolderUUID());
	}

	@Override
	public IAuthorizationResult checkAuthorization(ISession session) {
		// Allowed by default; the first denied check below is returned as it stands.
		AuthorizationResult rs = new AuthorizationResult(true);
		// A holder that is not found has nothing to authorize on.
		if (s2_holder == null)
			throw new DataValidationException.TokenHolderNotFound("Token holder not found");
		{
			// Assigning needs the right on the user, then on each token group (system assignment)
			// or on each concrete token.
			if (tokensToAssign != null && tokensToAssign.length > 0)
			{
				
				// check assign authorization on user
				IAuthorizationResult rs1 = 
					as.authorize(session, AdminOperationTO.OpIdTO.AssignToken_User, s2_holder, EnumConstant.ObjectClass.User,null);
				if (!rs1.isAllowed())
					return rs1;
				
				for (String tuuid: tokensToAssign)
				{
					IToken tok = null;
					TokenAssignmentSpec spec = TokenAssignmentSpec.parse(tuuid);
					// Same test as getReadyToExec to tell system assignment from a concrete token
					// UUID.
					if (tuuid == null || tuuid.length() == 0 || spec != null)
					{
						String p_grpuuid = params == null? null: params.get(TokenConsts.TokenSearchKeys.GROUP_UUID_EQUALS.name());
						if (spec != null)
							p_grpuuid = spec.getGroupUUID();						    
						TokenGroup g = repository.findTokenGroupByUUID(session, p_grpuuid, false, params);
						// A group or token that is not found is not checked here; getReadyToExec
						// deals with that case.
						if (g != null)
						{
							// check assign authorization on token group
							rs1 = 
								as.authorize(session, AdminOperationTO.OpIdTO.AssignToken_User, g, g.getObjectClass(),null);
							if (!rs1.isAllowed())
								return rs1;
						}
					} else
					if (tuuid != null)
					{
						tok = repository.findTokenByUUID(session, tuuid, false, params);
						if (tok != null)
						{
							// check assign authorization on token
							rs1 = 
								as.authorize(session, AdminOperationTO.OpIdTO.AssignToken_User, tok, tok.getObjectClass(),null);
							if (!rs1.isAllowed())
								return rs1;
						}
					}
				}
			}
			// Unassigning needs the same operation right on the user and on each token being
			// removed.
			if (tokensToUnassign != null && tokensToUnassign.length > 0)
			{
				// check assign authorization on user
				IAuthorizationResult rs1 = 
					as.authorize(session, AdminOperationTO.OpIdTO.AssignToken_User, s2_holder, EnumConstant.ObjectClass.User,null);
				if (!rs1.isAllowed())
					return rs1;
				
				for (String uuid: tokensToUnassign)
				{
					IToken tok = (IToken)QueryUtil.getCompleteObject(uuid);
					if (tok != null)
					{
						rs1 = as.authorize(session, AdminOperationTO.OpIdTO.AssignToken_User, tok, tok.getObjectClass(),null);
						if (!rs1.isAllowed())
							return rs1;
					}
				}
			
			}		
		}
		 return rs;
	}

	
	
	/**
	 * Builds one reporter for assignments and one for unassignments, each only when its list is
	 * non-empty. A single token gets a TokenEvent built from a fresh lookup; several tokens get a
	 * comma-separated UUID list instead, for example "a, b".
	 */
	private List<GenericTokenService.EventReporter> getEventReporter(ISession session, EventResult er, BaseRuntimeException bre, BaseException be)
		{
			GenericTokenService.EventReporter assignReporter = null;
			GenericTokenService.EventReporter unassignReporter = null;
			List<GenericTokenService.EventReporter> eventReporters = new ArrayList<GenericTokenService.EventReporter>();
			TokenEvent tEvent = null;
			IResponse res = new Challenge();
			// A new empty map, not the command's params field.
			Map<String,String> params = new HashMap<String,String>();
			if (s2_holder != null)
			{
				res.setAttribute("holderId", s2_holder.getId());
				res.setAttribute("holderUUID", s2_holder.getUUID());
			}
	
			if (this.s2_assgAdding.size() > 0)
			{
				Token t = null;
				StringBuffer tokenRange = new StringBuffer();
				if (s2_assgAdding.size() == 1 && s2_assgAdding.get(0) !=null) 
				{
					t = repository.findTokenByUUID(serverContext.getServerSession(), s2_assgAdding.get(0).getTokenUUID(), false, null);
					tEvent = TokenEvent.ev_set(res, t, params);
				} else
					for (TokenAssignment tok : s2_assgAdding)
					{
						if (tokenRange.length() > 0)
						{
							tokenRange.append(", ");
						}
						tokenRange.append(tok.getTokenUUID());
					}
				assignReporter = new GenericTokenService.EventReporter(tEvent, TypeUtil.listSingleValue(session),
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.Assign, er, null, res, null, tokenRange.toString(), null, null);
				assignReporter.setBaseException(be);
				assignReporter.setBaseRuntimeException(bre);
				eventReporters.add(assignReporter);
			}
			if (this.s2_assgRemoving.size() > 0)
			{
				Token t = null;
				StringBuffer tokenRange = new StringBuffer();
				if (s2_assgRemoving.size() == 1) 
				{
					t = repository.findTokenByUUID(serverContext.getServerSession(), s2_assgRemoving.get(0).getTokenUUID(), false, null);
					tEvent = TokenEvent.ev_set(res, t, params);
				} else
					for (TokenAssignment tok : s2_assgRemoving)
					{
						if (tokenRange.length() > 0)
						{
							tokenRange.append(", ");
						}
						tokenRange.append(tok.getTokenUUID());
					}
				unassignReporter = new GenericTokenService.EventReporter(tEvent, TypeUtil.listSingleValue(session),
						EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.Unassign, er, null, res, null, tokenRange.toString(), null, null);
				unassignReporter.setBaseException(be);
				unassignReporter.setBaseRuntimeException(bre);
				eventReporters.add(unassignReporter);

			}
			return eventReporters;
		}

	private void checkTokenSharingConstraints(IDomain dom, String holderUUID, List<TokenAssignment> ass)
	throws DataValidationException
	{
		String[] commonAttrs = dom.getTokenMgtTokenSharingAllowedIfSameAttributes();
		IBaseObject holder = QueryUtil.getCompleteObject(holderUUID);

		if (commonAttrs != null && commonAttrs.length > 0)
		{
			for (TokenAssignment a: ass)
			{
				// check that all existing users have common values for all these attributes
				IBaseObject holder2 = QueryUtil.getCompleteObject(a.getHolderUUID());
				for (String anam: commonAttrs)
				{
					Object o = holder.getAttributeValue(anam);
					Object o2 = holder2.getAttributeValue(anam);
					boolean viol = false;
					if (o != null && !o.equals(o2))
						viol = true;
					else if (o2 != null && !o2.equals(o))
						viol = true;
					else if (o == null && o2 == null)
						viol = true;
					if (viol)
						throw new DataValidationException.TokenSharingDisallowed(
							"Token sharing disallowed due to attribute "+anam+" for shareholders with different values: "+
								holder.getId()+':'+o+" vs "+holder2.getId()+':'+o2
						);
				}
			}
		}
	}
	/**
	 * For system-assignment of new token from token group.
	 * For this, just set the uuid parameter to the json string to represent the group spec, and no method of CmdAssignToken needs to be changed
	 */
	public static class TokenAssignmentSpec
	{
		/**
		 * The spec is held entirely as JSON; its toString output is the entry that parse accepts.
		 */
		private JSONObject jo;
		/**
		 * Return null if the uuid cannot be parsed into a new TokenAssignmentSpec instance.  No exception is thrown.
		 */
		public static TokenAssignmentSpec parse(String uuid)
		{
			// Only strings that start with "{" and end with "}" are tried; a JSON parse that
			// yields null also returns null, so a concrete UUID is never taken for a spec.
			if (uuid == null || !(uuid.startsWith("{") && uuid.endsWith("}")))
				return null;
			JSONObject jo = JSONUtil.toJSONObject(uuid);
			if (jo == null)
				return null;
			return new TokenAssignmentSpec(jo);
		}
		private TokenAssignmentSpec(JSONObject o)
		{
			this.jo = o;
		}
		/**
		 * Builds a spec whose toString can be passed as a tokensToAssign entry to request system
		 * assignment from that group.
		 */
		public static TokenAssignmentSpec newInstanceForTokenGroup(String groupUUID, String vendor, String model)
		{
			TokenAssignmentSpec su = new TokenAssignmentSpec(new JSONObject());
			JSONUtil.put(su.jo, "model", model);
			JSONUtil.put(su.jo, "vendor", vendor);
			JSONUtil.put(su.jo, "groupUUID", groupUUID);
			return su;			
		}
		public String getVendor()
		{
			// A missing key returns null, which getReadyToExec treats as not given.
			return jo.optString("vendor",null);
		}
		public String getModel()
		{
			return jo.optString("model",null);
		}
		public String getGroupUUID()
		{
			return jo.optString("groupUUID",null);
		}
		@Override
		public String toString()
		{
			return jo.toString();
		}
	}

	
	/**
	 * Uses the token's reserved1 field as the last-holder and reservation marker for system
	 * assignment.
	 */
	private static class SysAssgUtil
	{
		private static String getLastHolderUUID(Token tok)
		{
			return tok.getReserved1();
		}
		private static void setLastHolderUUID(Token tok, String uuid)
		{
			tok.setReserved1(uuid);
		}
		/**
		 * Used as the query limit for candidate tokens in getReadyToExec.
		 */
		private static int getExpectedConcurrentSystemAssignmentThreads()
		{
			return 10;
		}
		
		/**
		 * Both concurrency exception types are rethrown as ObjectHasBeenModified so callers handle
		 * a single type.
		 */
		private static void saveTokenWithConcurrencyCheck(ITokenStoreHandler h, ISession session, Token token)
		{
			try
			{
				h.saveToken(session, token, false);
			} catch (SystemException.ConcurrencyException e)
			{
				throw new SystemException.ConcurrencyException.ObjectHasBeenModified("Token version="+token.getVersion()+" may have been concurrently assigned to other users; please try again for another system-assigned token",e);
			} catch (StaleObjectStateException e)
			{
				throw new SystemException.ConcurrencyException.ObjectHasBeenModified("Token version="+token.getVersion()+" may have been concurrently assigned to other users; please try again for another system-assigned token",e);
			}
		}
		
		/**
		 * Reserves the token for the holder in a separate thread, waiting up to 10 seconds.
		 * Returns true if token is reserved, ie will only get true return value if the reserved1 field of the new token is indeed set to holderUUID 
		 */
		private static boolean reserveToken(final ITokenStoreHandler h, final ISession session, final Token token, String holderUUID)
		{
			// The constructor of the runnable edits the token and sets reserved1 in the calling
			// thread; only the save runs in the new thread.
			final CountDownLatch latch = new CountDownLatch(1);
			final ReserveTokenRunnable run = new ReserveTokenRunnable(h,session,token,holderUUID, latch);
			
			Thread th = new Thread(run);
			th.setName("AM-ReserveToken-"+th.getName());
			th.start();
			try
			{
				// On timeout the thread's stack is logged, the thread is interrupted and
				// ConcurrencyException is thrown, so no result is read.
				if (!latch.await(10, TimeUnit.SECONDS))
				{
					StringBuilder sb = new StringBuilder("Thread: name="+th.getName()+", state="+th.getState());
					StackTraceElement[] trace = th.getStackTrace();
					for (int i=0; i<trace.length; i++)
					  sb.append("\n\tat " + trace[i]);
					logger.warn("Has been waiting for 10 seconds to reserve this token, "+token.getId()+" ("+token.getUUID()+"), for "+holderUUID+
							". Giving up. This is the reserving thread's stacktrace:"+sb.toString());
					th.interrupt();
					logger.info("The reserving thread has been interrupted");
					throw new SystemException.ConcurrencyException("Has been waiting for too long to reserve the thread. See server log");
				}
			} catch (InterruptedException e)
			{
				throw new SystemException.ConcurrencyException("reserveToken interrupted",e);
			}
			
			// Read after the latch was released; countDown happens-before the return of await, so
			// the value set by the other thread is visible.
			return run.ok;
		}
		
		/**
		 * Clears the reservation (reserved1 field) of a token when the transaction is rolled back.
		 */
		private static class UnreserveTokenRunnable
		implements Runnable,HibernatePersistenceProvider.IRollbackListener
		{
			/**
			 * Registered as a rollback listener for a token chosen by system assignment.
			 */
			private Token token;
			private ITokenStoreHandler h;
			private ISession session;
			UnreserveTokenRunnable(ISession session, ITokenStoreHandler h, Token t)
			{
				this.token = t;
				this.h = h;
				this.session = session;
			}
			@Override
			public void run()
			{
				try
				{
					// A fresh copy is loaded so the clear does not write over a newer version.
					// Failures are only logged because this runs on its own thread.
					token = GenericTokenService.editToken(session, h, token.getUUID(), false, null);
					if (token.getReserved1() != null)
					{
						String resv = token.getReserved1();
						token.setReserved1(null);
						h.saveToken(session, token, false);
						logger.info("Unreserved token "+token.getUUID()+' '+token.getModel()+" "+token.getSerialNum()+" reserved1="+resv);
					}
				} catch (Exception e)
				{
					logger.error("Failed to unreserve token "+token.getUUID()+' '+token.getModel()+" "+token.getSerialNum(), e);
				}
			}
			/**
			 * Unreserves the token in a separate daemon thread.
			 */
			@Override
			public void onRollback()
			{
				// A daemon thread does not keep the JVM alive, and onRollback returns without
				// waiting.
				Thread th = new Thread(this);
				th.setDaemon(true);
				th.start();
			}
			
		}
		/**
		 * Saves a reservation of one token for one holder and reports the outcome through ok and
		 * the latch.
		 */
		static class ReserveTokenRunnable implements Runnable
		{
			private final CountDownLatch latch;
			private String holderUUID;
			private ITokenStoreHandler h;
			private ISession session;
			private Token token;
			private Token oldToken;
			private boolean ok;
				/**
				 * reserved1 is set only when it is empty. If another holder already holds it, run
				 * sees the mismatch and leaves ok false.
				 */
				ReserveTokenRunnable(ITokenStoreHandler h, ISession session, Token t, String holderUUID, CountDownLatch latch)
				{
					this.latch = latch;
					this.holderUUID = holderUUID;
					this.oldToken = t;
					token = GenericTokenService.editToken(session, h, t.getUUID(), false, null);
					if (token.getReserved1() == null)
						token.setReserved1(holderUUID);
					this.h = h;
					this.session = session;			
				}
				@Override
				public synchronized void run()
				{
					// The save is skipped when the token passed in has a higher version than the
					// fresh copy or is reserved for someone else; ok stays false in both cases.
					try {
						try
						{
							// skip if the token has changed in the meantime or is reserved for another holder
							if (oldToken.getVersion() > token.getVersion() || !token.getReserved1().equals(holderUUID))
								return;
							h.saveToken(session, token, false);
							ok = true;
						} catch (SystemException.ConcurrencyException e)
						{
							ok = false;
						} catch (StaleObjectStateException e)
						{
							ok = false;
						} finally
						{
							// Counted down in finally so the waiting thread is released on every
							// outcome, including exceptions other than the two concurrency types.
							latch.countDown();
						}
					} catch (Throwable t) {
						logger.error("Exception occurred while reserving token, "+token.getId()+" ("+ token.getUUID()+") for user "+holderUUID,t);
					}
				}
			}
	}
	
	/**
	 * Builds the lists that execute needs and returns the state. System assignment picks, reserves
	 * and edits a free token. A concrete token must exist, be assignable and have no assignment.
	 * Each token to unassign must be currently assigned to the holder. Group moves and the
	 * one-token-per-user policy are checked last.
	 */
	private String getReadyToExec()
	{
		// Queries in this method run on the server session, not on the caller's session.
		IServerContext cx = serverContext;
		// session is the server session
		ISession session = cx.getServerSession();
		
		if (tokensToAssign != null)
		{
			for (String uuid: tokensToAssign)
			{
				// uuid is one normal token's uuid, or else it is a json string for the group specs
				TokenAssignmentSpec taspec = TokenAssignmentSpec.parse(uuid);
				// A null entry, an empty entry or a JSON spec means system assignment; any other
				// value is used as a concrete token UUID.
				if (uuid == null  || uuid.length() == 0 || taspec != null)
				{					
					/*
					 * select a token from the group
					 */
					String p_grpuuid = params == null? null: params.get(TokenConsts.TokenSearchKeys.GROUP_UUID_EQUALS.name());
					if (taspec != null)
						p_grpuuid = taspec.getGroupUUID();
					String p_model = params == null? null: params.get(TokenConsts.TokenSearchKeys.MODEL_EQUALS.name());
					if (taspec != null)
						p_model = taspec.getModel();
					logger.trace(" --- grpuuid="+p_grpuuid+", params="+params);
					HashMap<String,String> searchParms = new HashMap<String,String>();
					// A group UUID is required: from the spec if one is given, otherwise from
					// params.
					if (p_grpuuid== null || p_grpuuid.length()==0)
						throw new UpdateException.OtherReasons("For system-assignment, please specify "+TokenConsts.TokenSearchKeys.GROUP_UUID_EQUALS);
					searchParms.put(TokenConsts.TokenSearchKeys.GROUP_UUID_EQUALS.name(), p_grpuuid);
					if (p_model != null && p_model.length()> 0)
						searchParms.put(TokenConsts.TokenSearchKeys.MODEL_EQUALS.name(), p_model);					
					String p_vendor = this.vendor;
					if (taspec != null)
						p_vendor = taspec.getVendor();
					// A vendor is required: from the spec if one is given, otherwise from the
					// VENDOR_EQUALS parameter.
					if (p_vendor== null || p_vendor.length() == 0)
						throw new UpdateException.OtherReasons("For system-assignment, please specify "+TokenConsts.TokenSearchKeys.VENDOR_EQUALS);
					// At most 10 candidates are fetched. If all 10 are unassignable, already
					// reserved or lost to another thread, the result is
					// S_NO_TOKEN_FOR_SYSTEM_ASSIGN even if more tokens exist.
					searchParms.put("persistence.query.limit", ""+SysAssgUtil.getExpectedConcurrentSystemAssignmentThreads());

					logger.trace("finding unassigned tokens: "+searchParms);
					List<Token> tts = h.findUnassignedTokens(session, p_vendor, false, searchParms);
					logger.trace("found unassigned tokens = "+tts.size());

				
					Token tok = null;
					// Takes the first candidate that is still assignable, carries no reservation
					// and is reserved successfully.
					for (Token t: tts)
					{
						// the token may have changed since the search, so check it again
						if (!t.isAssignable())
						{
							continue;
						}
						// skip tokens already reserved
						if (SysAssgUtil.getLastHolderUUID(t) != null)
						{
							continue;
						}
						
						logger.trace("checking selected token "+t.getSerialNum()+" reserved1="+t.getReserved1()+" toks="+tts.size());
						boolean choped = SysAssgUtil.reserveToken(h,session,t,s2_holder.getUUID());
						logger.trace("reserving selected token "+t.getSerialNum()+" for "+s2_holder.getId()+", success = "+choped);
						long oldver = 0;
						if (choped)
						{
							// use a fresh copy of the reserved token
							s2_tokensToUpdate.remove(t.getUUID());
							
							// Loads the token in a separate session to log its version, evicts it,
							// edits it into s2_tokensToUpdate and commits. The session wrapper is
							// closed in every case.
							HibernatePersistenceProvider.SessionWrapper sw = 
								((PersistenceManager)cx.getPersistenceManager()).getSessionWrapper(false, null);
							try
							{
								tok = (Token)sw.getSession().get(Token.class, t.getUUID());
								oldver = tok.getVersion();
								sw.getSession().evict(tok);
								tok = GenericTokenService.editToken(session, h, t.getUUID(), false, s2_tokensToUpdate);
								sw.commit();
							} finally
							{
								if (sw != null)sw.close();
							}
							logger.info("system assg: selected token "+tok.getSerialNum()+", ver="+oldver+"->"+tok.getVersion());
							break; // selected
						}
					}
					// Returned as a state, so execute raises NoTokensAvailable.
					if (tok == null)
					{
						return S_NO_TOKEN_FOR_SYSTEM_ASSIGN;
					}
					// From here on the chosen token is handled like a concrete UUID.
					uuid = tok.getUUID();

					// The reservation is undone by UnreserveTokenRunnable if the transaction rolls
					// back.
					msgs.add("systemAssign: "+uuid+' '+tok.getModel()+' '+tok.getSerialNum());
					// unreserve the token if the transaction is rolled back
					SysAssgUtil.UnreserveTokenRunnable unres = new SysAssgUtil.UnreserveTokenRunnable(session, h, tok);
					((PersistenceManager)cx.getPersistenceManager()).getSessionWrapper(false, null).addRollbackListener(unres);
				} else
				{
					/*
					 * a specific token: it must be assignable and not yet assigned
					 */
					Token token = repository.findTokenByUUID(session, uuid, false, null);
					// A token that is missing or not assignable throws at once. An existing
					// assignment first reports failure events for the assignments collected so
					// far.
					if (token == null)
						throw new QueryException.ObjectNotFound("Token uuid="+uuid);
					if(!token.isAssignable())
					{
						throw new DataValidationException.TokenStatusNotAssignable(
								"Token serial number " + token.getSerialNum() + " token status is not assignable.");
					}
					List<TokenAssignment> ass = h.findTokenAssignmentByToken(session, uuid, params);
					if (ass.size() > 0)
					{
						DataValidationException te =
							new DataValidationException.TokenAlreadyAssigned("Token serial number " + token.getSerialNum() + " already has "+ass.size()+" assignments");
						List<GenericTokenService.EventReporter> eventReporters = getEventReporter(session, EventResult.FAILED, te, null);
						for (GenericTokenService.EventReporter er: eventReporters)
						{
							er.reportError(s2_holder,params);
						}
						throw te;
					}
				}
				

				// Start and end times come from params and apply to every token assigned in this
				// call.
				Date startTime = GenericTokenService.getDateParam(TokenConsts.TokenAssignmentAttribute.ASSG_START_TIME.name(), params, null);
				Date endTime = GenericTokenService.getDateParam(TokenConsts.TokenAssignmentAttribute.ASSG_END_TIME.name(), 
					params, null);
				Token tok = GenericTokenService.editToken(session, h, uuid, false, s2_tokensToUpdate);
				if (startTime != null)
					tok.setStartTime(startTime);	
				if (endTime != null)
					tok.setEndTime(endTime);
				
				TokenAssignment a = new TokenAssignment();
				a.setHolder(this.s2_holder);
				a.setToken(tok);
				this.s2_assgAdding.add(a);
			}
			
		}
		
		// Every UUID to unassign must belong to the holder's current assignments; the first one
		// that does not stops everything with a state instead of an exception.
		if (this.tokensToUnassign != null && tokensToUnassign.length > 0)
		{
			// collect the valid assignments to unassign below
			List<TokenAssignment> list = 
				repository.findTokenAssignmentsByHolderOrTokenUUIDs(session, storeId, Arrays.asList(new String[] { s2_holder.getUUID()}), null, null);
			HashSet<String> curr_assg_tok_uuids = new HashSet<String>();
			for (TokenAssignment a: list)
			{
				curr_assg_tok_uuids.add(a.getTokenUUID());
			}
			for (String uuid: tokensToUnassign)
			{
				if (!curr_assg_tok_uuids.contains(uuid))
				{
					// NOTE: if a client wants to just ignore this case, it can just pass in those valid assignments only.
					return S_CANNOT_UNASSIGN_TOKEN_NOT_ASSIGNED_TO_USER;
				}
				TokenAssignment a = new TokenAssignment();
				a.setHolder(s2_holder);
				Token tok = GenericTokenService.editToken(session, h, uuid, false, s2_tokensToUpdate);
				a.setToken(tok);
				s2_assgRemoving.add(a);
			}
		}
		{
			// tokenUUID is the first assigned token, or else the first unassigned one.
			if (this.s2_assgAdding.size() > 0)
				setParameter("tokenUUID", s2_assgAdding.get(0).getTokenUUID());
			else
				if (this.s2_assgRemoving.size() > 0)
					setParameter("tokenUUID", s2_assgRemoving.get(0).getTokenUUID());
		}
		// Every token being assigned must belong to the source group, or the method throws
		// ObjectNotFound; the target group is not checked.
		String[] moveGrpsAfterAssg = getTokenGroupMovementAfterAssignment();
		if (moveGrpsAfterAssg != null)
		{
			if (moveGrpsAfterAssg[0]!=null)
			{
				for (TokenAssignment ta: this.s2_assgAdding)
				{
					boolean chk = false;
					for (TokenGroup g: ta.getToken().getTokenGroups())
					{
						if (g.getUUID().equals(moveGrpsAfterAssg[0]))
						{
							chk = true; 
							break;
						}
					}
					if (!chk)
						throw new QueryException.ObjectNotFound("Token serialNumber="+ta.getToken().getSerialNum()+
							" does not belong to token group to move from");
				}
				s2_moveGroupFromAfterAssg.add(moveGrpsAfterAssg[0]);
			}
			if (moveGrpsAfterAssg[1]!=null)
				s2_moveGroupToAfterAssg.add(moveGrpsAfterAssg[1]);
		}
		// Same check for the unassigned tokens against their source group.
		String[] moveGrpsAfterUnassg = getTokenGroupMovementAfterUnassignment();
		if (moveGrpsAfterUnassg != null)
		{
			if (moveGrpsAfterUnassg[0]!=null)
			{
				for (TokenAssignment ta: this.s2_assgRemoving)
				{
					boolean chk = false;
					for (TokenGroup g: ta.getToken().getTokenGroups())
					{
						if (g.getUUID().equals(moveGrpsAfterUnassg[0]))
						{
							chk = true; 
							break;
						}
					}
					if (!chk)
						throw new QueryException.ObjectNotFound("Token serialNumber="+ta.getToken().getSerialNum()+
							" does not belong to token group to move from");
				}
				s2_moveGroupFromAfterUnassg.add(moveGrpsAfterUnassg[0]);
			}
			if (moveGrpsAfterUnassg[1]!=null)
				s2_moveGroupToAfterUnassg.add(moveGrpsAfterUnassg[1]);
		}
		
		// policy restricting one token per user
		if(serverContext.getDomain().getAttributeBooleanValueWithDefault("TokenMgtRestrictOneTokenPerUser"))
		{
			// Counts current assignments before any save. Example: adding 1, removing 1 with 1
			// current gives 1 and passes; adding 1 with 1 current gives 2 and throws.
			List<TokenAssignment> assgCur = 
				repository.findTokenAssignmentsByHolderOrTokenUUIDs(session, storeId, Arrays.asList(new String[] { s2_holder.getUUID()}), null, params);
			if(s2_assgAdding.size() - s2_assgRemoving.size() + assgCur.size() > 1)
			{
				DataValidationException.TokenRestrictedToOnePerUser te =
					new DataValidationException.TokenRestrictedToOnePerUser("Current policy does not allow more than one token assigned per user");
				throw te;
			}
		}

		return S_READY_TO_EXEC;
	}

	@Override
	public String evaluateWorkflowType(ISession session) 
	{
		// Workflow rules are evaluated against the holder with the AssignToken_User operation.
		return
			serverContext.getWorkflowService().evaluateWorkflowRules(
				session, 
				s2_holder, AdminOperationTO.OpIdTO.AssignToken_User.getObjectClass(), 
				AdminOperationTO.OpIdTO.AssignToken_User.getActionTO(),
				null
			);		
	}

}
