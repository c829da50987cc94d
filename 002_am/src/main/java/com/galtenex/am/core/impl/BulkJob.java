/*
 * Wraps a base object of the BulkJob object class. The job's server UUID and type live in the
 * object's first and second discriminators. Attributes are written from a map, with the data type
 * and encryption flag worked out for each value, and job messages are read back from a JSON
 * attribute. Every transfer-object conversion goes through toBulkJobTO, so toTO and toBaseObjectTO
 * give the same result. Each job also has a work directory, <workDir>/bulkjobs/<UUID>: files are
 * copied into it and the whole directory can be deleted.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBulkJob;
import com.galtenex.am.core.IEditableBulkJob;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.BulkJobTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * It is a wrapper class around {@link BaseObject} corresponding to the object class
 * {@link EnumConstant.ObjectClass#BulkJob}.
 */
public class BulkJob extends BaseObject implements IBulkJob, IEditableBulkJob {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger(BulkJob.class);
	
	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.BulkJob;
	}

	@Override
	public String getType() {
		// The type is kept in discriminator 2 and the server UUID in discriminator 1; the setters
		// below write the same slots.
		return getDiscriminator2();
	}

	@Override
	public String getServerUUID() {
		return getDiscriminator1();
	}

    @Override
    public void setType(String type) {
        setDiscriminator2(type);
    }
    
    @Override
    public void setServerUUID(String serverUUID) {
        setDiscriminator1(serverUUID);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setAttributes(Map<String, ?> attrs) {
    	// A null or empty map does nothing, so no attribute is removed.
    	if (attrs==null || attrs.isEmpty()) {
    		return;
    	}
	    for (Map.Entry<String, ?> entry : attrs.entrySet()) {
	    	// A null value removes the attribute instead of storing a null.
	    	if (entry.getValue()==null) {
	    		removeAttribute(entry.getKey());
	    		continue;
	    	}
	    	// A JSONObject is forced to the JSON type. Other values are guessed from the original
	    	// object, so for an enum the type comes from the enum itself, not from the name string
	    	// stored below.
	    	AttributeTO.DataType dataType = (entry.getValue() instanceof JSONObject ? AttributeTO.DataType.JSON : AttributeTO.DataType.guessDataType(entry.getValue()));
	        AttributeTO.EncryptionFlag encFlag = AttributeTO.EncryptionFlag.NO;
	        Object value = entry.getValue();
	        if (entry.getValue() instanceof Enum) {
	            // Enums are stored by constant name, for example a constant RUNNING becomes the
	            // string "RUNNING".
	            value = ((Enum<?>)entry.getValue()).name();
	        }
	        else if (entry.getValue() instanceof Password) {
	        	// A Password is passed on as its clear value with the encryption flag YES, so the
	        	// attribute is marked for encryption.
	        	value = ((Password)entry.getValue()).getClearValue();
	        	encFlag = AttributeTO.EncryptionFlag.YES;
	        }
	        setAttribute(entry.getKey(), value, dataType, encFlag);
	    }
	}
    
    @Override
    public List<String> getMessages() {
		List<String> result = new ArrayList<>();
		// Messages are expected as a "messages" array inside the "JobMessages" JSON attribute. If
		// either is missing the result is an empty list, never null.
		JSONObject json = getAttributeJSONValue("JobMessages");
		if (json == null) {
			return result;
		}
		JSONArray array = json.optJSONArray("messages");
		if (array == null) {
			return result;
		}
		return JSONUtil.toStringList(array);
	}

    @Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	@Override
	public BulkJobTO toBulkJobTO() {
		BaseObjectTO to = super.toBaseObjectTO();
		List<String> messages = null;
		// Only complete objects carry messages; for an incomplete object the transfer object gets
		// null, not an empty list.
		if (isComplete()) {
			messages = getMessages();
		}
		return new BulkJobTO(to, messages);
	}

	@Override
	public ITransferObject toTO() {
		return toBulkJobTO();
	}

	@Override
	public BaseObjectTO toBaseObjectTO() {
		return toBulkJobTO();
	}
	
	@Override
	public String copyFilesToBulkJobDirectory(IServerContext serverContext, String file) {
		// If the work dir is "/w", the UUID is "u1" and the file is "/tmp/a.csv", the copy lands
		// in "/w/bulkjobs/u1" and the result is "/w/bulkjobs/u1/a.csv". The true flag keeps the
		// file's date, and any failure is rethrown as a runtime exception.
		File dst =  new File(serverContext.getWorkDir() + "/bulkjobs/" + getUUID());
		File src = new File(file);
		try {
			FileUtils.copyFileToDirectory(src, dst, true);
			String result = dst.getPath() + "/" + src.getName();
			log.info("File is copied for bulkJob=" + this + ", file=" + result);
			return result;
		}
		catch (Exception e) {
			throw new SystemException.JavaRuntimeException("Failed to copy file " + file + " for bulkJob=" + this, e); 
		}
	}
	
	@Override
	public boolean deleteBulkJobDirectory(IServerContext serverContext) {
		// This is the same directory that copyFilesToBulkJobDirectory fills. The method returns
		// false when it is missing or not a directory. The path is recorded only once the
		// directory is confirmed, so only then does the error message include it.
		File f = new File(serverContext.getWorkDir() + "/bulkjobs/" + getUUID());
		String path = null;
		try 
		{
			if (f.exists() && f.isDirectory()) {
				path = f.getAbsolutePath();
				FileUtils.deleteDirectory(f);
				log.info("Directory for bulk job has been successfully deleted, directory=" + path + ", bulkJob=" + this);
				return true;
			}
			else {
				return false;
			}
		}
		catch (Exception e) {
			if (path == null) {
				throw new SystemException.JavaRuntimeException("Failed to delete bulk job directory", e);
			}
			else {
				throw new SystemException.JavaRuntimeException("Failed to delete bulk job directory, path=" + path, e);
			}
		}
	}
}
