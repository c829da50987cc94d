package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.bean.UCMCredentialSearchResultTO;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * This is Index Creator of UCMCredentialSearchResultTO object.
 * @see UCMCredentialSearchResultTO
 */
public class UCMIndexAvailableCredential implements  IUCMIndex<UCMCredentialSearchResultTO> {
	
	public static final String FIELDNAME_CREDENTIAL_ID = "credentialId";
	public static final String FIELDNAME_CREDENTIAL_DESC = "credentialDesc";
	public static final String FIELDNAME_USER_ID = "userId";
	public static final String FIELDNAME_CONNECTOR_ID = "connectorId";
	public static final String FIELDNAME_CONNECTOR_NAME = "connectorName";
	public static final String FIELDNAME_CONNECTOR_TYPE = "connectorType";
	public static final String FIELDNAME_CREDENTIAL_STATE = "credentialState";
	public static final String FIELDNAME_LAST_CHECKOUT_TIME = "lastCheckoutTime";
	public static final String FIELDNAME_LAST_CHECKOUT_BY = "lastCheckoutBy";
	public static final String FIELDNAME_LAST_PWD_UPDATE_TIME = "lastPasswordUpdateTime";
	public static final String DIRECTORY_PREFIX_INDEX = "index_";
	
	/*
	 * (non-Javadoc)
	 * @see com.galtenex.am.core.privpwd.IUCMIndex#getFields(com.galtenex.am.dto.bean.UCMCredentialSearchResultTO)
	 */
	@Override
	public Map<String, Field> getFields(UCMCredentialSearchResultTO credentialResult) {
		// Every field is a TextField that is stored, so each value is tokenized for search and
		// also returned with hits. A null value yields a null map entry rather than a missing key,
		// so callers must skip null Fields before adding them to a document.
		Map<String, Field> fields = new HashMap<String, Field>();
		fields.put(FIELDNAME_CREDENTIAL_ID, prepareTextField(FIELDNAME_CREDENTIAL_ID, credentialResult.getId(), Store.YES));
		fields.put(FIELDNAME_CREDENTIAL_DESC, prepareTextField(FIELDNAME_CREDENTIAL_DESC, credentialResult.getDescription(), Store.YES));
		fields.put(FIELDNAME_USER_ID, prepareTextField(FIELDNAME_USER_ID, credentialResult.getUserId(), Store.YES));
		fields.put(FIELDNAME_CONNECTOR_ID, prepareTextField(FIELDNAME_CONNECTOR_ID, credentialResult.getConnectorId(), Store.YES));
		fields.put(FIELDNAME_CONNECTOR_NAME, prepareTextField(FIELDNAME_CONNECTOR_NAME, credentialResult.getConnectorName(), Store.YES));
		fields.put(FIELDNAME_CONNECTOR_TYPE, prepareTextField(FIELDNAME_CONNECTOR_TYPE, credentialResult.getConnectorType(), Store.YES));
		// The state is indexed by its enum constant name, so renaming a constant changes what
		// stored indexes and queries match.
		fields.put(FIELDNAME_CREDENTIAL_STATE, prepareTextField(FIELDNAME_CREDENTIAL_STATE, prepareWorkflowState(credentialResult), Store.YES));
		// Dates are stored as DateTools strings at DEFAULT_TIME_RESOLUTION, which sort lexically
		// in time order; changing the resolution makes old and new index entries incomparable.
		fields.put(FIELDNAME_LAST_CHECKOUT_TIME, prepareTextField(FIELDNAME_LAST_CHECKOUT_TIME, prepareLastCheckoutTime(credentialResult), Store.YES));
		fields.put(FIELDNAME_LAST_CHECKOUT_BY, prepareTextField(FIELDNAME_LAST_CHECKOUT_BY, credentialResult.getLastCheckoutBy(), Store.YES));
		fields.put(FIELDNAME_LAST_PWD_UPDATE_TIME, prepareTextField(FIELDNAME_LAST_PWD_UPDATE_TIME, prepareLastPwdUpdateTime(credentialResult), Store.YES));
		
		return fields;
	}

	/*
	 * (non-Javadoc)
	 * @see com.galtenex.am.core.privpwd.IUCMIndex#getDirectory(java.lang.String)
	 */
	@Override
	public Directory getDirectory(String requesterUUID) throws IOException {
		// Each implementing class gets its own folder under DIR_INDEX, named by its simple class
		// name, and each requester gets a subfolder below it.
		File mainIndexDir = new File(DIR_INDEX, this.getClass().getSimpleName());
		String legalIndexFilename = getLegalIndexFilename(requesterUUID);
		// A null requesterUUID gives the directory name "index_null", so all null requesters share
		// one index.
		File subIndexDir = new File(mainIndexDir, DIRECTORY_PREFIX_INDEX+legalIndexFilename);
		return FSDirectory.open(subIndexDir);
	}
	
	/**
	 * Replaces ":" in requesterUUID so it can be used as an index directory name
	 * @param requesterUUID
	 * @return index filename, null if requesterUUID is null
	 */
	private String getLegalIndexFilename(String requesterUUID) {
		// Colons are swapped for a double underscore so the UUID can be a directory name; for
		// example "a:b" becomes "a__b" and the folder is "index_a__b".
		return (requesterUUID != null) ? requesterUUID.replace(":", "__") : null;
	}
	
	/**
	 * Create a TextField with Field.Store flag
	 * @param name of Field 
	 * @param value of Field 
	 * @param isStoredValue whether the value is stored in the index
	 * @return TextField, null if value is null
	 */
	private TextField prepareTextField(String name, String value, Field.Store isStoredValue) {
		if(value == null) return null;
		return new TextField(name, value, isStoredValue);
	}

	/**
	 * Create a LongField with Field.Store flag
	 * @param name of Field 
	 * @param value of Field 
	 * @param isStoredValue whether the value is stored in the index
	 * @return LongField, null if value is null
	 */
	private LongField prepareLongField(String name, Long value, Field.Store isStoredValue) {
		// Not called by getFields; every field here, including the dates, is built as text.
		if(value == null) return null;
		return new LongField(name, value, isStoredValue);
	}
	
	/**
	 * Convert value of credentialResult.State to plaintext 
	 * @param credentialResult
	 * @return state value, null if it's null 
	 */
	private String prepareWorkflowState(UCMCredentialSearchResultTO credentialResult) {
		if(credentialResult == null || credentialResult.getState() == null) return null;
		return credentialResult.getState().name();
	}
	
	/**
	 * Convert Date value of credentialResult.LastCheckoutTime to an index date string 
	 * @param credentialResult
	 * @return date string, null if it's null
	 */
	private String prepareLastCheckoutTime(UCMCredentialSearchResultTO credentialResult) {
		if(credentialResult == null || credentialResult.getLastCheckoutTime() == null) return null;
		return  DateTools.dateToString(credentialResult.getLastCheckoutTime(), IUCMIndex.DEFAULT_TIME_RESOLUTION);
	}
	
	/**
	 * Convert Date value of credentialResult.LastPasswordUpdateTime to an index date string 
	 * @param credentialResult
	 * @return date string, null if it's null
	 */
	private String prepareLastPwdUpdateTime(UCMCredentialSearchResultTO credentialResult) {
		if(credentialResult == null || credentialResult.getLastPasswordUpdateTime() == null) return null;
		return DateTools.dateToString(credentialResult.getLastPasswordUpdateTime(), IUCMIndex.DEFAULT_TIME_RESOLUTION);
	}

}
