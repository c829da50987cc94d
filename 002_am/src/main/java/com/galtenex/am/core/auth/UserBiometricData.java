/*
 * Holds one biometric template for a user together with its vendor, type, label, status and
 * timestamps. The raw template bytes are exposed to persistence as a Blob by private accessors
 * that convert in both directions. Stored and supplied templates are both expected to be base64;
 * they are decoded before being passed to a vendor facade, which is chosen from the vendor and
 * type, instantiated by reflection on first use and then cached. Equality and hashing use only
 * user UUID, vendor, type and label.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IUserBiometricData;
import com.galtenex.am.dto.bean.BiometricSpec;
import com.galtenex.am.dto.bean.BiometricTO;
import com.galtenex.am.dto.exception.BiometricException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.EncodingUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

/**
 * A biometric template of a user.
 * 
 */
public class UserBiometricData implements IUserBiometricData
{
	static Logger logger = Logger.getLogger(UserBiometricData.class);
	private static final long serialVersionUID = -5561788641828426324L;
		
	private String userUUID;
	private int vendor;
	private int type;
	private String label;
	private byte[] template;
	/**
	 * New records start with the Active status code.
	 */
	private int status = BiometricTO.BiometricDataStatusEnum.Active.getStatusType();
	private Date lastVerifiedTime;

	private Date creationTime;
	private Date modifiedTime;
	private int partitionId;
	/**
	 * Starts at -1 until a version is assigned.
	 */
	private long version = -1L;
	private String securityHash;
	
	public UserBiometricData()
    {
	}
	
	/**
	 * Constructor.
	 * @param userUUID UUID of the user.
	 * @param bioSpec Biometrics specification.
	 */
	public UserBiometricData(String userUUID, BiometricSpec bioSpec)
	{
		this.userUUID = userUUID;
		this.vendor = bioSpec.getVendor();
		this.type = bioSpec.getType();
		this.label = bioSpec.getLabel();
	}
	
	/**
	 * Constructor.
	 * @param userUUID UUID of the user.
	 * @param vendor See {@link BiometricTO.BiometricVendorEnum}.
	 * @param type See {@link BiometricTO.BiometricTypeEnum}.
	 * @param label Label of the BiometricData.
	 */
	public UserBiometricData(String userUUID, int vendor, int type, String label)
    {
		this.userUUID = userUUID;
		this.vendor = vendor;
		this.type = type;
		this.label = label;
	}

	@Override
	public String getUserUUID()
	{
		return userUUID;
	}

	public void setUserUUID(String userUUID)
	{
		this.userUUID = userUUID;
	}

	@Override
	public int getVendor()
	{
		return vendor;
	}

	public void setVendor(int vendor)
	{
		this.vendor = vendor;
	}

	@Override
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
	
	@Override
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Wraps the in-memory bytes in a Blob via Hibernate.createBlob for persistence.
	 */
	private Blob getTemplate()
	{
		return Hibernate.createBlob(template);
	}

	@SuppressWarnings("unused")
	private void setTemplate(Blob template) throws BiometricException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			this.template = toByteArrayImpl(template, baos);
		}
		catch (Exception e)
		{
			logger.error("Can not convert Blob to byte[].", e);
			throw new BiometricException("Blob convert to byte[] error.", e);
		}
	}

	@Override
	public int getStatus()
    {
		return status;
	}

	@Override
	public void setStatus(int status)
	{
		this.status = status;
	}

	public Date getLastVerifiedTime()
    {
		return lastVerifiedTime;
	}

	@Override
	public void setLastVerifiedTime(Date lastVerifiedTime)
    {
		this.lastVerifiedTime = lastVerifiedTime;
	}

	public Date getCreationTime() {
		return creationTime;
	}
	
	@Override
	public void setCreationTime(Date creationTime)
    {
		this.creationTime = creationTime;
	}

	public Date getModifiedTime() {
		return modifiedTime;
	}

	@Override
	public void setModifiedTime(Date modifiedTime)
    {
		this.modifiedTime = modifiedTime;
	}

	public int getPartitionId()
    {
		return partitionId;
	}
	
	public void setPartitionId(int partitionId)
    {
		this.partitionId = partitionId;
	}

	public long getVersion()
    {
		return version;
	}
	
	public void setVersion(long version)
    {
		this.version = version;
	}

	public String getSecurityHash()
    {
		return securityHash;
	}

	public void setSecurityHash(String securityHash)
    {
		this.securityHash = securityHash;
	}

	/**
	 * Decode the given encoded template as base64.
	 * @param encodedTemplete Encoded template.
	 * @return Decoded template.
	 * @throws BiometricException If failed to decode template.
	 */
	public byte[] decodeTemplate(byte[] encodedTemplete) throws BiometricException {
		byte[] decodedTemplate = null;
		try {
			decodedTemplate = EncodingUtil.base64Decode(encodedTemplete);
		} catch (Exception e) {
			logger.error("Template can not be decoded", e);
			throw new BiometricException.TemplateDecodeFailed();
		}

		return decodedTemplate;
	}
	
	@Override
	public boolean verifyTemplate(byte[] template, int threshold) throws BiometricException {
		short[] score = new short[1];
		int success = getApi().verify(decodeTemplate(getBytesTemplate()), decodeTemplate(template), score);
		if (success == getApi().getSuccessCode() && score[0] >= threshold)
			return true;
		return false;
	}

	@Override
	public byte[] getBytesTemplate() {
		return template;
	}

	@Override
	public void setBytesTemplate(byte[] template) {
		this.template = template;
	}

	@Override
	public boolean isValidBiometricData() throws BiometricException {
		// The stored template is base64-decoded before validation, so an undecodable template
		// throws rather than returning false.
		return getApi().isValidBiometricData(decodeTemplate(getBytesTemplate()));
	}

	/**
	 * Fallback facade class name, used when the vendor and type match neither pair checked in
	 * getApi.
	 */
	private String facadeClass = "com.galtenex.am.core.auth.nec_biometric.NECBiometric";
	private BiometricApiFacade api;

	/**
	 * Loads the facade lazily by class name with a no-arg constructor, and any loading failure
	 * becomes a JavaRuntimeException. Once cached, later changes to vendor or type do not reload
	 * it; setApi can inject an instance so the reflective load is skipped.
	 */
	public BiometricApiFacade getApi() {
		if (api == null) {
			if (getVendor() == BiometricTO.BiometricVendorEnum.NEC.getId() && getType() == BiometricTO.BiometricTypeEnum.FingerPrint.getType()) {
				facadeClass = "com.galtenex.am.core.auth.nec_biometric.NECBiometric";
			}
			else if (getVendor() == BiometricTO.BiometricVendorEnum.I2R.getId() && getType() == BiometricTO.BiometricTypeEnum.Voice.getType()) {
				facadeClass = "com.galtenex.am.core.auth.I2RBiometric";
			}
			try {
				api = (BiometricApiFacade) Class.forName(facadeClass).newInstance();
			} catch (Exception e) {
				throw new SystemException.JavaRuntimeException("Failed to load BiometricApiFacade " + facadeClass, e);
			}
		}
		return api;
	}
	
	@Override
	public void setApi(BiometricApiFacade api) {
		this.api = api;
	}
	
	private byte[] toByteArrayImpl(Blob fromImageBlob, ByteArrayOutputStream baos) throws SQLException, IOException
	{
		// The buffer is sized to the Blob length cast to int; the loop copies whatever each read
		// returns into baos until read yields 0 or -1.
		byte[] buf = new byte[(int) fromImageBlob.length()];
		InputStream is = fromImageBlob.getBinaryStream();
		try
		{
			int dataSize;
			// an empty blob gives a zero-length buffer, for which read returns 0
			while ((dataSize = is.read(buf)) > 0)
			{
				baos.write(buf, 0, dataSize);
			}
		}
		finally
		{
			// The stream is closed even if reading fails, before the exception propagates.
			if (is != null)
			{
				is.close();
			}
		}
		return baos.toByteArray();
	}

	@Override
	public int hashCode()
	{
		// TODO bypass version and securityHash
		final int PRIME = 31;
		int result = 1;
		// Combines the four identity fields with the usual multiply-by-31 scheme, with a null
		// string counting as 0.
		result = PRIME * result + ((userUUID == null) ? 0 : userUUID.hashCode());
		result = PRIME * result + vendor;
		result = PRIME * result + type;
		result = PRIME * result + ((label == null) ? 0 : label.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;

		// TODO bypass version and securityHash
		UserBiometricData other = (UserBiometricData) obj;
		// Comparing hash codes first rejects most unequal objects before the field-by-field
		// checks.
		if (hashCode() != obj.hashCode())
			return false;
		
		if (userUUID == null) {
			if (other.userUUID != null)
				return false;
		} else if (!userUUID.equals(other.userUUID))
			return false;
		if (vendor != other.vendor)
			return false;
		if (type != other.type)
			return false;
		if (label == null) {
			
		}
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		return true;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("UserBiometricData: userUUID=").append(getUserUUID())
		 .append(", vendor=").append(getVendor())
		 .append(", type=").append(getType())
		 .append(", label=").append(getLabel())
		 .append(", ver=").append(getVersion())
		 .append(", hashCode=").append(hashCode())
		 .append(", identityHashCode=" + System.identityHashCode(this));
		
		return sb.toString();
	}
}
