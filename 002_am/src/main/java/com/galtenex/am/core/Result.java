/*
 * Field-based result of an operation: a success flag, an optional workflow request and a list of
 * actual results, all stored as named fields. toResultTO turns it into a ResultTO by copying the
 * workflow request, a challenge from the first result, and one response map per actual result.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.core.workflow.WorkflowRequest;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.UpdateException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class Result extends FieldBasedObject {

    public static final String FIELD_isSuccess = "isSuccess";

    public static final String FIELD_workflow = "workflow";

    public static final String FIELD_actualResults = "actualResults";

    // Returns this so setters can be chained, for example new Result().setField(FIELD_isSuccess,
    // true).setActualResult(x).
    public Result setField(String name, Object value) {
        setFieldInternal(name, value);
        return this;
    }

    // No dedicated setter exists; the flag is written through setField with FIELD_isSuccess.
    public boolean isSuccess() {
        return getFieldAsBoolean(FIELD_isSuccess);
    }

    public IWorkflowRequest getWorkflowRequest() {
        return (IWorkflowRequest) getFieldAndCast(FIELD_workflow);
    }

    public Result setWorkflowRequest(IWorkflowRequest workflow) {
        return setField(FIELD_workflow, workflow);
    }

    public <E> List<E> getActualResults() {
        return (List<E>) getFieldAndCast(FIELD_actualResults);
    }

    // First element of the actual results, or null when the list is null or empty.
    public <E> E getActualResult() {
        List<E> results = getActualResults();
        if (results != null && results.size() > 0) {
            return results.get(0);
        }
        return null;
    }

    // Wraps a single value in a new list; null yields an empty list, so getActualResult later
    // returns null and getActualResults returns an empty list.
    public <E> Result setActualResult(E actualResult) {
        List<E> list = new ArrayList<E>();
        if (actualResult != null) {
            list.add(actualResult);
        }
        return setField(FIELD_actualResults, list);
    }

    public <E> Result setActualResult(List<E> actualResult) {
        return setField(FIELD_actualResults, actualResult);
    }

    public ResultTO toResultTO() throws AuthenticationException, UpdateException {
        Result rs = this;
        ResultTO to = new ResultTO();
        if (rs == null) {
            return to;// empty TO for null result;
        }
        // Requires the stored workflow request, if any, to be a WorkflowRequest, and the first
        // actual result to be a CommandResult.
        WorkflowRequest wr = (WorkflowRequest) rs.getWorkflowRequest();
        if (wr != null) {
            to.setWorkflowRequest(wr.toWorkflowRequestTO());
        }

        // The first result's "response" field, when it holds a Challenge, becomes the TO's value.
        CommandResult cr = (CommandResult) rs.getActualResult();
        if (cr != null) {
            Challenge c = (Challenge) cr.getField("response");
            if (c != null) {
                ChallengeTO cto = c.toChallengeTO();
                to.setValue(cto);
            }
        }
        // Adds one map per actual result, in order, so [cr1, null] gives two maps with the second
        // empty. The "response" and "events" fields are left out, and every other field value must
        // be Serializable.
        List<FieldBasedObject> resps = rs.getActualResults();
        for (int i = 0; resps != null && i < resps.size(); i++) {
            HashMap<String, Serializable> m = new HashMap<String, Serializable>();
            to.getAllResponses().add(m);
            if (resps.get(i) == null) {
                // skip
            } else {
                for (String key : resps.get(i).getFieldNames()) {
                    if ("response".equals(key)) {
                        continue;
                    }
                    if ("events".equals(key)) {
                        continue;
                    }
                    m.put(key, (Serializable) resps.get(i).getField(key));
                }
            }
        }
        return to;
    }

}
