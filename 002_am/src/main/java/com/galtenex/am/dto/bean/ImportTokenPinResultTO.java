/*
 * Carries the outcome of a token PIN import as two lists, PINs imported and PINs that failed, with
 * counts derived from them.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.List;

public class ImportTokenPinResultTO implements ITransferObject {
  private static final long serialVersionUID = 1L;

  private List<TokenPinTO> importedPins;
  private List<TokenPinTO> failedToImportedPins;

  /**
   * Both counts read the current list size and treat a list never set, or set to null, as 0.
   */
  public int getNumOfPinsFailedToImport() {
    return (failedToImportedPins == null) ? 0 : failedToImportedPins.size();
  }

  public int getNumOfPinsImported() {
    return (importedPins == null) ? 0 : importedPins.size();
  }

  public List<TokenPinTO> getImportedPins() {
    return importedPins;
  }

  public void setImportedPins(List<TokenPinTO> pins) {
    this.importedPins = pins;
  }

  public List<TokenPinTO> getFailedToImportPins() {
    return failedToImportedPins;
  }

  public void setFailedToImportPins(List<TokenPinTO> pins) {
    this.failedToImportedPins = pins;
  }
}
