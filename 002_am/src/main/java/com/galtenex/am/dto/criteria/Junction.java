/*
 * Composite criterion holding an ordered list of child criteria, which may themselves be
 * junctions. Subclasses supply only the label that toString prints.
 */
package com.galtenex.am.dto.criteria;

import com.galtenex.am.dto.bean.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Junction extends Criterion{
	
	private static final long serialVersionUID=1L;
	
	@Property(type=ArrayList.class,recordActualType=true)
	private List<Criterion> criteria = new ArrayList<Criterion>();
	
	/**
	 * Package-private, so code outside this package gets instances only through Restrictions or a
	 * subclass.
	 */
	Junction(){}
	
	/**
	 * Returns this so that calls chain. Children keep insertion order.
	 */
	public Junction add(Criterion criterion){
		criteria.add(criterion);
		return this;
	}
	
	public List<Criterion> getCriteria(){
		return Collections.unmodifiableList(criteria);
	}
	
	protected abstract String getJunctionName();
	
	/**
	 * With children eq a 1 and gt b 2 the output is "conjunction((a <eq> 1), (b <gt> 2))". With no
	 * children it is "conjunction()".
	 */
	public String toString(){
		StringBuffer sb=new StringBuffer();
		sb.append(getJunctionName()).append("(");
		boolean firstLoop=true;
		for(Criterion criterion:criteria){
			if(!firstLoop)
				sb.append(", ");
			else
				firstLoop=false;
			sb.append(criterion);
		}
		sb.append(")");
		return sb.toString();
	}
	
}
