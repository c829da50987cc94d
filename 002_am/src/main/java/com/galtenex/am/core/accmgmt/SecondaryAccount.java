/*
 * Persistent record that links a user to a login id in another application, kept in generic
 * BaseObject fields. The parent UUID holds the user, id holds the application UUID, discriminator2
 * holds the application's object class name and discriminator1 holds the login id. Static helpers
 * query these records by user, optionally narrowed by application UUID and class, and save or
 * delete them from a SecondaryAccountTO through the update service with the server session. The
 * user and application identities are resolved lazily from the cached object repository.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IApplication;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.oauth.IOAuthClient;
import com.galtenex.am.core.saml.ISAMLServiceProvider;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.Identity;
import com.galtenex.am.dto.bean.SecondaryAccountTO;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.List;

/**
 * This object holds the login id of a user for another application
 * (user application, OAuth client or SAML service provider).
 */
public class SecondaryAccount extends BaseObject {

	private static final long serialVersionUID = 1L;

	private Identity user;
	
	private Identity application;
	
	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.SecondaryAccount;
	}
	
	public void setUser(IUser u) {
		setParentObjectClass (EnumConstant.ObjectClass.User);
		setParentUUID(u.getUUID());
	}

	public void setApplication(IApplication a) {
		// The stored value is the ObjectClass name, such as "UserApplication", which is what
		// findSecondaryAccounts compares against appClass.name().
		setDiscriminator2(a.getObjectClass().name());
		setId(a.getUUID());
	}

	public void setApplication(IOAuthClient a) {
		setDiscriminator2(a.getObjectClass().name());
		setId(a.getUUID());
	}
	
	public void setApplication(ISAMLServiceProvider a) {
		setDiscriminator2(a.getObjectClass().name());
		setId(a.getUUID());
	}

	/**
	 * Set the unique login id of the user for the application. This attribute might
	 * be some thing like an email address or name.
	 * @param id
	 */
	public void setLoginId(String id) {
		setDiscriminator1(id);
	}
	
	public String getLoginId() {
		return getDiscriminator1();
	}

	/**
	 * Return the UAM user to whom the secondary account belongs.
	 */
	public Identity getUser() {
		// The held identity is reused only while its uuid matches the current parent UUID.
		// Otherwise the identity comes from the repository on each call and is not stored.
		if(user != null && user.uuid.equals(getParentUUID())) {
			return user;
		}
		String userUUID = getParentUUID();
		return getBaseServerContext().getCachedObjectRepository().getUserIdentityByUUID(userUUID);
	}

	/**
	 * Return the application for which the secondary account was created.
	 */
	public Identity getApplication() {
		// Looked up again when nothing is held or when id no longer matches the held uuid. A
		// repository miss leaves the held value as it was.
		if(application == null || application.uuid.equals(getId()) == false) {
			String appUUID = getId();
			IBaseObject u = getBaseServerContext().getCachedObjectRepository().getObjectByUUID(appUUID);
			if(u != null)
				application = new Identity(u.toBaseObjectTO());
		}
		return application;
	}
	
	@Override
	public BaseObjectTO toTO() {
		return super.toBaseObjectTO();
	}
	
	public SecondaryAccountTO toSecondaryAccountTO() {
		return new SecondaryAccountTO(toTO(), getUser(), getApplication());
	}
	
	public static SecondaryAccount findSecondaryAccount(String userUUID, String appUUID, EnumConstant.ObjectClass appClass) {
		List<SecondaryAccount> accs = findSecondaryAccounts(userUUID, appUUID, appClass);
		// Returns the first match in query order, or null when there is none.
		return accs.size() > 0 ? accs.get(0) : null;
	}

	public static List<SecondaryAccount> findSecondaryAccounts(String userUUID, String appUUID, EnumConstant.ObjectClass appClass) {
		List<SecondaryAccount> accs = new ArrayList<SecondaryAccount>();
		IServerContext cx = J2seServerContext.getInstance();
		// The query is built up step by step; a null appUUID or appClass drops that filter, so
		// only the user is required.
		String queryString = "from SecondaryAccount where parentUUID=?";
		ArrayList queryParams = new ArrayList();
		queryParams.add(userUUID);
		if(appUUID != null) {
			queryString += " and id=?";
			queryParams.add(appUUID);
		}
		if(appClass != null) {
			queryString += " and discriminator2=?";
			queryParams.add(appClass.name());
		}
		List list = cx.getQueryService().findByQuery(cx.getServerSession(), queryString , queryParams, null);
		for(Object o: list) {
			accs.add((SecondaryAccount) o);
		}
		return accs;
	}

	public static void save(SecondaryAccountTO to) {
		// Only user applications, OAuth clients and SAML service providers may own secondary
		// accounts.
		if(to.getAppObjectClass() != EnumConstant.ObjectClass.UserApplication &&
				to.getAppObjectClass() != EnumConstant.ObjectClass.OAuthClient &&
				to.getAppObjectClass() != EnumConstant.ObjectClass.SAMLServiceProvider
				) {
			throw new IllegalArgumentException("ObjectClass, " + to.getAppObjectClass() + ", is not accepted as secondary account");
		}
		// Works as an upsert: an existing account for the same user, application and class is
		// edited, otherwise a new one is created.
		SecondaryAccount acc = findSecondaryAccount(to.getUserUUID(), to.getAppUUID(), to.getAppObjectClass());
		IServerContext cx = J2seServerContext.getInstance();
		if(acc == null) {
			acc = (SecondaryAccount) cx.getUpdateService().create(cx.getServerSession(), EnumConstant.ObjectClass.SecondaryAccount, null);
		} else
			acc = (SecondaryAccount) cx.getUpdateService().edit(cx.getServerSession(), acc, null);
		// Only the base object fields of the TO are merged before the save.
		acc.merge(to.getBaseObjectTO());
		cx.getUpdateService().save(cx.getServerSession(), acc, null);
	}

	public static void delete(SecondaryAccountTO to) {
		SecondaryAccount acc = findSecondaryAccount(to.getUserUUID(), to.getAppUUID(), to.getAppObjectClass());
		IServerContext cx = J2seServerContext.getInstance();
		if(acc != null) {
			acc = (SecondaryAccount) cx.getUpdateService().edit(cx.getServerSession(), acc, null);
			// Deletion is a save with the deleting flag set; nothing happens when no matching
			// account exists.
			acc.setDeleting(true);
			cx.getUpdateService().save(cx.getServerSession(), acc, null);
		}
	}
}
