/*
 * Keeps a list of loaded items plus pending additions and removals, so callers can see what
 * changed since the last save. load and loadAll fill the base list without marking anything dirty,
 * while add and remove record changes. markClean folds the additions into the base list and
 * forgets the removals.
 */
package com.galtenex.am.dto;

import java.util.ArrayList;
import java.util.Collection;

public class LazyLoadedList<T extends ITransferObject> implements ISimplePersistentObject {

	private static final long serialVersionUID = 1L;

	private ArrayList<T> list = new ArrayList<T>();
	private ArrayList<T> added = new ArrayList<T>();
	private ArrayList<T> removed = new ArrayList<T>();

	boolean loaded;

	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public boolean isDirty() {
		return (added.size() + removed.size()) > 0;
	}

	@Override
	public void markClean() {
		removed.clear();
		for(int i=0; i< added.size(); ++i) {
			list.add(added.get(i));
		}
		added.clear();
		loaded = true;
	}

	public void add(T t) {
		added.add(t);
	}

	public void addAll(Collection<T> t) {
		added.addAll(t);
	}

	public void load(T t) {
		if(t instanceof ISimplePersistentObject) {
			((ISimplePersistentObject)t).markClean();
		}
		list.add(t);
		loaded = true;
	}

	public void loadAll(Collection<T> t) {
		for(T t1 : t) {
			if(t1 instanceof ISimplePersistentObject) {
				((ISimplePersistentObject)t1).markClean();
			}
		}
		list.addAll(t);
		loaded = true;
	}

	public int size() {
		return list.size() + added.size();
	}

	public T get(int i) {
		// Indexes run through the base list first and then the additions: with 3 loaded and 2
		// added, get(4) returns added.get(1).
		return (i<list.size()) ? list.get(i) : added.get(i-list.size());
	}

	public boolean remove(T t) {
		// Only items taken from the base list are recorded as removed; removing a pending addition
		// simply cancels it.
		if(list.remove(t)) {
			removed.add(t);
			return true;
		}
		if(added.remove(t)) {
			return true;
		}
		return false;
	}

	public T remove(int i) {
		if( i < list.size() ) {
			T t = list.remove(i);
			if(t != null) {
				removed.add(t);
			}
			return t;
		} else {
			return added.remove(i-list.size());
		}
	}

	public int addedSize() {
		return added.size();
	}

	public T getAdded(int i) {
		return added.get(i);
	}

	public int removedSize() {
		return removed.size();
	}

	public T getRemoved(int i) {
		return removed.get(i);
	}
}
