/*
 * Writes one CSV field holding the current application's own methods, resources, local roles and
 * permissions as URN strings, each preceded by a space. Methods, resources and permissions are
 * turned into URNs by FieldUtil.Urn, while role URNs are built here from the application id and
 * the role id.
 */
package com.galtenex.am.util.uix;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.accmgmt.UserApplication;
import com.galtenex.am.dto.bean.ApplicationTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.util.BraceURN;
import com.galtenex.am.util.uix.CsvLineProcessor.Context;
import com.galtenex.am.util.uix.CsvLineProcessor.CsvSink;
import com.galtenex.am.util.uix.CsvLineProcessor.ProcessingException;
import com.galtenex.am.util.uix.ExportProcessorFactoryInfraEdition.WriteFld;

public class ObjectSpecificObjectsExporter extends WriteFld {

	@Override
	public void render(Context context, CsvSink sink)
			throws ProcessingException {
		IBaseObject bo = getBaseObject(context);
		StringBuffer row = new StringBuffer();
		// Any other object type still writes a field, but an empty one.
		if (bo instanceof UserApplication) {
			render(context, row, (UserApplication) bo);
		}
		sink.writeField(row.toString());
	}

	private void render(Context context, StringBuffer sb, UserApplication bo)
			throws ProcessingException {
		for (BaseObjectTO meth : bo.getMethods()) {
			BraceURN.Method mm = FieldUtil.Urn.toMethod(meth);
			// Each URN is preceded by one space, so two URNs A and B give " A B" and a non-empty
			// field always starts with a space.
			sb.append(' ').append(mm.toString());
		}
		for (BaseObjectTO rsc : bo.getResources()) {
			BraceURN.Resource mm = FieldUtil.Urn.toResource(rsc);
			sb.append(' ').append(mm.toString());
		}
		for (BaseObjectTO rol : bo.getLocalRoles()) {
			BraceURN.Role mm = new BraceURN.Role();
			mm.setAppId(bo.getId());
			mm.setRoleId(rol.getId());
			sb.append(' ').append(mm.toString());
		}
		for (ApplicationTO.PermissionTO perm : bo.getPermissions()) {
			BraceURN.Permission mm = FieldUtil.Urn.toPermission(bo, perm);
			// A permission with no resource id or no method id is dropped with a note on stderr
			// instead of failing the export.
			if (mm.getResourceId() == null || mm.getMethodId() == null) {
				System.err.println("ObjSpecObjsExp: skip permission rsc="
						+ mm.getResourceId() + " meth=" + mm.getMethodId());
				continue;
			}
			sb.append(' ').append(mm.toString());
		}
	}
}
