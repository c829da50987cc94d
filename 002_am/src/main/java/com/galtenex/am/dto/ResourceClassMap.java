/*
 * Builds a read-only enum map once, when the class is initialized, from object classes to the
 * class their authorization is checked on; getObjectClassForAuthz reads it and falls back to the
 * class itself.
 */
package com.galtenex.am.dto;

import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Maps the object class of an object to the object class its admin operations (OpIdTO) are
 * authorized on: policies on Policy, UCM credentials on UCMObject, the configuration of the
 * server on Infrastructure, ESSO applications and their groups on ESSOResource. Other classes are
 * authorized on themselves.
 */
public class ResourceClassMap {

	/**
	 * Holds only the classes that are authorized on some other class; every class without an entry
	 * is authorized on itself.
	 */
	private static final Map<ObjectClass, ObjectClass> MAP;
	static {
		Map<ObjectClass, ObjectClass> map = new EnumMap<ObjectClass, ObjectClass>(ObjectClass.class);
		// Each member of ALL_POLICIES maps to Policy, so a policy class added to that set is
		// covered without a new line here.
		for (ObjectClass oc : ObjectClass.ALL_POLICIES) {
			map.put(oc, ObjectClass.Policy);
		}

		map.put(ObjectClass.UCMCredential, ObjectClass.UCMObject);
		map.put(ObjectClass.UCMCredentialFunctionalAcct, ObjectClass.UCMObject);
		map.put(ObjectClass.UCMCredentialGatewayAcct, ObjectClass.UCMObject);
		map.put(ObjectClass.UCMCredentialLinkedAccount, ObjectClass.UCMObject);
		map.put(ObjectClass.UCMCredentialMultipart, ObjectClass.UCMObject);
		map.put(ObjectClass.UCMCredentialPart, ObjectClass.UCMObject);
		map.put(ObjectClass.UCMCredentialPrivileged, ObjectClass.UCMObject);
		map.put(ObjectClass.UCMCredentialRoot, ObjectClass.UCMObject);
		map.put(ObjectClass.UCMCredentialTag, ObjectClass.UCMObject);
		map.put(ObjectClass.UCMRequest, ObjectClass.UCMObject);

		map.put(ObjectClass.AuthnRealm, ObjectClass.Infrastructure);
		map.put(ObjectClass.LoginModule, ObjectClass.Infrastructure);
		map.put(ObjectClass.LookupModule, ObjectClass.Infrastructure);
		map.put(ObjectClass.UserStore, ObjectClass.Infrastructure);
		map.put(ObjectClass.Server, ObjectClass.Infrastructure);
		map.put(ObjectClass.Domain, ObjectClass.Infrastructure);
		map.put(ObjectClass.Configuration, ObjectClass.Infrastructure);
		map.put(ObjectClass.DeliveryChannel, ObjectClass.Infrastructure);
		map.put(ObjectClass.MessageTemplate, ObjectClass.Infrastructure);
		map.put(ObjectClass.HousekeepingTask, ObjectClass.Infrastructure);
		map.put(ObjectClass.DataProtectionModule, ObjectClass.Infrastructure);
		map.put(ObjectClass.SAMLIdentityProvider, ObjectClass.Infrastructure);
		map.put(ObjectClass.SAMLServiceProvider, ObjectClass.Infrastructure);
		map.put(ObjectClass.OAuthClient, ObjectClass.Infrastructure);
		map.put(ObjectClass.WebServiceAgent, ObjectClass.Infrastructure);
		map.put(ObjectClass.ChallengeQuestion, ObjectClass.Infrastructure);
		map.put(ObjectClass.ResponseConfig, ObjectClass.Infrastructure);
		map.put(ObjectClass.BiometricVendor, ObjectClass.Infrastructure);
		map.put(ObjectClass.TokenStore, ObjectClass.Infrastructure);
		map.put(ObjectClass.TargetResourceStore, ObjectClass.Infrastructure);

		map.put(ObjectClass.ESSOApplication, ObjectClass.ESSOResource);
		map.put(ObjectClass.ESSOApplicationGroup, ObjectClass.ESSOResource);

		// KeyInfoSet is authorized on KeyInfo, in addition to the groups listed above.
		map.put(ObjectClass.KeyInfoSet, ObjectClass.KeyInfo);
		// After the static block the map cannot be changed, and class initialization makes the
		// finished map visible to every thread that calls the lookup.
		MAP = Collections.unmodifiableMap(map);
	}

	/**
	 * Private, since the class only offers the static lookup.
	 */
	private ResourceClassMap() {
	}

	/**
	 * The object class the admin operations on objects of the given class are authorized on.
	 */
	public static ObjectClass getObjectClassForAuthz(ObjectClass objectClass) {
		// For example UserStore gives Infrastructure, while a class with no entry, or null, comes
		// back unchanged because EnumMap.get returns null for it.
		ObjectClass authzClass = MAP.get(objectClass);
		return authzClass != null ? authzClass : objectClass;
	}
}
