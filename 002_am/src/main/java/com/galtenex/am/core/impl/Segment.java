/*
 * A segment object, with no static attribute definitions of its own, that keeps its
 * time-restriction and location-restriction UUID lists as multi-string attributes and converts to
 * a SegmentTO. When it fills an info bean, it adds two derived values only when the template asks
 * for them. One is a read-only DN, built by walking parent UUIDs through the cached object
 * repository. The other is the list of child UUIDs, fetched through
 * SegmentRepository.listChildren.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableSegment;
import com.galtenex.am.core.IHasAttributeDefinitions;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectInfoBean;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.SegmentTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.Rdn;

public class Segment extends BaseObject implements IEditableSegment, IHasAttributeDefinitions {

	private static final long serialVersionUID = 1L;

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.Segment;
	}
	
	/**
	 * Empty array; the map below is built from it, and both getters return these shared static
	 * instances.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] { };

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP 
		= AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}	

	/**
	 * Stored as the multi-string attribute "_timeRestrictions"; the setter writes the same name,
	 * so the two must stay in step.
	 */
	public String[] getTimeRestrictionUUIDs() {
		return getAttributeStringMultiValues("_timeRestrictions");
	}
	
	public void setTimeRestrictionUUIDs(String[] uuids) {
		setAttribute("_timeRestrictions", uuids, AttributeTO.DataType.MULTISTRING);
	}

	public String[] getLocationRestrictionUUIDs() {
		return getAttributeStringMultiValues("_locationRestrictions");
	}
	
	public void setLocationRestrictionUUIDs(String[] uuids) {
		setAttribute("_locationRestrictions", uuids, AttributeTO.DataType.MULTISTRING);
	}

	@Override
	public BaseObjectTO toBaseObjectTO() {
		BaseObjectTO bto = super.toBaseObjectTO();
		return new SegmentTO(bto);
	}

	@Override
	public ITransferObject toTO() {
		return toBaseObjectTO();
	}
	
	/**
	 * b is the output bean being filled; template only decides which extra derived fields are
	 * added after the superclass has copied the normal ones.
	 */
	public void setBaseObjectInfo(BaseObjectInfoBean b, BaseObjectInfoBean template) {
		super.setBaseObjectInfo(b, template);
		
		IServerContext cx = J2seServerContext.getInstance();
		
		// DN is sent to client but is readonly, thus can't send it in normal setter/getter flow
		// Here we manually fill it if template has dn set
		if (isInSystemStore() && template != null && template.dn != null) {
			try {
				// Rdn escapes special characters in the id. For example, a segment "sales" under
				// "emea" under "root" yields "ou=sales,ou=emea,ou=root".
				Rdn rdn = new Rdn("ou", getId());
				StringBuffer dn = new StringBuffer(rdn.toString());
				
				String parent = getParentUUID();
	
				// The walk stops when a segment has no parent UUID, or when the parent is not in
				// the cache; in that case the DN ends at the last segment found.
				while (parent != null) {
					ISegment seg = (ISegment)cx.getCachedObjectRepository().getObjectByUUID(parent);
					if (seg != null) {
						dn.append(",");
						rdn = new Rdn("ou", seg.getId());
						dn.append(rdn.toString());
						parent = seg.getParentUUID();
					} else {
						// Parent not found, stop walking up the hierarchy
						break;
					}
				}
		
				b.dn = dn.toString();
			} catch (InvalidNameException e) {
				// A malformed RDN is wrapped as an unchecked exception.
				throw new SystemException.JavaRuntimeException("Invalid rdn", e);
			}
		}

		// The child is sent to client but not needed in saving operation, thus can't send it in normal setter/getter flow
		// Here we manually fill it if template has the key childUUIDs set
		if (template != null && template.attributes != null && template.attributes.get("childUUIDs") != null) {
			// listChildren runs under the server session, not the caller's. It throws
			// ObjectNotFound if this segment's own UUID cannot be found.
			SegmentRepository sr = new SegmentRepository(cx);
			
			Collection<ISegment> segs = sr.listChildren(cx.getServerSession(), getUUID(), null, null);
			
			int i = 0;
			// The array is sized from the collection, and its order follows the collection's
			// iteration order.
			String[] uuids = new String[segs.size()];
			for (ISegment seg : segs) {
				uuids[i ++] = seg.getUUID();
			}
			
			// Create the attribute map on demand so the put below has somewhere to store the
			// value.
			if (b.attributes == null)
				b.attributes = new HashMap<String, Serializable>();
			
			b.attributes.put("childUUIDs", uuids);
		}
	}
}
