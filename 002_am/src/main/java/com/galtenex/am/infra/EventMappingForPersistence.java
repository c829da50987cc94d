/*
 * Decides which event category, and which add, modify and delete event types, go with a written
 * object of a given class. The lookup table is filled once in the static block and then wrapped
 * read-only. get searches it by exact class and otherwise climbs the superclass chain. As a
 * result, BaseObject's generic Modification entry serves any BaseObject subclass without a closer
 * mapping, and reaching Object yields null. main prints a few lookups, so running it shows both
 * direct hits and the fallback.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.auth.AuthnRealm;
import com.galtenex.am.core.auth.LoginModule;
import com.galtenex.am.core.auth.LookupModule;
import com.galtenex.am.core.esso.ESSOApplication;
import com.galtenex.am.core.housekeeping.HousekeepingPolicy;
import com.galtenex.am.core.housekeeping.HousekeepingTask;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.NASClient;
import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.impl.Server;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Final helper class that maps object classes to the {@code Event} category and types
 * for modification operations.
 *
 * A class without an entry of its own uses the {@code Entry} of its nearest mapped super class.
 *
 */

public final class EventMappingForPersistence {
    /**
     * Holds one category and the three event types for a class. Any of the types may be null, as
     * the HousekeepingTask entry shows, meaning no event type is given for that operation.
     */
    static final class Entry {
        public final EnumConstant.EventCategoryTO category;
        public final EnumConstant.EventTypeTO add;
        public final EnumConstant.EventTypeTO modify;
        public final EnumConstant.EventTypeTO delete;

        Entry(EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO add, EnumConstant.EventTypeTO modify,
                EnumConstant.EventTypeTO delete) {
            this.category = category;
            this.add = add;
            this.modify = modify;
            this.delete = delete;
        }

        @Override
        public String toString() {
            return category + ": " + add + ", " + modify + ", " + delete;
        }
    }

    /**
     * Keys are matched by exact Class object, and get follows only superclasses, never implemented
     * interfaces.
     */
    private static final Map<Class<? extends IBaseObject>, Entry> mappings;
    static {
        Map<Class<? extends IBaseObject>, Entry> map = new HashMap<Class<? extends IBaseObject>, Entry>();
        map.put(AuthnRealm.class, new Entry(EnumConstant.EventCategoryTO.AuthnConfig,
                EnumConstant.EventType.AuthnConfig.AddRealm, EnumConstant.EventType.AuthnConfig.ModifyRealm,
                EnumConstant.EventType.AuthnConfig.DeleteRealm));
        // Catch-all entry for BaseObject subclasses that have no closer mapping of their own.
        map.put(BaseObject.class, new Entry(EnumConstant.EventCategoryTO.Modification,
                EnumConstant.EventType.Modification.Add, EnumConstant.EventType.Modification.Modify,
                EnumConstant.EventType.Modification.Delete));
        map.put(ESSOApplication.class, new Entry(EnumConstant.EventCategoryTO.ESSO,
                EnumConstant.EventType.ESSO.AddESSOApplication, EnumConstant.EventType.ESSO.ModifyESSOApplication,
                EnumConstant.EventType.ESSO.DeleteESSOApplication));
        map.put(Group.class, new Entry(EnumConstant.EventCategoryTO.Principal,
                EnumConstant.EventType.Principal.AddGroup, EnumConstant.EventType.Principal.ModifyGroup,
                EnumConstant.EventType.Principal.DeleteGroup));
        map.put(LoginModule.class, new Entry(EnumConstant.EventCategoryTO.AuthnConfig,
                EnumConstant.EventType.AuthnConfig.AddLoginModule, EnumConstant.EventType.AuthnConfig.ModifyLoginModule,
                EnumConstant.EventType.AuthnConfig.DeleteLoginModule));
        map.put(LookupModule.class, new Entry(EnumConstant.EventCategoryTO.AuthnConfig,
                EnumConstant.EventType.AuthnConfig.AddLookupModule,
                EnumConstant.EventType.AuthnConfig.ModifyLookupModule,
                EnumConstant.EventType.AuthnConfig.DeleteLookupModule));
        // Housekeeping tasks map only a modify type; add and delete are null, so only
        // modifications have an event type here.
        map.put(HousekeepingTask.class, new Entry(EnumConstant.EventCategoryTO.Housekeeping, null,
                EnumConstant.EventType.Housekeeping.ModifyHousekeepingTask, null));
        map.put(NASClient.class, new Entry(EnumConstant.EventCategoryTO.NASClient,
                EnumConstant.EventType.NASClient.AddNASClient, EnumConstant.EventType.NASClient.ModifyNASClient,
                EnumConstant.EventType.NASClient.DeleteNASClient));
        map.put(Policy.class, new Entry(EnumConstant.EventCategoryTO.Policy,
                EnumConstant.EventType.Policy.Add, EnumConstant.EventType.Policy.Modify,
                EnumConstant.EventType.Policy.Delete));
        map.put(User.class, new Entry(EnumConstant.EventCategoryTO.Principal,
                EnumConstant.EventType.Principal.AddUser, EnumConstant.EventType.Principal.ModifyUser,
                EnumConstant.EventType.Principal.DeleteUser));
        map.put(UserStore.class, new Entry(EnumConstant.EventCategoryTO.Principal,
                EnumConstant.EventType.Principal.AddUserStore, EnumConstant.EventType.Principal.ModifyUserStore,
                EnumConstant.EventType.Principal.DeleteUserStore));
        map.put(Server.class,  new Entry(EnumConstant.EventCategoryTO.Server,
                EnumConstant.EventType.Server.Add, EnumConstant.EventType.Server.Modify,
                EnumConstant.EventType.Server.Delete));
        map.put(Token.class,  new Entry(EnumConstant.EventCategoryTO.Token,
                EnumConstant.EventType.Token.Add, EnumConstant.EventType.Token.Modify,
                EnumConstant.EventType.Token.Delete));
        map.put(Segment.class, new Entry(EnumConstant.EventCategoryTO.Segment, EnumConstant.EventType.Segment.Add,
                EnumConstant.EventType.Segment.Modify, EnumConstant.EventType.Segment.Delete));
        // Wrapped read-only once filled, so no later put can alter the table that get reads.
        mappings = Collections.unmodifiableMap(map);
    }

    public static Entry get(Class<?> clazz) {
        // Object ends the climb, so a class with no mapped ancestor, or Object itself, gets null.
        if (Object.class.equals(clazz)) {
            return null;
        }

        Entry entry = mappings.get(clazz);
        if (entry == null) {
            // No entry of its own, fall back to the super class
            Class<?> superClass = clazz.getSuperclass();
            // Each unmapped level adds one recursive call. For example, a subclass of User with no
            // entry of its own goes one step up and receives User's Principal entry.
            return get(superClass);
        }

        return entry;
    }

    public static void main(String[] args) {
        // Policy, User and HousekeepingTask hit their own entries directly, and HousekeepingTask
        // prints null for add and delete. HousekeepingPolicy shows whichever entry its nearest
        // mapped superclass supplies.
        System.out.println(get(Policy.class));
        System.out.println(get(HousekeepingPolicy.class));
        System.out.println(get(User.class));
        System.out.println(get(HousekeepingTask.class));
    }
}
