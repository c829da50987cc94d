package com.galtenex.am.util;

import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.ui.AttributesTabDef;
import com.galtenex.am.dto.ui.ClassDef;
import com.galtenex.am.dto.ui.ColumnDef;
import com.galtenex.am.dto.ui.FieldDef;
import com.galtenex.am.dto.ui.FieldDefinitions;
import com.galtenex.am.dto.ui.InfoPanelDef;
import com.galtenex.am.dto.ui.JoinAction;
import com.galtenex.am.dto.ui.TabsBarDef;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Manager to process field definitions pulled from field-definitions.xml (this is done by delegating the work to UIDefinitionsReaderV2.)
 * <br/><br/>
 * On creation, this manager loads the default definitions from field-definitions.xml into the defaultDefinitions field,
 * then merges in any definitions returned by UIDefinitionsReaderV2.loadListedFiles().
 * @see FieldDefinitions
 */
public class UIDefinitionManagerV2 {

	static Logger logger = Logger.getLogger(UIDefinitionManagerV2.class);

	private static UIDefinitionManagerV2 instance;
	/**
	 * Volatile so that getPanelDefinitions reads the last assigned definitions without taking the
	 * load lock.
	 */
	private volatile FieldDefinitions defaultDefinitions;

	/**
	 * Base constructor to load the field definitions.
	 */
	private UIDefinitionManagerV2() {
		load();
	}

	/**
	 * Load the default field definitions and merge in the listed definition files.
	 */
	private synchronized void load() {
		// The field is assigned before the merge, so a reader that reaches the instance before
		// load finishes could see the unmerged defaults. load runs only from the constructor,
		// inside the getInstance lock.
		defaultDefinitions = UIDefinitionsReaderV2.load("field-definitions.xml");
		FieldDefinitions def = UIDefinitionsReaderV2.loadListedFiles();

		if (def != null) {
			// join returns the combined definitions, which replace the defaults. Listed files are
			// merged over field-definitions.xml.
			defaultDefinitions = defaultDefinitions.join(def, JoinAction.merge);
		}

		// The check avoids building the full dump string unless trace logging is on.
		if (logger.isTraceEnabled()) {
			logger.trace("Final field definitions:\n" + defaultDefinitions.dump(0));
		}
	}

	/**
	 * Get the one and only instance of this manager, creating it on first use.
	 *
	 * @return an instance of this object.
	 */
	public static UIDefinitionManagerV2 getInstance() {
		// Lazily creates the single instance under the class lock. The first caller pays the full
		// file loading cost.
		synchronized(UIDefinitionManagerV2.class) {
			if (instance == null) {
				logger.debug("Initializing UIDefinitionManager");
				instance = new UIDefinitionManagerV2();
			}
			return instance;
		}
	}

	/**
	 * Produce field definitions.
	 * 
	 * @return the current FieldDefinitions object.
	 */
	public FieldDefinitions getPanelDefinitions() {
		return defaultDefinitions;
	}

	/**
	 * Produce all defined field names and their labels, by the object class name.
	 *
	 * @param objectClass the object class to retrieve
	 * @return A key-value mapping of the requested object's field keys and labels.
	 */
	public Map<String,String> getFieldLabelsByObjectClass(String objectClass) throws BaseException, BaseRuntimeException {
		Preconditions.ensureParametersNotNull(objectClass);
		Map<String,String> result = new HashMap<String, String>();
		FieldDefinitions defs = getPanelDefinitions();
		// Returns an empty map for an unknown class. Labels are collected from the info panel,
		// then handlers, then templates, with later ones overwriting earlier ones for the same
		// field name.
		ClassDef classDef = defs.getClass(objectClass);

		if (classDef != null) {
			InfoPanelDef infoDef = classDef.getProcessedInfoPanel(defs);
			retrieveFieldLabels(result, infoDef);

			for (String name : classDef.getHandlerNames()) {
				infoDef = classDef.getProcessedHandlerInfoPanel(defs, name);
				retrieveFieldLabels(result, infoDef);
			}

			for (String name : classDef.getTemplateNames()) {
				infoDef = classDef.getProcessedTemplateInfoPanel(defs, name);
				retrieveFieldLabels(result, infoDef);
			}
		}

		return result;
	}

	/**
	 * Appends the field labels from columns and tabs to the given result.
	 *
	 * @param result the current field labels to expand upon
	 * @param infoDef the information definition object
	 * @return the expanded result, or unmodified result if the infoDef is null.
	 */
	private Map<String,String> retrieveFieldLabels(Map<String, String> result, InfoPanelDef infoDef) {
		// A null panel leaves the result unchanged. The same map is both filled in place and
		// returned.
		if (infoDef == null) {
			return result;
		}

		for (ColumnDef colDef : infoDef.getColumns()) {
			for (FieldDef fieldDef : colDef.getFields()) {
				result.put(fieldDef.getName(), fieldDef.getLabel());
			}
		}

		TabsBarDef tabsBar = infoDef.getTabsBar();
		if (tabsBar != null) {
			for (AttributesTabDef tabDef : tabsBar.getAttributeTabs()) {
				for (FieldDef fieldDef : tabDef.getFields()) {
					result.put(fieldDef.getName(), fieldDef.getLabel());
				}
			}
		}

		return result;
	}

	public static void main(String[] args) {
		System.out.println(UIDefinitionManagerV2.getInstance().getPanelDefinitions().dump(0));
	}
}
