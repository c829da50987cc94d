/*
 * Carries a recorded gateway session between layers: who requested it, the account and addresses
 * used, its start, end and heartbeat times, recording and conversion flags, the video, its hash,
 * and review details. The video is stored as a byte array but exposed as a java.sql.Blob through
 * getVideo and setVideo. Blobs are copied into bytes on set and wrapped in a new Hibernate Blob on
 * each get, while getVideoInByte returns the raw bytes. verify checks a given hash string against
 * the stored one.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.ITransferObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.util.Date;

import org.hibernate.Hibernate;

public class UCMGwSessionTO implements ITransferObject {

	private static final long serialVersionUID = 1L;
		
	private String shortSessionId;
	private String requesterId;
	private String windowsAccount;
	private String gatewayIp;
	private String remoteDesktopIp;
	/**
	 * The start and heartbeat times default to the moment this object is created, and the flags
	 * below default to false.
	 */
	private Date startTime = new Date();
	private Date endTime;
	private Date lastHeartbeat = new Date();
	private Boolean hasFinishRecording = false;
	private Boolean converting = false;
	private byte[] video;
	private String hash;
	private String reviewedBy;
	private Date reviewTime;
	private Boolean hasFailed = false;
	private String processedBy;
	
	public String getRequesterId() {
		return requesterId;
	}

	public String getShortSessionId() {
		return shortSessionId;
	}

	public void setShortSessionId(String shortSessionId) {
		this.shortSessionId = shortSessionId;
	}

	public void setRequesterId(String requesterId) {
		this.requesterId = requesterId;
	}

	public String getWindowsAccount() {
		return windowsAccount;
	}

	public void setWindowsAccount(String windowsAccount) {
		this.windowsAccount = windowsAccount;
	}

	public String getGatewayIp() {
		return gatewayIp;
	}

	public void setGatewayIp(String gatewayIp) {
		this.gatewayIp = gatewayIp;
	}

	public String getRemoteDesktopIp() {
		return remoteDesktopIp;
	}

	public void setRemoteDesktopIp(String remoteDesktopIp) {
		this.remoteDesktopIp = remoteDesktopIp;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getLastHeartbeat() {
		return lastHeartbeat;
	}

	public void setLastHeartbeat(Date lastHeartbeat) {
		this.lastHeartbeat = lastHeartbeat;
	}

	public Boolean isHasFinishRecording() {
		return hasFinishRecording;
	}

	public void setHasFinishRecording(Boolean hasFinishRecording) {
		this.hasFinishRecording = hasFinishRecording;
	}

	public Boolean isConverting() {
		return converting;
	}

	public void setConverting(Boolean converting) {
		this.converting = converting;
	}

	/**
	 * Each call wraps the stored bytes in a new Blob, and returns null when no video is held.
	 */
	public Blob getVideo() {
		if (video != null)
			return Hibernate.createBlob(video);
		return null;
	}
	
	public byte[] getVideoInByte()
	{
		return video;
	}
	
	/**
	 * Reads the whole Blob into memory, using a buffer as large as the Blob; the minimum of 1
	 * keeps the buffer non-empty, so a 0-byte Blob yields an empty array. Any exception while
	 * reading makes the method return null, so setVideo then stores null.
	 */
	private byte[] toByteArrayImpl(Blob fromImageBlob) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;

		try {
			byte[] buf = new byte[Math.max((int) fromImageBlob.length(), 1)];

			is = fromImageBlob.getBinaryStream();

			int dataSize;
			while ((dataSize = is.read(buf)) != -1) {
				baos.write(buf, 0, dataSize);
			}

		} catch (Exception e) { // do nothing; just return null.
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
		}
		return baos.toByteArray();

	}
	
	public void setVideo(Blob video) {
		if (video != null)
			this.video = toByteArrayImpl(video);
		else
		{
			this.video = null;
		}
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getReviewedBy() {
		return reviewedBy;
	}

	public void setReviewedBy(String reviewedBy) {
		this.reviewedBy = reviewedBy;
	}

	public Date getReviewTime() {
		return reviewTime;
	}

	public void setReviewTime(Date reviewTime) {
		this.reviewTime = reviewTime;
	}

	public Boolean getHasFailed() {
		return hasFailed;
	}

	public void setHasFailed(Boolean hasFailed) {
		this.hasFailed = hasFailed;
	}

	public String getProcessedBy() {
		return processedBy;
	}

	public void setProcessedBy(String processedBy) {
		this.processedBy = processedBy;
	}
	
	/**
	 * Returns true only when a hash is stored and equals hashedData exactly, with case counted; a
	 * stored null hash always gives false.
	 */
	public boolean verify(String hashedData)
	{
		boolean verifySuccessful = false;

        // verification successful if hash of the data is equal to hash stored in database
		if (hash == null)
		{
			verifySuccessful = false;
		}
        else if ((hash != null) && hash.equals(hashedData))
        {
        	verifySuccessful = true;
        }
        else
        {
        	verifySuccessful = false;
        }
		return verifySuccessful;
	}
	
	public String toString()
	{
		String res = "";
		res += "requesterId=" + getRequesterId() + ";";
		res += "shortSessionId=" + getShortSessionId() + ";";
		res += "windowsAccount=" + getWindowsAccount() + ";";
		res += "gatewayIp=" + getGatewayIp() + ";";
		res += "remoteDesktopIp=" + getRemoteDesktopIp() + ";";
		res += "startTime=" + getStartTime() + ";";
		res += "endTime=" + getEndTime() + ";";
		res += "lastHeartbeat=" + getLastHeartbeat() + ";";
		res += "hasFinishRecording=" + isHasFinishRecording() + ";";
		res += "isConverting=" + isConverting() + ";";
		// Reports only whether a video is present; the video bytes themselves are not printed.
		res += "hasVideo=" + (getVideo() != null) + ";";
		res += "hash=" + getHash() + ";";
		res += "reviewedBy=" + getReviewedBy() + ";";
		res += "reviewTime=" + getReviewTime() + ";";
		res += "hasFailed=" + getHasFailed() + ";";
		res += "processedBy=" + getProcessedBy() + "";
		return res;
	}
}
