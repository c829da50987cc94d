// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.serviceapi): a session with
// the old server's service API. It logs in with a PAM, segment, principal and password checked
// against the in-memory directory, then offers the directory's principals, groups, applications and
// PAM registries, and under "_AXMX_ADM_CONN" an administrator connection for SQL queries.
package com.galtenex.accessmatrix.serviceapi;

import com.galtenex.accessmatrix.admin.AdmConnection;
import com.galtenex.accessmatrix.base.common.AuthenticationException;
import com.galtenex.accessmatrix.base.common.QueryExpr;
import com.galtenex.accessmatrix.base.dataset.DataManager;
import com.galtenex.accessmatrix.base.dataset.Directory;
import com.galtenex.accessmatrix.base.dataset.Sql;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class MainService {

	static final String ADM_CONN = "_AXMX_ADM_CONN";

	private final Directory directory;
	private final Map<String, Object> userObjects = new HashMap<String, Object>();
	private boolean login;
	private boolean closed;

	private final PrincipalService principalService = new PrincipalService(this);
	private final GroupService groupService = new GroupService(this);
	private final ApplicationService applicationService = new ApplicationService(this);
	private final PamService pamService = new PamService(this);

	MainService(Directory directory, boolean autoLogin) {
		this.directory = directory;
		if (autoLogin) {
			startSession();
		}
	}

	public synchronized ServiceLoginResult login(String pam, String segUId, String prnUId, String password)
			throws ServiceException {
		checkOpen();
		if (!directory.checkPassword(pam, segUId, prnUId, password)) {
			return new ServiceLoginResult(ServiceLoginResult.AUTHENTICATION_FAILED, "Authentication failed",
					ServiceLoginResult.AUTHENTICATION_FAILED, "No such principal in the segment or wrong password, pam="
							+ pam + ", segUId=" + segUId + ", prnUId=" + prnUId);
		}
		startSession();
		return new ServiceLoginResult(ServiceLoginResult.SUCCESS, "", 0, "");
	}

	public synchronized boolean isLogin() {
		return login;
	}

	public synchronized void logout() throws AuthenticationException {
		if (!login) {
			throw new AuthenticationException("Not logged in");
		}
		login = false;
		userObjects.remove(ADM_CONN);
	}

	public synchronized void close() throws ServiceException {
		login = false;
		closed = true;
		userObjects.clear();
	}

	public synchronized Object getUserObject(String name) {
		return userObjects.get(name);
	}

	public PrincipalService getPrincipalService() {
		return principalService;
	}

	public GroupService getGroupService() {
		return groupService;
	}

	public ApplicationService getApplicationService() {
		return applicationService;
	}

	public PamService getPamService() {
		return pamService;
	}

	private void startSession() {
		login = true;
		userObjects.put(ADM_CONN, new AdmConnection(new DataManager(directory)));
	}

	private void checkOpen() throws ServiceException {
		if (closed) {
			throw new ServiceException("The service is closed");
		}
	}

	/**
	 * The directory, for a logged-in session only.
	 */
	synchronized Directory directory() throws ServiceException {
		checkOpen();
		if (!login) {
			throw new ServiceException("Not logged in");
		}
		return directory;
	}

	/**
	 * The condition of the criteria; null finds everything.
	 */
	static Sql.Condition condition(SearchCriteria criteria) throws ServiceException {
		QueryExpr qe = criteria != null ? criteria.getQueryExpr() : null;
		if (qe == null) {
			return null;
		}
		try {
			return Sql.parseCondition(qe.toSql());
		} catch (SQLException e) {
			throw new ServiceException("Invalid search criteria, " + e.getMessage(), e);
		}
	}

	static Sql.Condition columnEquals(String column) throws ServiceException {
		try {
			return Sql.parseCondition(column + " = ?");
		} catch (SQLException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}
}
