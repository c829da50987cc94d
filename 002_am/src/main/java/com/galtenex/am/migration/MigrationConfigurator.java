/*
 * Reads the migration XML, from the file system or the classpath, into a new MigrationConfig. load
 * parses the document with external entities and external DTDs turned off, then looks up each
 * top-level section by element name and copies its attributes into the matching config part. For
 * sections that hold rules, each map element becomes one ordered rule. The helpers read only
 * direct children and attributes, so nested or misspelled elements are ignored. An absent section
 * leaves that part of the config at its field defaults.
 */
package com.galtenex.am.migration;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.util.FileUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 从XML文件加载迁移配置，文件可以在文件系统或classpath中。格式：
 * 
 * <pre>
 * &lt;migration&gt;
 *   &lt;service-api properties-file="serviceapi.properties" login-pam="40151"
 *       login-segment="..." login-principal="..." login-password="..."/&gt;
 *   &lt;application migrate="true"&gt; map* &lt;/application&gt;
 *   &lt;group migrate="true" migrate-entitlement="true" migrate-esso-storage="true"&gt; map* &lt;/group&gt;
 *   &lt;user migrate="true" producers="1" workers="4" external-user="false" migrate-authn-account="true"
 *       migrate-membership="true" migrate-entitlement="true" migrate-esso-storage="true"/&gt;
 *   &lt;attributes&gt; map* &lt;/attributes&gt;
 *   &lt;realms&gt; map* &lt;/realms&gt;
 *   &lt;user-stores&gt; map* &lt;/user-stores&gt;
 * &lt;/migration&gt;
 * 
 * map: &lt;map value="AM5 value"&gt; &lt;match key="parameter" value="AM4 value"/&gt;* &lt;/map&gt;
 * </pre>
 * 
 * A missing element or flag means false (the part is not migrated); producers and workers default
 * to 1. The map parameters are listed with each mapping in MigrationConfig.
 */
public class MigrationConfigurator {

	private static final Logger log = LogManager.getLogger(MigrationConfigurator.class);

	private MigrationConfigurator() {
	}

	/**
	 * Throws ConfigurationException when the file cannot be found; parser and I/O errors propagate
	 * to the caller unchanged.
	 */
	public static MigrationConfig load(String configFile) throws Exception {
		FileUtil.LoadedFile file = FileUtil.getFileInputStream(configFile, MigrationConfigurator.class.getClassLoader());
		if (file == null) {
			throw new MigrationException.ConfigurationException("Configuration file cannot be found, file=" + configFile);
		}
		log.info("Loading migration configuration, path=" + file.fullPath);

		Element root;
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or external DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(file.stream);
			root = doc.getDocumentElement();
		} finally {
			// The stream is closed in finally so it is released even when parsing fails; only the
			// DOM tree is used after this point.
			file.stream.close();
		}

		MigrationConfig conf = new MigrationConfig();

		// getChild takes the first child with the name, so a repeated section such as a second
		// service-api is ignored.
		Element e = getChild(root, "service-api");
		if (e != null) {
			MigrationConfig.ServiceAPIConfig c = conf.getServiceApiConfig();
			c.setServicePropertiesFile(getString(e, "properties-file"));
			// 0 is the fallback handed to TypeUtil.parseInt; with no login-pam attribute,
			// getString passes it null rather than an empty string.
			c.setLoginPam(TypeUtil.parseInt(getString(e, "login-pam"), 0));
			c.setLoginPrincipalSegUId(getString(e, "login-segment"));
			c.setLoginPrincipalUId(getString(e, "login-principal"));
			c.setLoginPassword(getString(e, "login-password"));
		}

		e = getChild(root, "application");
		if (e != null) {
			MigrationConfig.EssoAppConfig c = conf.getEssoAppConfig();
			c.setMigrateApplication(getBoolean(e, "migrate"));
			readMappings(e, c);
		}

		e = getChild(root, "group");
		if (e != null) {
			MigrationConfig.GroupConfig c = conf.getGroupConfig();
			c.setMigrateGroup(getBoolean(e, "migrate"));
			c.setMigrateEntitlement(getBoolean(e, "migrate-entitlement"));
			c.setMigrateEssoStorage(getBoolean(e, "migrate-esso-storage"));
			readMappings(e, c);
		}

		e = getChild(root, "user");
		if (e != null) {
			MigrationConfig.UserConfig c = conf.getUserConfig();
			c.setMigrateUser(getBoolean(e, "migrate"));
			// The fallback of 1 matches the UserConfig field defaults, so a user element without
			// producers or workers leaves one of each.
			c.setNumOfProducers(TypeUtil.parseInt(getString(e, "producers"), 1));
			c.setNumOfWorkerThreads(TypeUtil.parseInt(getString(e, "workers"), 1));
			c.setExternalUser(getBoolean(e, "external-user"));
			c.setMigrateAuthnAccount(getBoolean(e, "migrate-authn-account"));
			c.setMigrateMembership(getBoolean(e, "migrate-membership"));
			c.setMigrateEntitlement(getBoolean(e, "migrate-entitlement"));
			c.setMigrateEssoStorage(getBoolean(e, "migrate-esso-storage"));
		}

		e = getChild(root, "attributes");
		if (e != null) {
			readMappings(e, conf.getAttributeConfig());
		}

		e = getChild(root, "realms");
		if (e != null) {
			readMappings(e, conf.getRealmConfig());
		}

		e = getChild(root, "user-stores");
		if (e != null) {
			readMappings(e, conf.getUserStoreConfig());
		}

		return conf;
	}

	private static void readMappings(Element parent, MigrationConfig.MappingConfig mappingConf) {
		// Document order of map elements becomes rule order, and getMappedValue returns the first
		// match. A map with no match children matches everything, so it must come last to act as
		// the default.
		for (Element map : getChildren(parent, "map")) {
			Map<String, String> conditions = new LinkedHashMap<String, String>();
			for (Element match : getChildren(map, "match")) {
				// The conditions form a LinkedHashMap, so a repeated key keeps its first position
				// but takes the later value. An absent key or value attribute reads as the empty
				// string.
				conditions.put(match.getAttribute("key"), match.getAttribute("value"));
			}
			// DOM returns "" for an absent value attribute, so such a map yields "" instead of
			// null, and callers like getMappedGrpUUID return "" rather than the AM4 id.
			mappingConf.addMapping(map.getAttribute("value"), conditions);
		}
	}

	private static Element getChild(Element parent, String name) {
		List<Element> children = getChildren(parent, name);
		return children.isEmpty() ? null : children.get(0);
	}

	private static List<Element> getChildren(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList list = parent.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			// Text, comment and whitespace nodes are skipped. The name must equal getNodeName
			// exactly, including any prefix.
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				result.add((Element) n);
			}
		}
		return result;
	}

	/**
	 * An attribute that is not given is null, not the empty string DOM returns.
	 */
	private static String getString(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static boolean getBoolean(Element e, String name) {
		String v = getString(e, name);
		// Trimmed and case-insensitive: " TRUE " gives true, while "yes", "1" or an absent
		// attribute give false.
		return v != null && Boolean.parseBoolean(v.trim());
	}
}
