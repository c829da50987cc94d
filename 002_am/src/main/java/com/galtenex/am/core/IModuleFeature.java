/*
 * Groups the optional capabilities a module handler may offer as nested interfaces. Most of them
 * extend IModuleFeature; IPreauthenticate and IUserResponseCollector extend IModuleHandler
 * instead, and IPrepareLogin extends neither. They cover authentication and password flows, key
 * and crypto operations, validation, and lifecycle markers. ResultEx is the only concrete class: a
 * lazily created map of named BasicType responses that the Ex login and password methods return.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.ICredential;
import com.galtenex.am.core.auth.LookupResult;
import com.galtenex.am.core.auth.SessionContext;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.dto.bean.ResponseConfigTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface IModuleFeature {

    /**
     * Extends IModuleHandler rather than IModuleFeature. It returns a ChallengeTO built from raw
     * string parameters or throws AuthenticationException.
     */
    public interface IPreauthenticate extends IModuleHandler {
        public ChallengeTO preauthenticate(Map<String, String> parameters) throws AuthenticationException;
    }

	/**
	 * Also an IModuleHandler. The nested AppSpecific variant takes an extra IApplication argument
	 * that the outer collect does not.
	 */
	public interface IUserResponseCollector extends IModuleHandler {
        public static interface AppSpecific {
            public Map<String, String> collect(IServerContext context
                    , IApplication application
                    , ResponseConfigTO responseConfig, IUser user);
        }

        public Map<String, String> collect(IServerContext context, ResponseConfigTO responseConfig, IUser user);
    }

    /**
     * Receives the new object as a plain Object, so an implementation has to check its type
     * itself.
     */
    public interface IHasInitialValuesForNewlyCreatedObject extends IModuleFeature {

        public void setInitialValue(IServerContext context, Object to);
    }

    public interface IValidator<E extends IBaseObject> extends IModuleFeature {

        /**
         * validate data of an object
         * @param context the server context
         * @param obj the object
         * @param customProperties the properties
         */
        public void validate(IServerContext context, E obj, Map<String, String> customProperties);
    }

    /**
     * A marker with no methods, like IUniqueInstance below; it carries meaning only by being
     * present.
     */
    public interface IAutomaticallyStart extends IModuleFeature {
    }

    public interface IUniqueInstance extends IModuleFeature {
    }

    /**
     * IKeyInfoSetHandler extends this interface and gets its stop() method from here.
     */
    public interface IStopable extends IModuleFeature {
        public void stop();
    }

    /**
     * Takes the key record as its first argument and returns the MAC as a String.
     */
    public interface IHmac extends IModuleFeature {
        public String hmacSHA256(IKeyInfo keyInfoDomainMasterKey
                , byte[] value, Map<String, String> environment);
    }


    /**
     * Returns key material as KeyInfoTO nested types built from a key record.
     */
    public interface IExternalizedCrypto extends IModuleFeature {

        public KeyInfoTO.SymmetricKeyInfo getSymmetricKeyInfo(IKeyInfo domainMasterKey);

        /**
         * Returns the private key info for the given key.
         * @param userPublicKey the key info
         * @return the private key info
         */
        public KeyInfoTO.PublicKeyInfo getPrivateKey(IKeyInfo userPublicKey);
    }

    public interface ISecureRandom extends IModuleFeature {
        public byte[] getSecureRandom(int length, Map<String, String> environment);
    }

    public interface IKeyGenerator extends IModuleFeature {

        public IEditableKeyInfo generateKeyInfo(IKeyInfoSet knhKeyInfoSet, Map<String, String> environment);
    }

    /**
     * encryptValue and decryptValue handle String text that carries a descriptor, while the
     * WithoutDescriptor pair works on raw byte arrays on both sides.
     */
    public interface IEncrypt extends IModuleFeature {
        /**
         * Does the transformation on the values parameter and return the result.
         * The value in encrypted version
         *
         * @param knhKeyInfo the key info
         * @param value the value to encode
         * @param forValue what the data are encoded for or for what purpose.
         * @param environment an env
         */
        public String encryptValue(IKeyInfo knhKeyInfo, byte[] value, String forValue, Map<String, String> environment);
        /**
         * Overload that selects the key by index within a key set instead of taking a key record
         * directly.
         */
        public String encryptValue(IKeyInfoSet knhKeyInfoSet,
        		int keyIndex, byte[] value, String forValue, Map<String, String> environment);

        /**
         * Does the transformation on the values parameter and return the result.
         * The value in raw bytes without Algorithm Descriptor encoded
         *
         * @param knhKeyInfo the key info
         * @param value the value to encode
         * @param forValue what the data are encoded for or for what purpose.
         * @param environment an env
         */
        public byte[] encryptValueWithoutDescriptor(IKeyInfo knhKeyInfo, byte[] value, String forValue, Map<String, String> environment);

        /**
         * Does the opposite of the <code>encryptValue</code> function.
         *
         * @param knhKeyInfo the key info
         * @param encodedValue the encoded value to decode
         * @param forValue what the encodedValue is encoded for.
         * @param environment an env
         */
        public byte[] decryptValue(IKeyInfo knhKeyInfo, String encodedValue, String forValue, Map<String, String> environment);
        /**
         * Byte-array counterpart of decryptValue, paired with encryptValueWithoutDescriptor.
         */
        public byte[] decryptValueWithoutDescriptor(IKeyInfo knhKeyInfo,byte[] encodedValue, String forValue, Map<String, String> environment);

        public void generateKey(IKeyInfo keyInfo, Map<String, String> environment);

        /**
         * Generate KeyCheckValue
         */
        public String[] getKCV(IKeyInfo keyInfo,
                Map<String, String> environment);
    }

    /**
     * Returns, for one object class, the set of information names the user store allows to be
     * edited.
     */
    public interface IEditableUserStoreHandler extends IModuleFeature {
        public Set<String> getEditableInformation(EnumConstant.ObjectClass forObjectClass);
    }

    /**
     * generateKeyPair works on a key record. The two getPublicKey overloads read a public key from
     * either a single record or an indexed entry of a key set, matching the two forms of
     * encryptValue.
     */
    public interface IProvideAsymmetricKeys extends IModuleFeature {

        public void generateKeyPair(IKeyInfo keyInfoPublicKey, Map<String, String> environment);

        public KeyInfoTO.PublicKeyInfo getPublicKey(IKeyInfo keyInfo, Map<String, String> environment);

        public KeyInfoTO.PublicKeyInfo getPublicKey(IKeyInfoSet keyInfoPublicKeySet, int indexAKI, Map<String, String> environment);
    }

    /**
     * Extends both the marker and the core IHasAttributeDefinitions. The fully qualified name is
     * required because this nested name shadows the outer one.
     */
    public interface IHasAttributeDefinitions extends IModuleFeature, com.galtenex.am.core.IHasAttributeDefinitions {
    }

    /**
     * Builds a Challenge from the session context and the challenge info strings, or throws
     * AuthenticationException.
     */
    public interface IGenerateChallenge extends IModuleFeature {
        public Challenge generateChallenge(SessionContext sessionContext, String[] challengeInfo, Map<String, String> environment) throws AuthenticationException;
    }

    /**
     * Returns a String for the given data and credential; the credential parameter is named
     * challenge.
     */
    public interface ILookup extends IModuleFeature {
        public String lookup(String data, ICredential challenge, Map<String, String> environment) throws AuthenticationException;
    }

    /**
     * The Object returned by transformPasswordInit is the context type that transformPassword and
     * transformPasswordShutdown take. Callers therefore pass it through in order: init, then
     * transform, then shutdown. Only the implementation knows the shape of that context.
     */
    public interface ITransformPasswordsForStorage extends IModuleFeature {

        public Object transformPasswordInit(IUser user, Map<String, String> environment) throws AuthenticationException;

        public String transformPassword(Object context, IUser knhUser, ICredential challengeResponse, Map<String, String> environment) throws AuthenticationException;

        public void transformPasswordShutdown(Object context);

    }

    /**
     * Same parameters as IResetPassword below, but returns a ResultEx with named responses.
     */
    public interface IResetPasswordEx extends IModuleFeature {

        public ResultEx resetPasswordEx(IEditableUser knhUser, Password challengeResponse, Map<String, String> environment) throws AuthenticationException;
    }


    public interface IResetPassword extends IModuleFeature {

        public void resetPassword(IEditableUser knhUser, Password challengeResponse, Map<String, String> environment) throws AuthenticationException;
    }

    /**
     * Same parameters as IChangePassword below, but returns a ResultEx.
     */
    public interface IChangePasswordEx extends IModuleFeature {

        public ResultEx changePasswordEx(ISession knhSession, IUser knhUser, Password old_challengeResponse, Password new_challengeResponse, Map<String, String> environment) throws AuthenticationException;
    }


    public interface IChangePassword extends IModuleFeature {

        public void changePassword(ISession knhSession, IUser knhUser, Password old_challengeResponse, Password new_challengeResponse, Map<String, String> environment) throws AuthenticationException;
    }

    /**
     * Unlike the other features here, takes a java.util.Properties environment rather than a
     * Map<String, String>. Its ISession parameter is named sessionId.
     */
    public interface ILogout extends IModuleFeature {
        public boolean logout(ISession sessionId, Properties environment);
    }

    /**
     * Signals rejection by throwing AuthenticationException.DeniedByPolicy; a normal return means
     * the password is not rejected.
     */
    public interface ICheckPasswordQuality extends IModuleFeature {
        public void ensurePasswordQuality(IUser knhUser, ICredential credential, Map<String, String> environment) throws AuthenticationException.DeniedByPolicy;
    }

    /**
     * getNumOfPasswordsToRemember returns an int count, and matchPasswordHistory returns a boolean
     * array for the given oldPasswords array.
     */
    public interface ICheckPasswordHistory extends IModuleFeature {

        public int getNumOfPasswordsToRemember(ISession session, IUser knhUser, Map<String, String> environment);

        public boolean [] matchPasswordHistory(ISession session, IUser knhUser, ICredential challenge, Password [] oldPasswords, Map<String, String> environment);
    }

    /**
     * Returns void, so a failed check can only show up as an AuthenticationException.
     */
    public interface IVerifyPassword extends IModuleFeature {

        public void verifyPassword(ISession session, IUser knhUser, ICredential challenge, Map<String, String> environment) throws AuthenticationException;
    }

    /**
     * Extends nothing, so unlike its neighbours it is not an IModuleFeature.
     */
    public interface IPrepareLogin {
        public Challenge prepareLogin(ISession session, ICredential challenge, Map<String, String> environment) throws AuthenticationException;
    }

    /**
     * A form of ILoginEx that also receives a LookupResult.
     */
    public interface ILoginWithLookUpResult extends IModuleFeature {
        public ResultEx authenticateEx2(SessionContext sessionContext
                , ICredential challenge, Map<String, String> environment
                , LookupResult lookupResult) throws AuthenticationException;
    }

    public interface ILoginEx extends IModuleFeature {
        public ResultEx authenticateEx(SessionContext sessionContext, ICredential challenge, Map<String, String> environment
            ) throws AuthenticationException ;
    }

    /**
     * Holds named BasicType responses. Every accessor and put method creates the map on first use,
     * so getResponses never returns null and an unused ResultEx has no map.
     */
    public static class ResultEx {
        private Map<String, BasicType> responses;

        /**
         * Returns the live map, not a copy, so changes a caller makes show up in this result.
         */
        public Map<String, BasicType> getResponses() {
            if (responses == null) {
                responses = new HashMap<String, BasicType>();
            }
            return responses;
        }

        public void put(String name, BasicType r) {
            if (responses == null) {
                responses = new HashMap<String, BasicType>();
            }
            responses.put(name, r);
        }

        /**
         * r must not be null, because HashMap.putAll throws NullPointerException on null.
         */
        public void putAll(Map<String, BasicType> r) {
            if (responses == null) {
                responses = new HashMap<String, BasicType>();
            }
            responses.putAll(r);
        }

        /**
         * Merges another result, skipping a null or empty one so that no map is created for it.
         * Values from r overwrite existing keys; for example, {a:1} merged with {a:2,b:3} gives
         * {a:2,b:3}.
         */
        public void putAll(ResultEx r) {
            if (r != null && r.responses != null && r.responses.size() > 0) {
                this.putAll(r.responses);
            }
        }
    }

    /**
     * The plain login: success is a normal return and failure an AuthenticationException. ILoginEx
     * also returns responses.
     */
    public interface ILogin extends IModuleFeature {
        public void authenticate(SessionContext sessionContext, ICredential challenge, Map<String, String> environment) throws AuthenticationException;
    }

}
