package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.List;

/**
 * All the rules to control admin workflow operations.
 */
public class AdminWorkflowRules implements IJsonableTO {

    /**
     * Stored and looked up under OBJECT_ID. A rule list that is null after deserialization is
     * replaced with an empty one on the first get.
     */
    private static final long serialVersionUID = 1L;

    public final static String OBJECT_ID = "AdminWorkflowConfiguration";

    
    @Property(type=ArrayList.class, entryType=Rule.class)
    private List<Rule> rules = new ArrayList<Rule>();

    /**
     * Never returns null. A missing list is replaced with an empty mutable list, and that list is
     * kept.
     */
    public List<Rule> getRules() {
        if(rules == null) {
            rules = new ArrayList<Rule>();
        }
        return rules;
    }
    
    /**
     * Rule to control workflow on specified actions. Any conditions which are null will be ignored (matched).
     * conditions are 'AND'ed together.
     */
    public static class Rule implements ITransferObject {
        private static final long serialVersionUID = 1L;
        
        /**
         * The operation which triggers this rule
         * (e.g. "ResetPassword", "AddGroup", "SetAuthenticationLock", etc.)
         * null means match any operation
         */
        @Property
        private AdminOperationTO.ActionTO resourceOperation;
        
        /**
         * The objectClass on which the operation is on (e.g. When deleting a group action=="DeleteObject", onObjectClass="Group")
         * null means match any object class
         */
        @Property
        private EnumConstant.ObjectClass resourceClass;
        
        /**
         * Segments which the operation object belongs to. null or empty list means match any.
         */
        @Property(type=ArrayList.class, entryType=String.class)
        private List<String> segmentUUIDs = new ArrayList<String>();

        /**
         * Groups which the user or resource performing operation belongs to. null or empty list means match any.
         */
        @Property(type=ArrayList.class, entryType=String.class)
        private List<String> groupUUIDs = new ArrayList<String>();

        /**
         * Token which the operation object belongs to. null or empty list means match any.
         */
        @Property(type=ArrayList.class, entryType=String.class)
        private List<String> tokenGroupUUIDs = new ArrayList<String>();

        /**
         * List which the operation actor is residing.
         */
        @Property(type = ArrayList.class, entryType = String.class)
        private List<String> actorGroupUUIDs = new ArrayList<String>();

        /**
         * Applicable for Administrative Actors; whether the rule targets Admin Console users only.
         */
        @Property
        private Boolean adminConsoleOnly;

        /**
         * Workflow type this rule applies to.
         */
        @Property
        private String workflowType;

        /**
         * List fields start out empty, but they can become null after deserialization, so always
         * read them through their getters.
         */
        public Rule() {
        }

        public AdminOperationTO.ActionTO getResourceOperation() {
            return resourceOperation;
        }

        public void setResourceOperation(AdminOperationTO.ActionTO resourceOperation) {
            this.resourceOperation = resourceOperation;
        }

        public EnumConstant.ObjectClass getResourceClass() {
            return resourceClass;
        }

        public void setResourceClass(EnumConstant.ObjectClass resourceClass) {
            this.resourceClass = resourceClass;
        }

        /**
         * The list getters below never return null. The returned list is the live list, so callers
         * add conditions to it directly.
         */
        public List<String> getSegmentUUIDs() {
            if (segmentUUIDs == null) {
                segmentUUIDs = new ArrayList<String>();
            }
            return segmentUUIDs;
        }

        public List<String> getGroupUUIDs() {
            if (groupUUIDs == null) {
                groupUUIDs = new ArrayList<String>();
            }
            return groupUUIDs;
        }

        public List<String> getTokenGroupUUIDs() {
            if (tokenGroupUUIDs == null) {
                tokenGroupUUIDs = new ArrayList<String>();
            }
            return tokenGroupUUIDs;
        }

        public List<String> getActorGroupUUIDs() {
            if (actorGroupUUIDs == null) {
                actorGroupUUIDs = new ArrayList<String>();
            }
            return actorGroupUUIDs;
        }

        /**
         * A null, unset value is read as false.
         */
        public boolean isAdminConsoleOnly() {
            return adminConsoleOnly == null ? false : adminConsoleOnly;
        }

        /**
         * Takes a primitive, so once this setter is used the value can no longer go back to null.
         */
        public void setAdminConsoleOnly(boolean adminConsoleOnly) {
            this.adminConsoleOnly = adminConsoleOnly;
        }

        public String getWorkflowType() {
            return workflowType;
        }

        public void setWorkflowType(String workflowType) {
            this.workflowType = workflowType;
        }

    }
}
