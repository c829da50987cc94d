/*
 * Turns each source Principal taken from the worker's queue into an editable target user, and
 * saves users in batches of five as ModifyUserCommand objects. createUser either opens an existing
 * user found in an LDAP store or creates a new one whose UUID is the principal id. It then copies
 * attributes and, when configured, login accounts, group memberships, ESSO entitlements and ESSO
 * storage. The constructor must run first, because it fills the login module, realm and USO object
 * id lookups that later steps read. Registries, realm ids, groups, applications and their mapped
 * UUIDs are cached in instance maps and reused for every principal this worker handles.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.base.common.Group;
import com.galtenex.accessmatrix.base.common.Obj;
import com.galtenex.accessmatrix.base.common.PSTMapping;
import com.galtenex.accessmatrix.base.common.PSTMappingCollection;
import com.galtenex.accessmatrix.base.common.PamRegistry;
import com.galtenex.accessmatrix.base.common.Principal;
import com.galtenex.accessmatrix.base.common.Privilege;
import com.galtenex.accessmatrix.base.common.PrivilegeCollection;
import com.galtenex.accessmatrix.base.common.PrnAppAttr;
import com.galtenex.accessmatrix.base.common.PrnAppAttrCollection;
import com.galtenex.accessmatrix.base.common.PrnAttr;
import com.galtenex.accessmatrix.base.common.PrnAttrCollection;
import com.galtenex.accessmatrix.base.common.PwdAcct;
import com.galtenex.accessmatrix.base.common.Segment;
import com.galtenex.accessmatrix.base.common.SqlResult;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.IUserStoreHandler;
import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.LoginAccount;
import com.galtenex.am.core.auth.SystemPasswordBasic;
import com.galtenex.am.core.esso.CurrentESSOApplication;
import com.galtenex.am.core.esso.CurrentESSOUser;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.esso.IESSOApplication;
import com.galtenex.am.core.esso.IESSOResource;
import com.galtenex.am.core.impl.ModifyUserCommand;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.pwdbasic.PasswordHistory;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.LdapConnector;
import com.galtenex.am.infra.LdapUserStore;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import net.sf.ehcache.Cache;

import org.apache.directory.shared.ldap.name.LdapDN;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Principal is the queued item type. The fields ctx, ms, sf, gr, serverContext and serverSession
 * used throughout are not declared here, so they come from AbstractMigrationWorker.
 */
public class UserWorker extends AbstractMigrationWorker<Principal> {

    private static final Logger log = LogManager.getLogger(UserWorker.class);
    /**
     * Key read from a PAM registry's parsed system parameters. When the value is not blank, it is
     * the number of a second PAM chained after the registry's own, and getChainedPam parses it.
     */
    static final String PAM_CHAINED_AUTHE_PAM = "chained.authe.pam";
    /**
     * Maps a password account's status byte to the status of the migrated login account. 'A' and
     * 'N' both become Activated. Any other byte makes get return null, and setLoginAccount passes
     * that null on as the status.
     */
    private static final Map<Byte, EnumConstant.ObjectStatus> PWDACCT_STATUS;

    static {
        Map<Byte, EnumConstant.ObjectStatus> pwdAcctStatusMap = new HashMap<>();
        pwdAcctStatusMap.put((byte) 'A', EnumConstant.ObjectStatus.Activated);
        pwdAcctStatusMap.put((byte) 'N', EnumConstant.ObjectStatus.Activated);
        pwdAcctStatusMap.put((byte) 'L', EnumConstant.ObjectStatus.Disabled);
        pwdAcctStatusMap.put((byte) 'S', EnumConstant.ObjectStatus.Suspended);
        PWDACCT_STATUS = Collections.unmodifiableMap(pwdAcctStatusMap);
    }

    /**
     * Maps a principal's account status byte to the status of a newly created user. 'D' and 'X'
     * both become Disabled, and any byte not listed gives null.
     */
    private static final Map<Byte, EnumConstant.ObjectStatus> PRINCIPAL_STATUS;

    static {
        Map<Byte, EnumConstant.ObjectStatus> principalStatusMap = new HashMap<>();
        principalStatusMap.put((byte) 'A', EnumConstant.ObjectStatus.Activated);
        principalStatusMap.put((byte) 'D', EnumConstant.ObjectStatus.Disabled);
        principalStatusMap.put((byte) 'X', EnumConstant.ObjectStatus.Disabled);
        PRINCIPAL_STATUS = Collections.unmodifiableMap(principalStatusMap);
    }

    /**
     * Holds the commands not yet saved. process adds one per principal, and finish saves them and
     * replaces the list.
     */
    private List<ISaveable> saveables = new ArrayList<>(5);

    /**
     * Login modules keyed by id. They are loaded once in the constructor and looked up by
     * setLoginAccount.
     */
    private final Map<String, ILoginModule> loginModules = new HashMap<>();
    /**
     * Authentication realms keyed by id, loaded once in the constructor. migrateAuthnAccount
     * throws when a mapped realm id has no entry here.
     */
    private final Map<String, IAuthnRealm> realms = new HashMap<>();
    /**
     * PAM registries keyed by registry name and filled lazily by getPamRegistry(String). Only
     * registries that were found are stored, so each name that resolves is queried once per
     * worker.
     */
    private final Map<String, PamRegistry> pamRegistries = new HashMap<>();
    /**
     * Realm id mapped for each PamKey. null results are stored too, so the realm configuration is
     * asked only once per distinct key.
     */
    private final Map<PamKey, String> pamKeyToRealmId = new HashMap<>();
    /**
     * Read by getExternalStoreId as the store id for a registry name, before it falls back to the
     * user store configuration.
     */
    private final Map<String, String> regNameToStoreId = new HashMap<>();
    /**
     * Read by both segment-based registry lookups as a per-segment set of registry names. When a
     * segment has no entry, the set is rebuilt from the segment itself.
     */
    private final Map<String, Set<String>> segIdToRegNames = new HashMap<>();

    /**
     * Object ids of the USO objects loaded by the constructor. migrateEntitlements only handles
     * privileges whose app id is in this set.
     */
    private final Set<String> usoObjIds = new HashSet<>();
    /**
     * ESSO applications already retrieved, keyed by UUID and shared by getESSOApplications and
     * getESSOApplication.
     */
    private final Map<String, IESSOApplication> essoApps = new HashMap<>();
    /**
     * Mapped ESSO application UUID for each USO object id, filled by resolveEssoAppUUID.
     */
    private Map<String, String> usoObjIdToEssoAppUUID = new HashMap<>();

    /**
     * Mapped group UUID for each source group id, filled by resolveGroupUUID.
     */
    private Map<String, String> am4GrpIdToUUID = new HashMap<>();
    /**
     * Group objects already retrieved, keyed by UUID, filled by getGroups.
     */
    private Map<String, IGroup> groups = new HashMap<>();

    public UserWorker(final MigrationContext migrationCtx, BlockingQueue<Principal> buffer) {
        super(migrationCtx, buffer);
        // Login modules and realms are read through serverContext and gr, so they need no main
        // service.
        loadLoginModules();
        loadAuthnRealms();
        // ms has to exist before loadUsoObjIds, which sends its SQL through it.
        ms = Helper.createValidMainService(sf, migrationCtx);
        try {
            loadUsoObjIds();
        } catch (Throwable t) {
            log.error("Exception occured, msg=" + t.getMessage(), t);
            if (t instanceof MigrationException) {
                throw (MigrationException) t;
            }
            throw new MigrationException("Exception occured, msg="
                    + t.getMessage(), t);
        } finally {
            // Runs whether loading succeeded or threw.
            Helper.closeMainService(ms);
        }
    }

    @Override
    protected void process(Principal value) {
        if (isExist(value)) {
            log.warn("User has existed, userId=" + value.getPrnLoginId() + ", skip it");
            return;
        }
        value.setDataManager(Helper.getDataManager(ms));
        log.info("Processing, userId=" + value.getPrnLoginId());
        // Saved through the user command, as UserRepository.addPrincipalsEx1 does, which writes
        // the realm and login accounts too
        saveables.add(new ModifyUserCommand(createUser(value)));
        // With a batch size of five, the fifth principal added triggers a save of all five
        // commands. Counting then restarts from the new empty list.
        if (saveables.size() >= 5) {
            finish();
        }
    }

    @Override
    protected void finish() {
        log.info("Saving users, size=" + saveables.size());
        // Save
        gr.save(serverSession, saveables);
        // This is a fresh list rather than a cleared one, so the saved list keeps its contents.
        saveables = new ArrayList<>(5);
    }

    /**
     * Builds the user in two phases. First it settles the identity, either an existing LDAP user
     * opened for editing or a new user. Then it copies attributes and applies the optional steps
     * in a fixed order: authentication accounts, memberships, entitlements, ESSO storage. It
     * returns the same object that every step changed.
     */
    private IEditableUser createUser(Principal prn) {
        IEditableUser user = null;
        // Check whether it is an external user:
        if (ctx.conf.getUserConfig().hasExternalUser()) {
            // This call can throw when an interactive principal with a DN has no LDAP account and
            // its segment offers no registry of type "Standard LDAP". So turning on external users
            // requires such a registry for those principals.
            PamRegistry reg = getLdapPamRegistry(prn);
            if (reg != null) { // The user is an LDAP user
                log.info("User is an LDAP user, reg=" + reg.getRegName());
                user = getExternalUser(prn, reg);
                if (user != null) {
                    log.info("External user = " + user);
                }
            }
        }
        // The AM4 principal id becomes the UUID of the new user. migrateMemberships later looks up
        // prn_id using the AM4 principal id directly.
        if (user == null) { // Internal or new user
            // A new user takes its id, name and DN from the principal. It is interactive when the
            // principal is either interactive or an admin. Its status comes from PRINCIPAL_STATUS,
            // so an unmapped status byte leaves it null.
            user = (IEditableUser) serverContext.getUpdateService().create(
                    serverSession, EnumConstant.ObjectClass.User, null);
            ((User) user).setUUID(prn.getPrnId());
            user.setId(prn.getPrnLoginId());
            user.setName(prn.getPrnName());
            user.setDN(prn.getPrnDN());
            user.setInteractive(prn.isInteractivePrincipal() || prn.isAdminPrincipal());
            user.setStatus(PRINCIPAL_STATUS.get(prn.getAcctStat()));
        }

        //
        // Attributes
        //
        PrnAttrCollection attrs = prn.getPrnAttrs();
        // Each attribute name goes through the attribute configuration, which sees the user, name,
        // value and encryption flag. Helper.setAttribute then writes the original value under the
        // mapped name with the same flag.
        for (Object item : attrs) {
            PrnAttr attr = (PrnAttr) item;
            String attrName = ctx.conf.getAttributeConfig().getMappedAttrName(
                    user, attr.getAttrName(), attr.getAttrValue(), attr.getEncFlag());
            if (log.isDebugEnabled()) {
                log.debug("Setting attribute, am4 attrName=" + attr.getAttrName()
                        + ", am5 attrName=" + attrName);
            }
            Helper.setAttribute(ctx, user, attrName, attr.getAttrValue(),
                    attr.getEncFlag());
        }

        //
        // Login accounts, memberships, entitlements and ESSO storage
        //
        if (ctx.conf.getUserConfig().isMigrateAuthnAccount()) {
            migrateAuthnAccount(prn, user);
        }
        if (ctx.conf.getUserConfig().isMigrateMembership()) {
            migrateMemberships(prn, user);
        }
        if (ctx.conf.getUserConfig().isMigrateEntitlement()) {
            migrateEntitlements(prn, user);
        }
        if (ctx.conf.getUserConfig().isMigrateEssoStorage()) {
            migrateESSOStorage(prn, user);
        }
        return user;
    }

    //
    // Helper methods
    //
    private boolean isExist(Principal prn) {
        return serverContext.getQueryService().findObjectByIdClass(serverSession, prn.getPrnLoginId(),
                EnumConstant.ObjectClass.User, null) != null;
    }

    /**
     * For each password account, resolves its PAM chain to a PamKey and maps the key to a realm.
     * It adds one authentication account for that realm, then one login account for each PAM in
     * the chain, pairing the chain's PAMs in order with the realm's login modules. A missing realm
     * id, a missing realm, a missing chained account or a mismatch between module count and PAM
     * count throws and stops this user.
     */
    private void migrateAuthnAccount(Principal prn, IEditableUser user) {
        List<PwdAcct> accts = new ArrayList<>();
        for (Object item : prn.getPwdAccts()) {
            accts.add((PwdAcct) item);
        }
        // A principal without password accounts gets no authentication or login accounts, only a
        // warning.
        if (accts.isEmpty()) {
            log.warn("The user does not have any login account");
            return;
        }
        // Indexed by PAM number so chained accounts can be found. When two accounts share a PAM,
        // the later one replaces the earlier one.
        Map<Integer, PwdAcct> acctsMap = new HashMap<>();
        for (PwdAcct pwdAcct : accts) {
            acctsMap.put(pwdAcct.getPam(), pwdAcct);
        }

        // Each account is resolved to a realm through its (possibly chained) PAMs
        for (PwdAcct acct : accts) {
            PamKey pamKey = resolvePamKey(acct, acctsMap, prn.getSegment());
            String realmId = getRealmId(pamKey);
            if (realmId == null) {
                throw new SystemException.JavaRuntimeException(
                        "Failed to get the realmId, pamKey=" + pamKey);
            }
            IAuthnRealm realm = realms.get(realmId);
            if (realm == null) {
                throw new SystemException.JavaRuntimeException(
                        "Failed to get the realm with id=" + realmId + ", mapping="
                        + realms);
            }
            PwdAcct first = acct;

            AuthnAccount auth = new AuthnAccount();
            auth.setRealmId(realmId);
            // The start and end times come from this account alone. The login accounts created
            // below get no times.
            auth.setStartTime(Helper.toDate(first.getStartDate()));
            auth.setEndTime(Helper.toDate(first.getEndDate()));
            auth.setStatus(EnumConstant.ObjectStatus.Activated);
            if (log.isDebugEnabled()) {
                log.debug("Adding authentication account, realmId=" + realmId);
            }
            user.setAuthnAccount(auth.getRealmId(), auth);

            List<ILoginModule> lms = realm.getLoginModules();
            // Example: a key with pams [1, 3] needs a realm with exactly two login modules. The
            // account on PAM 1 goes to the first module and the account on PAM 3 to the second. A
            // null module list always falls through to the exception.
            if (lms != null && lms.size() == pamKey.pams.size()) {
                Iterator<ILoginModule> lmsIterator = lms.iterator();
                for (int pam : pamKey.pams) {
                    PwdAcct a = acctsMap.get(pam);
                    if (a == null) {
                        throw new SystemException.JavaRuntimeException(
                                "The principal does not have the nth-factor password account, pam=" + pam + ", pwdaccts=" + acctsMap);
                    }
                    setLoginAccount(a, user, lmsIterator.next().getId(), false);
                }
                continue;
            }

            throw new SystemException.JavaRuntimeException(
                    "The number of login modules of realm, " + realmId + ", does not match the number of chained PAMs, loginModules=" + lms);
        }
    }

    /**
     * Creates a login account for the module with the given id. It copies status, bad login count,
     * force-change flag and last password change from the password account. Start and end times
     * are copied only when setStartEndTime is true, and migrateAuthnAccount always passes false.
     * Throws SystemException when the id has no loaded module.
     */
    private void setLoginAccount(PwdAcct acct, IEditableUser user, String loginModuleId, boolean setStartEndTime) {
        ILoginModule module = loginModules.get(loginModuleId);
        if (module == null) {
            throw new SystemException(
                    "Failed to get login module from the mapping, pam=" + acct.getPam() + ", map=" + loginModules);
        }
        LoginAccount ac = new LoginAccount(module.getId());
        // A status byte missing from PWDACCT_STATUS sets a null status.
        ac.setStatus(PWDACCT_STATUS.get(acct.getAcctStat()));
        if (setStartEndTime) {
            ac.setStartTime(Helper.toDate(acct.getStartDate()));
            ac.setEndTime(Helper.toDate(acct.getEndDate()));
        }
        ac.setBadLoginCount(acct.getBadLoginNum());
        // The force-change flag is set only when the password control value equals 70.
        ac.setForceChangePwd(70 == acct.getPwdControl());
        ac.setLastPasswordChanged(Helper.toDate(acct.getLastPwdChange()));
        if (log.isDebugEnabled()) {
            log.debug("Adding login account, loginModuleId=" + module.getId());
        }
        user.setLoginAccount(module, ac);

        //
        // Password history
        //
        if (ClassUtil.getClassShortName(SystemPasswordBasic.class).equals(module.getHandlerClass())) {
            copyPasswordHistory(acct, user);
        }
    }

    /**
     * Reads the stored passwords for the account's principal id, registry type and PAM, highest
     * sequence number first. It folds them into a chain of PasswordHistory objects and stores the
     * chain on the user as a multi-string attribute. Blank passwords are skipped, and when none
     * remain no attribute is written.
     */
    private void copyPasswordHistory(PwdAcct acct, IEditableUser user) {
        Preconditions.checkNull(acct, "Password account should not be NULL");
        Preconditions.checkNull(user, "User should not be NULL");
        SqlResult result;
        try {
            result = Helper.querySqlUsingMs(ms,
                    "select password from pwdhistory where prn_id=? and reg_type=? and pam=? order by seq_no DESC",
                    new Object[]{acct.getPrnId(), acct.getRegType(), acct.getPam()});
        } catch (Exception e) {
            log.error("Failed to query password for prnId=" + acct.getPrnId()
                    + ", AM5 user=" + user + ", msg=" + e.getMessage(), e);
            // A failed query stops the whole user rather than dropping only its history.
            throw new SystemException.JavaRuntimeException("Failed to query password for prnId="
                    + acct.getPrnId() + ", AM5 user=" + user + ", msg=" + e.getMessage(), e);
        }
        PasswordHistory history = null;
        int count = 0;
        while (result.next()) {
            // Sequence must be from the last one to the first one
            String storedPwd = result.getString(1);
            if (TypeUtil.stringEmpty(storedPwd, true)) {
                continue;
            }
            if (history == null) {
                // The first non-blank row read seeds the chain. Each later row builds a new
                // PasswordHistory around the previous one.
                history = new PasswordHistory(storedPwd);
            } else {
                history = new PasswordHistory(history, storedPwd, 4);
            }
            count++;
            log.debug("Adding password history to user " + user.getId()
                    + ", pwd count=" + count);
        }
        if (history != null) {
            user.setAttribute("_SystemPasswordBasic.passwords", history.toStringArray(),
                    AttributeTO.DataType.MULTISTRING);
        }
    }

    private void loadLoginModules() {
        // Every LoginModule object is listed and indexed by id. A later object with the same id
        // replaces an earlier one.
        IBaseObject[] result = serverContext.getQueryService().listObjects(serverSession,
                EnumConstant.ObjectClass.LoginModule, null, null);
        for (IBaseObject obj : result) {
            loginModules.put(obj.getId(), (ILoginModule) obj);
        }
    }

    private void loadAuthnRealms() {
        // Realms are fetched through gr and every result is cast to IAuthnRealm.
        Collection<? extends IBaseObject> result = gr.findObjectsByCriteria(
                serverSession, null, null,
                EnumConstant.ObjectClass.AuthnRealm, true, true, null);
        for (IBaseObject obj : result) {
            realms.put(obj.getId(), (IAuthnRealm) obj);
        }
    }

    /**
     * Looks up the realm id for a PamKey once, and reuses that answer for every later equal key.
     * The realm configuration receives the key's joined pam string, registry names, registry types
     * and PAM list in one map. A null answer is stored as well, and the caller then throws.
     */
    private String getRealmId(PamKey pamKey) {
        String realmId = null;
        if (!pamKeyToRealmId.containsKey(pamKey)) {
            Map<String, Object> map = new HashMap<>();
            map.put("pam", pamKey.pam);
            map.put("regNames", pamKey.regNames);
            map.put("regTypes", pamKey.regTypes);
            map.put("pams", pamKey.pams);
            realmId = ctx.conf.getRealmConfig().getMappedValue(map);
            pamKeyToRealmId.put(pamKey, realmId);
        } else {
            realmId = pamKeyToRealmId.get(pamKey);
        }
        return realmId;
    }

    /**
     * Value object identifying an account's PAM chain and the registries behind it. equals and
     * hashCode cover all four fields, so equal chains share one entry in pamKeyToRealmId.
     */
    private static final class PamKey {

        final String pam;
        final List<String> regNames;
        final List<String> regTypes;
        final List<Integer> pams;

        public PamKey(String pam, List<String> regNames, List<String> regTypes, List<Integer> pams) {
            // The pam field is derived from the pams list through TypeUtil.stringJoin with '-' as
            // separator.
            this.pam = TypeUtil.stringJoin(pams, '-', (char) 0);
            this.regNames = regNames;
            this.regTypes = regTypes;
            this.pams = pams;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((pam == null) ? 0 : pam.hashCode());
            result = prime * result + ((pams == null) ? 0 : pams.hashCode());
            result = prime * result + ((regNames == null) ? 0 : regNames.hashCode());
            result = prime * result + ((regTypes == null) ? 0 : regTypes.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof PamKey)) {
                return false;
            }
            PamKey other = (PamKey) obj;
            if (pam == null) {
                if (other.pam != null) {
                    return false;
                }
            } else if (!pam.equals(other.pam)) {
                return false;
            }
            if (pams == null) {
                if (other.pams != null) {
                    return false;
                }
            } else if (!pams.equals(other.pams)) {
                return false;
            }
            if (regNames == null) {
                if (other.regNames != null) {
                    return false;
                }
            } else if (!regNames.equals(other.regNames)) {
                return false;
            }
            if (regTypes == null) {
                if (other.regTypes != null) {
                    return false;
                }
            } else if (!regTypes.equals(other.regTypes)) {
                return false;
            }
            return true;
        }
    };

    /**
     * Builds a key of at most two PAMs. The first is the account's own PAM. The second is added
     * only when the account's registry names a chained PAM that differs from it and that PAM's
     * account uses a registry with a different name. Example: an account on PAM 1 whose registry
     * chains to PAM 3, held by another registry, gives pams [1, 3] with two registry names and
     * types. If PAM 3 used the same registry name, the key holds [1] only.
     */
    private PamKey resolvePamKey(PwdAcct acct, Map<Integer, PwdAcct> pwdAccts,
            Segment seg) {
        List<String> regNames = new ArrayList<>();
        List<String> regTypes = new ArrayList<>();
        List<Integer> pams = new ArrayList<>();

        int firstPam = acct.getPam();
        String key = String.valueOf(firstPam);
        pams.add(firstPam);

        PamRegistry reg = getPamRegistry(acct, seg);
        regNames.add(reg.getRegName());
        regTypes.add(reg.getRegType());

        int secondPam = getChainedPam(reg);
        if ((secondPam > 0) && (firstPam != secondPam)) {
            PwdAcct secondAcct = pwdAccts.get(secondPam);
            PamRegistry secondReg = getPamRegistry(secondAcct, seg);
            if (!reg.getRegName().equals(secondReg.getRegName())) {
                key += "-" + secondPam;
                pams.add(secondPam);
                regNames.add(secondReg.getRegName());
                regTypes.add(secondReg.getRegType());
            }
        }
        // The PAM list is wrapped as unmodifiable, which keeps the key's list from changing while
        // it is used as a map key.
        return new PamKey(key, regNames, regTypes, Collections.unmodifiableList(pams));
    }

    /**
     * Returns 0 when the parameter is blank, meaning no chain. A non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    private int getChainedPam(PamRegistry registry) {
        String pam = registry.getParsedSysParams2(PAM_CHAINED_AUTHE_PAM);
        if (TypeUtil.stringEmpty(pam, true)) {
            return 0;
        }
        return Integer.parseInt(pam);
    }

    /**
     * Returns the cached registry or looks it up by name through the PAM service. A registry that
     * is not found, or a failing query, ends in a JavaRuntimeException instead of a null result.
     */
    private PamRegistry getPamRegistry(String regName) {
        PamRegistry reg = pamRegistries.get(regName);
        if (reg == null) {
            try {
                reg = ms.getPamService().findPamRegsByRegName(regName);
                if (reg == null) {
                    throw new SystemException.JavaRuntimeException(
                            "PAMRegistry with name=" + regName + " cannot be found");
                }
                pamRegistries.put(regName, reg);
            } catch (Exception e) {
                throw new SystemException.JavaRuntimeException("Failed to query PAMRegistry, regName="
                        + regName + ", msg=" + e.getMessage(), e);
            }
        }
        return reg;
    }

    /**
     * Collects the segment's own registry name plus the registry name of every PST mapping. It
     * returns the first registry whose type equals the account's registry type exactly. The names
     * sit in a HashSet, so when several registries share the type, iteration order decides which
     * one is returned. Throws when none matches.
     */
    private PamRegistry getPamRegistry(PwdAcct acct, Segment seg) {
        String regType = acct.getRegType();
        Set<String> regNames = segIdToRegNames.get(seg.getSegId());
        if (regNames == null) {
            regNames = new HashSet<>();
            regNames.add(seg.getRegName());
            PSTMappingCollection pstColl = seg.getPSTMappings();
            for (Object item : pstColl) {
                PSTMapping pst = (PSTMapping) item;
                regNames.add(pst.getRegName());
            }
        }
        // regNames = [r1, r2, r3]
        PamRegistry reg = null;
        for (String regName : regNames) {
            PamRegistry candidate = getPamRegistry(regName);
            if (candidate != null && regType.equals(candidate.getRegType())) {
                reg = candidate;
                break;
            }
        }
        if (reg == null) {
            throw new SystemException.JavaRuntimeException(
                    "Failed to find PAMRegistry for the password account, regType="
                    + regType + ", segment's regNames=" + regNames);
        }
        return reg;
    }

    /**
     * Collects the same registry names as the account-based lookup. It returns the first registry
     * whose type is exactly "Standard LDAP", compared with case. getLdapPamRegistry(Principal)
     * ignores case when it checks account types. Throws when the segment has no such registry.
     */
    private PamRegistry getLdapPamRegistry(Segment seg) {
        Set<String> regNames = segIdToRegNames.get(seg.getSegId());
        if (regNames == null) {
            regNames = new HashSet<>();
            regNames.add(seg.getRegName());
            PSTMappingCollection pstColl = seg.getPSTMappings();
            for (Object item : pstColl) {
                PSTMapping pst = (PSTMapping) item;
                regNames.add(pst.getRegName());
            }
        }
        // regNames = [r1, r2, r3]
        PamRegistry reg = null;
        for (String regName : regNames) {
            PamRegistry candidate = getPamRegistry(regName);
            if (candidate != null && "Standard LDAP".equals(candidate.getRegType())) {
                reg = candidate;
                break;
            }
        }
        if (reg == null) {
            throw new SystemException.JavaRuntimeException(
                    "Failed to find LDAP PAMRegistry for segment id=" + seg.getSegId()
                    + ", segment's regNames=" + regNames);
        }
        return reg;
    }

    /**
     * Keeps the privileges whose app id is a loaded USO object id and collects their distinct
     * mapped ESSO application UUIDs. It fetches those applications and entitles the user to each
     * one through the current ESSO user and application instances. UUIDs that cannot be found give
     * no entitlement, because getESSOApplications only returns found applications. Returns the
     * user unchanged when no privilege qualifies.
     */
    private IEditableUser migrateEntitlements(Principal prn, IEditableUser user) {
        PrivilegeCollection privs = prn.getPrivileges();
        Set<String> essoUUIDs = new HashSet<>();
        for (Object item : privs) {
            Privilege priv = (Privilege) item;
            String appId = priv.getAppId();
            // Only handle USO objects here
            if (usoObjIds.contains(appId)) {
                // The set drops duplicates, so two privileges on applications that map to the same
                // UUID give one entitlement.
                essoUUIDs.add(resolveEssoAppUUID(appId));
            }
        }
        if (essoUUIDs.isEmpty()) {
            return user;
        }
        Map<String, IESSOApplication> essos = getESSOApplications(essoUUIDs);
        for (Iterator essoIterator = essos.values().iterator(); essoIterator.hasNext();) {
            IBaseObject esso = (IESSOApplication) essoIterator.next();
            ESSOResourceEntitlement ent = new ESSOResourceEntitlement(user,
                    (IESSOResource) esso, CurrentESSOUser.getInstance(),
                    CurrentESSOApplication.getInstance());
            if (log.isDebugEnabled()) {
                log.debug("Entitling user to application " + esso.getId());
            }
            user.addESSOEntitlement(ent);
        }
        return user;
    }

    /**
     * Loads the ids of objects of type 'S' whose mark_flag is null or empty. A query failure
     * becomes a MigrationException, which the constructor rethrows.
     */
    private void loadUsoObjIds() {
        SqlResult result;
        try {
            String sql = "select obj_id from objects where obj_type='S' and (mark_flag IS NULL or mark_flag='')";
            result = Helper.querySqlUsingMs(ms, sql, null);
        } catch (Exception e) {
            log.error("Failed to load USO Obj Ids, msg=" + e.getMessage(), e);
            throw new MigrationException("Failed to load USO Obj Ids, msg=" + e.getMessage(), e);
        }
        while (result.next()) {
            usoObjIds.add(result.getString(1));
        }
    }

    /**
     * Serves cached applications first and fetches the rest in a single gr.retrieveObjectsByUUID
     * call. Fetched applications are cached, and missing UUIDs are logged. The result holds only
     * found applications, keyed by their own UUID, so it can have fewer entries than the UUIDs
     * passed in.
     */
    private Map<String, IESSOApplication> getESSOApplications(Collection<String> uuids) {
        Map<String, IESSOApplication> result = new HashMap<>(uuids.size());
        Set<String> uuidsToQuery = new HashSet<>();
        for (String uuid : uuids) {
            IESSOApplication esso = essoApps.get(uuid);
            if (esso != null) {
                result.put(uuid, esso);
            } else {
                uuidsToQuery.add(uuid);
            }
        }
        if (!uuidsToQuery.isEmpty()) {
            Map<String, IBaseObject> essos = gr.retrieveObjectsByUUID(serverSession, uuidsToQuery, false, null);
            if (uuidsToQuery.size() != essos.size()) {
                uuidsToQuery.removeAll(essos.keySet());
                log.warn("The following applications cannot be found in AM5, uuids=" + uuidsToQuery);
            }
            for (IBaseObject essoObj : essos.values()) {
                essoApps.put(essoObj.getUUID(), (IESSOApplication) essoObj);
                result.put(essoObj.getUUID(), (IESSOApplication) essoObj);
            }
        }
        return result;
    }

    /**
     * Single-UUID form of getESSOApplications. It returns null when the application cannot be
     * found.
     */
    private IESSOApplication getESSOApplication(String uuid) {
        IESSOApplication esso = essoApps.get(uuid);
        if (esso != null) {
            return esso;
        }
        Map<String, IESSOApplication> essos = getESSOApplications(Arrays.asList(uuid));
        return essos.get(uuid);
    }

    /**
     * Groups the principal's application attributes by object id, and a repeated attribute name
     * within one object keeps the last value. Each group is stored on the user as the storage of
     * the ESSO application looked up with that object id as its UUID. Object ids with no matching
     * application are logged and skipped.
     */
    private IEditableUser migrateESSOStorage(Principal prn, IEditableUser user) {
        PrnAppAttrCollection attrs = prn.getPrnAppAttrs();
        Map<String, Map<String, String>> attributesByUUID = new HashMap<>();
        for (Object item : attrs) {
            PrnAppAttr attr = (PrnAppAttr) item;
            Map<String, String> attributes = attributesByUUID.get(attr.getObjId());
            if (attributes == null) {
                attributes = new HashMap<>();
                attributesByUUID.put(attr.getObjId(), attributes);
            }
            attributes.put(attr.getAttrName(), attr.getAttrValue());
        }
        for (Map.Entry<String, Map<String, String>> entry : attributesByUUID.entrySet()) {
            IESSOApplication esso = getESSOApplication(entry.getKey());
            if (esso == null) {
                log.warn("The principal application attribute for userUUID=" + user.getUUID() + " (" + user.getId() + "), objId="
                        + entry.getKey() + ", cannot be migrated because failed to find the corresponding ESSOApplication");
                continue;
            }
            if (log.isDebugEnabled()) {
                log.debug("Adding ESSO storage for app=" + esso.getId()
                        + " (" + esso.getUUID() + ")");
            }
            user.setESSOStorageAttributes((IESSOResource) esso, entry.getValue());
        }
        return user;
    }

    /**
     * Reads the principal's group ids from the memberships table, maps each one to a target group
     * UUID and adds every group that is found. A failed query or an unresolvable group id throws
     * and stops the user. A mapped UUID with no target group only produces a warning in getGroups.
     */
    private IEditableUser migrateMemberships(Principal prn, IEditableUser user) {
        SqlResult result;
        try {
            result = Helper.querySqlUsingMs(
                    ms, "select grp_id from memberships where prn_id=?",
                    new Object[]{prn.getPrnId()});
        } catch (Exception e) {
            throw new MigrationException(
                    "Failed to retrieve user-group memberships, userId="
                    + user.getId() + ", msg=" + e.getMessage(), e);
        }
        List<String> grpUUIDs = new ArrayList<>();
        while (result.next()) {
            String grpId = result.getString(1);
            grpUUIDs.add(resolveGroupUUID(grpId));
        }
        Collection<IGroup> groupsToAdd = getGroups(grpUUIDs);
        // Add to user
        for (IGroup group : groupsToAdd) {
            if (log.isDebugEnabled()) {
                log.debug("Adding group: " + group.getId() + " (" + group.getUUID() + ")");
            }
            user.addGroup(group);
        }
        return user;
    }

    /**
     * Maps a USO object id to an ESSO application UUID through the ESSO application configuration,
     * and caches the answer. A blank cached value counts as missing, so it is resolved again on
     * the next call. Throws MigrationException when the object cannot be read or is not found.
     */
    private String resolveEssoAppUUID(String objId) {
        String result = usoObjIdToEssoAppUUID.get(objId);
        if (TypeUtil.stringEmpty(result, true)) {
            Obj obj;
            try {
                obj = ms.getApplicationService().findByObjId(objId);
            } catch (Exception e) {
                throw new MigrationException("Failed to retrieve AM4 application, am4 objId=" + objId + ", msg=" + e.getMessage(), e);
            }
            if (obj == null) {
                log.error("Application not found in AM4, the data may have been deleted, objId=" + objId);
                throw new MigrationException("Application not found in AM4, the data may have been deleted, objId=" + objId);
            }
            result = ctx.conf.getEssoAppConfig().getMappedEssoAppUUID(obj);
            usoObjIdToEssoAppUUID.put(objId, result);
        }
        // Logs only when the mapped UUID differs from the object id it came from.
        if (!objId.equals(result)) {
            log.debug("Resolve am4 objId=" + objId + " to am5 uuid=" + result);
        }
        return result;
    }

    /**
     * Maps a source group id to a target group UUID through the group configuration, and caches
     * the answer. A blank cached value counts as missing and is resolved again. A failing query or
     * an unknown group id throws MigrationException.
     */
    private String resolveGroupUUID(String grpId) {
        String result = am4GrpIdToUUID.get(grpId);
        if (TypeUtil.stringEmpty(result, true)) {
            Group grp;
            try {
                grp = ms.getGroupService().findByGrpId(grpId);
            } catch (Exception e) {
                throw new MigrationException("Failed to retrieve AM4 group, am4 grpId=" + grpId + ", msg=" + e.getMessage(), e);
            }
            if (grp == null) {
                log.error("Group not found in AM4, the data may have been deleted, grpId=" + grpId);
                throw new MigrationException("Group not found in AM4, the data may have been deleted, grpId=" + grpId);
            }
            result = ctx.conf.getGroupConfig().getMappedGrpUUID(grp);
            am4GrpIdToUUID.put(grpId, result);
        }
        if (!grpId.equals(result)) {
            log.debug("Resolve am4 grpId=" + grpId + " to am5 uuid=" + result);
        }
        return result;
    }

    /**
     * Returns cached groups first, then appends the fetched ones in the map's iteration order, so
     * the result need not follow the order of grpUUIDs. Fetched groups are cached, and UUIDs with
     * no object are logged.
     */
    private Collection<IGroup> getGroups(Collection<String> grpUUIDs) {
        LinkedList<IGroup> result = new LinkedList<>();
        Set<String> uuidsToQuery = new HashSet<>();
        for (String grpUUID : grpUUIDs) {
            IGroup group = groups.get(grpUUID);
            if (group == null) {
                uuidsToQuery.add(grpUUID);
            } else {
                result.add(group);
            }
        }
        if (!uuidsToQuery.isEmpty()) {
            Map<String, IBaseObject> queryResult = gr.retrieveObjectsByUUID(serverSession, uuidsToQuery, false, null);
            for (IBaseObject obj : queryResult.values()) {
                groups.put(obj.getUUID(), (IGroup) obj);
                result.add((IGroup) obj);
            }
            if (uuidsToQuery.size() != queryResult.size()) {
                uuidsToQuery.removeAll(queryResult.keySet());
                log.warn("The following groups cannot be found in AM5, uuids=" + uuidsToQuery);
            }
        }
        return result;
    }

    /**
     * Treats the principal as an LDAP user when one of its password accounts has registry type
     * "Standard LDAP", ignoring case, and takes the first such account's registry. Otherwise a
     * principal with a non-blank DN that is not non-interactive uses its segment's LDAP registry.
     * It returns null only when neither condition holds.
     */
    private PamRegistry getLdapPamRegistry(Principal prn) {
        PamRegistry reg = null;
        for (Object item : prn.getPwdAccts()) {
            PwdAcct acct = (PwdAcct) item;
            if ("Standard LDAP".equalsIgnoreCase(acct.getRegType())) {
                reg = getPamRegistry(acct, prn.getSegment());
                break;
            }
        }
        if ((reg == null)
                && !TypeUtil.stringEmpty(prn.getPrnDN(), true)
                && !prn.isNonInteractivePrincipal()) {
            reg = getLdapPamRegistry(prn.getSegment());
        }
        return reg;
    }

    /**
     * Maps the registry to a user store id and requires that store to be an LdapUserStore. It
     * finds the user's DN by searching LDAP for the login id, finds the target object under that
     * DN, and opens it for editing. Every failure throws MigrationException. The error messages
     * report the principal's stored DN, while the lookup itself uses the searched DN.
     */
    private IEditableUser getExternalUser(Principal prn, PamRegistry reg) {
        String storeId = getExternalStoreId(reg);
        if (storeId == null) {
            throw new MigrationException("Failed to find mapping from PAM Registry to store id, reg=" + reg.getRegName());
        }
        log.info("User is an external user, mapped to AM5 storeId=" + storeId);
        LdapUserStore store = getLdapUserStore(storeId);
        if (store == null) {
            throw new MigrationException("The specified UserStore is not an LdapUserStore instance, storeId=" + storeId);
        }
        String userDN = getUserDN(prn, reg, store);
        IBaseObject bo = gr.findObjectByDN(serverSession, storeId,
                userDN, false, null);
        if (bo == null) {
            throw new MigrationException("Failed to find user with dn=" + prn.getPrnDN() + ", storeId=" + storeId);
        }
        if (bo.getObjectClass() != EnumConstant.ObjectClass.User) {
            throw new MigrationException("The object is not a User, dn=" + prn.getPrnDN() + ", storeId=" + storeId + ", baseObject=" + bo);
        }
        return (IEditableUser) serverContext.getUpdateService().edit(serverSession, bo, null);
    }

    /**
     * Without a stored id, it asks the user store configuration, passing the registry name, IP,
     * port as text and system parameters in one map. A blank answer becomes null, which makes
     * getExternalUser throw.
     */
    private String getExternalStoreId(PamRegistry reg) {
        String storeId = regNameToStoreId.get(reg.getRegName());
        if (storeId == null) {
            Map<String, String> map = new HashMap<>();
            map.put("regName", reg.getRegName());
            map.put("sysIp", reg.getSysIP());
            map.put("sysPort", String.valueOf(reg.getSysPort()));
            map.put("sysParams", reg.getSysParams());
            storeId = ctx.conf.getUserStoreConfig().getMappedValue(map);
        }
        if (TypeUtil.stringEmpty(storeId, true)) {
            storeId = null;
        }
        return storeId;
    }

    /**
     * Returns null when the handler is not an LdapUserStore, and that includes a null handler.
     */
    private LdapUserStore getLdapUserStore(String storeId) {
        IUserStoreHandler store = ctx.serverContext.getUserStoreHandler(storeId);
        if (store instanceof LdapUserStore) {
            return (LdapUserStore) store;
        }
        return null;
    }

    /**
     * LdapInfoWrapper replaces the store's search context with the registry's system parameters,
     * so the search runs where the registry pointed. Example: with search filter
     * "(objectClass=person)", id attribute "uid" and login id "a*b", the filter is
     * "(&(objectClass=person)(uid=a\2ab))". Exactly one entry must match. MigrationExceptions pass
     * through as they are, and other exceptions are logged and wrapped.
     */
    private String getUserDN(Principal prn, PamRegistry reg, LdapUserStore store) {
        LdapInfoWrapper info = new LdapInfoWrapper(store.getLdapInfo(), reg.getSysParams());
        try {
            // Find by the user id
            String filter = "(&" + store.getSearchFilterForUser()
                    + "(" + store.getAttributeForId() + "=" + escapeLdapFilterValue(prn.getPrnLoginId()) + "))";
            LdapConnector.LdapResult result = LdapConnector.findByFilter(info, filter, new String[0], null);
            if (result.getEntries().size() > 1) {
                throw new MigrationException("Expect only one user found, but instead we found "
                        + result.getEntries().size() + " users");
            }
            if (result.getEntries().isEmpty()) {
                throw new MigrationException("Failed to find the user in external store. "
                        + "User may have been deleted or the user store is not configured properly");
            }
            return result.getEntries().iterator().next().getDN();
        } catch (MigrationException e) {
            throw e;
        } catch (Exception e) {
            log.error("Failed to get user's DN, msg=" + e.getMessage(), e);
            throw new MigrationException("Failed to get user's DN, msg=" + e.getMessage(), e);
        }
    }

    // Escapes the special characters of an LDAP search filter value (RFC 4515)
    private static String escapeLdapFilterValue(String value) {
        // A null value stays null, and the string concatenation in getUserDN then writes the text
        // "null" into the filter.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        // Example: "j(x)" becomes "j\28x\29". Any other character, non-ASCII ones included, is
        // copied unchanged.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Delegates to the store's LdapInfo except for a few settings. The search context comes from
     * the constructor argument, both caches return null, paging is always on and referral is null.
     * getLdapSearchContextDN still comes from the wrapped info, so it may not match
     * getLdapSearchContext.
     */
    static class LdapInfoWrapper extends LdapConnector.LdapInfo {

        private final LdapConnector.LdapInfo info;
        private final String searchContext;

        public LdapInfoWrapper(LdapConnector.LdapInfo info, String searchContext) {
            this.info = info;
            this.searchContext = searchContext;
        }

        @Override
        public String getAttributeForUUID() {
            return info.getAttributeForUUID();
        }

        @Override
        public Cache getEntryCache() {
            return null;
        }

        @Override
        public String getLdapAuthMechanism() {
            return info.getLdapAuthMechanism();
        }

        @Override
        public Set<String> getLdapBinaryAttributes() {
            return info.getLdapBinaryAttributes();
        }

        @Override
        public String getLdapPassword() {
            return info.getLdapPassword();
        }

        @Override
        public String getLdapSearchContext() {
            return searchContext;
        }

        @Override
        public LdapDN getLdapSearchContextDN() {
            return info.getLdapSearchContextDN();
        }

        @Override
        public String[] getLdapUrls() {
            return info.getLdapUrls();
        }

        @Override
        public String getLdapUser() {
            return info.getLdapUser();
        }

        @Override
        public Cache getQueryCache() {
            return null;
        }

        @Override
        public String[] getReturningLdapAttributes() {
            return info.getReturningLdapAttributes();
        }

        @Override
        public String getStoreId() {
            return info.getStoreId();
        }

        @Override
        public boolean useSSL() {
            return info.useSSL();
        }

        @Override
        public boolean useConnectionPool() {
            return info.useConnectionPool();
        }

        @Override
        public int getActiveLdapUrlIndex() {
            return info.getActiveLdapUrlIndex();
        }

        @Override
        public int setActiveLdapUrlIndex(int lastActiveIndex, int newActiveIndex) {
            return info.setActiveLdapUrlIndex(lastActiveIndex, newActiveIndex);
        }

        @Override
        public int getConnectionTimeoutInSecs() {
            return info.getConnectionTimeoutInSecs();
        }

        @Override
        public int getReadTimeoutInSecs() {
            return info.getReadTimeoutInSecs();
        }

        @Override
        public boolean useLdapPaging() {
            return true;
        }

        @Override
        public String getReferral() {
            return null;
        }

    }
}
