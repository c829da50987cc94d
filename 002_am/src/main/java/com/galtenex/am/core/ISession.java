package com.galtenex.am.core;

import com.galtenex.am.core.accmgmt.IRight;
import com.galtenex.am.core.auth.ICredential;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.util.Dumpable;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.SessionTO;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

// ***************************************************************************************************
/**
 * <p>
 * <b>会话对象</b></p>
 * <p>
 * 此接口定义了一个会话的属性和操作，且这个接口的实现类必须能够使被序列化。常用方法：
 * <ul>
 * <li>{@link #getStatus()}
 * <li>{@link #getUser()}
 * <li>{@link #regenerateSessionToken()}
 * <li>{@link #isAuthenticated()}
 * <li>{@link #isUserIdentified()}
 * <li>{@link #getAuthenticatedUser()}
 * <li>{@link #getRealmId()}
 * <li>{@link #getCredential()}
 * <li>{@link #getRights()}
 * <li>{@link #getIdleTimeoutSecs()}, {@link #getLifeTimeSecs()}
 * <li>{@link #getLoginTime()}
 * <li>{@link #getLastAccessTime()}
 * </ul>
 * </p>
 * <hr/>
 * <p>
 * <b>状态</b>
 * <ul>
 * <li>-2    空闲超时</li>
 * <li>-1    过期</li>
 * <li>0    未过期</li>
 * <li>1    注销</li>
 * </ul>
 * </p>
 */
public interface ISession extends Dumpable, Serializable {

	/** iid */
	public String getIId();
	// ***********************************************************************************************
	// STATUS
	// ***********************************************************************************************
	/** session 状态 0: 活动 */
	public static final int STATUS_ACTIVE = 0;// 活动
	/** session 状态 1：注销 */
	public static final int STATUS_LOGOUT = 1;
	/** session 状态 -1：过期 */
	public static final int STATUS_EXPIRED = -1;
	/** session 状态 -2：空闲超时 */
	public static final int STATUS_IDLE_TIMEOUT = -2;

	// ***********************************************************************************************
	// COMMON attributes
	// ***********************************************************************************************
	/**
	 * session属性：realm ID
	 */
	public static final String ATTR_REALM_ID = "realmId";
	/**
	 * session属性：用户IP地址
	 */
	public static final String ATTR_USER_IP_ADDR = "remoteAddr";

	/** 默认域 **/
	public static final String DEFAULT_REALM = "SystemRealm";

	/**
	 * ************************************* A session has a client type, telling
	 * what kind of client has established this session.
	 * ***************************************
	 */
	/** type: 管理控制台 */
	public static final int CLIENT_TYPE_ADMIN_CONSOLE = 1;
	/** type: xmlrpc */
	public static final int CLIENT_TYPE_XML_RPC = 2;
	/** type: radius */
	public static final int CLIENT_TYPE_RADIUS = 3;
	/** type: USO */
	public static final int CLIENT_TYPE_USO = 4;
	/** type: SSF */
	public static final int CLIENT_TYPE_SSF = 5;
	/** type: TIU */
	public static final int CLIENT_TYPE_TIU = 6;
	/** type: soap */
	public static final int CLIENT_TYPE_SOAP = 7;
	/** type: UCM */
	public static final int CLIENT_TYPE_UCM = 8;
	/** type: JMS */
	public static final int CLIENT_TYPE_JMS = 9;
	/** type: LDAP */
	public static final int CLIENT_TYPE_LDAP = 10;

	/**
	 * Breaks the sequence 1..10 above; code that compares client types must use this value as it
	 * stands.
	 */
	public static final int CLIENT_TYPE_IDMSSF = 115;

	/** session属性，type */
	public static final String ATTR_CLIENT_TYPE = "clientType";
	/** session属性，id */
	public static final String ATTR_CLIENT_ID = "clientId";

	/**
	 * session属性(boolean)：登录时是否加载用户对象
	 */
	public static final String ATTR_RETRIEVE_PRINCIPAL = "retrievePrincipal";

	// ***********************************************************************************************
	// PROPERTIES
	// ***********************************************************************************************
	/**  session 状态*/
	public int getStatus();

	/** session 登录时间*/
	public Date getLoginTime();

	/** user id */
	public String getUserId();

	/** 登录credential */
	public ICredential getCredential();

	/** 重新生成 SessionToken */
	public String regenerateSessionToken();

	// ***********************************************************************************************
	// utils方法
	// ***********************************************************************************************
	/**  是否已经身份认证 */
	public boolean isAuthenticated();

	/**  获取用户身份，不一定是认证过 */
	public boolean isUserIdentified();

	/** user uuid */
	public String getUserUUID();

	/**
	 * String form of the server id; getServerIdInteger gives the numeric form.
	 */
	public String getServerId();

	/** 最后访问时间 */
	public Date getLastAccessTime();

	/** session创建时间 */
	public Date getCreatedTime();

	/** realm ID */
	public String getRealmId();

	// ***********************************************************************************************
	// LIFE CYCLE MANAGEMENT
	// ***********************************************************************************************
	/** 刷新session. 更新最后访问时间 */
	public void refresh();

	/**
	 * Ends the session; the boolean result is defined by the implementation.
	 */
	public boolean invalidate();

	/** 检查session有效性 */
	public void ensureValidity();

	// ***********************************************************************************************
	// USER
	// ***********************************************************************************************
	/**
	 * 检索用户
	 */
	public IUser getUser();
	/** 获取用户 */
	public IUser getAuthenticatedUser();

	/** get last Location */
	public String getLoginLocation();

	/** LoginModuleState */
	public Session.LoginModuleState[] getLoginModuleStates();
	/** LoginModuleState */
	public Session.LoginModuleState getLoginModuleState(String loginModuleName);

	// ***********************************************************************************************
	// SERVER
	// ***********************************************************************************************
	public boolean isSessionOriginatedFromThisServer();

	/**
	 * Numeric form of getServerId.
	 */
	public int getServerIdInteger();

	// ***********************************************************************************************
	// SESSION数据的存储
	// ***********************************************************************************************
	/** 获取session的属性值 */
	public String getAttribute(String key);

	// ***********************************************************************************************
	/** 将session对象转换成SessionTO，以便远程传输 */
	public SessionTO toSessionTO();

	// ***********************************************************************************************
	// 权限检查
	// ***********************************************************************************************
	/**
	 * 返回指定管理操作的权限列表。
	 */
	public List<IRight.RightBean> getRightsByOpId(AdminOperationTO.OpIdTO opId);
	/** 获取session的权限 */
	public List<IRight.RightBean> getRights();

	/**
	 * 刷新session 的缓存权限
	 */
	public void refreshCachedRights();
	/** 空闲超时时间（秒） */
	public int getIdleTimeoutSecs();
	/** 最长生命周期 */
	public int getLifeTimeSecs();

	/**
	 * Drops the cached user, so the next getUser call must load it again.
	 */
	public void clearCachedUser();

	/** 获取 ImpersonatorUUID */
	public String getImpersonatorUUID();

	/**
	 * 获取瞬态属性
	 */
	public Object getTransientAttribute(String key);
	/** test Flag */
	public boolean testFlag(final int flag);
	/** set Flag */
	public void setFlag(final int flag);
	/** unset Flag */
	public void unsetFlag(final int flag);

	/**
	 * Whether the session is interactive; see IUser.isInteractive for the user-level flag.
	 */
	public boolean isInteractive();

	/**
	 * Whether the session belongs to a dynamic agent rather than an interactive user.
	 */
	public boolean isDynamicAgent();

}
