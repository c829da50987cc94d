/*
 * Declares the report module's configuration attributes and reads them from a backing
 * configuration object. The three definitions cover a header date format, a CSV encoding and an
 * audit isolation level. They are exposed both as an array and as a map keyed by attribute name.
 * initialize stores the configuration object that the getters read, so the getters throw
 * NullPointerException if called before it. Each getter falls back to the definition's default
 * value when none is stored.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IModuleFeature.IHasAttributeDefinitions;
import com.galtenex.am.core.IModuleFeature.IUniqueInstance;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.Configuration;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.server.IServerContext;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;

public class ReportConfiguration extends Configuration implements IModuleHandler, IUniqueInstance,
		IHasAttributeDefinitions {
	private static final long serialVersionUID = 1L;
	public static final String OBJECT_ID = "ReportConfiguration";

	public static final IAttributeDefinition DEF_ReportHeaderDateFormat = new AttributeDefinition(
			"reportHeaderDateFormat", DataType.STRING, EncryptionFlag.NO, true)
			.setDefaultValue("yyyy-MM-dd HH:mm:ss");

	public static final IAttributeDefinition DEF_CSVReportEncoding = new AttributeDefinition(
			"CSVReportEncoding", DataType.STRING, EncryptionFlag.NO, true).setDefaultValue("UTF-8");

	/**
	 * The only allowed values are the JDBC constants TRANSACTION_READ_UNCOMMITTED (1) and
	 * TRANSACTION_READ_COMMITTED (2), and the default is read-uncommitted.
	 */
	public static final IAttributeDefinition DEF_IsolationLevelForAudit = new AttributeDefinition(
			"IsolationLevelForAudit", DataType.INTEGER, EncryptionFlag.NO, true).setChoiceList(
			Arrays.asList(Connection.TRANSACTION_READ_UNCOMMITTED,
					Connection.TRANSACTION_READ_COMMITTED)).setDefaultValue(
			Connection.TRANSACTION_READ_UNCOMMITTED);

	/** Attribute definitions array. */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { DEF_ReportHeaderDateFormat,
			DEF_CSVReportEncoding, DEF_IsolationLevelForAudit,};

	/**
	 * @see IHasAttributeDefinitions#getAttributeDefinitionMap()
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * Set only by initialize and read by every getter.
	 */
	private IConfiguration configuration;

	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.configuration = (IConfiguration) baseObj;
	}

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	public String getCSVReportEncoding() {
		return this.configuration
				.getAttributeStringValueWithDefault(DEF_CSVReportEncoding.getName());
	}

	public Integer getIsolationLevelForAudit() {
		return this.configuration
				.getAttributeIntegerValueWithDefault(DEF_IsolationLevelForAudit.getName());
	}
}
