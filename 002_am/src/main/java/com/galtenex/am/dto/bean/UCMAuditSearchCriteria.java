/*
 * Carries the filter values for an audit record search as a mutable bean. The id and both date
 * bounds start at -1 and the string filters start at null. Event types accumulate in a set through
 * addEventType, while sort order is a list of field names that can be handed over whole.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UCMAuditSearchCriteria implements ITransferObject
{

    private static final long serialVersionUID = 1L;

    /**
     * Each FIELD_ constant holds the exact name of one field of this class: id, dateFrom, dateTo,
     * eventTypes, credentialId and result.
     */
    public static final String FIELD_ID = "id";

    public static final String FIELD_DATE_FROM = "dateFrom";

    public static final String FIELD_DATE_TO = "dateTo";

    public static final String FIELD_EVENT_TYPES = "eventTypes";

    public static final String FIELD_CREDENTIAL_ID = "credentialId";

    public static final String FIELD_RESULT = "result";

    private long id = -1;

    private long dateFrom = -1;

    private long dateTo = -1;

    /**
     * A HashSet, so adding the same event type twice keeps one entry, and iteration order is not
     * fixed.
     */
    private Set<EnumConstant.EventTypeTO> eventTypes = new HashSet<EnumConstant.EventTypeTO>();

    private String credentialId = null;

    private String result = null;

    private String targetResourceId = null;

    private String actorUserStore = null;

    private String actorUserId = null;

    /**
     * Starts false until setUseTimeSegment is called.
     */
    private boolean useTimeSegment;
    
    private String userStore;

    private String locale;
    
    private List<String> sortingFields = new ArrayList<String>();

    public void setId(long id)
    {
        this.id = id;
    }

    public long getId()
    {
        return id;
    }

    public void setDateFrom(long dateFrom)
    {
        this.dateFrom = dateFrom;
    }

    public long getDateFrom()
    {
        return dateFrom;
    }

    public void setDateTo(long dateTo)
    {
        this.dateTo = dateTo;
    }

    public long getDateTo()
    {
        return dateTo;
    }

    /**
     * Adds to the existing set rather than replacing it, so each call widens the filter by at most
     * one type.
     */
    public void addEventType(EnumConstant.EventTypeTO eventType)
    {
        eventTypes.add(eventType);
    }

    /**
     * Returns the set itself, not a copy, so changes made through it change these criteria.
     */
    public Set<EnumConstant.EventTypeTO> getEventTypes()
    {
        return eventTypes;
    }

    public String getCredentialId()
    {
        return credentialId;
    }

    public void setCredentialId(String credentialId)
    {
        this.credentialId = credentialId;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public String getResult()
    {
        return result;
    }

    public String getTargetResourceId()
    {
        return targetResourceId;
    }

    public void setTargetResourceId(String targetResourceId)
    {
        this.targetResourceId = targetResourceId;
    }

    public String getActorUserStore()
    {
        return actorUserStore;
    }

    public void setActorUserStore(String actorUserStore)
    {
        this.actorUserStore = actorUserStore;
    }

    public String getActorUserId()
    {
        return actorUserId;
    }

    public void setActorUserId(String actorUserId)
    {
        this.actorUserId = actorUserId;
    }

    public boolean isUseTimeSegment()
    {
        return useTimeSegment;
    }

    public void setUseTimeSegment(boolean useTimeSegment)
    {
        this.useTimeSegment = useTimeSegment;
    }

    public String getUserStore()
    {
        return userStore;
    }

    public void setUserStore(String userStore)
    {
        this.userStore = userStore;
    }    
    
    public String getLocale()
    {
        return locale;
    }

    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    /**
     * Returns the list itself, so callers can append fields in place. setSortingFields replaces
     * the whole list, and a null argument is stored as given.
     */
    public List<String> getSortingFields()
    {
        return sortingFields;
    }

    public void setSortingFields(List<String> sortingFields)
    {
        this.sortingFields = sortingFields;
    }
}
