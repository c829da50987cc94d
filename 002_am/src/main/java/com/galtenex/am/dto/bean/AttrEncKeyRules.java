package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stored and looked up under OBJECT_ID. It chooses the key used to encrypt attributes.
 */
public class AttrEncKeyRules implements IJsonableTO {
    
    private static final long serialVersionUID = 1L;
    
    public static final String OBJECT_ID = "EncryptionKeyRulesConfiguration";
    
    /**
     * Fixed and unmodifiable set of object classes that these rules can refer to.
     */
    public static final Set<EnumConstant.ObjectClass> VALID_OBJECTCLASSES =
            Collections.unmodifiableSet(new HashSet<EnumConstant.ObjectClass>(Arrays.asList(
                     EnumConstant.ObjectClass.ESSOResource,
                     EnumConstant.ObjectClass.Group,
                     EnumConstant.ObjectClass.Infrastructure,
                     EnumConstant.ObjectClass.Policy,
                     EnumConstant.ObjectClass.Token,
                     EnumConstant.ObjectClass.UCMObject,
                     EnumConstant.ObjectClass.User)));
    
    @Property(type=ArrayList.class, entryType=Rule.class)
    private List<Rule> rules = new ArrayList<Rule>();
    
    public AttrEncKeyRules() {
    }
    
    /**
     * Copies deeply enough that rules and their lists can be changed on either copy without
     * affecting the other.
     */
    public AttrEncKeyRules(AttrEncKeyRules object) {
        for(final Rule rule: object.getRules()) {
            this.getRules().add(new Rule(rule));
        }
    }
    
    /**
     * Never returns null. A list that is missing after deserialization becomes an empty mutable
     * list.
     */
    public List<Rule> getRules() {
        if(rules == null) {
            rules = new ArrayList<Rule>();
        }
        return rules;
    }

    /**
     * Rule to control encryption key used to encrypt a specified set of attributes.
     * Any conditions which are null will be ignored (matched).
     * conditions are 'AND'ed together.
     */
    public static class Rule implements ITransferObject {
        
        private static final long serialVersionUID = 1L;
        
        /**
         * The objectClass on which the operation is on (e.g. User, Token, etc.)
         * null means match any object class
         */
        @Property
        private EnumConstant.ObjectClass objectClass;
        
        /**
         * List of attribute names.
         * null or empty list means match any.
         */
        @Property(type=ArrayList.class, entryType=String.class)
        private List<String> attrNames = new ArrayList<String>();
        
        /**
         * Segments which the operation object belongs to.
         * null or empty list means match any.
         */
        @Property(type=ArrayList.class, entryType=String.class)
        private List<String> segmentUUIDs = new ArrayList<String>();
        
        /**
         * Token which the operation object belongs to.
         * null or empty list means match any.
         */
        @Property(type=ArrayList.class, entryType=String.class)
        private List<String> tokenGroupUUIDs = new ArrayList<String>();
        
        /**
         * Specified key UUID.
         */
        @Property
        private String keyUUID;
        
        public Rule() {
        }
        
        /**
         * The lists are copied into new lists, not shared. The list elements themselves are
         * strings.
         */
        public Rule(Rule rule) {
            this.objectClass = rule.getObjectClass();
            this.getAttrNames().addAll(rule.getAttrNames());
            this.getSegmentUUIDs().addAll(rule.getSegmentUUIDs());
            this.getTokenGroupUUIDs().addAll(rule.getTokenGroupUUIDs());
            this.keyUUID = rule.getKeyUUID();
        }
        
        public EnumConstant.ObjectClass getObjectClass() {
            return objectClass;
        }

        public void setObjectClass(EnumConstant.ObjectClass objectClass) {
            this.objectClass = objectClass;
        }

        /**
         * The list getters never return null. They return the live list, which callers may change.
         */
        public List<String> getAttrNames() {
            if (attrNames == null) {
                attrNames = new ArrayList<String>();
            }
            return attrNames;
        }

        public List<String> getSegmentUUIDs() {
            if (segmentUUIDs == null) {
                segmentUUIDs = new ArrayList<String>();
            }
            return segmentUUIDs;
        }

        public List<String> getTokenGroupUUIDs() {
            if (tokenGroupUUIDs == null) {
                tokenGroupUUIDs = new ArrayList<String>();
            }
            return tokenGroupUUIDs;
        }

        public String getKeyUUID() {
            return keyUUID;
        }

        public void setKeyUUID(String keyUUID) {
            this.keyUUID = keyUUID;
        }
    }
}
