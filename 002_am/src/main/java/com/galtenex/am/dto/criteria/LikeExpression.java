package com.galtenex.am.dto.criteria;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.Property;

public class LikeExpression extends Criterion{
	
	private static final long serialVersionUID = 1L;
	@Property
    private String field;
    @Property
    private BasicType value;
    @Property
    private MatchMode matchMode;
    
    /**
     * No-arg constructor leaves every field null, so getValue returns null.
     */
    public LikeExpression(){}
    /**
     * The value is wrapped with BasicType.valueOf; getValue unwraps it again. Protected, so
     * outside callers build one through Restrictions.like.
     */
    protected LikeExpression(String field,Object value,MatchMode matchMode){
    	this.field=field;
    	this.value=BasicType.valueOf(value);
    	this.matchMode=matchMode;
    }
    public String getField(){
    	return field;
    }
    public Object getValue(){
    	return value!=null?value.getValue():null;
    }
    public MatchMode getMatchMode(){
    	return matchMode;
    }
    
    public enum MatchMode{
    	/**
    	 * anywhere:Match the pattern anywhere in the string
    	 * end:Match the pattern at the end of the string
    	 * exact:Match the entire string to the pattern
    	 * start:Match the pattern at the start of the string
    	 */
    	anywhere,end,exact,start;
    }
    
    public String toString(){
    	StringBuffer sb=new StringBuffer();
    	sb.append("(");
    	// Example: "(name <like:start> ...)" followed by the BasicType's own text.
    	sb.append(field).append(" <like:").append(matchMode).append("> ").append(value);
    	sb.append(")");
    	return sb.toString();
    }

}
