/*
 * Collects bundle entries from validation into separate warning and error lists that start empty,
 * so a fresh instance, as returned by successResult, reports neither errors nor warnings.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.BundleEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder of bundle entries validation results.
 **/
public class ValidationResult implements IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<BundleEntry> warningList = new ArrayList<BundleEntry>();
    private List<BundleEntry> errorList = new ArrayList<BundleEntry>();

    public static ValidationResult successResult() {
        return new ValidationResult();
    }

    /**
     * Appends the other result's warnings and errors after this one's, in their existing order, so
     * several validations merge into one; the other result is left unchanged.
     */
    public void addAll(ValidationResult other) {
        warningList.addAll(other.warningList);
        errorList.addAll(other.errorList);
    }

    public void addError(BundleEntry entry) {
        getErrorList().add(entry);
    }

    public void addWarning(BundleEntry entry) {
        getWarningList().add(entry);
    }

    public void clearErrorList() {
        getErrorList().clear();
    }

    public void clearWarningList() {
        getWarningList().clear();
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers alter this result.
     */
    public List<BundleEntry> getErrorList() {
        return errorList;
    }

    public List<BundleEntry> getWarningList() {
        return warningList;
    }

    public boolean hasError() {
        return errorList.size() > 0;
    }

    public boolean hasWarning() {
        return warningList.size() > 0;
    }

}
