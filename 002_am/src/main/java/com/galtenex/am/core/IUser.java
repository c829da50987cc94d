/*
 * Describes a user principal: its login and authentication accounts, its login history, its
 * contact values and the attribute definitions behind them. Attribute names are paired with
 * AttributeDefinition constants and collected in ATTRIBUTE_DEFINITIONS, from which a name-keyed
 * map is built when the interface is initialized. The nested LoginEvent copies itself into a plain
 * transfer object. DefaultComparator orders users first by user store, then by id.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.auth.IAuthnAccount;
import com.galtenex.am.core.auth.ILoginAccount;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.pwdbasic.PasswordHistory;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.util.UUIDUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 用户
 *
 */
public interface IUser extends IPrincipal {
	public static final String OBJECT_ID_AMADMIN = "amadmin";
	public static final String OBJECT_ID_AMADMIN1 = "amadmin1";
	public static final String OBJECT_ID_BACKUPADMIN = "backupadmin";

	public IEditableUser edit();

	@Override
	public Collection<IGroup> getGroups();

	@Override
	public String getDescription();

	public ILoginAccount getLoginAccount(ILoginModule loginModule);

	public ILoginAccount getLoginAccount(String loginModuleId);

	public List<ILoginAccount> getLoginAccounts();

	public IAuthnAccount getAuthnAccount(String authnAccountDefId);

	public List<LoginEvent> getSuccessfulLogins();

	public List<LoginEvent> getFailedLogins();

	public Date getLastSuccessfulLoginDate();

	public Date getLastFailedLoginDate();

	/**
	 * 是否是交互用户
	 * @return true: 交互用户，false: agent用户
	 */
	public boolean isInteractive();

	public UserTO toUserTO();

	// *********************************************************************************************************
	// 来自公共属性的虚拟属性
	// *********************************************************************************************************
	/** 返回 ATTR_email属性的值 */
	public String getEmailAddress();

	/** 返回 ATTR_mobile属性的值 */
	public String getMobilePhoneNumber();

	/** 系统密码历史*/
	public PasswordHistory getSystemPasswordBasicHistory();

	// - ***********************************************************************************************************
	// - 登录历史
	// - ***********************************************************************************************************
	public LoginEvent getLastSuccessfulLogin();

	public LoginEvent getLastSuccessfulLoginBefore(Date presentLoginDate);

	public LoginEvent getLastFailedLogin();

	// - ***********************************************************************************************************
	// - 数据库字段
	// - ***********************************************************************************************************
	/**
	 * 登录历史。{@link UserTO.LoginEventTO}
	 */
	public static final String _ATTR_LoginHistory_v01 = "_LoginHistory_v01";
	/**
	 * 退出历史。
	 */
	public static final String _ATTR_LogoutHistory = "_LogoutHistory";
	public static final String _ATTR_DisabledByHousekeeping = "_DisabledByHousekeeping";

	public final static String _ATTR_Passwords ="_passwords_";
	public static final String ATTR_email = "email";
	public static final String ATTR_mobile = "mobile";
	public static final String ATTR_status = "_status";
	public static final String _ATTR_ChangePasswordHistory = "_ChangePasswordHistory";

	public static final String ATTR_photo="photo";

	public final static String ATTR_externalStatus="externalStatus";

	/**
	 * These two lack modifiers but are still public static final, as every interface field is.
	 */
	public AttributeDefinition DEF_status = new AttributeDefinition(ATTR_status, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false);
	public AttributeDefinition DEF_externalStatus = new AttributeDefinition(ATTR_externalStatus, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false);

	public static final String _ATTR_Interactive = "_Interactive";
	/**
	 * attribute def for {@link #_ATTR_Interactive}
	 */
	public static final AttributeDefinition _DEF_Interactive = new AttributeDefinition(_ATTR_Interactive,
			AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(true);

	/**
	 * attribute def for {@link #ATTR_email}
	 */
	public static final AttributeDefinition DEF_email = new AttributeDefinition(ATTR_email, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false, "Lbl_email");
	/**
	 * attribute def for {@link #ATTR_mobile}
	 */
	public static final AttributeDefinition DEF_mobile = new AttributeDefinition(ATTR_mobile, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false, true);

	/**
	 * This is the only definition in this interface with EncryptionFlag.YES. It is not listed in
	 * ATTRIBUTE_DEFINITIONS, so it has no entry in ATTRIBUTE_DEFINITIONS_MAP.
	 */
	public static final AttributeDefinition DEF_ASSDST01Secret = new AttributeDefinition(
			"ASSDSTScheme01.secret", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);

	/**
	 * Login and logout history are stored as JSON, excluded from change-entry auditing and marked
	 * internal-use-only. The setters chain, each returning the definition that is assigned here.
	 */
	public static final AttributeDefinition _DEF_LoginHistory_v01 = new AttributeDefinition(_ATTR_LoginHistory_v01,
			AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false).setChangeEntryAuditFlag(false).setInternalUseOnly(true);
	public static final AttributeDefinition _DEF_LogoutHistory = new AttributeDefinition(_ATTR_LogoutHistory, AttributeTO.DataType.JSON,
			AttributeTO.EncryptionFlag.NO, false).setChangeEntryAuditFlag(false).setInternalUseOnly(true);
	/**
	 * This value is a TIMESTAMP. Unlike the other history fields, it keeps the default audit and
	 * internal-use settings.
	 */
	public static final AttributeDefinition _DEF_DisabledByHousekeeping = new AttributeDefinition(_ATTR_DisabledByHousekeeping,
			AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO, false);

	/**
	 * The photo is stored as a BLOB. getUserPhoto returns it as bytes.
	 */
	public static final AttributeDefinition DEF_photo = new AttributeDefinition(ATTR_photo,
			AttributeTO.DataType.BLOB, AttributeTO.EncryptionFlag.NO, false);

	/**
	 * Besides the definitions declared above, the array uses _DEF_ESSOAttributeStorage,
	 * _DEF_Privileges, _DEF_AppRoles and _DEF_ESSOEntitlements. These are not declared in this
	 * interface, so they resolve to fields inherited from a parent interface.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			_DEF_LoginHistory_v01, _DEF_LogoutHistory, _DEF_DisabledByHousekeeping, _DEF_Interactive,
			DEF_email, DEF_mobile,
			_DEF_ESSOAttributeStorage, _DEF_Privileges, _DEF_AppRoles, _DEF_ESSOEntitlements ,DEF_externalStatus,DEF_status,DEF_photo};

	/**
	 * This must stay below ATTRIBUTE_DEFINITIONS, because interface fields initialize in textual
	 * order and an earlier position would receive null.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * 登录事件
	 */
	public static class LoginEvent extends UserTO.LoginEventTO {
		private static final long serialVersionUID = 1L;

		/**
		 * Copies realmId, remoteHost, successful and time into a new base-class instance, so the
		 * result is a plain LoginEventTO rather than this subclass. No other field is copied.
		 */
		public UserTO.LoginEventTO toTO() {
			UserTO.LoginEventTO to = new UserTO.LoginEventTO();
			to.realmId = realmId;
			to.remoteHost = remoteHost;
			to.successful = successful;
			to.time = time;
			return to;
		}
	}

	// ***************************************************************************************************************
	// DefaultComparator
	// ***************************************************************************************************************
	/** 先按用户存储排序，再按用户ID排序 */
	public static class DefaultComparator implements Comparator<IUser> {
		public DefaultComparator() {
		}

		/**
		 * The store id comes from each user's UUID via UUIDUtil. For example, "bob" in store A
		 * sorts before "alice" in store B because A precedes B. String.compareTo is
		 * case-sensitive, and a null store id or id throws NullPointerException.
		 */
		@Override
		public int compare(IUser o1, IUser o2) {
			IUser user1;
			IUser user2;

			user1 = o1;
			user2 = o2;

			String userStore1 = UUIDUtil.getUserStoreId(user1.getUUID());
			String userStore2 = UUIDUtil.getUserStoreId(user2.getUUID());

			String userId1 = user1.getId();
			String userId2 = user2.getId();

			// Only a nonzero store comparison decides the order. Users in the same store fall
			// through to the id comparison.
			if (userStore1.compareTo(userStore2) != 0)
				return userStore1.compareTo(userStore2);
			return userId1.compareTo(userId2);
		}

		/**
		 * The comparator has no instance state, so this one shared instance can serve every sort.
		 */
		public static final DefaultComparator instance = new DefaultComparator();
	}

	public byte[] getUserPhoto();
}
