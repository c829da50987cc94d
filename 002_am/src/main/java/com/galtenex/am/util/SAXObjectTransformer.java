/*
 * Parses an XML definition file with a validating, namespace-aware SAX parser that checks it
 * against W3C XML Schema. The optional schema files are opened first, and any that cannot be found
 * or opened are logged and skipped. A DefinitionSAXHandler built from the caller's root object and
 * factory receives the parse events, and the same root object is returned. Every failure is
 * rethrown as SystemException.JavaRuntimeException, and all opened streams are closed afterwards.
 */
package com.galtenex.am.util;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.ui.AbstractDefinition;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SAXObjectTransformer {
	private static final Logger log = LogManager.getLogger(SAXObjectTransformer.class);
	
	/**
	 * Private so the class is used only through its static method.
	 */
	private SAXObjectTransformer() {
		;
	}


	// Define a JAXP schema language constant
	static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

	// Define a W3C standard for specifying an XML
	// Schema as the schema language
	static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	/**
	 * Together with setValidating(true), these two features turn on schema validation during
	 * parsing.
	 */
	static final String schemaFeature = "http://apache.org/xml/features/validation/schema";
	static final String validationFeature = "http://xml.org/sax/features/validation";


	
	public static <E extends AbstractDefinition> E load(String filename, E rootObject, AbstractDefinition.Factory factory, String[] schemaFiles) {
		Preconditions.ensureParametersNotNull(filename);
		
		FileUtil.LoadedFile file = FileUtil.getFileInputStream(filename, null);
		if (file == null) 
			throw new SystemException.JavaRuntimeException("Failed to get input stream, file=" + filename);

		// A null schema list is treated as empty, so the loop below runs zero times.
		if (schemaFiles == null)
			schemaFiles = new String[0];
		
		List<InputStream> schemaStreams = new ArrayList<InputStream>();
		for (String schemaFile : schemaFiles) {
			try {
				// A file that is not found only logs a warning, so parsing can go ahead with fewer
				// schemas.
				FileUtil.LoadedFile f = FileUtil.getFileInputStream(schemaFile, null);
				if (f != null) {
					log.debug("Schema file " + schemaFile + " is loaded from " + f.fullPath);
					schemaStreams.add(f.stream);
				}
				else
					log.warn("Schema file " + schemaFile + " cannot be found. Proceed, SAX parser may still be able to find it");
				
			} catch (Exception e) {
				log.warn("Fail to preload schema file: " + schemaFile + ". Proceed, SAX parser may still be able to find it", e);
			}
			
		}
		
		try {
			log.info("Loaded file: " + file.fullPath + ", loaded from classpath=" + file.isLoadedFromClassPath + ", stream=" + file.stream);
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(true);
			spf.setNamespaceAware(true);
			spf.setFeature(validationFeature, true);
			spf.setFeature(schemaFeature, true);
			// do not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Stops the parser from fetching external general and parameter entities.
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			       
			SAXParser parser = spf.newSAXParser();				
			// The schema language is set before schemaSource, which JAXP honours only when the
			// language is set.
			parser.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
			// When no schema stream was opened, no schema source is set and validation relies on
			// what the parser resolves by itself.
			if (!schemaStreams.isEmpty())
				parser.setProperty(JAXP_SCHEMA_SOURCE, schemaStreams.toArray(new InputStream[schemaStreams.size()]));

			parser.parse(file.stream, new DefinitionSAXHandler(rootObject, factory));
			// The handler gets rootObject and the same instance is returned, so the result is the
			// caller's object rather than a copy.
			return rootObject;
		} catch (Exception e) {
			// Validation and parse errors are wrapped here together with the file name.
			throw new SystemException.JavaRuntimeException("Failed to transform SAX to object, file=" + filename, e);
		} finally {
			try {
				// The input and every schema stream are closed whether parsing succeeded or not,
				// and close failures are only logged.
				file.stream.close();
			} catch (Exception e) {
				log.info("Failed to close file stream: " + file.fullPath, e);
			}
			
			for (InputStream schemaStream : schemaStreams) {
				try {
					schemaStream.close();
				} catch (Exception e) {
					log.info("Failed to close file stream", e);
				}
			}
		}
	}

}
