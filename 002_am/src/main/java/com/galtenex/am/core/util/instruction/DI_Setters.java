/*
 * Applies dependent instructions to the object that a top-level instruction is building or
 * updating. Each nested class reads named parameters from an InstructionBean and changes the
 * object returned by top.getObject(), which it casts to BaseObject, User, Principal or Token.
 * Referenced objects such as segments, realms, login modules, groups, applications and roles are
 * resolved through QueryUtil, RealmRepository, SegmentRepository or the cached object repository;
 * lookups that find nothing raise ObjectNotFound. Each Unassign subclass, and each typed attribute
 * subclass, writes a parameter ("unassign" or "type") into the bean and then runs its parent's
 * exec, so the same bean ends up carrying that value.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.accmgmt.UserApplication;
import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.auth.AuthnRealm;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.LoginAccount;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.esso.CurrentESSOApplication;
import com.galtenex.am.core.esso.CurrentESSOUser;
import com.galtenex.am.core.esso.ESSOApplication;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.esso.IESSOResource;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.PrivilegeTO;
import com.galtenex.am.dto.bean.StatusHistoryTO;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds only static nested instruction classes and no fields, so each exec works solely from its
 * top-level instruction and the current bean.
 */
public class DI_Setters {

    /**
     * Copies the "value" string parameter into the object's id; the cast throws ClassCastException
     * when the top object is not a BaseObject.
     */
    static class SetId implements IDependentInstruction {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();
            bo.setId(currentInstruction.getStringParam("value"));
        }
    }

    /**
     * Copies the "value" string parameter into the object's name.
     */
    static class SetName implements IDependentInstruction {

        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();
            bo.setName(currentInstruction.getStringParam("value"));
        }
    }

    /**
     * Copies the "value" string parameter into the object's description.
     */
    static class SetDescription implements IDependentInstruction {

        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();
                bo.setDescription(currentInstruction.getStringParam("value"));
        }
    }

    /**
     * Copies the "value" string parameter into the object's DN.
     */
    static class SetDN implements IDependentInstruction {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();
            bo.setDN(currentInstruction.getStringParam("value"));
        }
    }

    /**
     * Takes no parameters from the bean; it sets the status to Activated on every call.
     */
    static class SetStatusEnabled implements IDependentInstruction {

        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();

            bo.setStatus(EnumConstant.ObjectStatus.Activated);
        }
    }

    /**
     * Takes no parameters from the bean; it sets the status to Disabled on every call.
     */
    static class SetStatusDisabled implements IDependentInstruction {

        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();
            bo.setStatus(EnumConstant.ObjectStatus.Disabled);
        }
    }

    /**
     * Only a User carries a token sharing id, so any other object type is rejected with
     * InvalidField naming its runtime class.
     */
    static class SetTokenSharingId implements IDependentInstruction {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            if (top.getObject() instanceof User) {
                User bo = (User) top.getObject();
                bo.setTokenSharingId(currentInstruction.getStringParam("value"));
            } else {
                throw new UpdateException.InvalidField("tokenSharingGroupId is not supported for type " + top.getObject().getClass());
            }
        }
    }

    /**
     * Places the object under a segment by copying that segment's UUID and object class into the
     * object's parent fields.
     */
    static class SetSegment implements IDependentInstruction {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();

            String storeId = currentInstruction.getStringParam("storeId");
            String segmentId = currentInstruction.getStringParam("segmentId");
            String segmentUUID = currentInstruction.getStringParam("segmentUUID");

            // The repository is built on every call, including calls where the UUID path below
            // never uses it.
            SegmentRepository repo = SegmentRepository.newInstance(top.getServerContext());
            // A non-null segmentUUID takes precedence. Only when it is null is the segment found
            // by storeId plus segmentId in the current session; for example, storeId "s1" and
            // segmentId "seg" with no UUID go through findSegmentById.
            ISegment seg = segmentUUID != null ? (ISegment)QueryUtil.getObject(segmentUUID, false)
                    : repo.findSegmentById(top.getSession(), storeId, segmentId, false, null);
            // The message reports storeId and segmentId even when the lookup used the UUID, so
            // both may show as null.
            if (seg == null) {
                throw new UpdateException.ObjectNotFound("segmentId=" + segmentId + ", storeId=" + storeId);
            }

            // Both parent fields come from the same segment instance, which keeps the parent UUID
            // and parent class in agreement.
            bo.setParentUUID(seg.getUUID());
            bo.setParentObjectClass(seg.getObjectClass());
        }
    }

    /**
     * Sets an attribute that refers to another object, named by its UUID or by its id and object
     * class.
     */
    static class SetBaseObjectAttribute implements IDependentInstruction {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();
            String uuid = currentInstruction.getStringParam("UUID");
            String id = currentInstruction.getStringParam("baseObjectId");
            String oc = currentInstruction.getStringParam("objectClass");
            // UUID lookup wins when present. Otherwise id and objectClass are used together, and
            // Enum.valueOf throws IllegalArgumentException for an unknown class name or
            // NullPointerException when objectClass is absent.
            IBaseObject value = uuid != null ? QueryUtil.getObject(uuid, false)
                    : QueryUtil.getObject(id, EnumConstant.ObjectClass.valueOf(oc), false);
            if (value == null) {
                throw new UpdateException.ObjectNotFound(oc + " " + (uuid != null ? "uuid=" + uuid : "id=" + id));
            }
            // The resolved object itself is stored under the "name" parameter with data type
            // BASEOBJECT.
            bo.setAttribute(currentInstruction.getStringParam("name"), value, AttributeTO.DataType.BASEOBJECT);
        }
    }

    /**
     * Sets a typed attribute named by "name". It first checks the request against the object's
     * attribute definition, if one exists, and then dispatches on the "type" parameter to the
     * matching typed getter.
     */
    static class SetAttribute implements IDependentInstruction {

        /**
         * An explicit null parameter overrides whatever the typed getter returned, so the
         * attribute is set to null instead of to a getter's fallback value.
         */
        Object checkNullValue(InstructionBean b, Object v) {
            return b.isNullParam("value") ? null : v;
        }

        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();

            String anam = currentInstruction.getStringParam("name");
            String atype = currentInstruction.getStringParam("type");
            // The encrypted flag is both checked against the definition and passed on as an
            // EncryptionFlag with the value.
            boolean aencr = currentInstruction.getBooleanParam("encrypted");
            AttributeTO.EncryptionFlag ef;
            ef = aencr ? AttributeTO.EncryptionFlag.YES : AttributeTO.EncryptionFlag.NO;

            // Attributes with no definition skip all three checks below and are accepted as
            // free-form attributes of whatever type was requested.
            IAttributeDefinition def = bo.getAttributeDefinition(anam);
            if (def != null) {
                // The requested type must equal the definition's DataType name exactly, for
                // example "INTEGER" against INTEGER; "Integer" is rejected.
                if (!atype.equals(def.getDataType().name())) {
                    throw new UpdateException.InvalidField("Attribute definition for " + anam +
                            " states data type should be " + def.getDataType().name() +
                            " instead of " + atype);
                }
                if (aencr != def.isEncrypted()) {
                    throw new UpdateException.InvalidField("Attribute definition for " + anam +
                            " states encryption should be " + def.isEncrypted() +
                            " instead of " + aencr);
                }
                // Internal attributes are refused even when their type and encryption match the
                // request.
                if (def.isInternalAttribute() || def.isInternalUseOnly()) {
                    throw new UpdateException.InvalidField("Attribute definition for " + anam +
                            " states it is only for internal use");
                }
            }

            // The dispatch compares type names, so a null or unrecognized type, such as "FLOAT" on
            // an undefined attribute, falls through to the STRING branch at the end.
            if (AttributeTO.DataType.BOOLEAN.name().equals(atype)) {
                bo.setAttribute(anam, checkNullValue(currentInstruction,
                        currentInstruction.getBooleanParam("value")),
                        AttributeTO.DataType.BOOLEAN, ef);
            } else if (AttributeTO.DataType.TIMESTAMP.name().equals(atype)) {
                bo.setAttribute(anam, checkNullValue(currentInstruction,
                        currentInstruction.getDateParam("value")),
                        AttributeTO.DataType.TIMESTAMP, ef);
            } else if (AttributeTO.DataType.INTEGER.name().equals(atype)) {
                bo.setAttribute(anam, checkNullValue(currentInstruction,
                        currentInstruction.getIntParam("value")),
                        AttributeTO.DataType.INTEGER, ef);
            } else if (AttributeTO.DataType.MULTISTRING.name().equals(atype)) {
                bo.setAttribute(anam, checkNullValue(currentInstruction,
                        currentInstruction.getStringArrayParam("value")),
                        AttributeTO.DataType.MULTISTRING, ef);
            } else if (AttributeTO.DataType.BLOB.name().equals(atype)) {
                // BLOB and BINARY read the same binary parameter but keep their distinct data
                // types on the stored attribute.
                bo.setAttribute(anam, checkNullValue(currentInstruction,
                        currentInstruction.getBinaryParam("value")),
                        AttributeTO.DataType.BLOB, ef);
            } else if (AttributeTO.DataType.BINARY.name().equals(atype)) {
                bo.setAttribute(anam, checkNullValue(currentInstruction,
                        currentInstruction.getBinaryParam("value")),
                AttributeTO.DataType.BINARY, ef);
            } else {
                // Fallback for STRING and for any type name not matched above; the value is read
                // with the string getter.
                bo.setAttribute(anam, checkNullValue(currentInstruction,
                        currentInstruction.getStringParam("value")),
                        AttributeTO.DataType.STRING, ef);
            }
        }
    }
    /**
     * Overwrites the bean's "type" with STRING before delegating, so a caller-supplied type is
     * ignored and the bean keeps the overwritten value.
     */
    static class SetStringAttribute extends SetAttribute {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            currentInstruction.setStringParam("type", AttributeTO.DataType.STRING.name());
            super.exec(top, currentInstruction);
        }
    }
    /**
     * Forces the MULTISTRING branch, which reads "value" as a string array.
     */
    static class SetStringArrayAttribute extends SetAttribute {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            currentInstruction.setStringParam("type", AttributeTO.DataType.MULTISTRING.name());
            super.exec(top, currentInstruction);
        }
    }
    /**
     * Forces the INTEGER branch, which reads "value" with the int getter.
     */
    static class SetIntAttribute extends SetAttribute {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            currentInstruction.setStringParam("type", AttributeTO.DataType.INTEGER.name());
            super.exec(top, currentInstruction);
        }
    }
    /**
     * Forces the TIMESTAMP branch, which reads "value" as a date.
     */
    static class SetTimestampAttribute extends SetAttribute {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            currentInstruction.setStringParam("type", AttributeTO.DataType.TIMESTAMP.name());
            super.exec(top, currentInstruction);
        }
    }
    /**
     * Forces the BOOLEAN branch, which reads "value" with the boolean getter.
     */
    static class SetBooleanAttribute extends SetAttribute {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            currentInstruction.setStringParam("type", AttributeTO.DataType.BOOLEAN.name());
            super.exec(top, currentInstruction);
        }
    }
    /**
     * Forces data type BLOB, not BINARY, so attributes set through this class always carry BLOB.
     */
    static class SetBinaryAttribute extends SetAttribute {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            currentInstruction.setStringParam("type", AttributeTO.DataType.BLOB.name());
            super.exec(top, currentInstruction);
        }
    }

    /**
     * Removes the attribute named by "name" unless its definition marks it internal; names with no
     * definition are passed straight to removeAttribute.
     */
    static class RemoveAttribute implements IDependentInstruction {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();

            String name = currentInstruction.getStringParam("name");

            IAttributeDefinition def = bo.getAttributeDefinition(name);
            if (def != null) {
                if (def.isInternalUseOnly() || def.isInternalAttribute()) {
                    throw new UpdateException.InvalidField("For internal user only; cannot remove attribute name="+name);
                }
            }

            bo.removeAttribute(name);
        }
    }

    /**
     * Adds the user to, or removes it from, the group that Utils.findGroup resolves from the bean;
     * objects that are not Users are rejected with InvalidObject.
     */
    static class AssignGroup implements IDependentInstruction {

        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();
            if (bo instanceof User) {
                User u = (User)bo;
                Group g = Utils.findGroup(top.getSession(), currentInstruction);
                // A missing "unassign" parameter is read through getBooleanParam, so a plain
                // assignGroup request takes the add branch unless the flag was set, as
                // UnassignGroup does.
                boolean isUnassign = currentInstruction.getBooleanParam("unassign");
                if (isUnassign) {
                    u.removeGroup(g);
                } else {
                    u.addGroup(g);
                }
            } else {
                throw new UpdateException.InvalidObject("assignGroup not supported for " + bo.getObjectClass());
            }
        }
    }

    /**
     * Reuses AssignGroup by forcing the "unassign" flag on the bean before delegating.
     */
    static class UnassignGroup extends AssignGroup {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            currentInstruction.setBooleanParam("unassign", true);
            super.exec(top, currentInstruction);
        }
    }

    static class ModifyLoginAccount implements IDependentInstruction {

        /**
         * Applies a partial update to one login account and stores it back on the user. Each field
         * changes only when its parameter is present, and an explicit null parameter clears the
         * field.
         */
        static void modify(ITopLevelInstruction top, InstructionBean currentInstruction,
                           ILoginModule loginModule, User u, LoginAccount acc) {

            // The status is parsed with valueOf, so it must be an exact ObjectStatus constant
            // name.
            String s = currentInstruction.getStringParam("status");
            if (s != null) {
                EnumConstant.ObjectStatus newstat = EnumConstant.ObjectStatus.valueOf(s);
                // The change time is stamped only on a real change. Sending the account's current
                // status leaves lastStatusChanged as it was.
                if (acc.getStatus() != newstat) {
                    acc.setStatus(newstat);
                    acc.setLastStatusChanged(new Date());
                }
            }

            String key = "startTime";
            // isNullParam is checked before the date because getDateParam yields null for both an
            // explicit null and a missing key; only the explicit null clears the field.
            boolean nul = currentInstruction.isNullParam(key);
            Date d = currentInstruction.getDateParam(key);
            if (nul) {
                acc.setStartTime(null);
            } else if (d != null) {
                acc.setStartTime(d);
            }

            key = "endTime";
            nul = currentInstruction.isNullParam(key);
            d = currentInstruction.getDateParam(key);
            if (nul) {
                acc.setEndTime(null);
            } else if (d != null) {
                acc.setEndTime(d);
            }

            // Handled after the status step, so an explicit lastStatusChanged value in the same
            // request replaces the time stamped there.
            key = "lastStatusChanged";
            nul = currentInstruction.isNullParam(key);
            d = currentInstruction.getDateParam(key);
            if (nul) {
                acc.setLastStatusChanged(null);
            } else if (d != null) {
                acc.setLastStatusChanged(d);
            }

            // Read as a raw Boolean, so an absent parameter leaves forceChangePwd untouched rather
            // than resetting it to false.
            Boolean force = (Boolean)currentInstruction.getParam("forceChangePwd");
            if (force != null) {
                acc.setForceChangePwd(force);
            }

            // The current count is passed as the default, so a request without badLoginCount keeps
            // the existing value.
            acc.setBadLoginCount(currentInstruction.getIntParam("badLoginCount", acc.getBadLoginCount()));

            key = "lastPasswordChanged";
            nul = currentInstruction.isNullParam(key);
            d = currentInstruction.getDateParam(key);
            if (nul) {
                acc.setLastPasswordChanged(null);
            } else if (d != null) {
                acc.setLastPasswordChanged(d);
            }

            // custom attributes
            InstructionBean ins[] = currentInstruction.getInstructions();
            // Only nested instructions named "setAttr" are applied; sub-instructions with any
            // other name are skipped. Long values are stored as numbers, and every other value is
            // stored as its toString form.
            for (int i = 0; i < ins.length; i++) {
                if (ins[i].getName().equals("setAttr")) {
                    String n = ins[i].getStringParam("name");
                    Object v = ins[i].getParam("value");
                    if (v instanceof Long) {
                        acc.setCustomAttr(n, (Long)v);
                    } else {
                        acc.setCustomAttr(n, v.toString());
                    }
                    // Debug echo to standard output, enabled only when the top-level parameter
                    // "log.setAttr" is exactly "stdout".
                    if (top.getParams()!=null && "stdout".equals(top.getParams().get("log.setAttr"))) {
                        System.out.println(" --setAttr " + n + ' '+ v + " json=" + acc.getJSON());
                    }
                }
            }

            // The account is written back under the given login module, so changes made to acc
            // above reach the user through this call.
            u.setLoginAccount(loginModule, acc);
        }

        /**
         * Objects that are not Users fall through with no change and no error.
         */
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();
            if (bo instanceof User) {
                User u = (User)bo;
                String loginModuleId = currentInstruction.getStringParam("loginModuleId");

                // "*" applies the same changes to every login module reachable through the user's
                // realms. The accounts are fetched with create set to true, so missing accounts
                // are created.
                if ("*".equals(loginModuleId)) {
                    Set<String> loginAccountIds = getAllLoginModuleIds(u);

                    for (String loginAccountId : loginAccountIds) {
                        LoginAccount acc = u.getLoginAccount(loginAccountId, true);
                        // The module is looked up from the account's own module id so that modify
                        // stores the account under the matching module.
                        ILoginModule loginModule = (ILoginModule) RealmRepository.getInstance()
                                .getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, acc.getLoginModuleId());

                        modify(top, currentInstruction, loginModule, u, acc);
                    }
                } else {
                    // A named module must exist in the realm cache before any account is read or
                    // created.
                    ILoginModule loginModule = (ILoginModule) RealmRepository.getInstance()
                            .getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, loginModuleId);
                    if (loginModule == null) {
                        throw new UpdateException.ObjectNotFound("loginModule with id=" + loginModuleId);
                    }
                    LoginAccount acc = u.getLoginAccount(loginModuleId, false);

                    // A missing account is created only when the module belongs to a realm the
                    // user holds an account in, or to a public realm. Otherwise the request fails
                    // with ObjectNotFound.
                    if (acc == null) {
                        // check for valid login account for the user
                        Set<String> validLoginModuleIds = getAllLoginModuleIds(u);
                        if (!validLoginModuleIds.contains(loginModule.getId())) {
                            throw new UpdateException.ObjectNotFound("No login account for loginModuleId=" + loginModuleId);
                        }

                        acc = u.getLoginAccount(loginModuleId, true);
                    }

                    modify(top, currentInstruction, loginModule, u, acc);
                }
            }
        }

        /**
         * Collects the ids of the login modules in every cached realm where the user has an
         * authentication account or the realm is public. The HashSet drops modules shared by
         * several realms, and its iteration order is unspecified.
         */
        private Set<String> getAllLoginModuleIds(User u) {
            Set<String> realmUUIDs = J2seServerContext.getInstance().getCachedObjectRepository().getUUIDList(EnumConstant.ObjectClass.AuthnRealm, null);

            Set<String> loginModuleIds = new HashSet<>();

            for (String realmUUID : realmUUIDs) {
                IAuthnRealm realm = (IAuthnRealm) RealmRepository.getInstance()
                        .getCachedAuthnObjectByUUID(EnumConstant.ObjectClass.AuthnRealm, realmUUID);

                if (u.getAuthnAccount(realm.getId()) != null || realm.isPublic()) {
                    for (ILoginModule loginModule : realm.getLoginModules()) {
                        loginModuleIds.add(loginModule.getId());
                    }
                }
            }

            return loginModuleIds;
        }
    }

    /**
     * Applies status, start and end time, and custom attribute updates to a user's realm accounts,
     * using the same partial-update rules as ModifyLoginAccount.
     */
    static class ModifyRealmAccount implements IDependentInstruction {

        /**
         * Unlike the login-account version, this one has no password, bad-login or
         * lastStatusChanged fields; the account is keyed by its own realm id when stored back.
         */
        static void modify(ITopLevelInstruction top, InstructionBean currentInstruction, User u, AuthnAccount authnAcc) {
            if (authnAcc == null) {
                throw new UpdateException.ObjectNotFound("No authentication account for realmId=" + authnAcc);
            }

            // Status handling matches ModifyLoginAccount: an exact ObjectStatus name, with the
            // change time stamped only when the value actually differs.
            String s = currentInstruction.getStringParam("status");
            if (s != null) {
                EnumConstant.ObjectStatus newStat = EnumConstant.ObjectStatus.valueOf(s);
                if (authnAcc.getStatus() != newStat) {
                    authnAcc.setStatus(newStat);
                    authnAcc.setLastStatusChanged(new Date());
                }
            }

            String key = "startTime";
            // An explicit null clears the start time, a date replaces it, and an absent key leaves
            // it unchanged; endTime below follows the same rule.
            boolean nul = currentInstruction.isNullParam(key);
            Date d = currentInstruction.getDateParam(key);
            if (nul) {
                authnAcc.setStartTime(null);
            } else if (d != null) {
                authnAcc.setStartTime(d);
            }

            key = "endTime";
            nul = currentInstruction.isNullParam(key);
            d = currentInstruction.getDateParam(key);
            if (nul) {
                authnAcc.setEndTime(null);
            } else if (d != null) {
                authnAcc.setEndTime(d);
            }

            // custom attributes
            InstructionBean ins[] = currentInstruction.getInstructions();
            // Only nested "setAttr" instructions are applied. Long values stay numeric and other
            // values are stored as strings, with the same optional stdout echo.
            for (int i = 0; i < ins.length; i++) {
                if (ins[i].getName().equals("setAttr")) {
                    String n = ins[i].getStringParam("name");
                    Object v = ins[i].getParam("value");
                    if (v instanceof Long) {
                        authnAcc.setCustomAttr(n, (Long)v);
                    } else {
                        authnAcc.setCustomAttr(n, v.toString());
                    }
                    if (top.getParams()!=null && "stdout".equals(top.getParams().get("log.setAttr"))) {
                        System.out.println(" --setAttr " + n + ' '+ v + " json=" + authnAcc.getJSON());
                    }
                }
            }

            u.setAuthnAccount(authnAcc.getRealmId(), authnAcc);
        }

        /**
         * Objects that are not Users are ignored without an error.
         */
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();
            String realmId = currentInstruction.getStringParam("realmId");

            if (bo instanceof User) {
                User u = (User) bo;

                // "*" updates every realm account reachable through getAllRealmIds, creating
                // missing accounts through getAuthnAccount(rid, true).
                if ("*".equals(realmId)) {
                    Set<String> realmIds = getAllRealmIds(u);
                    for (String rid : realmIds) {
                        AuthnAccount authnAcc = u.getAuthnAccount(rid, true);
                        modify(top, currentInstruction, u, authnAcc);
                    }
                } else {
                    AuthnRealm realm = (AuthnRealm) RealmRepository.getInstance()
                            .getCachedAuthnObjectById(EnumConstant.ObjectClass.AuthnRealm, realmId);
                    if (realm == null) {
                        throw new UpdateException.ObjectNotFound("realm with id=" + realmId);
                    }

                    // For a named realm, the account is fetched without creation, so the user must
                    // already hold it; this path never creates a realm account.
                    AuthnAccount authAcc = u.getAuthnAccount(realmId, false);
                    if (authAcc == null) {
                        throw new UpdateException.ObjectNotFound("No authentication account for realmId=" + realmId);
                    }

                    modify(top, currentInstruction, u, authAcc);
                }
            }
        }

        /**
         * Returns the ids of the cached realms where the user already has an account, plus every
         * public realm, with duplicates removed by the set.
         */
        private Set<String> getAllRealmIds(User u) {
            Set<String> realmUUIDs = J2seServerContext.getInstance().getCachedObjectRepository().
                    getUUIDList(EnumConstant.ObjectClass.AuthnRealm, null);

            Set<String> realmIds = new HashSet<>();

            for (String realmUUID : realmUUIDs) {
                IAuthnRealm realm = (IAuthnRealm) RealmRepository.getInstance()
                        .getCachedAuthnObjectByUUID(EnumConstant.ObjectClass.AuthnRealm, realmUUID);

                if (u.getAuthnAccount(realm.getId()) != null || realm.isPublic()) {
                    realmIds.add(realm.getId());
                }
            }

            return realmIds;
        }
    }

    /**
     * Records a login event on a User without a real authentication. It validates the event fields
     * and then adds the event as a successful or failed login for the named realm.
     */
    static class AddLoginEvent implements IDependentInstruction {

        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();
            if (bo instanceof User) {
                User u = (User)bo;

                // report that this login event is recorded without an actual login
                if (!u.isNew()) {
                    String message = "login event is added without actual login";
                    // The event takes a list of sessions, so the single current session is wrapped
                    // in a one-element list.
                    List<ISession> sessions = Arrays.asList(top.getSession());

                    Event event = new Event("AddLoginEventInstruction", EnumConstant.EventCategoryTO.Modification,
                            EnumConstant.EventTypeTO.ModifyLoginAccount, message, u, top.getSession().getUser(), sessions);

                    event.setResult(EventResult.INCONCLUSIVE);
                    top.getServerContext().getEventService().reportEvent(event);
                }

                IUser.LoginEvent ev = new IUser.LoginEvent();
                ev.successful = currentInstruction.getBooleanParam("successful");
                ev.time = currentInstruction.getDateParam("time");
                ev.remoteHost = currentInstruction.getStringParam("remoteHost");
                ev.realmId = currentInstruction.getStringParam("realmId");

                // time is required. remoteHost and realmId must pass TypeUtil.stringEmpty with
                // flag true, and the realm must exist in the cache.
                if (ev.time == null) {
                    throw new UpdateException.ConstraintViolated("time has to be set");
                }
                if (TypeUtil.stringEmpty(ev.remoteHost, true)) {
                    throw new UpdateException.ConstraintViolated("remoteHost has to be set");
                }
                if (TypeUtil.stringEmpty(ev.realmId, true)) {
                    throw new UpdateException.ConstraintViolated("realmId has to be set");
                }

                IAuthnRealm r = (IAuthnRealm)RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.AuthnRealm, ev.realmId);
                if (r == null) {
                    throw new UpdateException.ObjectNotFound("realmId=" + ev.realmId);
                }

                // The successful flag alone chooses which login history receives the event, and
                // the resolved realm is passed along with it.
                if (ev.successful) {
                    u.addSuccessfulLogin(ev, r);
                } else {
                    u.addFailedLogin(ev, r);
                }
            }
        }
    }

    /**
     * Assigns a realm to a User by storing a new AuthnAccount for it, or removes the user's
     * account for that realm when "unassign" is set. The realm must exist in either case.
     */
    static class AssignRealm implements IDependentInstruction {

        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {

            BaseObject bo = (BaseObject)top.getObject();
            if (bo instanceof User) {
                User u = (User)bo;
                String realmId = currentInstruction.getStringParam("realmId");
                IAuthnRealm r = (IAuthnRealm)RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.AuthnRealm, realmId);
                if (r == null) {
                    throw new UpdateException.ObjectNotFound("realmId="+realmId);
                }
                // A new account is built rather than taken from the user, so only the realm id,
                // the start and end times and the assigned flag set here are stored.
                AuthnAccount acc = new AuthnAccount();
                acc.setRealmId(realmId);

                // The date is checked first; an explicit null only sets null when no date was
                // given.
                Date d = currentInstruction.getDateParam("startTime");
                if (d != null) {
                    acc.setStartTime(d);
                } else if (currentInstruction.isNullParam("startTime")) {
                    acc.setStartTime(null);
                }

                d = currentInstruction.getDateParam("endTime");
                if (d != null) {
                    acc.setEndTime(d);
                } else if (currentInstruction.isNullParam("endTime")) {
                    acc.setEndTime(null);
                }

                boolean isUnassign = currentInstruction.getBooleanParam("unassign");
                // Unassign stores null under the realm id; the times read above are not part of
                // that call.
                if (isUnassign) {
                    u.setAuthnAccount(acc.getRealmId(), null);
                } else {
                    // Marks the account as an explicit assignment before it is stored under its
                    // realm id.
                    acc.setRealmAssigned(true);
                    u.setAuthnAccount(acc.getRealmId(), acc);
                }
            } else {
                throw new UpdateException.InvalidObject("assignRealm not supported for " + bo.getObjectClass());
            }
        }
    }

    static class UnassignRealm extends AssignRealm {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            currentInstruction.setBooleanParam("unassign", true);
            super.exec(top, currentInstruction);
        }
    }

    /**
     * Gives a Principal an ESSO entitlement to an application, or removes it. The optional user
     * group and application group parameters override the default password-sharing principal and
     * resource.
     */
    static class AssignESSOApplication implements IDependentInstruction {

        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();
            if (bo instanceof Principal) {
                Principal u = (Principal)bo;
                String appId = currentInstruction.getStringParam("appId");
                // A missing application raises QueryException.ObjectNotFound, not the
                // UpdateException used by most other instructions here.
                ESSOApplication application = (ESSOApplication) QueryUtil.getObject(
                        appId, EnumConstant.ObjectClass.ESSOApplication, false);
                if (application == null) {
                    throw new QueryException.ObjectNotFound("appId=" + appId);
                }
                boolean isUnassign = currentInstruction.getBooleanParam("unassign");
                // Defaults used when no group parameters are given: the CurrentESSOUser principal
                // and the CurrentESSOApplication resource.
                IPrincipal pwdSharingPrn = CurrentESSOUser.getInstance();
                IESSOResource pwdSharingRsc = CurrentESSOApplication.getInstance();
                String userGroupStoreId = currentInstruction.getStringParam("userGroupStoreId");
                String userGroupSegmentId = currentInstruction.getStringParam("userGroupSegmentId");
                String userGroupId = currentInstruction.getStringParam("userGroupId");
                String appGroupId = currentInstruction.getStringParam("appGroupId");
                // A non-empty userGroupId switches the sharing principal to that Group, looked up
                // within the store and segment named by the userGroup parameters.
                if (userGroupId != null && userGroupId.length() > 0) {
                    pwdSharingPrn = (IPrincipal) QueryUtil.getObject(userGroupStoreId,
                            IPersistenceProvider.SegmentCriterionFlag.newInstanceById(userGroupStoreId,
                                    userGroupSegmentId), userGroupId, EnumConstant.ObjectClass.Group, false);
                    if (pwdSharingPrn == null) {
                        throw new QueryException.ObjectNotFound("userGroupId=" + userGroupId +
                                " userGroupSegmentId=" + userGroupSegmentId + " userGroupStoreId=" + userGroupStoreId);
                    }
                    // Groups skip this test. Any other principal must be a direct member of the
                    // sharing group, found by comparing UUIDs across u.getGroups().
                    if (!u.getObjectClass().equals(EnumConstant.ObjectClass.Group)) {
                        boolean found = false;
                        IGroup g;
                        for (Iterator groupIt = u.getGroups().iterator(); groupIt.hasNext(); ) {
                            g = (IGroup)groupIt.next();
                            if (g.getUUID().equals(pwdSharingPrn.getUUID())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            throw new UpdateException.InvalidObject("user is not a member of group " + userGroupId);
                    }
                }
                // A non-empty appGroupId switches the sharing resource to that application group.
                // It is accepted only if it is the application's own password sharing group,
                // compared by UUID.
                if (appGroupId != null && appGroupId.length() > 0) {
                    pwdSharingRsc = (IESSOResource)QueryUtil.getObject(appGroupId, EnumConstant.ObjectClass.ESSOApplicationGroup, false);
                    if (pwdSharingRsc == null) {
                        throw new QueryException.ObjectNotFound("appGroupId=" + appGroupId);
                    }
                    if (application.getPasswordSharingGroup() == null ||
                            !application.getPasswordSharingGroup().getUUID().equals(pwdSharingRsc.getUUID())) {
                        throw new UpdateException.InvalidObject("application " + appId +
                                " is not a member of application group " + appGroupId);
                    }
                }
                // Unassign removes the entitlement by application alone, although the group
                // parameters above are still resolved and checked first.
                if (isUnassign) {
                    u.removeESSOEntitlement(application);
                } else {
                    // The entitlement records the principal, the application and the chosen
                    // sharing principal and resource together.
                    u.addESSOEntitlement(new ESSOResourceEntitlement(u, application, pwdSharingPrn, pwdSharingRsc));
                }
            } else {
                // The error names the running instruction, so it reads correctly for both the
                // assign and the unassign subclass.
                throw new UpdateException.InvalidObject(currentInstruction.getName() +
                        " not supported for " + bo.getObjectClass());
            }
        }
    }

    /**
     * Reuses AssignESSOApplication with the "unassign" flag forced on the bean.
     */
    static class UnassignESSOApplication extends AssignESSOApplication {

        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            currentInstruction.setBooleanParam("unassign", true);
            super.exec(top, currentInstruction);
        }
    }

    /**
     * Empties a Token's status history. The top object must be a Token, or the cast throws
     * ClassCastException.
     */
    static class ClearStatusHistory implements IDependentInstruction {

        @Override
        public void exec(ITopLevelInstruction top, InstructionBean bean) {
            Token token = (Token) top.getObject();

            List<StatusHistoryTO> hist = token.getStatusHistories();

            hist.clear();

            // Passing the emptied list back through the setter makes the change apply whether or
            // not the getter returned the token's own list.
            token.setStatusHistories(hist);
        }
    }

    /**
     * Adds or removes a Principal's role on a user application, kept as PrivilegeTO entries.
     * Objects that are not Principals are ignored without an error.
     */
    static class AssignUserApplication implements IDependentInstruction {

        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();
            if (bo instanceof Principal) {
                Principal u = (Principal)bo;
                String appId = currentInstruction.getStringParam("appId");
                String roleId = currentInstruction.getStringParam("role");
                UserApplication application = (UserApplication)QueryUtil.getObject(
                        appId, EnumConstant.ObjectClass.UserApplication, true);
                if (application == null) {
                    throw new QueryException.ObjectNotFound("appId=" + appId);
                }
                // The role must be one of the application's local roles, looked up by id.
                BaseObjectTO role = application.getLocalRoleById(roleId);
                if (role == null) {
                    throw new QueryException.ObjectNotFound("role=" + roleId);
                }
                boolean isUnassign = currentInstruction.getBooleanParam("unassign");
                List<PrivilegeTO> privs = u.getOwnApplicationRoles();
                PrivilegeTO priv = null;
                int i=0;
                // Searches for an entry matching both the application UUID and the role UUID. On a
                // match, i is left at that entry's index so it can be removed below.
                for (; i<privs.size(); i++) {
                    if (privs.get(i).getApplicationUUID().equals(application.getUUID()) &&
                            privs.get(i).getRoleUUID().equals(role.getUUID())) {
                        priv = privs.get(i);
                        break;
                    }
                }
                // Unassigning a pair that is not present is a no-op, and assigning an existing
                // pair adds nothing, so repeating either request changes nothing further.
                if (isUnassign) {
                    if (priv != null) {
                        privs.remove(i);
                    }
                } else {
                    if (priv == null) {
                        priv = new PrivilegeTO();
                        priv.setApplicationUUID(application.getUUID());
                        priv.setRoleUUID(role.getUUID());
                        priv.setOwnerUUID(u.getUUID());
                        privs.add(priv);
                    }
                }
                // The list is always written back through the setter, even when nothing changed.
                u.setOwnApplicationRoles(privs);
            }
        }
    }

    /**
     * Reuses AssignUserApplication with the "unassign" flag forced on the bean.
     */
    static class UnassignUserApplication extends AssignUserApplication {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            currentInstruction.setBooleanParam("unassign", true);
            super.exec(top, currentInstruction);
        }
    }

    /**
     * Grants a Principal an admin role with a delegation type, or removes it. Objects that are not
     * Principals are ignored without an error.
     */
    static class AssignAdminRole implements IDependentInstruction {
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject) top.getObject();

            if (bo instanceof Principal) {
                Principal u = (Principal) bo;

                String roleId = currentInstruction.getStringParam("roleId");
                String delegationTypeString = currentInstruction.getStringParam("delegationType");
                // OwnOnly is used when delegationType is empty. Any other text must be an exact
                // DelegationType name.
                EnumConstant.DelegationType delegationType = EnumConstant.DelegationType.OwnOnly;
                try {
                    if (!TypeUtil.stringEmpty(delegationTypeString, true)) {
                        delegationType = EnumConstant.DelegationType.valueOf(delegationTypeString);
                    }
                }
                catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Invalid delegation type, possible values="+ Arrays.toString(EnumConstant.DelegationType.values()));
                }

                boolean isUnassign = currentInstruction.getBooleanParam("unassign");
                // The role comes from the cached object repository by id and must exist for both
                // assign and unassign.
                IRole role = (IRole)top.getServerContext().getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.Role, roleId, null);
                if (role == null) {
                    throw new QueryException.ObjectNotFound("roleId=" + roleId);
                }
                if (!isUnassign) {
                    List<IPrincipal.IPrivilege> privs = u.getOwnAdminPrivileges();
                    Principal.Privilege existingPriv = null;
                    for (IPrincipal.IPrivilege priv : privs) {
                        // Existing privileges are matched by role UUID, ignoring case.
                        if (role.getUUID().equalsIgnoreCase(priv.getRole().getUUID())) {
                            existingPriv = (Principal.Privilege) priv;
                            break;
                        }
                    }
                    // An existing privilege is left as it is, so a repeat request with a different
                    // delegationType does not change the stored delegation type.
                    if (existingPriv == null){
                        existingPriv = new Principal.Privilege(u, role);
                        existingPriv.setDelegationType(delegationType.name());
                        u.addPrivilege(existingPriv);
                    }
                } else {
                    // Removal is by role, and the delegation type parsed above plays no part in
                    // it.
                    u.removePrivilege(role);
                }
            }
        }
    }

    /**
     * Reuses AssignAdminRole with the "unassign" flag forced on the bean.
     */
    static class UnassignAdminRole extends AssignAdminRole {
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            currentInstruction.setBooleanParam("unassign", true);
            super.exec(top, currentInstruction);
        }
    }

    /**
     * Adds or removes a SAML service provider in a Principal's own SAML application list, stored
     * as BaseObjectTO entries. Objects that are not Principals are ignored without an error.
     */
    static class AssignUserSamlApplication implements IDependentInstruction {

        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            BaseObject bo = (BaseObject)top.getObject();
            if (bo instanceof Principal) {
                Principal u = (Principal)bo;
                String spId = currentInstruction.getStringParam("spId");
                IBaseObject application = QueryUtil.getObject(
                        spId, EnumConstant.ObjectClass.SAMLServiceProvider, true);
                if (application == null) {
                    throw new QueryException.ObjectNotFound("spId=" + spId);
                }
                boolean isUnassign = currentInstruction.getBooleanParam("unassign");
                List<BaseObjectTO> privs = u.getOwnSamlApplication();
                BaseObjectTO priv = null;
                int i=0;
                // Entries are matched by service provider UUID, and i is kept at the matching
                // index for removal.
                for (; i<privs.size(); i++) {
                    if (privs.get(i).getUUID().equals(application.getUUID())) {
                        priv = privs.get(i);
                        break;
                    }
                }
                // Removal of an absent provider and addition of a present one both leave the list
                // unchanged.
                if (isUnassign) {
                    if (priv != null) {
                        privs.remove(i);
                    }
                } else {
                    // A new entry carries only the provider's UUID and id.
                    if (priv == null) {
                        priv = new BaseObjectTO();
                        priv.setUUID(application.getUUID());
                        priv.setId(application.getId());
                        privs.add(priv);
                    }
                }
                // The list is always written back through the setter, even when nothing changed.
                u.setOwnSamlApplication(privs);
            }
        }
    }

    /**
     * Reuses AssignUserSamlApplication with the "unassign" flag forced on the bean.
     */
    static class UnassignUserSamlApplication extends AssignUserSamlApplication {
        @Override
        public void exec(ITopLevelInstruction top, InstructionBean currentInstruction) {
            currentInstruction.setBooleanParam("unassign", true);
            super.exec(top, currentInstruction);
        }
    }
}
