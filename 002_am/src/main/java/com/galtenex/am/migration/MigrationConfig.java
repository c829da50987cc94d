package com.galtenex.am.migration;

import com.galtenex.accessmatrix.base.common.Group;
import com.galtenex.accessmatrix.base.common.Obj;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.util.TypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 迁移配置 - MigrationConfigurator从XML文件加载，加载后只读（登录信息除外）
 * 
 */
public class MigrationConfig {

	/**
	 * Each part exists from construction, so these getters never return null. A section missing
	 * from the XML leaves its part at its defaults.
	 */
	private final ServiceAPIConfig serviceApiConfig = new ServiceAPIConfig();
	private final UserConfig userConfig = new UserConfig();
	private final GroupConfig groupConfig = new GroupConfig();
	private final EssoAppConfig essoAppConfig = new EssoAppConfig();
	private final AttributeConfig attributeConfig = new AttributeConfig();
	private final MappingConfig realmConfig = new MappingConfig();
	private final MappingConfig userStoreConfig = new MappingConfig();

	public ServiceAPIConfig getServiceApiConfig() {
		return serviceApiConfig;
	}

	public UserConfig getUserConfig() {
		return userConfig;
	}

	public GroupConfig getGroupConfig() {
		return groupConfig;
	}

	public EssoAppConfig getEssoAppConfig() {
		return essoAppConfig;
	}

	public AttributeConfig getAttributeConfig() {
		return attributeConfig;
	}

	/**
	 * Maps a password account's PAM key (pam, pams, regNames, regTypes) to an AM5 realm id.
	 */
	public MappingConfig getRealmConfig() {
		return realmConfig;
	}

	/**
	 * Maps an LDAP PAM registry (regName, sysIp, sysPort, sysParams) to an AM5 user store id.
	 */
	public MappingConfig getUserStoreConfig() {
		return userStoreConfig;
	}

	/**
	 * The AM4 ServiceAPI properties file and the AM4 login; the login may be asked for on the
	 * console and set after loading.
	 */
	public static class ServiceAPIConfig {

		private String servicePropertiesFile;
		private int loginPam;
		private String loginPrincipalSegUId;
		private String loginPrincipalUId;
		private String loginPassword;

		public String getServicePropertiesFile() {
			return servicePropertiesFile;
		}

		public void setServicePropertiesFile(String servicePropertiesFile) {
			this.servicePropertiesFile = servicePropertiesFile;
		}

		public int getLoginPam() {
			return loginPam;
		}

		public void setLoginPam(int loginPam) {
			this.loginPam = loginPam;
		}

		public String getLoginPrincipalSegUId() {
			return loginPrincipalSegUId;
		}

		public void setLoginPrincipalSegUId(String loginPrincipalSegUId) {
			this.loginPrincipalSegUId = loginPrincipalSegUId;
		}

		public String getLoginPrincipalUId() {
			return loginPrincipalUId;
		}

		public void setLoginPrincipalUId(String loginPrincipalUId) {
			this.loginPrincipalUId = loginPrincipalUId;
		}

		public String getLoginPassword() {
			return loginPassword;
		}

		public void setLoginPassword(String loginPassword) {
			this.loginPassword = loginPassword;
		}
	}

	/**
	 * Ordered rules, each a value and the parameters it requires; the first rule whose parameters
	 * all match gives the value. A rule without parameters matches anything, so it serves as the
	 * default when put last.
	 */
	public static class MappingConfig {

		/**
		 * Rules are kept in insertion order, and that order decides which rule wins.
		 */
		private final List<Mapping> mappings = new ArrayList<Mapping>();

		public void addMapping(String value, Map<String, String> conditions) {
			mappings.add(new Mapping(value, conditions));
		}

		/**
		 * A parameter matches when its string form equals the rule's; a collection is compared as
		 * its items joined with ','. Returns null when no rule matches.
		 */
		public String getMappedValue(Map<String, ?> params) {
			// The first match wins, so a later rule with the same conditions is never reached.
			for (Mapping m : mappings) {
				if (m.matches(params)) {
					return m.value;
				}
			}
			return null;
		}

		private static final class Mapping {

			final String value;
			final Map<String, String> conditions;

			Mapping(String value, Map<String, String> conditions) {
				this.value = value;
				// Copied so that later changes to the caller's map do not alter the rule. The
				// LinkedHashMap keeps the conditions in the order given.
				this.conditions = Collections.unmodifiableMap(new LinkedHashMap<String, String>(conditions));
			}

			/**
			 * Every condition must match. A rule with no conditions returns true.
			 */
			boolean matches(Map<String, ?> params) {
				for (Map.Entry<String, String> c : conditions.entrySet()) {
					Object param = params.get(c.getKey());
					// A missing or null parameter fails the rule, even one whose expected value is
					// "".
					if (param == null) {
						return false;
					}
					String s = (param instanceof Collection) ? TypeUtil.stringJoin((Collection<?>) param) : String.valueOf(param);
					// The comparison is exact and case-sensitive, with no trimming.
					if (!s.equals(c.getValue())) {
						return false;
					}
				}
				return true;
			}
		}
	}

	/**
	 * Maps an AM4 attribute (objectClass of the AM5 object, attrName, attrValue, encFlag) to its AM5
	 * attribute name; unmapped attributes keep their AM4 name.
	 */
	public static class AttributeConfig extends MappingConfig {

		public String getMappedAttrName(IBaseObject bo, String attrName, String attrValue, byte encFlag) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("objectClass", bo.getObjectClass().name());
			params.put("attrName", attrName);
			params.put("attrValue", attrValue);
			// Zero becomes "", so a rule expecting "" matches unflagged attributes. Any other flag
			// becomes the character with that code, e.g. 49 gives "1".
			params.put("encFlag", encFlag == 0 ? "" : String.valueOf((char) encFlag));
			String result = getMappedValue(params);
			// Null means no rule matched, and the AM4 name is kept.
			return result == null ? attrName : result;
		}
	}

	public static class UserConfig {

		private boolean migrateUser;
		/**
		 * These defaults of 1 match the ones MigrationConfigurator uses when producers or workers
		 * are not given.
		 */
		private int numOfProducers = 1;
		private int numOfWorkerThreads = 1;
		private boolean externalUser;
		private boolean migrateAuthnAccount;
		private boolean migrateMembership;
		private boolean migrateEntitlement;
		private boolean migrateEssoStorage;

		public boolean isMigrateUser() {
			return migrateUser;
		}

		public void setMigrateUser(boolean migrateUser) {
			this.migrateUser = migrateUser;
		}

		public int getNumOfProducers() {
			return numOfProducers;
		}

		public void setNumOfProducers(int numOfProducers) {
			this.numOfProducers = numOfProducers;
		}

		public int getNumOfWorkerThreads() {
			return numOfWorkerThreads;
		}

		public void setNumOfWorkerThreads(int numOfWorkerThreads) {
			this.numOfWorkerThreads = numOfWorkerThreads;
		}

		/**
		 * Whether users may be LDAP users that already exist in an AM5 user store.
		 */
		public boolean hasExternalUser() {
			return externalUser;
		}

		public void setExternalUser(boolean externalUser) {
			this.externalUser = externalUser;
		}

		public boolean isMigrateAuthnAccount() {
			return migrateAuthnAccount;
		}

		public void setMigrateAuthnAccount(boolean migrateAuthnAccount) {
			this.migrateAuthnAccount = migrateAuthnAccount;
		}

		public boolean isMigrateMembership() {
			return migrateMembership;
		}

		public void setMigrateMembership(boolean migrateMembership) {
			this.migrateMembership = migrateMembership;
		}

		public boolean isMigrateEntitlement() {
			return migrateEntitlement;
		}

		public void setMigrateEntitlement(boolean migrateEntitlement) {
			this.migrateEntitlement = migrateEntitlement;
		}

		public boolean isMigrateEssoStorage() {
			return migrateEssoStorage;
		}

		public void setMigrateEssoStorage(boolean migrateEssoStorage) {
			this.migrateEssoStorage = migrateEssoStorage;
		}
	}

	/**
	 * Group flags, and the mapping of an AM4 group (grpId, grpName, grpDN) to an AM5 group UUID;
	 * unmapped groups keep their AM4 grpId, which the group migration uses as UUID.
	 */
	public static class GroupConfig extends MappingConfig {

		private boolean migrateGroup;
		private boolean migrateEntitlement;
		private boolean migrateEssoStorage;

		public boolean isMigrateGroup() {
			return migrateGroup;
		}

		public void setMigrateGroup(boolean migrateGroup) {
			this.migrateGroup = migrateGroup;
		}

		public boolean isMigrateEntitlement() {
			return migrateEntitlement;
		}

		public void setMigrateEntitlement(boolean migrateEntitlement) {
			this.migrateEntitlement = migrateEntitlement;
		}

		public boolean isMigrateEssoStorage() {
			return migrateEssoStorage;
		}

		public void setMigrateEssoStorage(boolean migrateEssoStorage) {
			this.migrateEssoStorage = migrateEssoStorage;
		}

		public String getMappedGrpUUID(Group grp) {
			Map<String, String> params = new HashMap<String, String>();
			// A null grpName or grpDN fails any rule that tests that key, so such a group falls
			// through to later rules or to its grpId.
			params.put("grpId", grp.getGrpId());
			params.put("grpName", grp.getGrpName());
			params.put("grpDN", grp.getGrpDN());
			String result = getMappedValue(params);
			return result == null ? grp.getGrpId() : result;
		}
	}

	/**
	 * Application flag, and the mapping of an AM4 single sign-on object (objId, objName, appId) to
	 * an AM5 ESSO application UUID; unmapped objects keep their AM4 objId, which the application
	 * migration uses as UUID.
	 */
	public static class EssoAppConfig extends MappingConfig {

		private boolean migrateApplication;

		public boolean isMigrateApplication() {
			return migrateApplication;
		}

		public void setMigrateApplication(boolean migrateApplication) {
			this.migrateApplication = migrateApplication;
		}

		public String getMappedEssoAppUUID(Obj obj) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("objId", obj.getObjId());
			params.put("objName", obj.getObjName());
			params.put("appId", obj.getServer().getAppId());
			String result = getMappedValue(params);
			return result == null ? obj.getObjId() : result;
		}
	}
}
