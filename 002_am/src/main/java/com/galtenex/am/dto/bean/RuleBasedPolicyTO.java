/*
 * Defines a rule-based policy as an ordered list of RuleTO, plus the nested types that describe
 * what a policy type supports. Spec lists AntecedentSpec and ConsequentSpec entries. Each of those
 * keeps an ordered list of ParamSpec, which can be walked by index through IHasParamSpec. A
 * ParamSpec gives a parameter's name, data type and label, and either a fixed value/label table or
 * a choice factory name, plus an optional admin console widget. RuleBasedPolicyDisplayBean reads
 * these specs together with a policy to render labels. Equality uses the policy name and its rules
 * in order.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO.DataType;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * TO of policies in which the Effect is dependent on a particular rule that is
 * satisfied. Each rule may have one or more Antecedents and Consequents.
 */
public class RuleBasedPolicyTO extends BaseObjectTO
{

    private static final long serialVersionUID = 1L;
    /**
     * Because the constructor taking a name is private, only the two constants below carry a name;
     * an instance made with the public no-argument constructor has a null name, and toString then
     * returns null.
     */
    public static class AdminConsoleWidgetName implements ITransferObject
    {

        private static final long serialVersionUID = 1L;
        private String name;
        public AdminConsoleWidgetName(){}
        private AdminConsoleWidgetName(String m){
            name = m;
        }
        public String toString(){return name;}
        
        public static final AdminConsoleWidgetName DlgBoxSelectGroups = new AdminConsoleWidgetName("DlgBoxSelectGroups");
        public static final AdminConsoleWidgetName DlgBoxSelectSegments = new AdminConsoleWidgetName("DlgBoxSelectSegments");
    }

    public static class ParamSpec implements ITransferObject
    {
        private static final long serialVersionUID = 1L;
        @XmlAttribute
        private String name;
        @XmlElement
        private String label;
        @XmlAttribute
        private DataType type;
        /**
         * Each row is a value/label pair: the display bean reads row[0] as the value and row[1] as
         * the label, and prefers this table over choiceFactory.
         */
        @XmlElement
        private String[][] choiceValuesAndLabels;
        /**
         * The display bean uses this name to key a label set shared by all parameters with the
         * same factory.
         */
        @XmlElement
        private String choiceFactory;
        private AdminConsoleWidgetName adminConsoleWidget;

        /**
         * Sets only name and type, and there are no setters for either. Label, the choice table
         * and the factory stay null until set.
         */
        public ParamSpec(String name, DataType type)
        {
            this.name = name;
            this.type = type;
        }

        public ParamSpec()
        {
        }

        public String getName()
        {
            return name;
        }

        public void setLabel(String l)
        {
            label = l;
        }

        public String getLabel()
        {
            return label;
        }

        public DataType getType()
        {
            return type;
        }

        public String[][] getChoiceValuesAndLabels()
        {
            return choiceValuesAndLabels;
        }

        public void setChoiceValuesAndLabels(String[][] choiceValuesAndLabels)
        {
            this.choiceValuesAndLabels = choiceValuesAndLabels;
        }

        public String getChoiceFactory()
        {
            return choiceFactory;
        }

        public void setChoiceFactory(String choiceFactory)
        {
            this.choiceFactory = choiceFactory;
        }

        public AdminConsoleWidgetName getAdminConsoleWidget()
        {
            return adminConsoleWidget;
        }

        public void setAdminConsoleWidget(AdminConsoleWidgetName adminConsoleWidget)
        {
            this.adminConsoleWidget = adminConsoleWidget;
        }
        
        
    }
    
    /**
     * Lets callers walk parameters by index from 0 to getParamSpecCount() - 1; the display bean's
     * init loops this way.
     */
    public static interface IHasParamSpec {
        int getParamSpecCount();
        ParamSpec getParamSpec(int i);
    }

    /**
     * Antecedent Specification Object
     * Specifies the Antecedent details required by a particular rule-based policy type.
     */
    public static class AntecedentSpec implements ITransferObject, IHasParamSpec
    {

        private static final long serialVersionUID = 1L;

        // Name of the antecedent.
        @XmlAttribute
        private String name;

        public AntecedentSpec()
        {
        }

        public AntecedentSpec(String name)
        {
            super();
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        /**
         * Kept in insertion order; getParamSpec(i) throws IndexOutOfBoundsException for an index
         * outside the list.
         */
        @XmlElement
        private ArrayList<ParamSpec> paramSpecs = new ArrayList<ParamSpec>();
        @XmlElement
        private String label; 

        public void addParamSpec(ParamSpec p)
        {
            paramSpecs.add(p);
        }

        public int getParamSpecCount()
        {
            return paramSpecs.size();
        }

        public ParamSpec getParamSpec(int i)
        {
            return paramSpecs.get(i);
        }

        /**
         * Returns a new array, so reordering it does not change the spec, but the ParamSpec
         * objects inside are shared.
         */
        public ParamSpec[] getParamSpecs()
        {
            return paramSpecs.toArray(new ParamSpec[paramSpecs.size()]);
        }

        public void setLabel(String l)
        {
            label = l;
        }

        public String getLabel()
        {
            return label;
        }

        
        
    }
    /**
     * Consequent Specification Object
     * Specifies the Consequent details required by a particular rule-based policy type.
     */
    public static class ConsequentSpec implements ITransferObject, IHasParamSpec
    {

        private static final long serialVersionUID = 1L;
        // Name of the consequent.
        @XmlAttribute
        private String name;

        public ConsequentSpec()
        {
        }

        public ConsequentSpec(String name)
        {
            super();
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        /**
         * Same ordering and index rules as AntecedentSpec's paramSpecs.
         */
        @XmlElement
        private ArrayList<ParamSpec> paramSpecs = new ArrayList<ParamSpec>();
        @XmlElement
        private String label; 

        public void addParamSpec(ParamSpec p)
        {
            paramSpecs.add(p);
        }

        public int getParamSpecCount()
        {
            return paramSpecs.size();
        }

        public ParamSpec getParamSpec(int i)
        {
            return paramSpecs.get(i);
        }

        public ParamSpec[] getParamSpecs()
        {
            return paramSpecs.toArray(new ParamSpec[paramSpecs.size()]);
        }

        public void setLabel(String l)
        {
            label = l;
        }

        public String getLabel()
        {
            return label;
        }

       
    }

    /**
     * A rule-based policy's specification of the various kinds of Antecedent
     * and Consequent this UI to manipulate the TO.
     */
    public static class Spec implements ITransferObject
    {

        private static final long serialVersionUID = 1L;

        /**
         * Both arrays are null until set, and the display bean's init iterates them directly.
         */
        @XmlElement
        private AntecedentSpec[] supportedAntecedents;
        @XmlElement
        private ConsequentSpec[] supportedConsequents;

        public ConsequentSpec[] getSupportedConsequents()
        {
            return supportedConsequents;
        }

        public void setSupportedConsequents(ConsequentSpec[] supportedConsequents)
        {
            this.supportedConsequents = supportedConsequents;
        }

        public AntecedentSpec[] getSupportedAntecedents()
        {
            return supportedAntecedents;
        }

        public void setSupportedAntecedents(AntecedentSpec[] specs)
        {
            this.supportedAntecedents = specs;
        }
    }

    public RuleBasedPolicyTO()
    {
        super();
    }

    public RuleBasedPolicyTO(BaseObjectTO to)
    {
        super(to);
    }

    @XmlElement
    private ArrayList<RuleTO> rules = new ArrayList<RuleTO>();

    /**
     * Returns the live list; rules are added to a policy by adding to it.
     */
    public ArrayList<RuleTO> getRules()
    {
        return rules;
    }

    public RuleTO getRule(int index)
    {
        return rules.get(index);
    }

    /**
     * Linear scan that returns the first rule whose id equals the argument, or null if none does.
     * Duplicate ids are not prevented, so later duplicates can't be reached here.
     */
    public RuleTO getRuleById(String id)
    {
        for (RuleTO r: rules)
        {
            if (r.getId().equals(id)) return r;
        }
        return null;
    }

    /**
     * Compares only the name and the rule lists in order. RuleTO.equals ignores id, description
     * and weight, so two policies whose rules differ only in those fields are equal.
     */
    public boolean equals(Object o)
    {
        if (o instanceof RuleBasedPolicyTO)
        {
            RuleBasedPolicyTO r = (RuleBasedPolicyTO) o;
            boolean sameName = getName().equals(r.getName());
            boolean sameRules = rules.equals(r.rules);
            return sameName && sameRules;
        }
        return false;

    }

    /**
     * Produces "Policy: <id> (<name>): " followed by a blank line, then each rule's text with a
     * newline after it.
     */
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        s.append("Policy: ").append(getId()).append(" (").append(getName()).append("): \n\n");
        for (RuleTO r: rules)
        {
            s.append(r).append('\n');
        }
        return s.toString();
    }

}
