/*
 * Edits one segment: init finds it by store id, parent segment id and segment id and swaps in an
 * editable copy, and commit writes that copy back through the segment repository and keeps the
 * converted result. execute does nothing.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.Result;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.J2seServerContext;

public class TI_ModifySegment extends AbstractTopLevelInstruction {

	private Segment segment;
	private SegmentRepository repo;
	private ResultTO result;

	@Override
	void init(InstructionBean bean) {
		String storeId = bean.getStringParam("storeId");
		String id = bean.getStringParam("id");
		String parentId = bean.getStringParam("parentSegmentId");

		repo = SegmentRepository.newInstance(getServerContext());
		Identifiers.BaseObjectIdentifier identifier = Identifiers.BaseObjectIdentifier.byUserStoreIdSegmentId(storeId,
				parentId, id);
		segment = (Segment) repo.findSegment(getSession(), identifier, true);

		// A missing segment makes init fail, so commit always has a segment and a repository to
		// work with.
		if (segment == null)
			throw new UpdateException.ObjectNotFound(
					"Cannot find segment with id=" + id + ", parentSegmentId=" + parentId + ", storeId=" + storeId);
		// getObject hands out this editable copy, and commit saves it.
		segment = (Segment) J2seServerContext.getInstance().getUpdateService().edit(getSession(), segment, null);
	}

	@Override
	public void cancel() {
		// nothing to do here - it's ok to discard temporary transfer objects
	}

	@Override
	public void commit() {
		// Now, save the changes		
		try {
			// result stays null until this succeeds; a BaseException from saving or converting is
			// rethrown as JavaRuntimeException with its class name and message.
			Result rs = repo.addSegment(getSession(), segment, null);
			result = rs.toResultTO();
		} catch (BaseException e) {
			throw new SystemException.JavaRuntimeException(e.getClass() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void execute() {

	}

	@Override
	public Object getObject() {
		return segment;
	}

	@Override
	public ResultTO getResult() {
		return result;
	}
}
