/*
 * Bean form of a client-core HistoryEntryTO holding an index, an action time, an action name, an
 * actor UUID and a comment. Every accessor delegates to the client-core object returned by
 * convertHistoryEntryTO. That method builds the object from toMap() whenever $to does not hold one
 * and caches it, so reads and writes share one object. Array helpers map null to null and
 * otherwise convert element by element.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

/**
 * <p>
 * Description: A single entry of a workflow history
 * </p>
 */
public final class HistoryEntryTO extends DataTransferObject {
    public HistoryEntryTO() {
    }

    public HistoryEntryTO(com.galtenex.am.xmlrpc.clientcore.HistoryEntryTO to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.HistoryEntryTO convertHistoryEntryTO() {
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.HistoryEntryTO)) {
            Map m = toMap();

            $to = new com.galtenex.am.xmlrpc.clientcore.HistoryEntryTO();
            $to.setFrom(m);
        }

        return (com.galtenex.am.xmlrpc.clientcore.HistoryEntryTO) $to;
    }

    public static com.galtenex.am.xmlrpc.clientcore.HistoryEntryTO[] convertHistoryEntryTOs(
        HistoryEntryTO[] values) {
        if (values == null) {
            return null;
        }

        // For example, an array of two entries yields a two-element client-core array whose
        // members are each entry's cached object, so later setComment calls on an entry show in
        // it.
        com.galtenex.am.xmlrpc.clientcore.HistoryEntryTO[] oo = new com.galtenex.am.xmlrpc.clientcore.HistoryEntryTO[values.length];

        for (int i = 0; i < oo.length; i++) {
            oo[i] = values[i].convertHistoryEntryTO();
        }

        return oo;
    }

    public static HistoryEntryTO[] readHistoryEntryTOs(
        com.galtenex.am.xmlrpc.clientcore.HistoryEntryTO[] values) {
        if (values == null) {
            return null;
        }

        HistoryEntryTO[] oo = new HistoryEntryTO[values.length];

        for (int i = 0; i < oo.length; i++) {
            oo[i] = new HistoryEntryTO(values[i]);
        }

        return oo;
    }

    /**
     * The return type is int, so unlike the other properties this getter can never return null.
     */
    public int getIndex() {
        return convertHistoryEntryTO().getIndex();
    }

    public void setIndex(int value) {
        convertHistoryEntryTO().setIndex(value);
    }

    public Date getWorkflowActionTime() {
        return convertHistoryEntryTO().getWorkflowActionTime();
    }

    /**
     * The Date reference is passed on as given; this method makes no copy.
     */
    public void setWorkflowActionTime(Date value) {
        convertHistoryEntryTO().setWorkflowActionTime(value);
    }

    public String getWorkflowAction() {
        return convertHistoryEntryTO().getWorkflowAction();
    }

    public void setWorkflowAction(String value) {
        convertHistoryEntryTO().setWorkflowAction(value);
    }

    public String getActorUUID() {
        return convertHistoryEntryTO().getActorUUID();
    }

    public void setActorUUID(String value) {
        convertHistoryEntryTO().setActorUUID(value);
    }

    public String getComment() {
        return convertHistoryEntryTO().getComment();
    }

    public void setComment(String value) {
        convertHistoryEntryTO().setComment(value);
    }
}
