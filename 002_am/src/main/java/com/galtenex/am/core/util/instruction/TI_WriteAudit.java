/*
 * Writes one audit record: commit copies the instruction's parameters into an AuditEventTO and an
 * AuditTargetTO, may print them to standard error, and hands them, with the session tokens,
 * category and type, to UpdateService.writeAudit. init only stores the instruction, and execute
 * does nothing.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.dto.bean.AuditEventTO;
import com.galtenex.am.dto.bean.AuditTargetTO;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.server.service.UpdateService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TI_WriteAudit extends AbstractTopLevelInstruction {
	
	private InstructionBean currentInstruction;
	private UpdateService updateSvc = new UpdateService();

	@Override
	void init(InstructionBean bean) {
		this.currentInstruction = bean;
	}

	@Override
	public void cancel() {
		// nothing to do here - it's ok to discard temporary transfer objects
	}

	@Override
	public void commit() {
		AuditEventTO event = new AuditEventTO();
		AuditTargetTO target = new AuditTargetTO();
		// Dotted names such as "event.message" or "target.uuid" are plain parameter keys, read one
		// by one from the instruction.
		List<String> sessionTokens = Arrays.asList(currentInstruction.getStringArrayParam("sessionTokens"));
		String eventCategory = currentInstruction.getStringParam("eventCategory");
		String eventType = currentInstruction.getStringParam("eventType");
		event.setResult(currentInstruction.getStringParam("event.result"));
		event.setResultCode(currentInstruction.getStringParam("event.resultCode"));
		event.setMessage(currentInstruction.getStringParam("event.message"));
		Map<String, String> flds = currentInstruction.getStringAttributes("event.flds");
		event.setModifiedFields(flds);
		Map<String, Object> attrs = currentInstruction.getAttributes("event.attrs");
		event.setExtraAttributes(attrs);
		target.setObjectClass(currentInstruction.getStringParam("target.objClass"));
		target.setTargetId(currentInstruction.getStringParam("target.id"));
		target.setUUID(currentInstruction.getStringParam("target.uuid"));
		target.setUserStore(currentInstruction.getStringParam("target.userStore"));

		// Any non-null "dumpSysErr" entry in the params turns on the dump; the value itself is not
		// read.
		boolean syerr = getParams() != null && getParams().get("dumpSysErr") != null;
		if (syerr) {
			System.err.println("writeAudit: " + sessionTokens + ", " + eventCategory + ", " + eventType);
			System.err.println("   dumpParams: " + currentInstruction.toMap());
			System.err.println("   modifiedFlds: " + flds);
			System.err.println("   extraAttrs: " + attrs);
		}
		// The audit is written only in commit, so no record exists if the instruction is cancelled
		// instead of committed.
		updateSvc.writeAudit(sessionTokens, eventCategory, eventType, target, event);
	}

	@Override
	public void execute() {
	}

	@Override
	public Object getObject() {
		// No object is built, so this returns null; the result also stays an empty ResultTO.
		return null;
	}

	private ResultTO result = new ResultTO();

	@Override
	public ResultTO getResult() {
		return result;
	}
}
