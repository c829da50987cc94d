/*
 * Gives read-only access to one challenge question: uuid, number, text, a mandatory flag and an
 * in-use flag, each read from its key in the inherited store. No setters exist here.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class ChallengeQuestion extends DataTransferObject {

    public ChallengeQuestion() {
    }

    public String getUUID() {
        return getString("uuid");
    }

    public int getQuestionNumber() {
        return getint("questionNumber");
    }

    public String getQuestion() {
        return getString("question");
    }

    public boolean isMandatory() {
        return getboolean("mandatory");
    }

    public boolean isInUse() {
        return getboolean("inUse");
    }

}
