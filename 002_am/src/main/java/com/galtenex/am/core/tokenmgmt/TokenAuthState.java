/*
 * Holds authentication state for one token, function id and auth mode: status, success and fail
 * counters, security hash and data, extra attributes, partition, version and dates. equals and
 * hashCode use only the token UUID, function id and auth mode, so two states for the same triple
 * compare equal whatever their counters hold. setFrom copies the changing state from another
 * instance but leaves this one's key, version and last-modified date alone.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.util.TypeUtil;

import java.io.Serializable;
import java.util.Date;

public class TokenAuthState implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String tokenUUID;

	private String funcId;

	private String authMode;

	/**
	 * Starts at -1, and the class changes it only through setVersion.
	 */
	private long version = -1;

	private int partitionId = 0;

	private String status;

	private int successCount = 0;

	private int failCount = 0;

	private Date lastStatusChangedDate;

	private String securityHash;

	private String securityData;

	private String otherAttrs;

	private Date lastModifiedDate;

	public int hashCode() {
		// Hashes the concatenation of the three key fields; a null field adds the text null, so
		// token "t1", a null function and mode "m" hash as "t1nullm".
		return (tokenUUID + funcId + authMode).hashCode();
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o instanceof TokenAuthState) {
			TokenAuthState t = (TokenAuthState) o;
			// Compares the three key fields through TypeUtil.stringEqual; counters, status and
			// dates are ignored.
			return TypeUtil.stringEqual(tokenUUID, t.tokenUUID)
					&& TypeUtil.stringEqual(funcId, t.funcId)
					&& TypeUtil.stringEqual(authMode, t.authMode);
		}
		return false;
	}

	/**
	 * Does not copy the key fields, version or lastModifiedDate, so a record can take over another
	 * state's values without changing its key or version.
	 */
	public void setFrom(TokenAuthState s) {
		this.setPartitionId(s.getPartitionId());
		this.setStatus(s.getStatus());
		this.setSuccessCount(s.getSuccessCount());
		this.setFailCount(s.getFailCount());
		this.setLastStatusChangedDate(s.getLastStatusChangedDate());
		this.setSecurityHash(s.getSecurityHash());
		this.setSecurityData(s.getSecurityData());
		this.setOtherAttrs(s.getOtherAttrs());
	}

	public String getAuthMode() {
		return authMode;
	}

	public void setAuthMode(String authMode) {
		this.authMode = authMode;
	}

	public int getFailCount() {
		return failCount;
	}

	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}

	public String getFuncId() {
		return funcId;
	}

	public void setFuncId(String funcId) {
		this.funcId = funcId;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public Date getLastStatusChangedDate() {
		return lastStatusChangedDate;
	}

	public void setLastStatusChangedDate(Date lastStatusChangedDate) {
		this.lastStatusChangedDate = lastStatusChangedDate;
	}

	public String getOtherAttrs() {
		return otherAttrs;
	}

	public void setOtherAttrs(String otherAttrs) {
		this.otherAttrs = otherAttrs;
	}

	public int getPartitionId() {
		return partitionId;
	}

	public void setPartitionId(int partitionId) {
		this.partitionId = partitionId;
	}

	public String getSecurityData() {
		return securityData;
	}

	public void setSecurityData(String securityData) {
		this.securityData = securityData;
	}

	public String getSecurityHash() {
		return securityHash;
	}

	public void setSecurityHash(String securityHash) {
		this.securityHash = securityHash;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public String getTokenUUID() {
		return tokenUUID;
	}

	public void setTokenUUID(String tokenUUID) {
		this.tokenUUID = tokenUUID;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

}
