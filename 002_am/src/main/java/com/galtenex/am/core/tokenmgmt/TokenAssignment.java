/*
 * Models a relation where object1 is a token and object2 is its holder. It is either built fresh,
 * marked editable and new, or copied from a TwoWayRelation, and toTwoWayRelation and valueOf
 * convert back and forth. When the holder user has a token sharing id, the stored holder UUID
 * becomes a virtual-user UUID: a fixed prefix plus that id. The nested VirtualTokenSharingUser
 * recognises that prefix and resolves the group's members through user auth states.
 * toTokenAssignmentTO gathers token times, the holder id and any sharing members into a transfer
 * object, running its lookups anew on each call.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.RelationName;
import com.galtenex.am.core.auth.UserAuthState;
import com.galtenex.am.core.auth.UserAuthStateRepository;
import com.galtenex.am.core.impl.Relation;
import com.galtenex.am.core.impl.TwoWayRelation;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenAssignmentTO;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TokenAssignment extends Relation implements
		ITokenAssignment {

	private static final long serialVersionUID = 1L;

	/**
	 * Each instance owns its own repository, used only by getToken to look up the token through
	 * the server session.
	 */
	private TokenRepository repository = new TokenRepository();

	private static Logger logger = Logger.getLogger(TokenAssignment.class);

	public TokenAssignment() {
		setEditable(true);
		setNew(true);
		setRelationName(RelationName.TokenAssignment);
	}

	/**
	 * Copies the relation name, matched by enum name, and both endpoints; unlike the no-arg
	 * constructor it sets neither the editable nor the new flag.
	 */
	public TokenAssignment(TwoWayRelation relation) {
		setRelationName(RelationName.valueOf(relation.getName().name()));
		setObject1UUID(relation.getObject1UUID());
		setObject1Class(relation.getObject1Class());
		setObject2UUID(relation.getObject2UUID());
		setObject2Class(relation.getObject2Class());
	}

	public String getTokenUUID() {
		return getObject1UUID();
	}

	public String getHolderUUID() {
		return getObject2UUID();
	}

	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.TokenAssignment;
	}

	/**
	 * The plain user UUID is written first and replaced when the user carries a token sharing id,
	 * so sharing id "g1" gives UUID_PREFIX + "g1". The cast requires h to be a User, or a
	 * ClassCastException is thrown. The object class stays the user's own class even for a virtual
	 * holder.
	 */
	public void setHolder(IUser h) {
		setObject2UUID(h.getUUID());
		//For a virtual user, we must use "virtual user" as the object2
		User u = (User)h;
		if(u.getTokenSharingId()!=null) {
			setObject2UUID(VirtualTokenSharingUser.toVirtualUserUUID(u.getTokenSharingId()));
		}
		setObject2Class(h.getObjectClass());
	}

	public void setToken(Token t) {
		setObject1UUID(t.getUUID());
		setObject1Class(t.getObjectClass());
	}

	/**
	 * Looks the holder up on every call instead of caching it.
	 */
	public IUser getHolder() {
		return (IUser) QueryUtil.getCompleteObject(getObject2UUID());
	}

	public TokenAssignmentTO toTokenAssignmentTO() {
		TokenAssignmentTO to = new TokenAssignmentTO();
		to.setTokenUUID(getTokenUUID());
		to.setHolderUUID(getHolderUUID());
		to.setHolderClass(getObject2Class());
		to.setAssignedTime(getCreatedTime());

		// Token times are copied only when the lookup finds the token; otherwise they stay unset
		// in the transfer object.
		Token tok = getToken();
		if (tok != null) {
			to.setTokenStartTime(tok.getStartTime());
			to.setTokenEndTime(tok.getEndTime());
		}

		IBaseObject holder = getHolder();
		if (holder != null) {
			to.setHolderId(holder.getId());
		}
		
		// A sharing user is found only when the holder UUID carries the virtual prefix. The member
		// array holds only users that could be loaded, so it can be shorter than the number of
		// matching auth states.
		VirtualTokenSharingUser vtsu = getVirtualTokenSharingUser();
		if(vtsu!=null) {
			IUser uu[] = vtsu.getTokenSharingUsers();
			UserTO users[] = new UserTO[uu.length];
			for(int i=0; i < uu.length; i++) {
				users[i] = uu[i].toUserTO();
			}
			to.setTokenSharing(vtsu.getTokenSharingId(), users);
		}

		return to;
	}

	/**
	 * Looks the token up on each call with the server session; the false and null arguments go
	 * straight to the repository.
	 */
	public Token getToken() {
	 		return
	 		repository.findTokenByUUID(
	 		J2seServerContext.getInstance().getServerSession(),
	 		getTokenUUID(),
	 		false,
	 		null);
	}

	/**
	 * Returns null for null input and an empty list for an empty one, and keeps the input order.
	 */
	public static List<TokenAssignment> valueOf(List<TwoWayRelation> relations) {
		if (relations == null)
			return null;
		List<TokenAssignment> list = new ArrayList<TokenAssignment>(relations
				.size());
		for (TwoWayRelation i : relations)
			list.add(new TokenAssignment(i));

		return list;
	}

	/**
	 * Maps the relation name back through its enum value and carries the deleting flag along with
	 * both endpoints.
	 */
	public TwoWayRelation toTwoWayRelation() {
		return new TwoWayRelation().setName(
				EnumConstant.RelationNameTO.valueOf(getRelationName()
						.getEnumValue())).setObject1Class(getObject1Class())
				.setObject1UUID(getObject1UUID()).setObject2Class(
						getObject2Class()).setObject2UUID(getObject2UUID())
				.setDeleting(isDeleting());
	}
	
	
	public VirtualTokenSharingUser getVirtualTokenSharingUser() {
		return VirtualTokenSharingUser.parse(getHolderUUID());
	}
	
	/**
	 * represent a virtual user; it is virtual because when tokensharing feature
	 * is used, we allow a token to be assigned to a group of users rather than 
	 * a specific user.  we refer this group of users as "virtual" user
	 */
	public static class VirtualTokenSharingUser {
		/**
		 * Marks a holder UUID as a virtual sharing user: the dummy user store id, a colon, the
		 * literal TSU and two colons.
		 */
		static final String UUID_PREFIX = IUserStore.DUMMY_USERSTORE_ID + 
			":" + "TSU" + "::";
		static final String toVirtualUserUUID(String key) {
			return UUID_PREFIX + key;
		}
		
		/**
		 * Returns null when the prefix is absent. Otherwise it returns everything after the first
		 * prefix-length characters, which is the sharing id when the UUID starts with the prefix,
		 * as toVirtualUserUUID builds it.
		 */
		static String getIdFromVirtualUserUUID(String virtualUserUUID){
			int k = virtualUserUUID.indexOf(UUID_PREFIX);
			if(k < 0) {
				return null;
			}
			return virtualUserUUID.substring(UUID_PREFIX.length());
		}
		

		private String tokenSharingId;
		
		private VirtualTokenSharingUser(String id) {
			tokenSharingId = id;
		}
		
		private static VirtualTokenSharingUser parse(IUser user) {
			return parse(user.getUUID());
		}
		
		/**
		 * Creates an instance only for prefixed UUIDs, so a null result tells callers the holder
		 * is an ordinary user.
		 */
		private static VirtualTokenSharingUser parse(String userUUID) {
			String tokenSharingId = getIdFromVirtualUserUUID(userUUID);
			
			if(tokenSharingId == null){
				//not a virtual user
				return null;
			} 
			return new VirtualTokenSharingUser(tokenSharingId);
		}
		
		public String getTokenSharingId(){
			return tokenSharingId;
		}
		
		/**
		 * Queries auth states with a null first argument, the literal "TSU" and this sharing id,
		 * then loads each user by UUID. A user that cannot be loaded is logged as a warning and
		 * skipped rather than failing the call.
		 */
		public IUser[] getTokenSharingUsers() {
			UserAuthStateRepository repo = new UserAuthStateRepository(J2seServerContext.getInstance());
			List<UserAuthState> uu = repo.findUserAuthStates(null, "TSU", tokenSharingId);
			
			ArrayList<IUser> users = new ArrayList<IUser>();
			for(int i=0; i < uu.size(); i++) {
				IUser u = (IUser) QueryUtil.getObject(uu.get(i).getUserUUID(), false);
				if(u!=null) {
					users.add(u);
				}
				else {
					logger.warn("User not found for uuid=" + uu.get(i).getUserUUID());
				}
			}
			
			return users.toArray(new IUser[users.size()]);
		}
	}

}
