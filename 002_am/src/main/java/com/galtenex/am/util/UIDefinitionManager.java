/*
 * A single shared instance reads UI panel definitions through one UIDefinitionsReader over
 * "field-definitions.xml" and answers lookups by object class: default attribute fields, all
 * panels, one panel, and a name-to-label map of fields. Every public lookup uses the same error
 * handling: any Throwable is logged, BaseException and BaseRuntimeException are rethrown
 * unchanged, and anything else is wrapped in a new BaseException. getInstance creates the instance
 * lazily under a class-wide lock, and the private constructor leaves that as the only way to
 * obtain one.
 */
package com.galtenex.am.util;

import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.ui.AttributesTabDefinition;
import com.galtenex.am.dto.ui.EntryDefinition;
import com.galtenex.am.dto.ui.FieldDefinition;
import com.galtenex.am.dto.ui.HandlerPanelDefinition;
import com.galtenex.am.dto.ui.InfoDefinition;
import com.galtenex.am.dto.ui.PanelDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Manager to get the UI definitions for various {@link BaseObjectTO} instances.
 */
public class UIDefinitionManager {

	static Logger logger = Logger.getLogger(UIDefinitionManager.class);

	/**
	 * Created once per instance, which with the singleton means one reader shared by all callers.
	 */
	private UIDefinitionsReader uidefs = new UIDefinitionsReader("field-definitions.xml");
	/**
	 * The lock is the Class object itself, the same monitor any static synchronized method of this
	 * class would use.
	 */
	private final static Object classLock = UIDefinitionManager.class;
	private static UIDefinitionManager uIDefinitionManager;
	
	private UIDefinitionManager() {
	}

	/**
	 * Get the one and only instance of UIDefinitionManager.
	 * 
	 * @return The UIDefinitionManager instance.
	 */
	public static UIDefinitionManager getInstance() {

		// Both the null check and the assignment happen inside the lock, so concurrent first calls
		// create only one instance.
		synchronized (classLock) {
			if (uIDefinitionManager == null) {
				logger.debug("Initializing UIDefinitionManager");
				uIDefinitionManager = new UIDefinitionManager();
			}

			return uIDefinitionManager;
		}
	}
	/**
	 * Get the list of default fields to display.
	 * 
	 * @param baseObject
	 *            The parameter contains the attributes and attribute values.
	 * @return The {@link EntryDefinition} objects.
	 * @throws BaseException
	 *             Any exceptions retrieving the field definitions.
	 */
	public List<EntryDefinition> getDefaultAttributeFields(
			BaseObjectTO baseObject) throws BaseException, BaseRuntimeException {

		try {
			Preconditions.ensureParametersNotNull(baseObject);

			// With no panel for the object's class the method falls through to an empty list.
			PanelDefinition panel = uidefs.getPanelDefinition(baseObject.getObjectClass());
			if (panel != null) {

				// Tabs are selected by the object's handler class and attribute template id, and
				// only the first tab's definitions are returned.
				List<AttributesTabDefinition> tabs = panel.getAttributesTabDefinitions(
						baseObject.getHandlerClass(), baseObject.getAttrTemplateId());
				if (tabs.size() > 0)
					return tabs.get(0).getDefinitions();
			}
			// A fresh mutable list is returned each time, so callers cannot alter shared state
			// through it.
			return new ArrayList<EntryDefinition>(0);
		} catch (Throwable e) {
			// Errors such as NoClassDefFoundError are caught here too and end up wrapped in
			// BaseException.
			logger.error("Exception in getUIDefinitions baseobject=" + baseObject + ", msg="
					+ e.getMessage(), e);
			if (e instanceof BaseException)
				throw (BaseException) e;
			if (e instanceof BaseRuntimeException)
				throw (BaseRuntimeException) e;
			throw new BaseException(e.getMessage(), e);
		}
	}
	/**
	 * Get all of the panel definitions.
	 * 
	 * @return The map of object class names to the panel definitions.
	 * @throws BaseException
	 *             Any exceptions retrieving the field definitions.
	 */

	public Map<String, PanelDefinition> getPanelDefinitions()
			throws BaseException, BaseRuntimeException {

		try {
			return uidefs.getPanelDefinitions();
		} catch (Throwable e) {
			logger.error("Exception in getPanelDefinitions, msg=" + e.getMessage(), e);
			if (e instanceof BaseException)
				throw (BaseException) e;
			if (e instanceof BaseRuntimeException)
				throw (BaseRuntimeException) e;
			throw new BaseException(e.getMessage(), e);
		}
	}
	/**
	 * Get the panel definition for a specific object class.
	 * 
	 * @param objectClass
	 *            The object class to look up.
	 * @return The {@link PanelDefinition} for the object class.
	 * @throws BaseException
	 *             Any exceptions retrieving the field definitions.
	 */

	public PanelDefinition getPanelDefinition(EnumConstant.ObjectClass objectClass) throws BaseException,
			BaseRuntimeException {
		try {
			Preconditions.ensureParametersNotNull(objectClass);

			return uidefs.getPanelDefinition(objectClass);
		} catch (Throwable e) {
			logger.error("Exception in getPanelDefinition objectClass=" + objectClass + ", msg="
					+ e.getMessage(), e);
			if (e instanceof BaseException)
				throw (BaseException) e;
			if (e instanceof BaseRuntimeException)
				throw (BaseRuntimeException) e;
			throw new BaseException(e.getMessage(), e);
		}
	}

	public Map<String,String> getFieldLabelsByObjecClass(String objectClass) throws BaseException,
			BaseRuntimeException {
		try {
			Preconditions.ensureParametersNotNull(objectClass);
			// An object class name that is not an ObjectClass constant makes valueOf throw
			// IllegalArgumentException, which the catch below wraps in BaseException.
			PanelDefinition panelDef = uidefs.getPanelDefinition(EnumConstant.ObjectClass.valueOf(objectClass));
			String name = null;
			String lbl = null;
			FieldDefinition f = null;
			// Filled in three passes, attribute tabs, then info definitions, then handler tabs,
			// and a later put replaces an earlier label for the same field name.
			Map<String,String> fieldNameLabelMap = new HashMap<String, String>();
			if(panelDef!= null)
			{
				List<AttributesTabDefinition> attrTabs = (panelDef != null)? panelDef.getAttributesTabs() : new ArrayList<AttributesTabDefinition>();
				if(attrTabs != null && attrTabs.size()>0)
				{
					for(AttributesTabDefinition a : attrTabs)
					{
						for(EntryDefinition e : a.getDefinitions())
						{
							// Only FieldDefinition entries contribute; other EntryDefinition kinds
							// are ignored.
							if(e instanceof FieldDefinition)
							{
								f = (FieldDefinition)e;
								name = f.getName();
								lbl = f.getLabel();
								fieldNameLabelMap.put(name, lbl);
							}
						}
					}
				}
				List<InfoDefinition> infos = panelDef.getInfoDefinitions();
				if(infos != null && infos.size()>0)
				{
					for(InfoDefinition i : infos)
					{
						// Info definitions without a name are skipped, whereas field definitions
						// are added even with a null name.
						if(i.getName() != null) {
							fieldNameLabelMap.put(i.getName(), i.getLabel());
						}
					}
				}
				Set<String> handlers = (panelDef.getHandlerNames()!=null)? panelDef.getHandlerNames() : null;
				// A null handler set yields an empty array, so the loop runs zero times; toArray
				// iterates over a copy of the names.
				for(String handlerName : (handlers != null)? handlers.toArray(new String[0]) : new String[0])
				{
					if(handlerName!= null)
					{
						HandlerPanelDefinition hpDef = panelDef.getHandlerPanelDefinition(handlerName);
						Map<String, AttributesTabDefinition> ats = (hpDef!= null)? hpDef.getAttributesTabDefinitions(): new HashMap<String, AttributesTabDefinition>();
						if(ats != null && ats.size()>0)
						{
							// The order of handler tabs follows the iteration order of the
							// returned map, which matters only when two tabs label the same field
							// differently.
							for(AttributesTabDefinition a : ats.values())
							{
								for(EntryDefinition e : a.getDefinitions())
								{
									if(e instanceof FieldDefinition)
									{
										f = (FieldDefinition)e;
										name = f.getName();
										lbl = f.getLabel();
										fieldNameLabelMap.put(name, lbl);
									}
								}
							}
						}
					}
				}
			}
			

			// An empty map is returned when the object class has no panel definition.
			return fieldNameLabelMap;
		} catch (Throwable e) {
			logger.error("Exception in getPanelDefinition objectClass=" + objectClass + ", msg="
					+ e.getMessage(), e);
			if (e instanceof BaseException)
				throw (BaseException) e;
			if (e instanceof BaseRuntimeException)
				throw (BaseRuntimeException) e;
			throw new BaseException(e.getMessage(), e);
		}
	}
}
