/*
 * Represents a cached triple of result status, result code and extended result code that serves as
 * a matching pattern, where the literal ALL, also substituted for null, acts as a wildcard.
 * Instances come only from the valueOf factories, which keep one instance per joined key in a
 * synchronized static map, so equal triples share an instance. match tests another triple against
 * this one, the ForDisplay getters turn parts into display enums, and the two comparators sort ALL
 * ahead of concrete values.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class EventCategoryResultStatusCodeExtCode implements IsSerializable {
    private static final long serialVersionUID = 1L;
    /**
     * Never null, because the constructor substitutes ALL for null, so the null branches in equals
     * and hashCode are not taken.
     */
    private final String resultStatus;
    private final String resultCode;
    private final String extResultCode;
    /**
     * Precomputed ALL tests that match reads.
     */
    private final boolean isAllResultStatus;
    private final boolean isAllResultCode;
    private final boolean isAllExtResultCode;

    private static final String ALL = "ALL";

    /**
     * Delimiter used both to build cache keys and to split joined strings.
     */
    private static String joinedStringDelimiter = ",";

    /**
     * Holds every instance created, keyed by getJoinedValue; nothing removes entries.
     */
    private static final Map<String, EventCategoryResultStatusCodeExtCode> map = Collections
            .synchronizedMap(new HashMap<String, EventCategoryResultStatusCodeExtCode>());

    /*
     * The pair which matches any result status, result code and extended result code
     */
    public final static EventCategoryResultStatusCodeExtCode _All = valueOf(ALL, ALL, ALL);

    /**
     * Private, so every instance goes through the cache in valueOf.
     */
    private EventCategoryResultStatusCodeExtCode(String resultStatus, String resultCode, String extResultCode) {
        super();
        this.resultStatus = (resultStatus != null ? resultStatus : ALL);
        this.isAllResultStatus = ALL.equals(this.resultStatus);
        this.resultCode = (resultCode != null ? resultCode : ALL);
        this.isAllResultCode = ALL.equals(this.resultCode);
        this.extResultCode = (extResultCode != null ? extResultCode : ALL);
        this.isAllExtResultCode = ALL.equals(this.extResultCode);
    }

    /**
     * The key treats null and "ALL" alike, so valueOf(null, "5", null) and valueOf("ALL", "5",
     * "ALL") return the same instance. The unsynchronized get is a fast path, and the recheck
     * under the class lock stops two threads from creating distinct instances for one key.
     */
    public static EventCategoryResultStatusCodeExtCode valueOf(String resultStatus, String resultCode,
            String extResultCode) {
        String key = getJoinedValue(resultStatus, resultCode, extResultCode);
        EventCategoryResultStatusCodeExtCode pair = map.get(key);
        if (pair == null) {
            synchronized (EventCategoryResultStatusCodeExtCode.class) {
                pair = map.get(key);
                if (pair == null) { // Double check
                    pair = new EventCategoryResultStatusCodeExtCode(resultStatus, resultCode, extResultCode);
                    map.put(key, pair);
                }
            }
        }
        return pair;
    }

    /**
     * Parses "status,code,ext" with each part trimmed; null or empty input gives _All. Missing
     * trailing parts become null and therefore ALL, so "FAILED" gives (FAILED, ALL, ALL). The
     * split limit of 3 keeps further commas in the extended code, so "a,b,c,d" gives "c,d". An
     * empty middle part, as in "a,,c", stays an empty code rather than ALL.
     */
    public static EventCategoryResultStatusCodeExtCode valueOf(String joinedValues) {

        if (joinedValues == null || joinedValues.length() == 0) {
            return _All;
        }
        String resultStatus = null;
        String resultCode = null;
        String extResultCode = null;
        String[] parts = joinedValues.split(joinedStringDelimiter, 3 /*
                                                                      * for max 3
                                                                      * parts
                                                                      */);
        if (parts[0] != null) {
            parts[0] = parts[0].trim();
            resultStatus = parts[0];
        }
        if (parts.length > 1 && parts[1] != null) {
            parts[1] = parts[1].trim();
            resultCode = parts[1];
        }

        if (parts.length > 2 && parts[2] != null) {
            parts[2] = parts[2].trim();
            extResultCode = parts[2];
        }
        return valueOf(resultStatus, resultCode, extResultCode);
    }

    /**
     * @return the resultStatus
     */
    public String getResultStatus() {
        return resultStatus;
    }

    public EnumConstant.EventResultTO getResultStatusForDisplay() {
        // Returns null for the ALL wildcard, otherwise looks the status up in
        // EventResultTO.EventResults.
        if (resultStatus != null && resultStatus.length() > 0 && !resultStatus.equals(ALL)) {
            return EnumConstant.EventResultTO.EventResults.get(resultStatus);
        } else {
            return null;
        }
    }

    /**
     * @return the resultCode
     */
    public String getResultCode() {
        return resultCode;
    }

    public EnumConstant.AMResultCode getResultCodeForDisplay() {
        // The code is parsed as an integer for the AMResultCode lookup, so a non-numeric code
        // throws NumberFormatException.
        if (resultCode != null && resultCode.length() > 0 && !resultCode.equals(ALL)) {
            return EnumConstant.AMResultCode.valueOf(new Integer(resultCode));
        } else {
            return null;
        }
    }

    /**
     * @return the extResultCode
     */
    public String getExtResultCode() {
        return extResultCode;
    }

    public String getExtResultCodeForDisplay() {
        return getExtResultCode();
    }

    /**
     * Every part, the first included, is preceded by the delimiter, and null becomes ALL. For
     * example (null, "12", null) gives ",ALL,12,ALL"; the same string is the cache key and the
     * toString value.
     */
    public static String getJoinedValue(String resultStatus, String resultCode, String extResultCode) {
        StringBuilder joinedValue = new StringBuilder();

        if (resultStatus != null) {
            joinedValue.append(joinedStringDelimiter).append(resultStatus);
        } else {
            joinedValue.append(joinedStringDelimiter).append(ALL);
        }
        if (resultCode != null) {
            joinedValue.append(joinedStringDelimiter).append(resultCode);
        } else {
            joinedValue.append(joinedStringDelimiter).append(ALL);
        }
        if (extResultCode != null) {
            joinedValue.append(joinedStringDelimiter).append(extResultCode);
        } else {
            joinedValue.append(joinedStringDelimiter).append(ALL);
        }
        return joinedValue.toString();
    }

    /**
     * Treats this instance as the pattern and cmpPair as the value tested. For result status, ALL
     * on either side matches, but for result code and extended code only this side's ALL is a
     * wildcard. So pattern (FAILED, ALL, ALL) matches (FAILED, 12, X), while pattern (FAILED, 12,
     * ALL) does not match (FAILED, ALL, ALL).
     */
    public boolean match(EventCategoryResultStatusCodeExtCode cmpPair) {
        if (cmpPair == null) {
            return false;
        }

        boolean matchResultSts = false;
        boolean matchResultCode = false;
        boolean matchExtResultCode = false;

        if (this.isAllResultStatus || cmpPair.isAllResultStatus) {
            matchResultSts = true;
        } else {
            if (this.resultStatus.equals(cmpPair.resultStatus)) {
                matchResultSts = true;
            }
        }
        if (this.isAllResultCode) {
            matchResultCode = true;
        } else {
            if (this.resultCode.equals(cmpPair.resultCode)) {
                matchResultCode = true;
            }
        }
        if (this.isAllExtResultCode) {
            matchExtResultCode = true;
        } else {
            if (this.extResultCode.equals(cmpPair.extResultCode)) {
                matchExtResultCode = true;
            }
        }
        if (matchResultSts && matchResultCode && matchExtResultCode) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Hash codes are compared first as a quick rejection; equal triples always hash alike
        // because hashCode uses the same three fields.
        if (this.hashCode() != obj.hashCode()) {
            return false;
        }
        if (!(obj instanceof EventCategoryResultStatusCodeExtCode)) {
            return false;
        }
        EventCategoryResultStatusCodeExtCode other = (EventCategoryResultStatusCodeExtCode) obj;
        if (resultStatus == null) {
            if (other.resultStatus != null) {
                return false;
            }
        } else if (!resultStatus.equals(other.resultStatus)) {
            return false;
        }
        if (resultCode == null) {
            if (other.resultCode != null) {
                return false;
            }
        } else if (!resultCode.equals(other.resultCode)) {
            return false;
        }
        if (extResultCode == null) {
            if (other.extResultCode != null) {
                return false;
            }
        } else if (!extResultCode.equals(other.extResultCode)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((resultStatus == null) ? 0 : resultStatus.hashCode());
        result = prime * result + ((resultCode == null) ? 0 : resultCode.hashCode());
        result = prime * result + ((extResultCode == null) ? 0 : extResultCode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return getJoinedValue(resultStatus, resultCode, extResultCode);
    }

    /**
     * Orders ALL before every other string and the rest in natural String order.
     */
    public static final Comparator<String> ALL_STRING_COMES_FIRST = new Comparator<String>() {

        public int compare(String o1, String o2) {
            if (ALL.equals(o1)) {
                if (ALL.equals(o2)) {
                    return 0;
                } else {
                    return -1;
                }
            } else if (ALL.equals(o2)) {
                return 1;
            } else {

                return o1.compareTo(o2);
            }
        }
    };

    /**
     * Compares status, then result code, then extended code, so wildcards sort first at each
     * level; for example (ALL, 5, ALL) precedes (FAILED, ALL, ALL).
     */
    public static final Comparator<EventCategoryResultStatusCodeExtCode> ALL_COMES_FIRST = new Comparator<EventCategoryResultStatusCodeExtCode>() {

        public int compare(EventCategoryResultStatusCodeExtCode o1, EventCategoryResultStatusCodeExtCode o2) {

            int cmpStatus = ALL_STRING_COMES_FIRST.compare(o1.resultStatus, o2.resultStatus);
            if (cmpStatus == 0) {
                cmpStatus = ALL_STRING_COMES_FIRST.compare(o1.resultCode, o2.resultCode);
            }
            if (cmpStatus == 0) {
                cmpStatus = ALL_STRING_COMES_FIRST.compare(o1.extResultCode, o2.extResultCode);
            }
            return cmpStatus;
        }
    };
}
