/*
 * Transfer object for one chunk of a session video, identified by short session id, sequence
 * number and raw flag. The chunk is held as a byte array: setVideoChunk copies a JDBC Blob into
 * it, getVideoChunk wraps it in a new Blob on each call, and getVideoChunkInByte returns the array
 * itself.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.ITransferObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;

import org.hibernate.Hibernate;

public class UCMTmpVideoTO implements ITransferObject{

	private static final long serialVersionUID = 1L;
	
	private String shortSessionId;
	private Boolean isRaw = true;
	private Integer sequence;
	private byte[] videoChunk;
	private Boolean isBeingProcessed = false;
	
	public String getShortSessionId() {
		return shortSessionId;
	}
	public void setShortSessionId(String shortSessionId) {
		this.shortSessionId = shortSessionId;
	}
	public Boolean getIsRaw() {
		return isRaw;
	}
	public void setIsRaw(Boolean isRaw) {
		this.isRaw = isRaw;
	}
	public Integer getSequence() {
		return sequence;
	}
	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}
	public Blob getVideoChunk() {
		if(videoChunk != null)
			return Hibernate.createBlob(videoChunk);
		return null;
	}
	
	public byte[] getVideoChunkInByte(){
		return videoChunk;
	}
	
	private byte[] toByteArrayImpl(Blob fromImageBlob) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    InputStream is = null;
	    try {
	        // Any failure while reading returns null instead of throwing, and the stream is closed
	        // in either case.
	        byte[] buf = new byte[(int) fromImageBlob.length()];
	        is = fromImageBlob.getBinaryStream();
	        int dataSize;
	        while ((dataSize = is.read(buf)) != -1) {
	            baos.write(buf, 0, dataSize);
	        }
	    } catch (Exception e) { return null;
	    } finally {
	        if (is != null) { try { is.close(); } catch (Exception e) {} }
	    }
	    return baos.toByteArray();
	}
	
	public void setVideoChunk(Blob videoChunk) {
		// A null blob leaves the current bytes in place.
		if(videoChunk != null)
			this.videoChunk = toByteArrayImpl(videoChunk);
	}
	
	public Boolean getIsBeingProcessed() {
		return isBeingProcessed;
	}
	public void setIsBeingProcessed(Boolean isBeingProcessed) {
		this.isBeingProcessed = isBeingProcessed;
	}
	
	/* Method of Object Start Here */
	public String toString(){
		String res = "";
		res += "shortSessionId=" + getShortSessionId() + ";";
		res += "isRaw=" + getIsRaw() + ";";
		res += "sequence=" + getSequence() + ";";
		res += "isHasVideoChunk=" + (getVideoChunk() != null) + ";";
		res += "isBeingProcessed=" + getIsBeingProcessed() + "";
		return res;
	}
	
	public boolean equals(Object obj){
		
		if (this == obj)
			return true;
		
		if (obj == null)
			return false;
		
		if (!(obj instanceof UCMTmpVideoTO))
			return false;
		
		// Unequal hash codes end the check early; hashCode and equals both use session id,
		// sequence and raw flag, so sequence and isRaw must be non-null.
		if (this.hashCode() != obj.hashCode())
			return false;
		
		UCMTmpVideoTO o = (UCMTmpVideoTO) obj;
		
		if (this.shortSessionId == null) {
			if (o.shortSessionId != null)
				return false;
		} else if (this.shortSessionId.equals(o.shortSessionId) == false || !this.sequence.equals(o.sequence) || !this.isRaw.equals(o.isRaw)){
			return false;
		}
		
		return true;
	}
	
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// Example: a session id hash of h, sequence 4 and raw true give 31 + h + 4 + 1.
		result = PRIME * result + ((shortSessionId == null) ? 0 : shortSessionId.hashCode()) + this.sequence + (this.isRaw ? 1 : 0);
		return result;
	}
}
