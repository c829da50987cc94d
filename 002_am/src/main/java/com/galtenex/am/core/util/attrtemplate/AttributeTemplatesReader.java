/*
 * Loads attribute-template XML files into AttributeTemplates trees and turns them into runtime
 * attribute templates. loadListedFiles reads a numbered file list from system properties, loads
 * each file with load, and merges the files in order. createAttributeTemplates then walks class,
 * template and attribute elements and builds one PersistentAttributeTemplate per template from
 * AttributeDefinition objects. A bad file, class or template is logged and skipped, while a bad
 * attribute throws and so drops its whole template.
 */
package com.galtenex.am.core.util.attrtemplate;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IAttributeTemplate;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.PersistentAttributeTemplate;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.ui.JoinAction;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.SAXObjectTransformer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AttributeTemplatesReader {
 
	private static Logger log = LogManager.getLogger(AttributeTemplatesReader.class);

	 
	public static AttributeTemplates load(String filename) {
		
		// A null or empty name falls back to the default file name. The schema name passed on is
		// built from the root element name, giving attribute-templates.xsd.
		if (TypeUtil.stringEmpty(filename, true)) {
			filename = "attribute-templates.xml";
		}
		
		 return SAXObjectTransformer.load(filename, new AttributeTemplates(), AttributeTemplates.factory, 
				 new String[] {AttributeTemplates.EL_NAME + ".xsd"});
	}
	
		
	@SuppressWarnings("unchecked")
	private static AttributeDefinition createAttributeDefinition(AttributeDef attrDef) { 
		AttributeDefinition result = new AttributeDefinition(attrDef.getName(), attrDef.getDataType(), 
				attrDef.isEncrypted() ? AttributeTO.EncryptionFlag.YES : AttributeTO.EncryptionFlag.NO,
				attrDef.isRequired());
		result.setCeiling(attrDef.getCeiling());
		result.setFloor(attrDef.getFloor());
		result.setChangeEntryAuditFlag(attrDef.isAuditChangeLog());
		result.setObjectValue(attrDef.getDefaultValue());
		
		String enumName = attrDef.getEnumClassName();
		String[] stringChoiceList = attrDef.getStringChoiceList();		
		EnumConstant.ObjectClass objectClassChoiceList = attrDef.getObjectClassForChoiceList();
		
		// Choice sources are tried in a fixed order: an enum class first, then a non-empty string
		// list, then an object-class list. An attribute that carries several of these uses only
		// the first one found.
		if (enumName != null) {			
			try {
				// The enum's constants are read by calling its static values() method
				// reflectively. Any failure in this block, including a class that is not an enum,
				// is rethrown as one runtime exception naming the class.
				Class<?> cls = Class.forName(enumName);
				if (!cls.isEnum()) {
					throw new SystemException.JavaRuntimeException("Class is not an enum");
				}
				Method method = cls.getMethod("values", (Class[])null);
				if (method == null) {
					throw new SystemException.JavaRuntimeException("Method values() cannot be found");
				}
				Enum<?>[] enums = (Enum<?>[]) method.invoke(null, (Object[])null);
				result.setChoiceList(enums);
			} catch (Exception e) {
				throw new SystemException.JavaRuntimeException("Failed to get the enum values" 
						+ ", enumClassName=" + enumName, e);
			}
		} else if (stringChoiceList != null && stringChoiceList.length > 0) {
			result.setChoiceList(stringChoiceList);
		} else if (objectClassChoiceList != null) {
			result.setObjectClassChoiceList(objectClassChoiceList);
			
			String[] handlerClassNames = attrDef.getHandlerClassNames();
			
			if (handlerClassNames != null) {
				List<Class<?>> handlers = new ArrayList<Class<?>>();
				// Every handler class must load. One name that cannot be loaded throws, and that
				// drops the whole template in the caller.
				for (String className : handlerClassNames) {
					try {			
						handlers.add(Class.forName(className));					
					} catch (Exception e) {
						throw new SystemException.JavaRuntimeException(
								"The specified handler class cannot be found"
								+ ", class=" + className, e);
					}
				}	
				result.setHandlerClassChoiceList(handlers.toArray(
						new Class[handlers.size()]));
			}
		}
		return result;
	}

 	
	private static PersistentAttributeTemplate createAttributeTemplate(
			TemplateDef def, EnumConstant.ObjectClass objectClass) {
		List<IAttributeDefinition> attrDefs = new ArrayList<IAttributeDefinition>();
		for (AttributeDef i: def.getAttributeDefs()) {
			attrDefs.add(createAttributeDefinition(i));			
		}
   
  		return new PersistentAttributeTemplate(def.getName(), objectClass, def.getLabel(), 
  				attrDefs.toArray(new IAttributeDefinition[attrDefs.size()]));
	}
	
	
	public static List<IAttributeTemplate> createAttributeTemplates(
			AttributeTemplates def) {
		List<IAttributeTemplate> result = new ArrayList<IAttributeTemplate>();
		for (String objectClassString: def.getClassNames()) {
			EnumConstant.ObjectClass objectClass = null; 
			try {
				// The class element's name must equal an ObjectClass constant exactly; otherwise
				// that class and all of its templates are logged and skipped.
				objectClass = EnumConstant.ObjectClass.valueOf(objectClassString);
			} catch (Exception e) {
				log.error("Invalid objectClass: " + objectClassString, e);
				continue;
			}
			
			ClassDef classDef = def.getClass(objectClassString);
			for (TemplateDef i: classDef.getTemplates()) {
				// Failures are caught per template, so one bad attribute drops only its own
				// template and the others still load.
				try {
					IAttributeTemplate tmp = createAttributeTemplate(i, objectClass);
					result.add(tmp);
					log.info("Attribute template loaded: " + tmp);
				} catch (Exception e) {
					log.error("Failed to create template: objectClass=" + objectClass	
							+ ", template=" + i.getName(), e);
				}
			}
		}
		return result;
	}


 	
 	public static final String PARAM_FILE_PREFIX = "file.";
 	
 
	public static AttributeTemplates loadListedFiles() {
		// Only system properties starting with am.attr_template. are considered; the lookups below
		// use the keys file.0 through file.99.
		Map<String, String> params = MapUtil.filterByPrefix(
				MapUtil.toMap(System.getProperties(), new HashMap<String, String>()), 
				"am.attr_template.", true, false);
  		
  		AttributeTemplates templates = null;
  		
  		List<String> files = new ArrayList<String>();
  		
  		final int MAX_FILENUM = 100; 
  		// Example: with file.0 unset, file.1=a.xml, file.2=b.xml and file.3 unset, index 0 is
  		// skipped and a.xml becomes the base. b.xml is then merged into it, and the loop stops at
  		// 3, so a file.4 would never be read.
  		for (int i = 0; i < MAX_FILENUM; i++) {
  			String param = PARAM_FILE_PREFIX + i;
  			String filename = params.get(param);
  			
  			// gaps are tolerated only for file.0 and file.1
  			if (TypeUtil.stringEmpty(filename, true)) {
  				if (i > 1) {
  					break;
  				} else {
  					continue;
  				}
  			}
  			
  			try {
  				AttributeTemplates tmp = load(filename);
  				
  				if (templates == null) {
  					templates = tmp;
  				} else {
  					// Each later file is merged into the result built so far from all earlier
  					// files.
  					templates = templates.join(tmp, JoinAction.merge);
  				}
  				
  				files.add(filename);
  				
  				if (log.isTraceEnabled()) {
  					log.trace("Attribute templates " + filename + " (after merging):\n"
  							+ templates.dump(0));
  				}
  				
  			} catch (Exception e) {
  				// A file that fails to load or merge is left out of the files list, and loading
  				// goes on with the next index.
  				log.error("Failed to load attribute templates file, " + filename + ". Skip it", e);
 				continue;
  			}
  		}  
  		
  		if (templates != null) {
  			if (log.isDebugEnabled()) {
  				log.debug("Attribute templates " + files +" (after merging):\n"
 	  					+ templates.dump(0));
  			} else {
  				log.info("Attribute templates " + files); 
  			}
  		} else {
  			log.debug("No attribute templates loaded");  
  		}
  		
  		// Null when no file loaded.
  		return templates;
  	}
 	
 	/**
 	 * Loads the default file, then prints its dump and the templates built from it.
 	 */
 	public static void main(String[] args) throws Exception {
 		
 		AttributeTemplates cfg = load(null); 
 		System.out.println(cfg.dump(0));
 		
 		List<IAttributeTemplate> templates = createAttributeTemplates(cfg);
  		System.out.println(templates);
	}
 	
}
