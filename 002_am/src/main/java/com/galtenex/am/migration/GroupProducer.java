/*
 * Fetches AM4 groups for the group migration. Each query call removes up to ten ids from the
 * shared id queue and looks them up in one findByCriteria call with an IN expression. It returns
 * the matching Group objects for the base class to put into the buffer. The producer is done once
 * the id queue is empty.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.base.common.Group;
import com.galtenex.accessmatrix.base.common.GroupCollection;
import com.galtenex.accessmatrix.base.common.QueryExpr;
import com.galtenex.accessmatrix.serviceapi.SearchCriteria;
import com.galtenex.accessmatrix.serviceapi.SearchResult;
import com.galtenex.am.core.util.TypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 组的信息提取
 * 
 */
public class GroupProducer extends AbstractProducer<BlockingQueue<String>, Group> {

	private static final Logger log = LogManager.getLogger(GroupProducer.class);

	public GroupProducer(MigrationContext migrationCtx, BlockingQueue<String> queryParams, BlockingQueue<Group> buffer) {
		super(migrationCtx, queryParams, buffer);
	}

	@Override
	protected boolean isDone() {
		// Another producer may empty the queue between this check and query, which is why query
		// copes with having no ids.
		return queryParams.isEmpty();
	}

	@Override
	protected Collection<Group> query() throws Exception {
		List<String> grpIdToQuery = new ArrayList<String>(10);
		// Batches hold at most 10 ids; for example, 23 remaining ids are taken as 10, 10 and 3
		// over three calls.
		for (int i = 0; i < 10; ++i) {
			String grpId = queryParams.poll();
			if (grpId == null) {
				break;
			}

			grpIdToQuery.add(grpId);
		}

		return queryAM4(grpIdToQuery);
	}

	private Collection<Group> queryAM4(Collection<String> grpIdsToQuery) throws Exception {
		// Returning early avoids sending an empty IN list to AM4.
		if (grpIdsToQuery.isEmpty()) {
			// Empty list
			return Collections.emptyList();
		}

		// The ids are joined into one parenthesised list, with ',' passed as the separator and a
		// single quote as the quote character.
		String inExpr = "(" + TypeUtil.stringJoin(grpIdsToQuery, ',', '\'') + ")";
		QueryExpr qe = new QueryExpr("grp_id", "IN", inExpr);
		SearchCriteria sc = new SearchCriteria();
		sc.setQueryExpr(qe);
		log.info("Querying groups...");
		SearchResult sr = ms.getGroupService().findByCriteria(sc);
		// The double cast through Object lets the conversion compile; a collection of another
		// runtime type would raise ClassCastException.
		GroupCollection col = (GroupCollection) (Object) sr.getCollection();

		List<Group> result = new LinkedList<Group>();
		// Copies the items into a list of Group so the base class receives a typed collection.
		for (Object i : col) {
			result.add((Group) i);
		}
		return result;
	}
}
