package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.exception.TokenException;

import ietf.params.xml.ns.keyprov.pskc.KeyContainerType;
import ietf.params.xml.ns.keyprov.pskc.KeyPackageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * This class constructs a map for instances of PSKCKeyPackageWrapper objects.   
 * Using serial number as the map key and list of PSKCKeyPackageWrapper as the map value.
 * Within each list the key packages keep the order in which they appear in the key container. 
 *  
 *
 */
public class PSKCKeyPackageWrapperListMapBySerialNumber {

	private Logger logger = Logger.getLogger(PSKCKeyPackageWrapperListMapBySerialNumber.class);
	
	/**
	 * A map containing serial numbers as key and a list of PSKCKeyPackageWrapper objects as values.
	 */
	private Map<String, List<PSKCKeyPackageWrapper>> tokenSerialNumKeyPackageTOsMap = new HashMap<String, List<PSKCKeyPackageWrapper>>();

	/**
	 * The constructor for this class.
	 * @param keyContainer
	 * @param passphrase
	 * @throws TokenException
	 */
	PSKCKeyPackageWrapperListMapBySerialNumber(KeyContainerType keyContainer, String passphrase) throws TokenException {
		// The container is parsed once, and its transport and MAC keys are shared by every key
		// package wrapper.
		PSKCKeyContainerWrapper kcw = new PSKCKeyContainerWrapper(keyContainer, passphrase);
		tokenSerialNumKeyPackageTOsMap = createSerialNumberKeyPackageWrappersListMap(keyContainer, kcw.toPSKCKeyContainerTO());
	}

	/**
	 * Creates the list of tokens from an imported PSKC file.
	 * @param tokenPolicy
	 * @param tokenBatch
	 * @return A list of IToken objects.
	 * @throws TokenException
	 */
	public List<IToken> toListOfTokens(final ITokenPolicy tokenPolicy, final ITokenBatch tokenBatch) throws TokenException {
		
		List<IToken> tokens = new ArrayList<IToken>();
		
		// HashMap iteration order means tokens are returned in no particular serial number order,
		// though packages within each token keep file order.
		for (String serialNum : tokenSerialNumKeyPackageTOsMap.keySet()) {
			
			List<PSKCKeyPackageWrapper> keyPackages = tokenSerialNumKeyPackageTOsMap.get(serialNum);
			
			// The model of the first package for a serial number names the token model.
			Token token = OATHTokenFactory.getInstance().createToken(serialNum, keyPackages.get(0).getModel(), tokenBatch);
		
			for (int i = 0; i < keyPackages.size(); i++) {
				PSKCKeyPackageWrapper kpt = keyPackages.get(i);
				PSKCKeyPackageTypeTO kpto = kpt.toPSKCKeyPackageTypeTO();
				
				// One OATH token is created per key usage, reusing the same TO with its keyUsage
				// field overwritten each time.
				for (String keyUsage : kpt.getKeyUsages()) {
					kpto.keyUsage = keyUsage;
					
					OathToken oathToken = OATHTokenFactory.getInstance().createOATHTokenFromPSKC(token, tokenPolicy, kpto);
					oathToken.setTokenInternalData();
				}
			}
			
			tokens.add(token);
		}
		
		return tokens;
	}		
	
	/**
	 * This method wraps the granularity of the import to key package level for each token.
	 * This enables to import key packages in a sequence according to the order of the import XML file.
	 * This will help to realize the sequence of the counter change for a token when import an XML file contains
	 * different key packages for a single token.
	 * 
	 * @param keyContainer
	 * @param kcTO
	 * 
	 * @return mapping of list of PSKCKeyPackageWrapper objects by serial number
	 */
	private Map<String, List<PSKCKeyPackageWrapper>> createSerialNumberKeyPackageWrappersListMap(KeyContainerType keyContainer,
			PSKCKeyContainerTO kcTO) {
		
		Map<String, List<PSKCKeyPackageWrapper>> map = new HashMap<String, List<PSKCKeyPackageWrapper>>();
		
		for (KeyPackageType kpt : keyContainer.getKeyPackage()) {
				PSKCKeyPackageWrapper kcw = new PSKCKeyPackageWrapper(kpt, kcTO);
				// Packages whose serial number could not be read are grouped under a null key.
				String serial = kcw.getSerialNumber();
				List<PSKCKeyPackageWrapper> existingKeyPackages = null;
				
				if (map.get(serial) != null) 
					existingKeyPackages = map.get(serial);
				else 
					existingKeyPackages = new ArrayList<PSKCKeyPackageWrapper>();
				
				existingKeyPackages.add(kcw);
				
				map.put(serial, existingKeyPackages);
		}
						
		return map;
	}
}
