/*
 * Holds the details of a service provider's authentication request while it is being answered:
 * request ID, relay state, ACS URL, issuer, issuance time and the provider object. Setters return
 * the context so calls can be chained, except setReqIssuanceTime. The context can be turned into a
 * SAMLAuthnContextTO or a plain string map, and both merge methods leave it unchanged.
 */
package com.galtenex.am.core.saml;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.SAMLAuthnContextTO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SAMLAuthnContext implements IHasTO {
		
		private String reqId;//SP's AuthnRequest ID
		private String relayState;//SP's supplied Relay State
		private String spId;//SP's ID
		private String spName;//SP's given name
		private String providerName;//SP's Provider name (from AuthnRequest message)
		private String acsUrl;
		private String issuer;
		private long reqIssuanceTime;
		
		//not serialized with the rest of the context
		private transient ISAMLServiceProvider sp;
		
		public String getReqId() {			return reqId;		}
		public SAMLAuthnContext setReqId(String reqId) {			this.reqId = reqId;			return this;		}
		
		public String getRelayState() {			return relayState;		}
		public SAMLAuthnContext setRelayState(String relayState) {			this.relayState = relayState;			return this;		}

		public String getACSUrl() {			return acsUrl;		}
		public SAMLAuthnContext setACSUrl(String acsUrl) {			this.acsUrl = acsUrl;			return this;		}
		
		public String getProviderName() {			return providerName;		}
		public SAMLAuthnContext setProviderName(String providerName) {			this.providerName = providerName;			return this;		}
		
		public String getSPId() {			return spId;		}
		public SAMLAuthnContext setSPId(String spId) {			this.spId = spId;			return this;		}
		
		public String getSPName() {			return spName;		}
		public SAMLAuthnContext setSPName(String spName) {			this.spName = spName;			return this;		}
		
		public String getIssuer() {			return issuer;		}
		public SAMLAuthnContext setIssuer(String issuer) {			this.issuer = issuer;			return this;		}
		
		public ISAMLServiceProvider getServiceProvider() {			return sp;		}
		/**
		 * Keeps spId and spName in step with the provider object. Passing null clears both fields
		 * instead of leaving the ID and name of an earlier provider.
		 */
		public SAMLAuthnContext setServiceProvider(ISAMLServiceProvider sp) {
			this.sp = sp;
			if(sp!=null){
				setSPId(sp.getId()).setSPName(sp.getName());
			}else{
				setSPId(null).setSPName(null);
			}
			return this;
		}
		
		public long getReqIssuanceTime() {			return reqIssuanceTime;		}
		public void setReqIssuanceTime(long reqIssuanceTime) {			this.reqIssuanceTime = reqIssuanceTime;		}
		
		/**
		 * Returns a new HashMap with exactly five keys. Fields that were never set appear with
		 * null values, which HashMap allows.
		 */
		public Map<String, String> getInformationForIdentityProvider(){
			Map<String, String> map = new HashMap<String, String>();
			
			map.put("acsUrl", acsUrl);
			map.put("issuer", issuer);
			map.put("providerName", providerName);
			map.put("relayState", relayState);
			map.put("reqId", reqId);
			
			return map;
		}
		
		@Override
		public ITransferObject toTO() {
			return toSAMLAuthnContextTO();
		}
		
		public SAMLAuthnContextTO toSAMLAuthnContextTO(){
			// An issuance time of 0 or any negative value becomes a null date; 0 is the default
			// when setReqIssuanceTime was never called. For example, 1000L becomes a Date one
			// second after the epoch.
			return new SAMLAuthnContextTO(reqId, relayState, spId, spName, providerName, acsUrl, issuer, reqIssuanceTime>0L?new Date(reqIssuanceTime):null);
		}

		@Override
		public void merge(ITransferObject dto) {
		}

		@Override
		public void merge(ITransferObject to,
				Map<String, String> dataSet,
				Map<String, Object> associatedObjectMap) {

		}
	}
