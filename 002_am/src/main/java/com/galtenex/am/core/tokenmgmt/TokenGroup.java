package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.bean.TokenGroupTO;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.infra.ChangeEntry;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * A form of token list/group in which you would like to contain tokens in.
 *
 */
public class TokenGroup extends BaseObject {

	private static final long serialVersionUID = 1L;
	private Map<String,IToken> addedTokens = new HashMap<String,IToken>();
	private Set<String> removedTokens = new HashSet<String>();
	private TokenRepository repository = new TokenRepository();
	
	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.TokenGroup;
	}

	public TokenGroupTO toTokenGroupTO() {
		return (TokenGroupTO) toBaseObjectTO();
	}
	
	@Override
	public BaseObjectTO toBaseObjectTO(){
		BaseObjectTO bto = super.toBaseObjectTO();
		return new TokenGroupTO(bto);
	}

	/**Add a token to the token group
	 * 
	 * @param token The token to be added to the token group
	 */
	public void addToken(IToken token){
		Preconditions.ensureParametersNotNull(token);
		// Re-adding a token that was pending removal cancels that removal. Adding the same UUID
		// twice replaces the entry but records a second change entry.
		this.removedTokens.remove(token.getUUID());
		this.addedTokens.put(token.getUUID(), token);
		addChange(new ChangeEntry(ChangeEntry.ChangeAction.TokenGroup.addToken, null,token.getUUID(), token.getId() ));
	}
	
	/**Remove a token from the token group
	 * 
	 * @param token the token to be removed from the token group
	 * @return
	 */
	public boolean removeToken (IToken token){
		Preconditions.ensureParametersNotNull(token);
		return this.removeToken (token.getUUID(),token.getId());
	}

	/**Remove a token from the token group
	 * 
	 * @param tokenUUID the UUID of the token to be removed from the token group
	 * @return
	 */
	private boolean removeToken(String tokenUUID, String tokenId){

		// The true flag asks stringEmpty to treat blank strings as empty, per the exception
		// message.
		if(TypeUtil.stringEmpty(tokenUUID, true)){
			throw new IllegalArgumentException("Exception while removing Token, Token UUID is null or empty");
		}

		Map<String,String> params = new HashMap<String, String>();
		params.put("filter.tokenUUID", tokenUUID);

		// Only tokens stored as members can be removed. Removing a token that was only added in
		// memory returns false and leaves it in addedTokens.
		List<String> relations = this.repository.findTokenUUIDByGroupUUID(J2seServerContext.getInstance().getServerSession(), Arrays.asList(new String[]{this.getUUID()}) ,params);
			
		boolean removedCollectionAdded = false;
			
		if(relations.contains(tokenUUID)){
			this.addedTokens.remove(tokenUUID);
			removedCollectionAdded = this.removedTokens.add(tokenUUID);
			// The change is recorded once; a repeated removal of the same UUID returns false.
			if(removedCollectionAdded){
				addChange(new ChangeEntry(ChangeEntry.ChangeAction.TokenGroup.removeToken, null, tokenUUID, tokenId));
			}
		}
			
		return removedCollectionAdded;
	}
	
	/**Retrieves the tokens in the token group 
	 * 
	 * @param tokenStoreId - Token store ID
	 * @return
	 */
	public Collection<IToken> getTokens(String tokenStoreId){
		
		Map<TokenConsts.TokenSearchKeys,String> searchCriteria = new HashMap<TokenConsts.TokenSearchKeys,String>();
		searchCriteria.put(TokenConsts.TokenSearchKeys.GROUP_UUID_EQUALS, this.getUUID());
		
		List<IToken> dirtyList = new ArrayList<IToken>();
				
		List<Token> tokens = this.repository.findTokens(J2seServerContext.getInstance().getServerSession(), tokenStoreId, searchCriteria, false, null);
		
		for(Token token : tokens){
			// Pending removals are hidden, and pending additions are skipped here so they appear
			// only once, from addedTokens below.
			if(!this.removedTokens.contains(token.getUUID()) && !this.addedTokens.containsKey(token.getUUID())){
				dirtyList.add(token);
			}
		}
		
		for(IToken token : this.addedTokens.values()){
			dirtyList.add(token);
		}
		
		// The result is always read-only; empty gives the shared empty list.
		if(dirtyList.size()==0){
			return Collections.emptyList();
		}

		return Collections.unmodifiableCollection(dirtyList);
	}

	@Override
	public void merge(ITransferObject to) {
		
		// A null argument also fails here, with "null" in the message.
		if(!(to instanceof TokenGroupTO)){
			throw new IllegalArgumentException("Expects "+TokenGroupTO.class.getName()+", not "+(to==null?null:to.getClass().getName()));
		}
		
		super.merge(to);
		
		TokenGroupTO tokenGroupTO = (TokenGroupTO) to;
		Set<String> addedTokenUUID = new HashSet<String>();
				
		Collection<IToken> tokens = getTokens(null);
		for(IToken token : tokens){
			addedTokenUUID.add(token.getUUID());
		}
		TokenRepository repository = new TokenRepository();
		//No implement now
	}

}
