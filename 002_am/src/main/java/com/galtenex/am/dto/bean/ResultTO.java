/*
 * Carries the outcome of an operation: an optional workflow request, a challenge value and a list
 * of response maps, each marked as an XML element. The response list goes through
 * ListOfMapXmlAdapter for XML conversion.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.server.soap.util.ListOfMapXmlAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class ResultTO implements ITransferObject
{

    private static final long serialVersionUID = 1L;

    @XmlElement
    @Property
    private WorkflowRequestTO workflowRequest;

    @XmlElement
    @Property
    private ChallengeTO value;

    public ChallengeTO getValue()
    {
        return value;
    }

    public void setValue(ChallengeTO value)
    {
        this.value = value;
    }

    public WorkflowRequestTO getWorkflowRequest()
    {
        return workflowRequest;
    }

    public void setWorkflowRequest(WorkflowRequestTO workflowRequest)
    {
        this.workflowRequest = workflowRequest;
    }
    @XmlElement
    @XmlJavaTypeAdapter(ListOfMapXmlAdapter.class)
    @Property(entryType=HashMap.class)
    private ArrayList<Map<String, Serializable>> responses = new ArrayList<Map<String, Serializable>>();
    
    /**
     * Returns the live backing list, so callers fill in responses by adding to it.
     */
    public List<Map<String, Serializable>> getAllResponses(){
        return responses;
    }
    
    /**
     * Returns the first map, or null when the list is empty, so callers must check for null before
     * reading a response.
     */
    public Map<String, Serializable> getFirstResponses(){
        return responses.size()>0? responses.get(0): null;
    }

    

}
