/*
 * Moves tokens into a target token group, either a requested number of unassigned tokens taken
 * from a source group or specific tokens named by vendor and serial number. process copies the
 * instruction's parameters into instance fields, resolves both groups and then picks one path.
 * Each path collects the tokens it found into a ResultBildr. Unless the call is a simulation, each
 * path also passes the token UUIDs to move_tokens, which asks the repository to add the target
 * group and drop the source group. Every call overwrites the fields, so the instance holds state
 * for one call at a time.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.IServerContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstructionProcessor_AssignTokenGroup implements InstructionProcessor {

	/**
	 * Filled by process from the instruction and read later by the private move paths and by
	 * ResultBildr.
	 */
	private String storeId, vendor, serialNumber;
	private int numberOfTokens;
	private String model;
	private TokenGroup toTokenGroup;
	private TokenGroup fromTokenGroup;
	private TokenRepository repo = new TokenRepository();
	private TokenService ts = new TokenService();
	private InstructionBean instructionBean;
	private boolean simulation;
	
	@Override
	public ResultTO process(IServerContext cx, String sessionToken,
			InstructionBean b, Map<String, String> params) throws BaseException {
		this.instructionBean = b;
		// Only the exact string "true" turns on simulation; null params or any other value means a
		// real move.
		simulation = params != null && "true".equals(params.get("simulation"));
		this.storeId = b.getStringParam("storeId");
		this.vendor = b.getStringParam("vendor");
		this.model = b.getStringParam("model");
		this.serialNumber = b.getStringParam("serialNumber");
		this.numberOfTokens = b.getIntParam("numberOfTokens");
		String fromTokenGroupId = b.getStringParam("fromTokenGroupId");
		String toTokenGroupId = b.getStringParam("toTokenGroupId");
		// The target group is required on both paths and is checked before the session is
		// restored.
		if (toTokenGroupId == null || toTokenGroupId.length() == 0) {
			throw new UpdateException.InvalidField("toTokenGroupId should be specified");
		}
		Session session = Session.restore(sessionToken, true);
		// The source group is optional here, but when an id is given and no group matches, the
		// whole call fails.
		if (fromTokenGroupId != null) {
			fromTokenGroup = repo.findTokenGroupById(session, fromTokenGroupId, false, params);
			if (fromTokenGroup == null)
				throw new UpdateException.ObjectNotFound("TokenGroup id="+fromTokenGroupId);
		}
		
		toTokenGroup = repo.findTokenGroupById(session, toTokenGroupId, false, params);
		if (toTokenGroup == null)
			throw new UpdateException.ObjectNotFound("TokenGroup id="+toTokenGroupId);

		// A positive count wins over vendor and serial number, so numberOfTokens=3 together with a
		// serial number still moves three unassigned tokens. With a count of zero or less, both
		// vendor and serialNumber must be non-null.
		if (numberOfTokens > 0) {
			return moveAvailableTokens(session);
		}
		else if (vendor != null && serialNumber != null) {
			return moveToken(session);
		}
		else {
			throw new UpdateException.OtherReasons("Insufficient parameters");
		}
	}
	
	
	/**
	 * The bulk path needs a source group and asks the repository for unassigned tokens in the
	 * store, filtered by the source group's discriminator and UUID and optionally by model, with
	 * the query limit set to the requested count.
	 */
	private ResultTO moveAvailableTokens(Session session) throws AuthenticationException {
		if (this.fromTokenGroup == null) {
			throw new UpdateException.InvalidField("fromTokenGroup should be specified");
		}
		
		ResultTO rs = new ResultTO();
		HashMap<String, String> params = new HashMap<String, String>();
		if (model != null && model.length() > 0) {
			params.put(TokenConsts.TokenSearchKeys.MODEL_EQUALS.name(), model);
		}
		params.put("persistence.query.limit", String.valueOf(this.numberOfTokens));
		List<Token> tokens = repo.findUnassignedTokens(session, storeId, fromTokenGroup.getDiscriminator1(), new String[0], new String[]{fromTokenGroup.getUUID()}, false, params);
		ArrayList<String> tokenUUIDs = new ArrayList<String>();
		ResultBildr rsbldr = new ResultBildr();
		// The loop stops at the requested count even if more come back. For example, asking for 5
		// when 3 are found throws "3 < 5", and nothing is moved.
		for (int i=0; i<tokens.size() && tokenUUIDs.size() < numberOfTokens; i++) {
			tokenUUIDs.add(tokens.get(i).getUUID());
			rsbldr.add(tokens.get(i));
		}
		if (tokenUUIDs.size() < numberOfTokens) {
			throw new UpdateException.ConstraintViolated("Unable to get enough tokens: "+tokenUUIDs.size()+" < "+numberOfTokens);
		}
		// A simulation still runs the lookup and the count check, but it creates no workflow
		// request.
		if (!this.simulation) {
			WorkflowRequestTO wf = move_tokens(session, tokenUUIDs, null);
			rs.setWorkflowRequest(wf);
		}
		rsbldr.applyTo(rs);

		return rs;
	}
	
	/**
	 * Takes the first token from the top-level parameters, then adds one more token for each
	 * nested instruction named "addToken" and ignores nested instructions with other names. A
	 * missing token aborts the call before any move is requested.
	 */
	private ResultTO moveToken(Session session) throws AuthenticationException {
		HashMap<String,String> params = null;
		Token token = repo.findTokenBySerialNumber(session, this.storeId, this.vendor, this.serialNumber, false, params);
		if (token == null) {
			throw new UpdateException.ObjectNotFound("Token vendor="+this.vendor+" storeId="+this.storeId+" serialNumber="+this.serialNumber);
		}
		ResultTO rs = new ResultTO();
		ArrayList<String> tokensToAssign = new ArrayList<String>();
		tokensToAssign.add(token.getUUID());
		InstructionBean[] bb = this.instructionBean.getInstructions();
		ResultBildr rsbldr = new ResultBildr();
		rsbldr.add(token);
		for (int i=0; i<bb.length; i++) {
			if ("addToken".equals(bb[i].getName())) {
				token = repo.findTokenBySerialNumber(session, bb[i].getStringParam("storeId"), bb[i].getStringParam("vendor"), bb[i].getStringParam("serialNumber"), false, params);
				if (token == null) {
					throw new UpdateException.ObjectNotFound("Token vendor="+bb[i].getStringParam("vendor")+" storeId="+bb[i].getStringParam("storeId")+" serialNumber="+bb[i].getStringParam("serialNumber"));
				}
				tokensToAssign.add(token.getUUID());
				rsbldr.add(token);
			}
		}
		if (!this.simulation) {
			WorkflowRequestTO wf = move_tokens(session, tokensToAssign, params);
			rs.setWorkflowRequest(wf);
		}
		rsbldr.applyTo(rs);
		return rs;
	}
	
	/**
	 * process always sets the target group, so the assign list has one entry. The unassign list
	 * stays empty when no source group was given, which can happen on the serial-number path.
	 */
	private WorkflowRequestTO move_tokens(Session session, ArrayList<String> tokenUUIDs, HashMap<String, String> params) throws AuthenticationException {
		ArrayList<String> groupsToAssign = new ArrayList<String>();
		if (this.toTokenGroup != null) {
			groupsToAssign.add(this.toTokenGroup.getUUID());
		}
		ArrayList<String> groupsToUnassign = new ArrayList<String>();
		if (this.fromTokenGroup != null) {
			groupsToUnassign.add(this.fromTokenGroup.getUUID());
		}
		return repo.assignTokenGroup(session, 
									  tokenUUIDs, 
									  groupsToAssign, 
									  groupsToUnassign,
									  params);
	}
	
	/**
	 * Keeps the tokens in the order they were found and turns them into one response map on the
	 * result.
	 */
	private class ResultBildr {
		ArrayList<Token> tokens = new ArrayList<Token>();
		
		void add(Token t) {
			tokens.add(t);
		}
		
		void applyTo(ResultTO rs) {
			HashMap<String, Serializable> resp = new HashMap<String, Serializable>();
			// The map is attached before it is filled; the entries added below still appear
			// because the result holds this same map object.
			rs.getAllResponses().add(resp); // only one map response
			if (InstructionProcessor_AssignTokenGroup.this.simulation) {
				resp.put("simulation", "not really moved lah");
			}
			// The three arrays are index-aligned: position i in each describes the same token.
			String[] models = new String[tokens.size()];
			String[] sernums = new String[tokens.size()];
			String[] uuids = new String[tokens.size()];
			
			for (int i=0; i<tokens.size(); i++) {
				models[i] = tokens.get(i).getModel();
				sernums[i] = tokens.get(i).getSerialNum();
				uuids[i] = tokens.get(i).getUUID();
			}
			resp.put("models", models);
			resp.put("UUIDs", uuids);
			resp.put("serialNumbers", sernums);
		}
	}
}
