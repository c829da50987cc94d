package com.galtenex.am.util;

import java.util.HashSet;
import java.util.Set;

import org.apache.velocity.app.event.ReferenceInsertionEventHandler;

/**
 * Collects the names of the references whose inserted value equals the tracked value.
 * The class is not thread safe
 */
public class VelocityReferenceInsertionTracker implements ReferenceInsertionEventHandler{
	private final Object valueToTrack;
	private final Set<String> references = new HashSet<String>();
	public VelocityReferenceInsertionTracker(Object valueToTrack){
		this.valueToTrack = valueToTrack;
	}
	
	/** The Referencer tracks the value */
	public Object referenceInsert(String reference, Object value){
		// A null tracked value matches only null insertions; otherwise equals decides.
		if ((valueToTrack==null && value==null) 
			|| (valueToTrack!=null && valueToTrack.equals(value)))
			references.add(reference);
		// The value goes back unchanged, so tracking never alters the rendered output.
		return value;
	}
	
	public Set<String> getReferences(){
		// Returns the live set, which later insertions and clear() change.
		return references;
	}
	/** If reused, you need to explicitly clear*/
	public void clear(){
		this.references.clear();
	}
}
