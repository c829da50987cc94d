/*
 * Wraps the client-core impersonation rule and its nested search-parameter and spec types in beans
 * that keep a lazily built client-core copy in the inherited $to field. Each bean's convert method
 * builds that copy once from the map returned by toMap. Every getter or setter after that reads or
 * writes the same cached object, so a value set by one call is seen by the next. Static convert
 * and read helpers map whole arrays in each direction. The outer rule bean has only getters for
 * its properties, while SearchParams and Specs have only setters.
 */
package com.galtenex.am.dto.bean;

public final class ImpersonationRule extends com.galtenex.am.dto.bean.AbstractTransferObject {
	public ImpersonationRule() {
		super();
	}

	/**
	 * Builds the bean from an existing client-core rule through the inherited setFrom, the reverse
	 * direction of convertImpersonationRule.
	 */
	public ImpersonationRule(com.galtenex.am.xmlrpc.clientcore.ImpersonationRule target) {
		super();
		setFrom(target);
	}

	public com.galtenex.am.xmlrpc.clientcore.ImpersonationRule convertImpersonationRule() {
		// The instanceof test is false both when $to is null and when it holds some other type. In
		// either case a fresh client-core rule is built from toMap and replaces it. Once $to holds
		// a rule, later calls skip this block and return that same object.
		if (!(super.$to instanceof com.galtenex.am.xmlrpc.clientcore.ImpersonationRule)) {
			java.util.Map m = toMap();
			super.$to = new com.galtenex.am.xmlrpc.clientcore.ImpersonationRule();
			super.$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.ImpersonationRule) super.$to;
	}

	/**
	 * Null in gives null out, and an empty array gives an empty array. A null element throws
	 * NullPointerException at the call on it. Each slot receives the object cached in that
	 * element's $to, so edits to the returned objects show through that element's getters.
	 */
	public static com.galtenex.am.xmlrpc.clientcore.ImpersonationRule[] convertImpersonationRules(ImpersonationRule[] sources) {
		if (sources == null) {
			return null;
		} else {
			com.galtenex.am.xmlrpc.clientcore.ImpersonationRule[] targets = new com.galtenex.am.xmlrpc.clientcore.ImpersonationRule[sources.length];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = sources[i].convertImpersonationRule();
			}
			return targets;
		}
	}

	/**
	 * Reverse of convertImpersonationRules: it wraps each client-core rule in a new bean and keeps
	 * positions, so index i of the result matches index i of sources. Null in gives null out.
	 */
	public static ImpersonationRule[] readImpersonationRules(com.galtenex.am.xmlrpc.clientcore.ImpersonationRule[] sources) {
		if (sources == null) {
			return null;
		} else {
			ImpersonationRule[] targets = new ImpersonationRule[sources.length];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = new ImpersonationRule(sources[i]);
			}
			return targets;
		}
	}

	/**
	 * Every getter goes through convertImpersonationRule, so the first one called may trigger the
	 * toMap build, and all later ones read the same cached object.
	 */
	public java.lang.String getImpersonatorUUID() {
		return convertImpersonationRule().getImpersonatorUUID();
	}

	public java.lang.String getImpersonatorId() {
		return convertImpersonationRule().getImpersonatorId();
	}

	public java.lang.String getImpersonatedUUID() {
		return convertImpersonationRule().getImpersonatedUUID();
	}

	public java.lang.String getImpersonatedId() {
		return convertImpersonationRule().getImpersonatedId();
	}

	public int getSequence() {
		return convertImpersonationRule().getSequence();
	}

	public java.util.Date getStartTime() {
		return convertImpersonationRule().getStartTime();
	}

	public java.util.Date getEndTime() {
		return convertImpersonationRule().getEndTime();
	}

	public java.lang.String[] getESSOAppIds() {
		return convertImpersonationRule().getESSOAppIds();
	}

	/**
	 * Holds search criteria with the same lazy $to caching as the outer class. Its setters write
	 * straight into the cached client-core SearchParams, so every value set on one instance
	 * collects in the one object that convertSearchParams returns.
	 */
	public static class SearchParams extends com.galtenex.am.dto.bean.AbstractTransferObject {
		public SearchParams() {
			super();
		}

		public SearchParams(com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.SearchParams target) {
			super();
			setFrom(target);
		}

		public com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.SearchParams convertSearchParams() {
			// Same rebuild rule as convertImpersonationRule: a null or foreign $to is replaced by
			// a new SearchParams filled from toMap.
			if (!(super.$to instanceof com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.SearchParams)) {
				java.util.Map m = toMap();
				super.$to = new com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.SearchParams();
				super.$to.setFrom(m);
			}
			return (com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.SearchParams) super.$to;
		}

		/**
		 * Null stays null, and every element must be non-null. Each slot gets that element's
		 * cached object rather than a new copy.
		 */
		public static com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.SearchParams[] convertSearchParamss(SearchParams[] sources) {
			if (sources == null) {
				return null;
			} else {
				com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.SearchParams[] targets = new com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.SearchParams[sources.length];
				for (int i = 0; i < targets.length; i++) {
					targets[i] = sources[i].convertSearchParams();
				}
				return targets;
			}
		}

		public static SearchParams[] readSearchParamss(com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.SearchParams[] sources) {
			if (sources == null) {
				return null;
			} else {
				SearchParams[] targets = new SearchParams[sources.length];
				for (int i = 0; i < targets.length; i++) {
					targets[i] = new SearchParams(sources[i]);
				}
				return targets;
			}
		}

		/**
		 * Each _eq setter sets one criterion on the cached object. Nothing here checks the value,
		 * so null or empty strings pass straight through.
		 */
		public void setImpersonatorUUID_eq(java.lang.String impersonatorUUID_eq) {
			convertSearchParams().setImpersonatorUUID_eq(impersonatorUUID_eq);
		}

		public void setImpersonatorId_eq(java.lang.String impersonatorId_eq) {
			convertSearchParams().setImpersonatorId_eq(impersonatorId_eq);
		}

		public void setImpersonatorSegmentId_eq(java.lang.String impersonatorSegmentId_eq) {
			convertSearchParams().setImpersonatorSegmentId_eq(impersonatorSegmentId_eq);
		}

		public void setImpersonatorStoreId_eq(java.lang.String impersonatorStoreId_eq) {
			convertSearchParams().setImpersonatorStoreId_eq(impersonatorStoreId_eq);
		}

		public void setImpersonatedUUID_eq(java.lang.String impersonatedUUID_eq) {
			convertSearchParams().setImpersonatedUUID_eq(impersonatedUUID_eq);
		}

		public void setImpersonatedId_eq(java.lang.String impersonatedId_eq) {
			convertSearchParams().setImpersonatedId_eq(impersonatedId_eq);
		}

		public void setImpersonatedSegmentId_eq(java.lang.String impersonatedSegmentId_eq) {
			convertSearchParams().setImpersonatedSegmentId_eq(impersonatedSegmentId_eq);
		}

		public void setImpersonatedStoreId_eq(java.lang.String impersonatedStoreId_eq) {
			convertSearchParams().setImpersonatedStoreId_eq(impersonatedStoreId_eq);
		}
	}

	/**
	 * Holds the field values for a rule, written through the cached client-core Specs that
	 * convertSpecs builds from toMap on first need.
	 */
	public static class Specs extends com.galtenex.am.dto.bean.AbstractTransferObject {
		public Specs() {
			super();
		}

		public Specs(com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.Specs target) {
			super();
			setFrom(target);
		}

		public com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.Specs convertSpecs() {
			if (!(super.$to instanceof com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.Specs)) {
				java.util.Map m = toMap();
				super.$to = new com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.Specs();
				super.$to.setFrom(m);
			}
			return (com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.Specs) super.$to;
		}

		public static com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.Specs[] convertSpecss(Specs[] sources) {
			if (sources == null) {
				return null;
			} else {
				com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.Specs[] targets = new com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.Specs[sources.length];
				for (int i = 0; i < targets.length; i++) {
					targets[i] = sources[i].convertSpecs();
				}
				return targets;
			}
		}

		public static Specs[] readSpecss(com.galtenex.am.xmlrpc.clientcore.ImpersonationRule.Specs[] sources) {
			if (sources == null) {
				return null;
			} else {
				Specs[] targets = new Specs[sources.length];
				for (int i = 0; i < targets.length; i++) {
					targets[i] = new Specs(sources[i]);
				}
				return targets;
			}
		}

		public void setImpersonatedByUUID(java.lang.String impersonatedByUUID) {
			convertSpecs().setImpersonatedByUUID(impersonatedByUUID);
		}

		/**
		 * The party is named by three strings passed in the order store id, segment id, id,
		 * whereas setImpersonatedByUUID takes a single UUID string instead.
		 */
		public void setImpersonatedById(java.lang.String impersonatedById_storeId, java.lang.String impersonatedById_segmentId, java.lang.String impersonatedById_id) {
			convertSpecs().setImpersonatedById(impersonatedById_storeId, impersonatedById_segmentId, impersonatedById_id);
		}

		public void setImpersonatorByUUID(java.lang.String impersonatorByUUID) {
			convertSpecs().setImpersonatorByUUID(impersonatorByUUID);
		}

		public void setImpersonatorById(java.lang.String impersonatorById_storeId, java.lang.String impersonatorById_segmentId, java.lang.String impersonatorById_id) {
			convertSpecs().setImpersonatorById(impersonatorById_storeId, impersonatorById_segmentId, impersonatorById_id);
		}

		/**
		 * The int sequence and the two Date values below are passed on unchecked, so an end time
		 * before the start time is not rejected here.
		 */
		public void setSequence(int sequence) {
			convertSpecs().setSequence(sequence);
		}

		public void setStartTime(java.util.Date startTime) {
			convertSpecs().setStartTime(startTime);
		}

		public void setEndTime(java.util.Date endTime) {
			convertSpecs().setEndTime(endTime);
		}

		/**
		 * The array reference is handed to the client-core setter as it is, with no copy made in
		 * this method.
		 */
		public void setESSOAppIds(java.lang.String[] essoAppIds) {
			convertSpecs().setESSOAppIds(essoAppIds);
		}
	}
}
