/*
 * Moves tokens into a destination token group and, when a source group is named, out of that
 * source group. It works in one of two modes: a requested count of unassigned tokens taken from
 * the source group, or one token chosen by vendor and serial number plus any tokens listed by
 * "addToken" sub-instructions. init only stores the bean, and commit reads every parameter,
 * resolves both groups, picks the mode and stores the outcome for getResult. Both modes collect
 * their tokens in a ResultBildr and hand the token UUIDs to move_tokens, which calls the
 * repository's group assignment and returns its workflow request. When "simulation" is "true" the
 * tokens are still looked up and reported, but move_tokens is never called.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to assign tokens to groups.  Tokens are moved into the TO group and,
 * if a FROM group is given, removed from the FROM group.
 */
public class TI_AssignTokenGroup extends AbstractTopLevelInstruction
{

	/**
	 * Set only by commit; it stays null if commit has not run or threw.
	 */
	private ResultTO result;

	private String storeId;

	private String vendor;

	private String serialNumber;

	/**
	 * A value above zero makes commit use the count mode; zero or less selects the single-token
	 * mode.
	 */
	private int numberOfTokens;

	private String model;

	/**
	 * Resolved in commit, which throws before either mode runs if the group cannot be found, so
	 * both modes can rely on it.
	 */
	private TokenGroup toTokenGroup; 
	/**
	 * Null when no fromTokenGroupId is given: move_tokens then unassigns no group and moveToken
	 * skips its membership check, while moveAvailableTokens rejects the instruction.
	 */
	private TokenGroup fromTokenGroup;

	private TokenRepository repo = new TokenRepository();

	private InstructionBean instructionBean;
	//
	//  There are two modes: 1) transfer available tokens in a query
	//   2) transfer a specific token
	//

	private boolean simulation;

	private EnumConstant.ObjectStatus statusAfterAssignment;

	@Override
	void init(InstructionBean bean)
	{
		// All parameter parsing waits for commit, so bad parameters only surface there.
		instructionBean = bean;

	}

	@Override
	public void cancel() {

	}

	@Override
	public void commit() 
	{
		Map<String, String> params = getParams();

		// A null params map, or any value other than the exact string "true", means the tokens are
		// really moved.
		simulation = params!=null && "true".equals(params.get("simulation"));

		InstructionBean b = this.instructionBean;
		this.storeId = b.getStringParam("storeId");
		this.vendor = b.getStringParam("vendor");
		this.model = b.getStringParam("model");
		this.serialNumber = b.getStringParam("serialNumber");
		this.numberOfTokens = b.getIntParam("numberOfTokens");
		if (b.getStringParam("statusAfterAssignment")!=null)
		{
			// valueOf matches constant names exactly and throws IllegalArgumentException for any
			// other name.
			this.statusAfterAssignment = EnumConstant.ObjectStatus.valueOf(b.getStringParam("statusAfterAssignment"));
		}

		// Unlike toTokenGroupId, an empty fromTokenGroupId is not treated as missing; it is looked
		// up like any other id.
		String fromTokenGroupId = b.getStringParam("fromTokenGroupId");
		String toTokenGroupId = b.getStringParam("toTokenGroupId");
		if (toTokenGroupId==null || toTokenGroupId.length()==0){
			throw new UpdateException.InvalidField("toTokenGroupId should be specified");
		}

		ISession session = getSession();
		if (fromTokenGroupId !=null)
		{
			// Both groups are resolved before the mode is chosen, so an unknown id fails even in
			// simulation.
			this.fromTokenGroup = repo.findTokenGroupById(session, fromTokenGroupId, false, params);
			if (fromTokenGroup == null){
				throw new UpdateException.ObjectNotFound("TokenGroup id="+fromTokenGroupId);
			}
		}

		this.toTokenGroup = repo.findTokenGroupById(session, toTokenGroupId, false, params);
		if (toTokenGroup == null){
			throw new UpdateException.ObjectNotFound("TokenGroup id="+toTokenGroupId);
		}

		try
		{
			// For example, numberOfTokens=5 moves five unassigned tokens out of the source group,
			// while numberOfTokens=0 with vendor and serialNumber set moves that token plus any
			// addToken tokens; anything else is rejected.
			if (this.numberOfTokens>0){
				result = moveAvailableTokens(session);
			}else if (this.vendor ==null || this.serialNumber ==null){
				throw new UpdateException.OtherReasons("Insufficient parameters");
			}else {
				result = moveToken(session);
			}

		}catch(AuthenticationException e){
			// commit declares no checked exceptions, so repository authentication failures are
			// rethrown unchecked, keeping the cause.
			throw new SystemException.JavaRuntimeException(e.getMessage(),e);
		}
	}

	@Override
	public void execute()
	{
	}

	/**
	 * Keeps the tokens a mode picked, in pick order, and writes them as one response map holding
	 * three arrays in which index i always describes the same token.
	 */
	private class ResultBildr
	{
		ArrayList<Token> tokens = new ArrayList<Token>();

		void add(Token t)
		{
			tokens.add(t);
		}

		void applyTo(ResultTO rs)
		{
			HashMap<String, Serializable> resp = new HashMap<String, Serializable>();
			// The map is added before it is filled, so it appears in the result even when it holds
			// no tokens.
			rs.getAllResponses().add(resp);
			if (simulation)
				resp.put("simulation", "not really moved lah");

			// Parallel arrays: with tokens A then B, models[1], serialNumbers[1] and UUIDs[1] all
			// belong to B.
			String []models = new String[tokens.size()];
			String []sernums = new String[tokens.size()];
			String []uuids = new String[tokens.size()];

			for (int i = 0; i<tokens.size(); i++){
				models[i] = tokens.get(i).getModel();
				sernums[i] = tokens.get(i).getSerialNum();
				uuids[i] = tokens.get(i).getUUID();
			}

			resp.put("models", models);
			resp.put("UUIDs", uuids);
			resp.put("serialNumbers", sernums);
		}
	}

	/**
	 * <pre>
	 *  Moves available tokens out of a TokenGroup into another.
	 *  
	 *  Puts all responses into single hashtable.
	 *  
	 * </pre>
	 * @param session
	 * @return
	 * @throws AuthenticationException
	 */
	private ResultTO moveAvailableTokens(ISession session)
	throws AuthenticationException
	{
		// The count mode needs a source group to search, whereas moveToken treats it as optional.
		if (fromTokenGroup==null)
			throw new UpdateException.InvalidField("fromTokenGroup should be specified");

		ResultTO rs = new ResultTO();
		HashMap<String, String> params = new HashMap<String, String>();

		if (model!=null && model.length()>0)
			params.put(TokenConsts.TokenSearchKeys.MODEL_EQUALS.name(), model);

		// The repository query is capped at the requested count, and the loop below applies the
		// same cap again.
		params.put("persistence.query.limit", String.valueOf(numberOfTokens));

		// The source group's first discriminator and UUID, together with the model filter and
		// limit in params, narrow the repository search.
		List<Token> tokens = repo.findUnassignedTokens(session, storeId, fromTokenGroup.getDiscriminator1(), new String[0], new String[]{fromTokenGroup.getUUID()}, false, params);
		ArrayList<String> tokenUUIDs = new ArrayList<String>();

		ResultBildr rsbldr = new ResultBildr();
		// The loop stops at numberOfTokens even if the repository returned more.
		for (int i=0; i<tokens.size() && tokenUUIDs.size()<numberOfTokens; i++)
		{
			tokenUUIDs.add(tokens.get(i).getUUID());
			rsbldr.add(tokens.get(i));
		}		

		// check if we got enough
		if (tokenUUIDs.size()<numberOfTokens)
		{
			// All or nothing: asking for 5 and finding 3 throws with "3 < 5" before anything is
			// moved.
			throw new UpdateException.ConstraintViolated("Unable to get enough tokens: "+tokenUUIDs.size()+" < "+numberOfTokens);
		}

		if (!simulation)
		{
			// null params go down here, so move_tokens creates a params map only when a
			// statusAfterAssignment is set.
			WorkflowRequestTO wf = move_tokens(session, tokenUUIDs, null);
			rs.setWorkflowRequest(wf);
		}

		rsbldr.applyTo(rs);	

		return rs;
	}

	/**
	 * <pre>
	 *  Moves a token, plus any tokens given by "addToken" sub-instructions,
	 *  to the TO token group.
	 * </pre>
	 * @param session
	 * @return
	 * @throws AuthenticationException
	 */
	private ResultTO moveToken(ISession session)
	throws AuthenticationException
	{
		// Stays null in this method, so the lookups get no extra params and move_tokens builds its
		// own map only when a status is set.
		HashMap<String, String> params = null;

		Token token = repo.findTokenBySerialNumber(session, storeId, vendor, serialNumber, false, params);
		if (token == null)
		{
			throw new UpdateException.ObjectNotFound("Token vendor="+vendor+" storeId="+storeId+" serialNumber="+serialNumber);
		}

		ResultTO rs = new ResultTO();
		ArrayList<String> tokensToAssign = new ArrayList<String>();
		tokensToAssign.add(token.getUUID());

		// Only sub-instructions named "addToken" are used, each looked up by its own storeId,
		// vendor and serialNumber; all other sub-instructions are skipped.
		InstructionBean [] instructions = instructionBean.getInstructions();

		ResultBildr rsbldr = new ResultBildr();
		rsbldr.add(token);

		for (int i=0; i<instructions.length; i++)
		{
			if ("addToken".equals(instructions[i].getName()))
			{
				token = repo.findTokenBySerialNumber(session, instructions[i].getStringParam("storeId"), instructions[i].getStringParam("vendor"), instructions[i].getStringParam("serialNumber"), false, params);
				if (token == null)
				{
					throw new UpdateException.ObjectNotFound("Token vendor="+instructions[i].getStringParam("vendor")+" storeId="+instructions[i].getStringParam("storeId")+" serialNumber="+instructions[i].getStringParam("serialNumber"));
				}
				// Each added token must already be in the source group, matched by UUID against
				// the token's groups; the first token, found from the top-level parameters, gets
				// no such check.
				if (fromTokenGroup!=null)
				{
					boolean belongs = false;
					for (IGroup g : token.getGroups())
					{
						if (g.getUUID().equals(fromTokenGroup.getUUID()))
						{
							belongs = true;
							break;
						}
					}
					if (!belongs)
					{
						throw new UpdateException.ObjectNotFound("Token serialNumber="+token.getSerialNum()+" does not belong in token group "+fromTokenGroup.getId());
					}
				}
				tokensToAssign.add(token.getUUID());
				rsbldr.add(token);
			}
		}

		if (!simulation)
		{
			// Any lookup or membership failure above throws before this point, so one bad token
			// stops the whole move.
			WorkflowRequestTO wf = move_tokens(session, tokensToAssign, params);
			rs.setWorkflowRequest(wf);
		}

		rsbldr.applyTo(rs);	

		return rs;
	}

	/**
	 * Builds the assign and unassign lists, each holding at most one group UUID, and hands them to
	 * the repository with the tokens; when a status is set, a caller's params map is changed in
	 * place.
	 */
	private WorkflowRequestTO move_tokens(ISession session, ArrayList<String> tokenUUIDs, HashMap<String, String> params)
	throws AuthenticationException{
		ArrayList<String> groupsToAssign = new ArrayList<String>();
		// commit has already ensured toTokenGroup is set, so the assign list always gets exactly
		// one entry here.
		if (toTokenGroup!=null)
			groupsToAssign.add(toTokenGroup.getUUID());
		ArrayList<String> groupsToUnassign = new ArrayList<String>();
		if (fromTokenGroup!=null)
			groupsToUnassign.add(fromTokenGroup.getUUID());
		if (statusAfterAssignment!=null)
		{
			if (params==null){
				params = new HashMap<String, String>();
			}
			params.put("objectStatus", statusAfterAssignment.name());
		}

		return repo.assignTokenGroup(session, tokenUUIDs, groupsToAssign, groupsToUnassign, params);
	}

	@Override
	public Object getObject()
	{
		return null;
	}

	@Override
	public ResultTO getResult()
	{
		return result;
	}

}
