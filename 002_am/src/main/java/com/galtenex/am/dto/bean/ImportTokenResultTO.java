/*
 * Reports the result of a token import job. It holds the owning BulkJobTO and counts of tokens to
 * import, imported, assigned to a group and overwritten. It also keeps a range string for
 * terminated tokens and a map of failed tokens. For file preview it holds the first and last
 * TokenEntry samples, flagged by isPreview. The string constants name attribute and JSON keys.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImportTokenResultTO implements ITransferObject {
  private static final long serialVersionUID = 1L;

  /**
   * Attribute key names; each value is the text after the ATTR_ prefix.
   */
  public static final String ATTR_numOfTokensToBeImported="numOfTokensToBeImported";
  public static final String ATTR_numOfTokensImported="numOfTokensImported";
  public static final String ATTR_numOfTokensAssignedGrp="numOfTokensAssignedGrp";
  public static final String ATTR_rangeOfTerminatedTokens="rangeOfTerminatedTokens";
  public static final String ATTR_numOfOverwrittenTokens="numOfOverwrittenTokens";
  public static final String ATTR_failedTokens="failedTokens";
  public static final String ATTR_tokenSamples="tokenSamples";
  /**
   * JSON key names for the two sample lists and for the uuid, serial and model of each sample,
   * matching TokenEntry's three fields.
   */
  public static final String JSON_firstTokenSamples="firstTokenSamples";
  public static final String JSON_lastTokenSamples="lastTokenSamples";
  public static final String JSON_TOKEN_uuid="uuid";
  public static final String JSON_TOKEN_serial="serial";
  public static final String JSON_TOKEN_model="model";

  // import token main job object
  private BulkJobTO bulkJobTO;

  /**
   * Each count starts at 0 and is set on its own; nothing here ties one to another, for example
   * imported to to-be-imported.
   */
  private int numOfTokensToBeImported;
  private int numOfTokensImported;
  private int numOfTokensAssignedGrp;
  private int numOfOverwrittenTokens;
  private String rangefTerminatedTokens;
  /**
   * Despite the count-like name, holds lists of strings keyed by string, and stays null until set.
   */
  private Map<String,List<String>> numOfFailedTokens;

  /**
   * Extended for file preview purpose.
   */
  private List<TokenEntry> firstTokenEntries = new ArrayList<TokenEntry>();
  /**
   * Both sample lists start empty and have no setters, so they are filled by adding to the list
   * their getters return.
   */
  private List<TokenEntry> lastTokenEntries = new ArrayList<TokenEntry>();
  private boolean isPreview = false;

  public List<TokenEntry> getFirstTokenEntries() {
    return firstTokenEntries;
  }

  public List<TokenEntry> getLastTokenEntries() {
    return lastTokenEntries;
  }

  public BulkJobTO getBulkJobTO() {
    return bulkJobTO;
  }

  public void setBulkJobTO(BulkJobTO bulkJobTO) {
    this.bulkJobTO = bulkJobTO;
  }

  public int getNumOfTokensAssignedGrp() {
    return numOfTokensAssignedGrp;
  }

  public void setNumOfTokensAssignedGrp(int numOfTokensAssignedGrp) {
    this.numOfTokensAssignedGrp = numOfTokensAssignedGrp;
  }

  public int getNumOfTokensImported() {
    return numOfTokensImported;
  }

  public void setNumOfTokensImported(int numOfTokensImported) {
    this.numOfTokensImported = numOfTokensImported;
  }

  public int getNumOfTokensToBeImported() {
    return numOfTokensToBeImported;
  }

  public void setNumOfTokensToBeImported(int numOfTokensToBeImported) {
    this.numOfTokensToBeImported = numOfTokensToBeImported;
  }

  public String getRangefTerminatedTokens() {
    return rangefTerminatedTokens;
  }

  public void setRangefTerminatedTokens(String rangefTerminatedTokens) {
    this.rangefTerminatedTokens = rangefTerminatedTokens;
  }

  public int getNumOfOverwrittenTokens() {
    return numOfOverwrittenTokens;
  }

  public void setNumOfOverwrittenTokens(int numOfOverwrittenTokens) {
    this.numOfOverwrittenTokens = numOfOverwrittenTokens;
  }

  public Map<String, List<String>> getNumOfFailedTokens() {
    return numOfFailedTokens;
  }

  public void setNumOfFailedTokens(Map<String, List<String>> numOfFailedTokens) {
    this.numOfFailedTokens = numOfFailedTokens;
  }

  public boolean isPreview() {
    return isPreview;
  }

  public void setPreview(boolean preview) {
    this.isPreview = preview;
  }

  /**
   * One sample token. Its values are set only through the three-argument constructor, as there are
   * no setters; the no-argument form leaves all three null.
   */
  public static class TokenEntry implements ITransferObject {

    private static final long serialVersionUID = 1L;

    private String uuid;
    private String serialNumber;
    private String model;

    public TokenEntry() { }

    public TokenEntry(String uuid, String serialNumber, String model) {
      this.uuid = uuid;
      this.serialNumber = serialNumber;
      this.model = model;
    }

    public String getUUUID() {
      return uuid;
    }

    public String getSerialNumber() {
      return serialNumber;
    }

    public String getModel() {
      return model;
    }
  }
}
