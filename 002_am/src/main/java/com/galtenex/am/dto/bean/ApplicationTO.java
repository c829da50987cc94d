package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.server.soap.dto.SoapMap;
import com.galtenex.am.server.soap.util.MapXmlAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Bulk data structure for application data: methods, resources, local roles and permissions.
 */
public class ApplicationTO extends BaseObjectTO {
	private static final long serialVersionUID = 1L;
	
	// Counter used to assign UUIDs unique within the application data
	private int local_id_counter = 1;	
	/**
	 * The counter must stay above every numeric UUID already in use. Otherwise the add methods
	 * throw when they generate a UUID.
	 */
	public void setLocalIdCounter(int localIdCounter) {
		this.local_id_counter = localIdCounter;
	}
	
	public int getLocalIdCounter() {
		return this.local_id_counter;
	}
	
	@XmlElement
	@Property(type=ArrayList.class, entryType=BaseObjectTO.class)
	private ArrayList<BaseObjectTO> methods = new ArrayList<BaseObjectTO>();
	
	@XmlElement
	@Property(type=ArrayList.class, entryType=BaseObjectTO.class)
	private ArrayList<BaseObjectTO> resources = new ArrayList<BaseObjectTO>();
	
	@XmlElement
	@Property(type=ArrayList.class, entryType=BaseObjectTO.class)
	private ArrayList<BaseObjectTO> localRoles = new ArrayList<BaseObjectTO>();

	public ApplicationTO(BaseObjectTO bto) {
		super(bto);
	}
	
	public ApplicationTO() {}

	public ArrayList<BaseObjectTO> getMethods() {
		return methods;
	}
	
	public void setMethods(ArrayList<BaseObjectTO> methods) {
		this.methods = methods;
	}
	
	public ArrayList<BaseObjectTO> getResources() {
		return resources;
	}
	
	public void setResources(ArrayList<BaseObjectTO> resources) {
		this.resources = resources;
	}	
	
	/**
	 * Add a new resource with an unique id under the parent object
	 * @throws SystemException.JavaRuntimeException if an object with the id already exists.
	 */
	public BaseObjectTO addResource(String id) {
		// Ids must be unique among resources. The check is run before the counter moves.
		if (getResourceById(id) != null) {
			throw new SystemException.JavaRuntimeException("Object already exists with id " + id);
		}
		
		BaseObjectTO o = new BaseObjectTO();
		
		// Requires UUIID that is unique within application data
		String uuid = String.valueOf(local_id_counter);
		++local_id_counter;
		// Only resources are checked for a clash. One counter serves methods, resources and roles,
		// so UUIDs stay distinct across all three only while every add goes through it.
		if (getResourceByUUID(uuid) != null){
			throw new SystemException.JavaRuntimeException("Unable to generate unique 4 bytes uuid for id " + id);
		}
		
		o.setUUID(uuid);
		o.setObjectClass(EnumConstant.ObjectClass.Resource);
		o.setId(id);
		
		getResources().add(o);
		return o;
	}
	
	/** Find object in app bean */
	public BaseObjectTO getResourceById(String id) {
		return UUIDUtil.getByIdClass(resources, id, EnumConstant.ObjectClass.Resource);
	}
	
	public BaseObjectTO getResourceByUUID(String uuid){
		return UUIDUtil.getByUUID(resources, uuid);
	}
	
	/**
	 * Add a new method with an unique id under the parent object App
	 * @throws SystemException.JavaRuntimeException if a method with the id already exists.
	 */
	public BaseObjectTO addMethod(String id) {
		if (getMethodById(id) != null) {
			throw new SystemException.JavaRuntimeException("Method already exists id " + id);
		}
		
		BaseObjectTO o = new BaseObjectTO();
		o.setObjectClass(EnumConstant.ObjectClass.Method);
		
		// Requires UUIID that is unique within application data
		String uuid = String.valueOf(local_id_counter);
		++local_id_counter;
		if (getMethodByUUID(uuid) != null){
			throw new SystemException.JavaRuntimeException("Unable to generate unique uuid for id " + id);
		}
		
		o.setUUID(uuid);
		
		o.setId(id);
		getMethods().add(o);
		return o;
	}
	
	/** Find object in app bean */
	public BaseObjectTO getMethodById(String id) {
		return UUIDUtil.getByIdClass(getMethods(), id, EnumConstant.ObjectClass.Method);
	}
	

	/** Find object in app bean */
	public BaseObjectTO getMethodByUUID(String uuid)
	{
		return UUIDUtil.getByUUID(getMethods(), uuid);
	}
	
	/**
	 * Add a new role with an unique id under the parent object App
	 * @throws SystemException.JavaRuntimeException if a role with the id already exists.
	 */
	public BaseObjectTO addLocalRole(String id) {
		if (getLocalRoleById(id) != null) {
			throw new SystemException.JavaRuntimeException("Role already exists id " + id);
		}
		
		BaseObjectTO o = new BaseObjectTO();
		
		// Requires UUIID that is unique within application data
		String uuid = String.valueOf(local_id_counter);
		++local_id_counter;
		if (getLocalRoleByUUID(uuid) != null)
		{
			throw new SystemException.JavaRuntimeException("Unable to generate unique role uuid for id " + id);
		}

		o.setUUID(uuid);

		o.setObjectClass(EnumConstant.ObjectClass.ApplicationRole);
		o.setId(id);
		
		getLocalRoles().add(o);
		return o;
	}
	
	/** Find object in role bean by id */
	public BaseObjectTO getLocalRoleById(String id) {
		return UUIDUtil.getByIdClass(this.getLocalRoles(), id, EnumConstant.ObjectClass.ApplicationRole);
	}	
	
	/** Find object in role bean by uuid */
	public BaseObjectTO getLocalRoleByUUID(String uuid) {
		return UUIDUtil.getByUUID(this.getLocalRoles(), uuid);
	}
	
	/**
	 * Informal struct to hold permission data
	 */
	public static class PermissionTO implements ITransferObject {
		private static final long serialVersionUID = 1L;

		/**
		 * The sets are declared as collections, but each permission here is keyed by exactly one
		 * resource UUID and one method UUID.
		 */
		@XmlElement
		@Property(entryType=String.class)
		public HashSet<String> roleUUIDs = new HashSet<String>();
		
		@XmlElement
		@Property(entryType=String.class)
		public HashSet<String> resources = new HashSet<String>();

		@XmlElement
		@Property(entryType=String.class)
		public HashSet<String> methods = new HashSet<String>();

		@XmlAttribute
		@Property
		public int authenticationLevel = 1;  // Initialized to min value
		
		@XmlElement
		@Property(entryType=String.class)
		public ArrayList<String> restrictions = new ArrayList<String>();

		@XmlAttribute
		@Property
		public String paramRestriction;
		
		@XmlElement
		@Property(entryType=String.class)
		public ArrayList<String> responses = new ArrayList<String>();
		
		@XmlElement
		@XmlJavaTypeAdapter(type=SoapMap.class, value=MapXmlAdapter.class)
		@Property(type=HashMap.class, entryType=String.class)
		public HashMap<String, String> attributes = new HashMap<String, String>();
		
		@XmlAttribute
		@Property
		public EnumConstant.AuditFlag auditFlag = EnumConstant.AuditFlag.Always;

		@XmlElement
		@Property(entryType=String.class)
		public ArrayList<String> specificLoginModules = new ArrayList<String>();
	}

	/**
	 * Get permission record related to resource, method or null 
	 */
	public PermissionTO getPermission(BaseObjectTO resource, BaseObjectTO method) {
		// Matches on UUIDs, so both arguments must already carry UUIDs, as the add methods give
		// them.
		return getPermission(resource.getUUID(), method.getUUID());
	}
	
	public PermissionTO getPermission(String resourceUUID, String methodUUID) {
		// Only the first element of each set is compared. A permission with an empty resources or
		// methods set matches nothing.
		for (PermissionTO p : permissions) {
			if (!p.resources.isEmpty() && !p.methods.isEmpty() && p.resources.iterator().next().equals(resourceUUID)
				&& p.methods.iterator().next().equals(methodUUID) )
			{
				return p;
			}
		}		
		
		return null;
	}
	
	/**
	 * Gives null if either id is unknown, not just when no permission exists.
	 */
	public PermissionTO getPermissionById(String resourceId, String methodId) {
		
		BaseObjectTO resource = getResourceById(resourceId);
		BaseObjectTO method = getMethodById(methodId);
		if (resource != null && method != null) {
			return getPermission(resource, method);
		}
		return null;
	}
	
	/**
	 * Add new permission. Related resource, method MUST already exist in the structure
	 * @throws SystemException.JavaRuntimeException if the permission already exists.
	 */
	public PermissionTO addPermission(BaseObjectTO resource, BaseObjectTO method) {
		// Only one permission is allowed per resource and method pair. Neither object is checked
		// against this application's lists.
		if (getPermission(resource, method) != null) {
			throw new SystemException.JavaRuntimeException("Permission already exists for resource=" + resource.getId() + " method=" + method.getId());
		}
		
		PermissionTO p = new PermissionTO();
		p.resources.add(resource.getUUID());
		p.methods.add(method.getUUID());
		
		permissions.add(p);
		return p;
	}
	
	@XmlElement
	@Property(entryType=PermissionTO.class)
	private ArrayList<PermissionTO> permissions = new ArrayList<PermissionTO>();
	
	public ArrayList<PermissionTO> getPermissions()
	{
		return permissions;
	}
	
	public void setPermissions(ArrayList<PermissionTO> permissions)
	{
		this.permissions = permissions;
	}
	
	public ArrayList<BaseObjectTO> getLocalRoles()
	{
		return localRoles;
	}
	
	public void setLocalRoles(ArrayList<BaseObjectTO> localRoles)
	{
		this.localRoles = localRoles;
	}
	
	/**
	 * An empty or missing handler class means BizApp. Any other value must exactly match an
	 * ApplicationType name, or valueOf throws.
	 */
	public EnumConstant.ApplicationType getApplicationType() {
		String v = getHandlerClass();
		if (v == null || v.length() == 0) {
			return EnumConstant.ApplicationType.BizApp;
		}
		else {
			return EnumConstant.ApplicationType.valueOf(v);
		}
	}
}
