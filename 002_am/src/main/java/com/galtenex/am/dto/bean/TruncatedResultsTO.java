/*
 * Summarizes a result list by keeping its total count, its first three entries, and up to two
 * entries from its end that come after those three. isTruncated reports whether any entries
 * between the two parts were left out.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.List;

public class TruncatedResultsTO<E extends ITransferObject> implements ITransferObject {

	private static final long serialVersionUID = 1L;

	public final static int MAX_FIRSTRESULTS = 3;
	public final static int MAX_LASTRESULTS = 2;

	@Property
	private int totalNumOfResults;
	@Property(type=ArrayList.class, entryType=ITransferObject.class)
	private List<E> firstPartResults;
	@Property(type=ArrayList.class, entryType=ITransferObject.class)
	private List<E> lastPartResults;

	private TruncatedResultsTO() {

	}

	public TruncatedResultsTO(List<E> completeResult) {
		// A null list leaves the count at 0 and both part lists null.
		if (completeResult == null) {
			return;
		}
		totalNumOfResults = completeResult.size();

		firstPartResults = new ArrayList<E>();
		for (int i = 0; i < completeResult.size() && i < MAX_FIRSTRESULTS; i++) {
			firstPartResults.add(completeResult.get(i));
		}

		// tail results never overlap with the first part
		lastPartResults = new ArrayList<E>();
		if (completeResult.size() >  MAX_FIRSTRESULTS) {
			// Starts at size minus two but never before index 3, so the parts never overlap. Size
			// 4 takes index 3 only, size 5 takes 3 and 4, and size 10 takes 8 and 9.
			for (int i = Math.max(completeResult.size() - MAX_LASTRESULTS, MAX_FIRSTRESULTS); i < completeResult.size() && i >= MAX_FIRSTRESULTS; i++) {
				lastPartResults.add(completeResult.get(i));
			}
		}
	}

	public List<E> getFirstPartResults() {
		return firstPartResults;
	}

	public List<E> getLastPartResults() {
		return lastPartResults;
	}

	public int getTotalNumOfResults() {
		return totalNumOfResults;
	}

	/**
	 * True only when entries were skipped: size 5 keeps all five and gives false, size 6 keeps
	 * five of six and gives true.
	 */
	public boolean isTruncated() {
		return totalNumOfResults > (firstPartResults.size() + lastPartResults.size());
	}
}
