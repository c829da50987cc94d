/*
 * Empty transfer object type with no fields beyond its serialization version.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class UCMReportObject implements ITransferObject {
	private static final long serialVersionUID = 1L;
}
