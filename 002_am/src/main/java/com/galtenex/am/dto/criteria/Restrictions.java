/*
 * Static factory for criteria trees. The six comparison methods each wrap the field, the value and
 * one SimpleExpression.Operator, and like builds a LikeExpression. conjunction and disjunction
 * return empty junctions to be filled with add, for example conjunction().add(eq("name",
 * x)).add(gt("createdTime", t)).
 */
package com.galtenex.am.dto.criteria;

import com.galtenex.am.dto.ITransferObject;

public final class Restrictions  implements ITransferObject{
	
	private static final long serialVersionUID=1L;

	public Restrictions() {	
	}
	
	public static SimpleExpression eq(String field,Object value){
		return new SimpleExpression(field,value,SimpleExpression.Operator.eq);
	}
	
	public static SimpleExpression ne(String field,Object value){
		return new SimpleExpression(field,value,SimpleExpression.Operator.ne);
	}
	
	public static SimpleExpression gt(String field,Object value){
		return new SimpleExpression(field,value,SimpleExpression.Operator.gt);
	}
	
	public static SimpleExpression ge(String field,Object value){
		return new SimpleExpression(field,value,SimpleExpression.Operator.ge);
	}
	
	public static SimpleExpression lt(String field,Object value){
		return new SimpleExpression(field,value,SimpleExpression.Operator.lt);
	}
	
	public static SimpleExpression le(String field,Object value){
		return new SimpleExpression(field,value,SimpleExpression.Operator.le);
	}
	
	/**
	 * LikeExpression's full constructor is protected, so this method is how callers outside the
	 * package build one.
	 */
	public static LikeExpression like(String field,Object value,LikeExpression.MatchMode matchMode){
		return new LikeExpression(field,value,matchMode);
	}
	
	/**
	 * Each call returns a new, empty junction, so separate trees share no state.
	 */
	public static Conjunction conjunction(){
		return new Conjunction();
	}
	
	public static Disjunction disjunction(){
		return new Disjunction();
	}

}
