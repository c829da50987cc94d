/*
 * Creates a segment under a parent segment. init finds the parent by parentSegmentId, or the root
 * segment when no id is given, and builds the new segment under it with the given id. commit adds
 * the segment through the same SegmentRepository and keeps the converted result. An unknown parent
 * stops init with ObjectNotFound before anything is built.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;

public class TI_CreateSegment extends AbstractTopLevelInstruction
{
	private Segment segment;
	private ISegment parentSegment;
	private SegmentRepository repo;
	private ResultTO result;

	@Override
	void init(InstructionBean bean)
	{
		String storeId = "";
		String id = bean.getStringParam("id");
		String parentId = bean.getStringParam("parentSegmentId");

		repo = SegmentRepository.newInstance(getServerContext());

		// An empty parentSegmentId counts as absent and selects the root segment.
		if (parentId!=null && parentId.length()>0){
			parentSegment = repo.findSegmentById(getSession(), storeId, parentId, false, null);
		}else{
			parentSegment = repo.getRootSegment(getSession(), storeId, false);
		}
		if (parentSegment==null)
		{
			// When the root lookup itself returns null, the id in this message is the null or
			// empty parentId.
			throw new UpdateException.ObjectNotFound("Cannot find parent segment id="+parentId);
		}

		segment = repo.create(getSession(), parentSegment, id, getParams());
	}

	@Override
	public void cancel()
	{

	}

	@Override
	public void commit()
	{
		Result rs;
		try {
			rs = repo.addSegment(getSession(), segment, null);
			result = rs.toResultTO();
		} catch (BaseException e) {
			// Checked repository exceptions are wrapped unchecked, with the original class and
			// message kept in the text.
			throw new SystemException.JavaRuntimeException(e.getClass()+": "+e.getMessage(), e);
		}		
	}

	@Override
	public void execute()
	{

	}

	@Override
	public Object getObject()
	{
		return segment;
	}

	@Override
	public ResultTO getResult()
	{
		return result;
	}

}
