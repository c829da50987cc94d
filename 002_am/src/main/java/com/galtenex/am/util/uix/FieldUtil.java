/*
 * Turns attribute values and privilege records into BraceURN objects, and turns URN attributes
 * back into object attributes. toAttrURN picks an attribute's data type, writes its value in that
 * type's string form and encrypts it when the attribute is marked encrypted; setAttrFromUrn does
 * the reverse steps in the reverse order. toPermission, toAdmPriv and toAppPriv turn UUID lists
 * into ids through retrieveObjects. Each of these calls keeps one map shared by all its
 * retrieveObjects calls, so a UUID is looked up at most once per conversion. Encryption and debug
 * output depend on the CSV line context passed in.
 */
package com.galtenex.am.util.uix;

import com.galtenex.am.core.IAttribute;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.accmgmt.Application;
import com.galtenex.am.core.accmgmt.UserApplication;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.ApplicationTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.DynamicRole;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.PrivilegeTO;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.dto.util.BraceURN;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldUtil {

	static public class Urn
	{
		/**
		 * The store ids come from UUIDUtil on the object's UUID and its parent UUID. Segment
		 * fields are filled only for a non-empty parent UUID, and the segment id is set only if
		 * the parent object can be loaded.
		 */
		static BraceURN.Identity toIdentityURN(IBaseObject o)
		{
			BraceURN.Identity iden = new BraceURN.Identity();
			iden.setId(o.getId());
			iden.setObjectClass(o.getObjectClass().name());
			iden.setStoreId(UUIDUtil.getUserStoreId(o.getUUID()));
			iden.setUUID(o.getUUID());
			if (o.getParentUUID()!=null && o.getParentUUID().length()>0)
			{
				iden.setSegmentUUID(o.getParentUUID());
				iden.setSegmentStoreId(UUIDUtil.getUserStoreId(o.getParentUUID()));
				IBaseObject seg = QueryUtil.getObject(o.getParentUUID(), false);
				if (seg != null)
					iden.setSegmentId(seg.getId());
			}
			return iden;
		}
		/*
		 * Sample URN json:
			 	"urnattr" : {
					"name" : "attr344",
					"dataType" : "INTEGER",
					"value" : "42"
				}

			 	"urnattr" : {
					"name" : "attr344",
					"dataType" : "MULTISTRING",
					"values" : ["aaa", "bbb", "ccc"]
				}
		 */
		static BraceURN.Attr toAttrURN(CsvLineProcessor.Context c, IBaseObject bo, String attrName)
		{
			// The live attribute's type wins over the definition's. If neither gives a type, dt
			// stays null, the URN carries no data type, and the value falls through to the plain
			// string branch below.
			DataType dt = null;
			IAttribute attr = ((BaseObject)bo).getAttribute(attrName);
			if (attr != null)
				dt = attr.getDataType();
			
			IAttributeDefinition def = bo.getAttributeDefinition(attrName);
			if (dt == null && def != null)
				dt = def.getDataType();
			
			BraceURN.Attr urn =  new BraceURN.Attr();
			urn.setName(attrName);
			if (dt != null)
				urn.setDataType(dt.name());

			// The value is encrypted if either the attribute or its definition is marked
			// encrypted.
			boolean isEncrypted = (attr != null && attr.isEncrypted());
			if (!isEncrypted)
				isEncrypted = (def != null && def.isEncrypted());
			
			if (isEncrypted)
				urn.setEncrypted(true);
				
			// A BASEOBJECT value is written as the referenced object's identity URN string. With
			// no referenced object the value stays unset.
			if (AttributeTO.DataType.BASEOBJECT == dt)
			{
				IBaseObject o = bo.getAttributeBaseObjectValueWithDefault(attrName);
				if (o != null)
					urn.setValue(toIdentityURN(o).toString());
			}
			else if (AttributeTO.DataType.TIMESTAMP == dt)
			{
				urn.setValue(JSONUtil.toString(bo.getAttributeDateValueWithDefault(attrName)));
			}
			else if (AttributeTO.DataType.INTEGER == dt)
			{
				urn.setValue(String.valueOf(bo.getAttributeIntegerValueWithDefault(attrName)));
			}
			else if (AttributeTO.DataType.BOOLEAN == dt)
			{
				urn.setValue(bo.getAttributeBooleanValueWithDefault(attrName) ? "true" : "false");
			}
			else if (AttributeTO.DataType.MULTISTRING == dt)
			{
				// MULTISTRING is the only branch that fills values instead of value.
				String[] ss = bo.getAttributeStringMultiValuesWithDefault(attrName);	
				urn.setValues(ss);
			}
			else
			{
				urn.setValue(bo.getAttributeStringValueWithDefault(attrName));
			}
			
			// Encryption runs after the type branch, so it is the encoded string form that gets
			// encrypted. An empty or null single value is left unencrypted.
			if (isEncrypted)
			{
				AttributeEncryptor aencr = AttributeEncryptor.getInstance(c);
				
				// single value
				{
					String v = urn.getValue();
					if (v != null && v.length() > 0)
					{
						// The debug directive only has to be present. It prints the attribute
						// name, never the value.
						if (c.directives.get("#!Debug.Attr.Encrypted") != null)
							System.err.println("encrypt name="+attrName);
						String encv = aencr.encryptString(v);
						urn.setValue(encv);
					}
				}
				// multi-value
				{
					String[] vv = urn.getValues();
					if (vv != null && vv.length > 0)
					{
						// Each element is encrypted in place, and the array is then set back on
						// the URN.
						for (int i=0; i<vv.length; i++)
						{
							if (c.directives.get("#!Debug.Attr.Encrypted") != null)
								System.err.println("encrypt name="+attrName + "."+i);
							vv[i] = aencr.encryptString(vv[i]);
						}
						urn.setValues(vv);
					}
				}
			}
			
			return urn;
		}
		
		static void setAttrFromUrn(CsvLineProcessor.Context c, BaseObject bo, BraceURN.Attr urn)
		{
			// STRING is used when the URN gives no type. An attribute definition on the target
			// object replaces the URN's type.
			DataType dt = DataType.STRING;
			if (urn.getDataType()!=null)
				dt = DataType.valueOf(urn.getDataType());
		 	String attrName = urn.getName();
			IAttributeDefinition def = bo.getAttributeDefinition(attrName);
			if (def != null)
			{
				dt = def.getDataType();
				if (dt != def.getDataType())
					throw new UpdateException.InvalidField("Attribute definition of "+attrName + " has conflict in datatypes: "+dt + " vs "+def.getDataType());
			}
			
			String value = urn.getValue();
			String[] values = urn.getValues();
				
			// Decryption happens before the type conversion, mirroring toAttrURN. Multi-values are
			// decrypted element by element in the same array.
			if (urn.isEncrypted())
			{
				AttributeEncryptor aencr = AttributeEncryptor.getInstance(c);
				if (value != null && value.length() > 0)
				{
					if (c.directives.get("#!Debug.Attr.Encrypted") != null)
						System.err.println("decrypt name="+attrName + " value="+value);
					value = aencr.decryptString(value);
				}
				for (int i=0; values!=null && i<values.length; i++)
				{
					if (c.directives.get("#!Debug.Attr.Encrypted") != null)
						System.err.println("decrypt name="+attrName + "."+i+" value="+values[i]);
					values[i] = aencr.decryptString(values[i]);
				}
			}		
		 	
			// Only the first identity parsed from the value is used; it is looked up by its id and
			// object class. A missing object throws ObjectNotFound, while an empty value sets the
			// attribute to null.
			if (AttributeTO.DataType.BASEOBJECT == dt)
			{
				IBaseObject o = null;
				if (value != null && value.length() > 0)
				{
					BraceURN.Identity[] aa = BraceURN.Identity.parseAllIdentity(value);
					o = QueryUtil.getObject(aa[0].getId(), EnumConstant.ObjectClass.valueOf(aa[0].getObjectClass()), false);
					if (o == null)
						throw new UpdateException.ObjectNotFound("Base object not found for attribute="+urn.getName() + " id="+aa[0].getId() + " objectClass="+aa[0].getObjectClass());
				}
				bo.setAttribute(attrName, o, dt);
			}
			else if (AttributeTO.DataType.TIMESTAMP == dt)
			{
				Date d = JSONUtil.toDate(value);
				bo.setAttribute(attrName, d);
			}
			else if (AttributeTO.DataType.INTEGER == dt)
			{
				// The attribute's current integer value is passed to TypeUtil.parseInt as the
				// fallback for a missing or unparseable string.
				int k = TypeUtil.parseInt(value, bo.getAttributeIntegerValueWithDefault(attrName));
				bo.setAttribute(attrName, k, dt);
			}
			else if (AttributeTO.DataType.BOOLEAN == dt)
			{
				// An empty value returns early and leaves the attribute unchanged. Otherwise only
				// "true" in any case gives true: "TRUE" sets true, "yes" or "1" set false.
				if (value == null || value.length()==0)
					return;
				boolean b = "true".equalsIgnoreCase(value);
				bo.setAttribute(attrName, b, dt);
			}
			else if (AttributeTO.DataType.MULTISTRING == dt)
			{
				bo.setAttribute(attrName, values, dt);
			}
			else if (DataType.JSON == dt) {
				// A value that org.json cannot parse is printed as a stack trace and rethrown as
				// InvalidField naming the attribute and value.
				try {
					JSONObject json = new JSONObject(value);
					bo.setAttribute(attrName, json, dt);
				} catch (JSONException e) {
					e.printStackTrace();
					throw new UpdateException.InvalidField("Failed to set json attribute "+attrName + " to "+value);
				}
			}
			else
			{
				bo.setAttribute(attrName, value, dt);
			}
			
		}

		/**
		 * Only id and UUID are copied into the URN.
		 */
		static public BraceURN.Resource toResource(BaseObjectTO resource) {
			BraceURN.Resource urn = new BraceURN.Resource();
			urn.setId(resource.getId());
			urn.setUUID(resource.getUUID());
			return urn;
		}

		static public BraceURN.Method toMethod(BaseObjectTO method) {
			BraceURN.Method urn = new BraceURN.Method();
			urn.setId(method.getId());
			urn.setUUID(method.getUUID());
			return urn;
		}

		/**
		 * Only the first resource and first method UUID are resolved, and an unknown UUID leaves
		 * its id unset. Restrictions, responses and login modules are turned into ids through
		 * retrieveObjects. Roles are tried in three steps, each only while no role id has been
		 * found yet: as an application-local role (app id set), then as a global object (app id
		 * null), then as a DynamicRole.
		 */
		static public BraceURN.Permission toPermission(Application app, ApplicationTO.PermissionTO p)
		{
			Logger logger = Logger.getLogger(BraceURN.Permission.class);
			
			BraceURN.Permission u = new BraceURN.Permission();
			u.setAuditFlag(p.auditFlag.name());
			u.setAuthnLevel(p.authenticationLevel);
			u.setParamRestriction(p.paramRestriction);
			
			// FIXME collect all uuids in p.resources and p.methods ALSO!
			
			// An empty resources or methods set leaves its id unset.
			BaseObjectTO bo = p.resources.isEmpty() ? null : app.getResourceByUUID(p.resources.iterator().next());
			if (bo != null)
				u.setResourceId(bo.getId());
			
			bo = p.methods.isEmpty() ? null : app.getMethodByUUID(p.methods.iterator().next());
			if (bo != null)
				u.setMethodId(bo.getId());

			// One map serves all three lookups, so a UUID that appears in several lists is queried
			// once.
			HashMap<String, IBaseObject> map = new HashMap<String, IBaseObject>();
			I_IdCollector id_resp = new I_IdCollector();
			I_IdCollector id_loginmods = new I_IdCollector();
			I_IdCollector id_restr = new I_IdCollector();
			
			retrieveObjects(map, p.restrictions, id_restr);
			retrieveObjects(map, p.responses, id_resp);
			retrieveObjects(map, p.specificLoginModules, id_loginmods);
			
			ArrayList<BraceURN.Role> list = new ArrayList<BraceURN.Role>();
			for (String uuid2 : p.roleUUIDs)
			{
				BraceURN.Role u2 = new BraceURN.Role();
				BaseObjectTO r = app.getLocalRoleByUUID(uuid2);
				if (r != null)
				{
					u2.setRoleId(r.getId());
					u2.setAppId(app.getId());
				}
				else
				{
					IBaseObject o = QueryUtil.getObject(uuid2, false);
					if (o != null)
					{
						u2.setAppId(null);
						u2.setRoleId(o.getId());
					}
				}
				if (u2.getRoleId() == null)
				{
					DynamicRole dr = DynamicRole.valueOf(uuid2);
					if (dr != null)
					{
						u2.setAppId(null);
						u2.setRoleId(dr.getId());
					}
				}
				// Roles that none of the three steps resolve are dropped with a warning, so the
				// roles array can be shorter than roleUUIDs.
				if (u2.getRoleId() != null)
					list.add(u2);
				else
					logger.warn("Unable to resolve role: "+uuid2);
			}
			u.setRoles(list.toArray(new BraceURN.Role[list.size()]));
			
			u.setResponseIds(id_resp.getIds());
			u.setSpecificLoginModuleIds(id_loginmods.getIds());
			
			// Restriction UUIDs that do not load are skipped by retrieveObjects, which makes the
			// object list shorter than p.restrictions; the message below reports that mismatch.
			List<IBaseObject> restrs = id_restr.getObjects();
			if (p.restrictions.size() > restrs.size())
			{
				System.err.println("Why p.restricts="+p.restrictions.size()+" "+p.restrictions+" but objs="+restrs.size());
			}
			// Restrictions are carried as full identity URNs, not bare ids, in the order they were
			// found.
			BraceURN.Identity[] restrUrns = new BraceURN.Identity[restrs.size()];
			for (int i=0; i<restrUrns.length; i++)
			{
				restrUrns[i] = Urn.toIdentityURN(restrs.get(i));
			}
			u.setRestrictions(restrUrns);
			return u;
		}

		/**
		 * The role id comes straight from the privilege's role. Segment, user group and token
		 * group ids are gathered by the callbacks in input order, and UUIDs that cannot be loaded
		 * are left out.
		 */
		static public BraceURN.AdminPrivilege toAdmPriv(IPrincipal.IPrivilege p)
		{
			BraceURN.AdminPrivilege u = new BraceURN.AdminPrivilege();
			u.setDelegationType(p.getDelegationType());
			u.setStartTime(JSONUtil.toString(p.getStartTime()));
			u.setEndTime(JSONUtil.toString(p.getEndTime()));

			u.setRoleId(p.getRole().getId());
			u.setWorkflowId(p.getWorkflowId());
			
			HashMap<String, IBaseObject> objs = new HashMap<String, IBaseObject>();
			final ArrayList<String> segIds = new ArrayList<String>();
			final ArrayList<String> ugIds = new ArrayList<String>();
			final ArrayList<String> tgIds = new ArrayList<String>();
			
			I_BaseObjectFound iSegIds = new I_BaseObjectFound() {
				@Override
				public void onFound(IBaseObject o) {
					segIds.add(o.getId());
				}
			};
			I_BaseObjectFound iUgIds = new I_BaseObjectFound() {
				@Override
				public void onFound(IBaseObject o) {
					ugIds.add(o.getId());
				}
			};
			I_BaseObjectFound iTgIds = new I_BaseObjectFound() {
				@Override
				public void onFound(IBaseObject o) {
					tgIds.add(o.getId());
				}
			};
			
			retrieveObjects(objs, p.getSegmentUUIDs(),   iSegIds);
			retrieveObjects(objs, p.getUserGroupUUIDs(), iUgIds);
			retrieveObjects(objs, p.getTokenGroupUUIDs(), iTgIds);
			
			u.setSegmentIds(segIds.toArray(new String[segIds.size()]));
			u.setUserGroupIds(ugIds.toArray(new String[ugIds.size()]));
			u.setTokenGroupIds(tgIds.toArray(new String[tgIds.size()]));
			
			return u;
		}

		public static BraceURN.AppPrivilege toAppPriv(PrivilegeTO p)
		{
			BraceURN.AppPrivilege u = new BraceURN.AppPrivilege();
			u.setDelegationType(p.getDelegationType());
			u.setStartTime(JSONUtil.toString(p.getStartTime()));
			u.setEndTime(JSONUtil.toString(p.getEndTime()));
			
			// Without an application UUID the role is looked up as a global object. Otherwise it
			// is looked up among the application's local roles. If any of these lookups fails, the
			// early return gives a URN holding only delegation type and times.
			if (p.getApplicationUUID() == null)
			{
				IBaseObject roleGlobal = QueryUtil.getObject(p.getRoleUUID(), false);
				if (roleGlobal == null)
					return u;
				u.setRoleId(roleGlobal.getId());
			}
			else
			{
				// The cast assumes that the complete object for an application UUID is a
				// UserApplication.
				UserApplication app = (UserApplication)QueryUtil.getCompleteObject(p.getApplicationUUID());
				if (app == null)
					return u;
				u.setAppId(app.getId());
				
				BaseObjectTO roleLocal = app.getLocalRoleByUUID(p.getRoleUUID()); 
				if (roleLocal == null)
					return u;
				u.setRoleId(roleLocal.getId());
			}
			
			u.setWorkflowId(p.getWorkflowId());
			
			HashMap<String, IBaseObject> objs = new HashMap<String, IBaseObject>();
			final ArrayList<String> segIds = new ArrayList<String>();
			final ArrayList<String> ugIds = new ArrayList<String>();
			final ArrayList<String> tgIds = new ArrayList<String>();
			
			I_BaseObjectFound iSegIds = new I_BaseObjectFound() {
				@Override
				public void onFound(IBaseObject o) {
					segIds.add(o.getId());
				}
			};
			I_BaseObjectFound iUgIds = new I_BaseObjectFound() {
				@Override
				public void onFound(IBaseObject o) {
					ugIds.add(o.getId());
				}
			};
			I_BaseObjectFound iTgIds = new I_BaseObjectFound() {
				@Override
				public void onFound(IBaseObject o) {
					tgIds.add(o.getId());
				}
			};
			
			retrieveObjects(objs, p.getSegmentUUIDs(),   iSegIds);
			retrieveObjects(objs, p.getUserGroupUUIDs(), iUgIds);
			retrieveObjects(objs, p.getTokenGroupUUIDs(), iTgIds);
			
			u.setSegmentIds(segIds.toArray(new String[segIds.size()]));
			u.setUserGroupIds(ugIds.toArray(new String[ugIds.size()]));
			u.setTokenGroupIds(tgIds.toArray(new String[tgIds.size()]));
			
			return u;
		}

		/**
		 * Records each found object's id and the object itself in the same order, so getIds and
		 * getObjects line up by index. clear empties only the id list, and getObjects returns the
		 * internal list itself.
		 */
		static class I_IdCollector implements I_BaseObjectFound
		{
			private ArrayList<String> ids = new ArrayList<String>();
			private ArrayList<IBaseObject> objs = new ArrayList<IBaseObject>();

			@Override
			public void onFound(IBaseObject o) {
				ids.add(o.getId());
				objs.add(o);
			}
			void clear(){
				ids.clear();
			}
			String[] getIds() {
				return ids.toArray(new String[ids.size()]);
			}
			List<IBaseObject> getObjects() {
				return objs;
			}
		}

		/**
		 * Callback that retrieveObjects calls once for each UUID that resolves to an object.
		 */
		private static interface I_BaseObjectFound
		{
			void onFound(IBaseObject o);
		}

		/*
		 * For an input collection of uuids, retrieve their objects and put them in the mapToUpdate.
		 * If a match is already in the mapToUpdate, then don't go to DB.
		 */
		private static void retrieveObjects(HashMap<String, IBaseObject> mapToUpdate, Collection<String> uuids, I_BaseObjectFound ibof)
		{
			// A UUID already in the map is reported from the cache without a query. A miss is
			// queried and cached only when found, so unknown UUIDs are skipped silently and
			// queried again on each later call. A UUID listed twice is reported twice, and ibof
			// may be null.
			for (String uuid : uuids)
			{
				IBaseObject o = mapToUpdate.get(uuid);
				if (o != null)
				{
					if (ibof != null)
						ibof.onFound(o);
					continue;
				}
				
				o = QueryUtil.getObject(uuid, false);
				if (o != null)
				{
					mapToUpdate.put(uuid, o);
					if (ibof != null)
						ibof.onFound(o);
				}
			}
		}

	}
}
