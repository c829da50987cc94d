package com.galtenex.am.xmlrpc.clientcore;

/**
 * <p>Instruction to delete time restriction attached to the delegation, 
 * value pair for which Time Restriction has been set</p>
 * <p>Java Bean property ("key": type)</p>
 * <ul>
 *      <li>instructionName is "SaveTimeRestriction"</li>
 *      <li>id: String [required]</li>
 *      <li>MODE is {@link java.lang.Integer}, value has to be 3</li>
 * </ul>
 * 
 */
public class DeleteTimeRestriction extends AbstractInstruction {
	
	/**
	 * Deletion uses instructionName "SaveTimeRestriction" with MODE set to 3, not a separate
	 * instruction name.
	 */
	public DeleteTimeRestriction(String id) {
		put("instructionName", "SaveTimeRestriction");
		put("id", id);
		put("MODE", new Integer(3));
	}
	
}
