// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.serviceapi): what a search
// found, as the collection class of the searched kind (PrincipalCollection, GroupCollection,
// ObjCollection).
package com.galtenex.accessmatrix.serviceapi;

import java.util.Collection;

public class SearchResult {

	private final Collection<?> collection;

	public SearchResult(Collection<?> collection) {
		this.collection = collection;
	}

	public Collection<?> getCollection() {
		return collection;
	}
}
