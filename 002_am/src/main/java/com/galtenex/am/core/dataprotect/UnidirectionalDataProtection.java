/*
 * Server-side handler for one-way data protection: clients encrypt with RSA public keys that this
 * module issues, and only the server decrypts. initialize reads the module attributes, builds the
 * browser cipher parameters and calls loadKeyPairs. loadKeyPairs snapshots the KeyInfo records
 * whose ids share the "DP-<moduleId>-" prefix into the volatile asymMetadata and
 * activeAsymKeyIndexes fields. generateAndRolloverKeyPairs disables current keys and creates new
 * ones. getDPParams gives a client a random active key and a random number, and registers both
 * under an E2EE session token. decrypt resolves that token, checks the random-number suffix and
 * the optional hash, and returns the payload.
 */
package com.galtenex.am.core.dataprotect;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ICryptoService;
import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.E2EESessionRepository;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.JceAsymmetricKeyTemplate;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ResourceClassMap;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.DPClientConfig;
import com.galtenex.am.dto.bean.DPParams;
import com.galtenex.am.dto.bean.DPUnidirClientConfig;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.DataProtectionException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.SequenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Also publishes its attribute definitions so the module's configuration can be checked against
 * the choice lists, floors and ceilings below.
 */
public class UnidirectionalDataProtection implements IDataProtectionHandler, IModuleFeature.IHasAttributeDefinitions {

	private static final Logger log = LogManager.getLogger(UnidirectionalDataProtection.class);

	/*
	 * Module Attributes
	 */

	public static final String
		ATTR_EndPoint = "EndPoint",
		VALUE_EndPoint_API = "API",
		VALUE_EndPoint_APIWithoutKey = "APIWithoutKey",
		VALUE_EndPoint_Server = "Server",
		ATTR_UseSymmetricCipher = "UseSymmetricCipher",
		ATTR_SymmetricAlgorithm = "SymmetricAlgo",
		ATTR_HasHash = "HasHash",
		ATTR_HashAlgorithm = "HashAlgorithm",
		ATTR_RandomNumberLength = "RandomNumberLength",
		ATTR_AsymmetricWrappingKey = "AsymmetricWrappingKey",
		ATTR_AsymmetricKeyLength = "AsymmetricKeyLength",
		ATTR_NumberOfAsymmetricKeys = "NumberOfAsymmetricKeys",
		ATTR_InactiveAsymKeyExpiryInMins = "InactiveAsymKeyExpiry",
		_ATTR_AsymmetricKeys = "_AsymmetricKeys",
		ATTR_ClientRefreshIntervalInMins = "ClientRefreshInterval"
	;

	/**
	 * Integer bounds limit configuration: RandomNumberLength is 4 to 32 bytes (default 16),
	 * NumberOfAsymmetricKeys is 1 to 16 per rollover (default 4), and the two minute intervals are
	 * 10 to 120 and 10 to 1440.
	 */
	public static final IAttributeDefinition
		DEF_EndPoint = new AttributeDefinition(
			ATTR_EndPoint, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true
			).setChoiceList(
				new String[] {VALUE_EndPoint_API, VALUE_EndPoint_APIWithoutKey, VALUE_EndPoint_Server}
			),
		DEF_UseSymmetricCipher = new AttributeDefinition(
			ATTR_UseSymmetricCipher, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, true
			).setDefaultValue(Boolean.FALSE),
		DEF_SymmetricAlgorithm = new AttributeDefinition(
			ATTR_SymmetricAlgorithm, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false
			).setChoiceList(SymmetricAlgorithm.values()
			).setDefaultValue(SymmetricAlgorithm.AES128),
		DEF_HasHash = new AttributeDefinition(
			ATTR_HasHash, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, true
			).setDefaultValue(Boolean.TRUE),
		DEF_HashAlgorithm = new AttributeDefinition(
			ATTR_HashAlgorithm, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false
			).setChoiceList(HashAlgorithm.values()
			).setDefaultValue(HashAlgorithm.SHA256.name()),
		DEF_RandomNumberLength = new AttributeDefinition(
			ATTR_RandomNumberLength, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false
			).setDefaultValue(16
			).setFloor(4).setCeiling(32),
		DEF_AsymmetricWrappingKey = new AttributeDefinition(
				ATTR_AsymmetricWrappingKey, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true
			).setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo
			).setCriteriaChoiceList(Restrictions.eq("attr_Purpose", KeyInfo.Purpose.KeyWrapping.name())),
		DEF_AsymmetricKeyLength = new AttributeDefinition(
			ATTR_AsymmetricKeyLength, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true
			).setChoiceList(Arrays.asList(1024, 2048,4096)
			).setDefaultValue(2048),
		_DEF_AsymmetricKeys = new AttributeDefinition(
			_ATTR_AsymmetricKeys, AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false
			),
		DEF_NumberOfAsymmetricKeys = new AttributeDefinition(
			ATTR_NumberOfAsymmetricKeys, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false
			).setFloor(1).setCeiling(16
			).setDefaultValue(4),
		DEF_InactiveAsymKeyExpiryInMins = new AttributeDefinition(
			ATTR_InactiveAsymKeyExpiryInMins, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false
			).setFloor(10).setCeiling(120
			).setDefaultValue(30),
		DEF_ClientRefreshIntervalInMins= new AttributeDefinition(
			ATTR_ClientRefreshIntervalInMins, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false
			).setFloor(10).setCeiling(1440
			).setDefaultValue(60),
		ATTRIBUTE_DEFINITIONS[] = {
			DEF_EndPoint,
			DEF_UseSymmetricCipher,
			DEF_SymmetricAlgorithm,
			DEF_HasHash,
			DEF_HashAlgorithm,
			DEF_RandomNumberLength,
			DEF_AsymmetricWrappingKey,
			DEF_AsymmetricKeyLength,
			_DEF_AsymmetricKeys,
			DEF_NumberOfAsymmetricKeys,
			DEF_InactiveAsymKeyExpiryInMins,
			DEF_ClientRefreshIntervalInMins
		} ;

	/**
	 * Built from the same array, so the map and the array always describe the same definitions.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(
			ATTRIBUTE_DEFINITIONS);

	/**
	 * Keys of the JSON that setBrowserCipherParams builds for the client side.
	 */
	public static final String
		CIPHER_PARAM_HASH                  = "hash",
		CIPHER_PARAM_HASH_ALGO             = "hashAlgo",
		CIPHER_PARAM_SYMMETRIC             = "symmetric",
		CIPHER_PARAM_SYMMETRIC_ALGO        = "symmetricAlgo",
		CIPHER_PARAM_SYMMETRIC_KeyLength   = "symmetricKeyLength"
	;

	/**
	 * Key indexes run from 0 to 9999, which fits the four-digit suffix written by toAsymKeyId;
	 * getNextSequence uses the tolerance of 100 to tell a wrap back to zero from an ordinary gap.
	 */
	private final static int
		MAX_INDEX = 9999,
		INDEX_BACK_TO_ZERO_TOLERANCE = 100
	;

	/**
	 * Static, so one token store is shared by every handler instance; getE2eeSesToken adds entries
	 * and decrypt removes them.
	 */
	private static E2EESessionRepository E2EESessionRepository = new E2EESessionRepository();

	/* data members */

	private IServerContext serverContext;
	private ICryptoService crypto;
	private GenericRepository gr;

	private IDataProtectionModule module;
	private String endPoint;
	private boolean
		useSymmetricCipher,
		hasHash;	
	private SymmetricAlgorithm symmetricAlgorithm;
	private HashAlgorithm hashAlgo;

	private int
		randomNumberLength,
		numOfAsymmetricKeys,
		clientRefreshIntervalInMins
	;

	private long inactiveAsymKeyExpiryInMillis;

	private String
		akeyPrefix,
		browserCipherParams
	;

	private int
		akeyPrefixLength
	;

	/**
	 * Each of these fields is replaced with a newly built collection and never changed in place,
	 * so readers get a complete snapshot without locking; both stay null until loadKeyPairs first
	 * runs.
	 */
	private volatile Map<Integer, KeyMetadata> asymMetadata = null;
	private volatile Set<Integer> activeAsymKeyIndexes = null;

	/**
	 * <ol>
	 * <li>name: {@value #CIPHER_PARAM_HASH} <br>
	 * description: if to use hash digest for integrity check<br>
	 * type: boolean</li>
	 * <li>name: {@value #CIPHER_PARAM_HASH_ALGO} <br>
	 * description: hash algorithm<br>
	 * type: string</li>
	 * <li>name: {@value #CIPHER_PARAM_SYMMETRIC} <br>
	 * description: whether symmetric cipher is used <br>
	 * type: boolean</li>
	 * <li>name: {@value #CIPHER_PARAM_SYMMETRIC_ALGO} <br>
	 * description: symmetric cipher algorithm <br>
	 * type: string</li>
	 * <li>name: {@value #CIPHER_PARAM_SYMMETRIC_KeyLength} <br>
	 * description: key length of the symmetric algorithm <br>
	 * type: integer</li>
	 * </ol>
	 */
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.serverContext = ctx;
		this.crypto = ctx.getCryptoService();
		this.gr = GenericRepository.getInstance();
		this.module = (IDataProtectionModule) baseObj;

		this.endPoint = module.getAttributeStringValueWithDefault(ATTR_EndPoint);
		this.useSymmetricCipher = module.getAttributeBooleanValueWithDefault(ATTR_UseSymmetricCipher);
		this.symmetricAlgorithm = SymmetricAlgorithm.valueOf(module.getAttributeStringValueWithDefault(ATTR_SymmetricAlgorithm));
		this.hasHash = module.getAttributeBooleanValueWithDefault(ATTR_HasHash);
		this.hashAlgo = HashAlgorithm.valueOf(module.getAttributeStringValueWithDefault(ATTR_HashAlgorithm));
		this.randomNumberLength = module.getAttributeIntegerValueWithDefault(ATTR_RandomNumberLength);
		this.numOfAsymmetricKeys = module.getAttributeIntegerValueWithDefault(ATTR_NumberOfAsymmetricKeys);
		// Minutes become milliseconds in long arithmetic, so no int overflow occurs; the default
		// of 30 gives 1,800,000.
		this.inactiveAsymKeyExpiryInMillis = module.getAttributeIntegerValueWithDefault(ATTR_InactiveAsymKeyExpiryInMins) * 60L * 1000L;
		this.clientRefreshIntervalInMins = module.getAttributeIntegerValueWithDefault(ATTR_ClientRefreshIntervalInMins);

		// Must be set before loadKeyPairs, because both its query and getAsymKeyIndex depend on
		// the prefix; a module id "M1" gives "DP-M1-" with length 6.
		this.akeyPrefix = "DP-" + module.getId() + "-";
		this.akeyPrefixLength = akeyPrefix.length();

		setBrowserCipherParams();
		
		loadKeyPairs();

	}

	/**
	 * The algorithm entries are added only when their feature is on: with hashing on and the
	 * symmetric cipher off, the JSON holds hash, hashAlgo and symmetric=false.
	 */
	private void setBrowserCipherParams() {
		JSONObject json = new JSONObject();
		JSONUtil.put(json, CIPHER_PARAM_HASH, hasHash);
		if (hasHash)
			JSONUtil.put(json, CIPHER_PARAM_HASH_ALGO, hashAlgo.algorithm);
		JSONUtil.put(json, CIPHER_PARAM_SYMMETRIC, useSymmetricCipher);
		if (useSymmetricCipher) {
			JSONUtil.put(json, CIPHER_PARAM_SYMMETRIC_ALGO, symmetricAlgorithm.algorithm);
			JSONUtil.put(json, CIPHER_PARAM_SYMMETRIC_KeyLength, symmetricAlgorithm.keyLength);
		}
		this.browserCipherParams = json.toString();
	}

	/**
	 * Only the exact value "API" counts; with "APIWithoutKey" or "Server", getClientConfig sends
	 * no private keys.
	 */
	private boolean isEndedAtAPI() {
		return VALUE_EndPoint_API.equals(endPoint);
	}

	/**
	 * A disabled key becomes removable once its last modification is older than the configured
	 * expiry.
	 */
	private boolean hasExpired(long modifiedTime) {
		return modifiedTime + inactiveAsymKeyExpiryInMillis < System.currentTimeMillis();
	}

	/**
	 * Runs the Edit authorization check on the module before touching any key. Currently Activated
	 * keys become Disabled, Disabled keys past expiry are marked for deletion, and keys in other
	 * states are left alone. Everything is then saved in a single saveAll call. asymMetadata is
	 * not reloaded here, so getDPParams and decrypt see the new keys only after loadKeyPairs runs.
	 */
	public synchronized List<String> generateAndRolloverKeyPairs(ISession session) {

		List<ISaveable> saveables = new ArrayList<ISaveable>();

		EnumConstant.ObjectClass authzObjectClass = ResourceClassMap.getObjectClassForAuthz(module.getObjectClass());
		serverContext.getAuthorizationService().authorize(
				session, AdminOperationTO.OpIdTO.valueOf(AdminOperationTO.ActionTO.Edit.name(), authzObjectClass.name()), module, module.getObjectClass(), null);

		List<IKeyInfo> keys = serverContext.getQueryService().findByQuery(serverContext.getServerSession(),
				"from KeyInfo where id like ?", Arrays.asList(akeyPrefix + "%"), null);

		// Holds the index of every existing key, including those about to be deleted, so new
		// indexes continue after all of them.
		int indexes[] = new int[keys.size()];
		int i = 0;
		for (IKeyInfo key : keys) {
			int index = getAsymKeyIndex(key.getId());
			indexes[i++] = index;
			IEditableKeyInfo ekey = (IEditableKeyInfo) serverContext.getUpdateService().edit(
					serverContext.getServerSession(), key, null);
			if (ekey.getStatus() == EnumConstant.ObjectStatus.Activated) {
				ekey.setStatus(EnumConstant.ObjectStatus.Disabled);
				saveables.add(ekey);
			} else if (ekey.getStatus() == EnumConstant.ObjectStatus.Disabled) {
				// A missing modified time counts as expired, so such a key is deleted on this
				// rollover.
				if (ekey.getModifiedTime() == null || hasExpired(ekey.getModifiedTime().getTime())) {
					ekey.setDeleting(true);
					saveables.add(ekey);
				}
			}
		}

		List<String> newKeyIds = new ArrayList<String>();

		// New indexes continue from the point chosen by getNextSequence, bounded by 0 and
		// MAX_INDEX.
		SequenceUtil.IntegerSequence seq = getNextSequence(indexes);
		for (i = 0; i < numOfAsymmetricKeys; i++) {
			int newIndex = seq.incrementAndGet();
			IEditableKeyInfo ekey = createNewKeyInfo(newIndex);
			saveables.add(ekey);
			newKeyIds.add(ekey.getId());
		}

		// The module is fetched again by UUID, and an edited copy of it is added to the same save
		// batch as the keys.
		IBaseObject module2 = serverContext.getQueryService().findObjectByUUID(serverContext.getServerSession(),
				module.getUUID(), null);
		saveables.add(serverContext.getUpdateService().edit(serverContext.getServerSession(), module2, null));

		serverContext.getUpdateService().saveAll(serverContext.getServerSession(),
				saveables.toArray(new ISaveable[saveables.size()]), null);

		return newKeyIds;
	}

	/**
	 * Builds an unsaved RSA key pair KeyInfo whose id and name both come from the index. The key
	 * length comes from the module attribute, and the encoder wrapper key is looked up in the
	 * cached repository by the UUID of the configured wrapping key. generateKey fills in the key
	 * material; the caller saves the result.
	 */
	private IEditableKeyInfo createNewKeyInfo(int index) {
		String id = toAsymKeyId(index);
		IEditableKeyInfo ekey = (IEditableKeyInfo) gr.create(serverContext.getServerSession(), EnumConstant.ObjectClass.KeyInfo,
				null, JceAsymmetricKeyTemplate.class.getSimpleName(), null);
		ekey.setId(id);
		ekey.setName(id);
		ekey.setDescription("Generated KeyInfo for " + module.getId());
		ekey.setKeyType(KeyInfo.KeyType.KeyPair);
		ekey.setKeyProviderId("SystemKeyProvider");

		ekey.setAttribute("Algorithm", KeyInfo.Algorithm.RSA.name());
		ekey.setAttribute("EncodingFormat", KeyInfo.EncodingFormat.JCEKEY_WRAPPED_2.name());
		ekey.setAttribute("KeyLength", Integer.valueOf(module.getAttributeIntegerValueWithDefault(ATTR_AsymmetricKeyLength)));
		ekey.setAttribute("Mode", KeyInfo.Mode.ECB.name());
		ekey.setAttribute("Padding", KeyInfo.Padding.OAEPWithSHA1AndMGF1Padding.name());
		ekey.setAttribute("Purpose", KeyInfo.Purpose.DataProtection);

		ekey.setEncoderWrapperKey((IKeyInfo) serverContext.getCachedObjectRepository().getObjectByUUID(
				module.getAttributeBaseObjectValueUUID(ATTR_AsymmetricWrappingKey)));

		serverContext.getCryptoService().generateKey(ekey, null);
		return ekey;
	}

	/**
	 * With no existing keys, the sequence starts at -1 so the first new index follows it.
	 * Otherwise the sorted indexes are split wherever two neighbours differ by more than 100. If
	 * the last cluster's top plus the first cluster's bottom lie within 100 of the wrap, the
	 * indexes have wrapped. Example: {1, 2, 9998, 9999} splits into [1, 2] and [9998, 9999]; 9999
	 * - 9999 + 1 = 1 is at most 100, so the largest index is 2. For {5, 500}, 9999 - 500 + 5 =
	 * 9504, so the largest is 500.
	 */
	private SequenceUtil.IntegerSequence getNextSequence(int[] indexes) {

		if (indexes.length == 0)
			return new SequenceUtil.IntegerSequence(-1, 0, MAX_INDEX);

		Arrays.sort(indexes);

		// group sorted indexes into clusters separated by gaps larger than the tolerance
		LinkedList<LinkedList<Integer>> clusters = new LinkedList<LinkedList<Integer>>();
		LinkedList<Integer> clus = new LinkedList<Integer>();
		clusters.add(clus);
		int lastIndex = -1;
		for (int index : indexes) {
			// Indexes from getAsymKeyIndex are not negative for prefix ids, so -1 marks that no
			// index has been seen yet.
			if (lastIndex < 0) {
				lastIndex = index;
				clus.add(index);
				continue;
			}

			if ((index - lastIndex) > INDEX_BACK_TO_ZERO_TOLERANCE) {
				clus = new LinkedList<Integer>();
				clusters.add(clus);
			}
			clus.add(index);
			lastIndex = index;
		}

		int largest;
		if (clusters.size() > 1) {
			LinkedList<Integer> lastCluster = clusters.getLast();
			LinkedList<Integer> firstCluster = clusters.getFirst();
			int minOfFirst = firstCluster.getFirst();
			int maxOfLast = lastCluster.getLast();
			// indexes have wrapped around past MAX_INDEX back to zero
			if (MAX_INDEX - maxOfLast + minOfFirst <= INDEX_BACK_TO_ZERO_TOLERANCE) {
				largest = firstCluster.getLast();
			} else {
				largest = lastCluster.getLast();
			}
		} else {
			largest = clusters.getLast().getLast();
		}

		return new SequenceUtil.IntegerSequence(largest, 0, MAX_INDEX);
	}

	/**
	 * Per-key snapshot held in asymMetadata. It is an inner class because it needs the enclosing
	 * instance's prefix length and expiry setting. With no modified time, expiryTime is 0, so
	 * hasExpired is true at once.
	 */
	private class KeyMetadata {
		final int index;
		final long expiryTime;
		final boolean isActive;
		final String id;

		KeyMetadata(String id, boolean isActive, Date modifiedTime) {
			this.index = getAsymKeyIndex(id);
			this.isActive = isActive;
			this.expiryTime = modifiedTime != null ? modifiedTime.getTime() + inactiveAsymKeyExpiryInMillis : 0;
			this.id = id;
		}

		boolean hasExpired() {
			return expiryTime < System.currentTimeMillis();
		}
	}

	/**
	 * Builds new collections from the id, status and modified time columns and then swaps both
	 * fields in. Two ids that parse to the same index overwrite each other in metas. The
	 * LinkedHashSet keeps the query's order for the active indexes.
	 */
	public synchronized void loadKeyPairs() {

		Map<Integer, KeyMetadata> metas = new HashMap<Integer, KeyMetadata>();
		Set<Integer> activeIndexes = new LinkedHashSet<Integer>();

		List<Object[]> res = serverContext.getQueryService().findByQuery(serverContext.getServerSession(),
				"select id, status, modifiedTime from KeyInfo where id like ?", Arrays.asList(akeyPrefix + "%"), null);

		for (Object[] idStatus : res) {
			KeyMetadata kmd = new KeyMetadata((String)idStatus[0], EnumConstant.ObjectStatus.Activated == (EnumConstant.ObjectStatus) idStatus[1], (Date) idStatus[2]);
			metas.put(kmd.index, kmd);
			if (kmd.isActive)
				activeIndexes.add(kmd.index);
		}

		this.asymMetadata = metas;
		this.activeAsymKeyIndexes = activeIndexes;

		log.info("Active keys: " + activeIndexes);
		if (log.isDebugEnabled()) {
			log.debug("Keys (including inactive ones): " + metas.keySet());
		}
	}

	/**
	 * Drops the prefix and parses the rest: "DP-M1-0042" gives 42. A null id or a non-numeric
	 * suffix yields 0, the same as a real key 0000.
	 */
	private int getAsymKeyIndex(String keyId) {
		if (keyId != null) {
			try {
				return Integer.parseInt(keyId.substring(akeyPrefixLength));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	private String toAsymKeyId(int keyIndex) {
		// Zero-pads to four digits, so index 42 becomes "DP-M1-0042".
		return String.format(akeyPrefix + "%1$04d", keyIndex);
	}

	/**
	 * Sends every loaded key, active or inactive, with its public key and expiry time, so clients
	 * can still use recently disabled keys. Private keys are included only for the API endpoint.
	 */
	@Override
	public DPClientConfig getClientConfig(ISession session, long moduleVersion, Map<String, String> params) throws DataProtectionException {

		DPUnidirClientConfig config = new DPUnidirClientConfig();

		List<DPClientConfig.KeyMetadataTO> keys = new ArrayList<DPClientConfig.KeyMetadataTO>();

		for (KeyMetadata meta : asymMetadata.values()) {
			KeyInfoTO.PublicKeyInfo pubKey = crypto.getPublicKey(meta.id, null);
			KeyInfoTO.PublicKeyInfo priKey = isEndedAtAPI() ? crypto.getPrivateKeyForDPModule(meta.id) : null;
			DPClientConfig.KeyMetadataTO to = new DPClientConfig.KeyMetadataTO(
					pubKey != null ? pubKey.getPk() : null,
					priKey != null ? priKey.getPk() : null,
					meta.index, meta.expiryTime)
				;
			keys.add(to);
		}

		// Copied into a new list so the config does not hold the live set.
		config.setActiveKeyIndexes(new ArrayList<Integer>(activeAsymKeyIndexes));
		config.setAsymKeys(keys);
		config.setBrowserCipherParams(this.browserCipherParams);
		config.setRandomNumberLength(this.randomNumberLength);
		config.setConfigRefreshIntervalInMinutes(module.getAttributeIntegerValueWithDefault(ATTR_ClientRefreshIntervalInMins));
		//enable integrity check
		config.setIntegrityCheck(this.hasHash);
		if (hasHash) config.setIntegrityCheckAlgo(this.hashAlgo.algorithm);
		//enable symmetric cipher
		config.setSymmetricCipher(this.useSymmetricCipher);
		//symmetric algorithm
		config.setSymmetricAlgo(this.symmetricAlgorithm.algorithm);
		//symmetric key length
		config.setSymmetricKeyLength(this.symmetricAlgorithm.keyLength);
		config.setModuleVersion(((DataProtectionModule)module).getVersion());

		return config;
	}

	/**
	 * Fails when no keys are loaded or none are active. Otherwise it picks an active index with a
	 * secure random, takes that key's public key, and makes randomNumberLength random bytes as
	 * hex: the default 16 bytes give 32 characters.
	 */
	@Override
	public DPParams getDPParams(ISession session, Map<String, String> params) throws DataProtectionException {

		if (activeAsymKeyIndexes == null || activeAsymKeyIndexes.isEmpty()) {
			throw new DataProtectionException("No active asymmetric keys. Please generate from AdminConsole");
		}

		Integer[] keyIndexes = activeAsymKeyIndexes.toArray(new Integer[activeAsymKeyIndexes.size()]);
		int pki = keyIndexes[CryptoUtil.getSecureRandomInt(keyIndexes.length)];
		KeyMetadata keyMeta = getKeyMetadata(pki);
		KeyInfoTO.PublicKeyInfo pubKey = crypto.getPublicKey(keyMeta.id, null);
		String pk = pubKey.getPk();
		String rn = EncodingUtil.hexBinEncodeAsString(CryptoUtil.getSecureRandomBytes(randomNumberLength));

		DPParams dpParams = new DPParams(pki, pk, rn);
		// The index and random number are stored under a token, so the client can later send only
		// "token,ciphertext" to decrypt.
		String e2eeSesToken = getE2eeSesToken(dpParams.getPki(), dpParams.getRandomNumber());
		dpParams.setE2eeSesToken(e2eeSesToken);

		return dpParams;

	}

	/**
	 * A ciphertext with one comma is "token,payload": pki and randomNumber come from the stored
	 * challenge and replace the arguments, and the token is removed so it works once. The payload
	 * must split on ':' into an even number of parts, at least two; only parts[0] and the hex
	 * ciphertext parts[1] are passed to decryptValueAsBinary. The plaintext is laid out as
	 * message, optional digest, random number. With 16 random bytes and SHA-256, 60 bytes of
	 * plaintext give 44 bytes of data and then a 12-byte message.
	 */
	@Override
	public byte[] decrypt(ISession session, String ciphertext, int pki, String randomNumber,
			Map<String, String> params) throws DataProtectionException {

		String [] parts = ciphertext.split(",", 0);
		if (parts.length == 2) {
			String e2eeSesToken = parts[0];
			ChallengeTO challenge = E2EESessionRepository.get(e2eeSesToken);
			if (challenge == null) {
				throw new DataProtectionException("Unable to find E2EE Session Token in repository");
			}
			// A challenge with no pubKeyIndex falls back to index 0.
			pki = TypeUtil.parseInt(challenge.getAttribute("pubKeyIndex"), 0);
			randomNumber = challenge.getAttribute("serverRandom");
			E2EESessionRepository.remove(e2eeSesToken);
			ciphertext = parts[1];
		}

		KeyMetadata meta = getKeyMetadata(pki);

		//do decryption
		parts = ciphertext.split(":", 0);
		// split with limit 0 drops trailing empty strings, so "a:b" passes while "a:b:c" and "a"
		// are rejected.
		if (parts.length < 2 || parts.length % 2 != 0) {
			log.error("ciphertext format is not recognized, parts delimited by ':': " + parts.length);
			throw new DataProtectionException("ciphertext format is not recognized");
		}

		byte[] plaintext = serverContext.getCryptoService().decryptValueAsBinary(meta.id,
				EncodingUtil.hexBinDecode(parts[1]), parts[0], null);
		byte[] rn1 = EncodingUtil.hexBinDecode(randomNumber);
		byte[] rn2 = new byte[rn1.length];

		// Checked before sizing data, so a short plaintext gives a DataProtectionException rather
		// than a NegativeArraySizeException.
		if (plaintext.length - rn1.length < 0)
			throw new DataProtectionException("random number comparison fails: invalid length");
		byte[] data = new byte[plaintext.length - rn2.length];
		// The trailing rn1.length bytes must equal the issued random number, which ties this
		// ciphertext to one getDPParams call.
		System.arraycopy(plaintext, data.length, rn2, 0, rn2.length);
		if (!Arrays.equals(rn1, rn2)) {
			throw new DataProtectionException("random number comparison fails");
		}
		System.arraycopy(plaintext, 0, data, 0, data.length);

		// After the random number is stripped, the last digestLength bytes must match the digest
		// of everything before them; only that prefix is returned.
		if (hasHash) {
			if (data.length - hashAlgo.digestLength < 0)
				throw new DataProtectionException("hash comparison fails: invalid length");
			byte[] hash2 = new byte[hashAlgo.digestLength];
			byte[] data2 = new byte[data.length - hash2.length];
			System.arraycopy(data, 0, data2, 0, data2.length);
			System.arraycopy(data, data2.length, hash2, 0, hash2.length);
			byte[] chash;
			try {
				chash = CryptoUtil.digest(hashAlgo.algorithm, data2);
			} catch (Exception e) {
				// A failure inside digest becomes an unchecked system exception, not a
				// DataProtectionException.
				throw new SystemException.JavaRuntimeException("Exception occured when hashing", e);
			}
			if (!Arrays.equals(chash, hash2)) {
				throw new DataProtectionException("hash comparison fails");
			}
			data = data2;
		}

		return data;
	}

	/**
	 * Works only with the token form. Otherwise index -1 goes to getKeyMetadata, which throws
	 * InvalidKey unless a key with index -1 was loaded.
	 */
	public byte[] decrypt(ISession session, String ciphertext,
			Map<String, String> params) throws DataProtectionException {
		return decrypt(session, ciphertext, -1, null, params);
	}

	/**
	 * An active key is returned whatever its expiry. An inactive key is accepted until its
	 * expiryTime, and an unknown index throws InvalidKey.
	 */
	private KeyMetadata getKeyMetadata(int index) throws DataProtectionException {
		KeyMetadata meta = asymMetadata.get(index);
		if (meta == null) throw new DataProtectionException.InvalidKey("Key index " + index + " is invalid");
		if (activeAsymKeyIndexes.contains(meta.index))
			return meta;
		if (meta.hasExpired()) {
			throw new DataProtectionException.InvalidKey("Key index " + index + " has expired");
		}
		return meta;
	}

	/**
	 * The token is read back from the challenge's e2eeSid attribute after put; decrypt later uses
	 * it to recover pubKeyIndex and serverRandom.
	 */
	private String getE2eeSesToken(int pki, String randomNumber)  {
		ChallengeTO c = new ChallengeTO("");
		c.setAttribute("pubKeyIndex", pki);
		c.setAttribute("serverRandom", randomNumber);
		E2EESessionRepository.put(null, c);

		return c.getAttribute("e2eeSid");
	}

	/**
	 * Returns the shared static map built from ATTRIBUTE_DEFINITIONS.
	 */
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	/**
	 * Returns the shared static array itself, not a copy.
	 */
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

}
