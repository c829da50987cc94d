/*
 * A single rule: an id that defaults to an empty string, a description, a weight that defaults to
 * 1, and ordered lists of antecedents and consequents. toString renders the rule as an IF/AND/THEN
 * block. Equality looks only at the two lists.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/** A single rule which forms part of a rule-based policy.
 */
public class RuleTO implements ITransferObject
{

    /**
     * Starting at "" means a new rule's getId never returns null, and
     * RuleBasedPolicyTO.getRuleById calls equals on that value.
     */
    @XmlAttribute
    private String id = "";
    
    public String getId()
    {
        return id;
    }
    @XmlElement
    private String desc;
    public void setId(String id)
    {
        this.id = id;
    }

   
    public String getDesc() {
		return desc;
	}

	public void setDesc(String description) {
		this.desc = description;
	}
	/**
	 * Starts at 1; no range is enforced, and equals ignores it.
	 */
	@XmlElement
    private int weight = 1;
    private static final long serialVersionUID = 1L;

    public int getWeight()
    {
        return weight;
    }

    public void setWeight(int weight)
    {
        this.weight = weight;
    }

    @XmlElement
    private ArrayList<AntecedentTO> antecedents = new ArrayList<AntecedentTO>();

    public AntecedentTO getAntecedent(int i)
    {
        return antecedents.get(i);
    }

    public void add(AntecedentTO a)
    {
        antecedents.add(a);
    }

    /**
     * Removes by position, so later antecedents shift down one index; the same holds for
     * removeConsequent.
     */
    public void removeAntecedent(int i) {
        antecedents.remove(i);
    }

    public int getAntecedentCount()
    {
        return antecedents.size();
    }

    /**
     * Returns a new array each call; changing the array leaves the rule unchanged.
     */
    public AntecedentTO[] getAntecedents()
    {
        return antecedents.toArray(new AntecedentTO[antecedents.size()]);
    }

    @XmlElement
    private ArrayList<ConsequentTO> consequents = new ArrayList<ConsequentTO>();

    public ConsequentTO getConsequent(int i)
    {
        return consequents.get(i);
    }

    public int getConsequentCount()
    {
        return consequents.size();
    }

    public void add(ConsequentTO a)
    {
        consequents.add(a);
    }

    public void removeConsequent(int i)
    {
        consequents.remove(i);
    }

    public void removeAllConsequents()
    {
        consequents.clear();
    }

    public ConsequentTO[] getConsequents()
    {
        return consequents.toArray(new ConsequentTO[consequents.size()]);
    }

    /**
     * Compares antecedents and consequents in order using their own equals, and ignores id, desc
     * and weight.
     */
    public boolean equals(Object o)
    {
        if (o instanceof RuleTO)
        {
            RuleTO r = (RuleTO) o;
            boolean sameAntecedents = antecedents.equals(r.antecedents);
            boolean sameConsequents = consequents.equals(r.consequents);
            return sameAntecedents && sameConsequents;
        }
        return false;
    }

    /**
     * For example, id r1 with antecedents a, b and consequent c gives "[r1]\nIF      a\n    AND
     * b\nTHEN    c\n". With no antecedents, "THEN" follows "IF" on the same line.
     */
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        s.append("[").append(getId()).append("]\n");
        s.append("IF      ");
        AntecedentTO[] aa = getAntecedents();
        for (int i = 0; i < aa.length; i++)
        {
            if (i > 0) s.append("    AND  ");
            s.append(aa[i]).append('\n');
        }
        s.append("THEN    ");
        ConsequentTO[] cc = getConsequents();
        for (int i = 0; i < cc.length; i++)
        {
            if (i > 0) s.append("    AND  ");
            s.append(cc[i]).append('\n');
        }
        return s.toString();
    }
}
