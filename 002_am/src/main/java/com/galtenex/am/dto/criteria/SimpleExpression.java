/*
 * A single comparison of a field against a value using an Operator. The value is wrapped in a
 * BasicType on construction and unwrapped again by getValue.
 */
package com.galtenex.am.dto.criteria;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.Property;

public class SimpleExpression extends Criterion{
	
	private static final long serialVersionUID=1L;
	@Property
    private String field;
    @Property
    private BasicType value;
    @Property
    private Operator op;

    /**
     * The no-argument form leaves every field null, so getValue returns null until the fields are
     * filled in.
     */
    public SimpleExpression(){}
    public SimpleExpression(String field,Object value,Operator op){
    	this.field=field;
    	this.value=BasicType.valueOf(value);
    	this.op=op;
    }
    public String getField(){
    	return field;
    }
    public Operator getOperator(){
    	return op;
    }
    /**
     * Returns null when no value is held, instead of dereferencing the missing wrapper.
     */
    public Object getValue(){
    	return value!=null?value.getValue():null;
    }
    
    public enum Operator{
    	eq,ne,gt,ge,lt,le,like
    }
    
    /**
     * Appends the BasicType wrapper itself, so the value part depends on its toString, for example
     * "(name <eq> ...)".
     */
    public String toString(){
    	StringBuffer sb=new StringBuffer();
    	sb.append("(");
    	sb.append(field).append(" <").append(op).append("> ").append(value);
    	sb.append(")");
    	return sb.toString();
    }

}
