/*
 * Reads a PSKC key container from XML and turns it into tokens tied to the policy, batch and
 * passphrase given at construction. The File overloads lead into the Reader overload. That
 * overload builds a JAXB unmarshaller, optionally attaches an XSD schema, and unmarshals through a
 * namespace-aware SAX parser that has external entities and external DTD loading turned off. The
 * root KeyContainerType then goes, with the passphrase, to
 * PSKCKeyPackageWrapperListMapBySerialNumber, which builds the token list. Failures in the JAXB
 * context, schema, parser or unmarshalling are logged and rethrown as unchecked
 * BaseRuntimeException.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.TokenException;

import ietf.params.xml.ns.keyprov.pskc.KeyContainerType;
import ietf.params.xml.ns.keyprov.pskc.ObjectFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PskcSerializer {

	private Logger logger = Logger.getLogger(PskcSerializer.class);
	/**
	 * Charset name shared by getBytes and toString; setEncoding changes both.
	 */
	private String encoding = "UTF-8";
	private ITokenPolicy tokenPolicy;
	private ITokenBatch tokenBatch;
	/**
	 * Handed unchanged to PSKCKeyPackageWrapperListMapBySerialNumber for each parse.
	 */
	private String passphrase;
	private Map<String, Object> params = new HashMap<String, Object>();

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Constructor
	 * @param tokenPolicy		policy assigned to the imported tokens
	 * @param tokenBatch		batch assigned to the imported tokens
	 * @param passphrase		used to decrypt the secret tokens
	 */
	public PskcSerializer(ITokenPolicy tokenPolicy, ITokenBatch tokenBatch, String passphrase) {
		this.tokenPolicy = tokenPolicy;
		this.tokenBatch = tokenBatch;
		this.passphrase = passphrase;
	}

	public List<IToken> serialize(File xml) throws FileNotFoundException, TokenException {
		// A null schema means the document is unmarshalled without validation.
		return serialize(xml, null);
	}

	public List<IToken> serialize(File xml, File schema) throws FileNotFoundException, TokenException {
		// FileReader uses the platform default charset, and a missing file raises
		// FileNotFoundException here, before any JAXB work starts.
		return serialize(new FileReader(xml), schema);
	}

	/**
	 * Reads a PSKC key container with JAXB, optionally validating it
	 * against the given schema, and converts it into tokens.
	 */
	public List<IToken> serialize(Reader xml, File schema) throws TokenException {
		Unmarshaller u = null;
		try {
			// Besides the PSKC factory, the context also knows the PKCS#5 v2.0 and both XML
			// Encryption namespaces, so elements from those namespaces nested in the container can
			// be bound.
			JAXBContext context = JAXBContext.newInstance(new Class[]{
					ObjectFactory.class, 
					com.rsasecurity.rsalabs.pkcs.schemas.pkcs_5v2_0_.ObjectFactory.class,
					org.w3._2001._04.xmlenc_.ObjectFactory.class,
					org.w3._2009.xmlenc11_.ObjectFactory.class},
					new HashMap<String, Object>());
			// A new context and unmarshaller are built on every call, so one instance holds no
			// parser state between calls.
			u = context.createUnmarshaller();
		} catch (JAXBException e) {
			logger.error("error creating marshaller", e);
			throw new BaseRuntimeException(e.getMessage(), e);
		}
		
		if (schema != null) {
			logger.info("Validating schema " + schema.getName());
			Schema validationSchema;
			try {
				validationSchema = getSchema(schema);
			} catch (SAXException e) {
				logger.error("error getting schema", e);
				throw new BaseRuntimeException(e.getMessage(), e);
			}
			// With a schema attached, a document that breaks it makes unmarshal fail with
			// JAXBException, which becomes BaseRuntimeException below.
			u.setSchema(validationSchema);
		}

		JAXBElement<KeyContainerType> root = null;
		try {
			// The unchecked cast assumes the document root is a PSKC KeyContainer element.
			root = (JAXBElement<KeyContainerType>) u.unmarshal(createSecureSource(xml));
		} catch (JAXBException e) {
			logger.error("error unmarshalling xml file", e);
			throw new BaseRuntimeException(e.getMessage(), e);
		}
		KeyContainerType entity = root.getValue();
		PSKCKeyPackageWrapperListMapBySerialNumber oathTokenCollections = 
			new PSKCKeyPackageWrapperListMapBySerialNumber(entity, passphrase);
		// The policy and batch from the constructor are applied to every token built from this
		// container.
		return oathTokenCollections.toListOfTokens(tokenPolicy, tokenBatch);
	}

	/**
	 * Wraps the reader in a SAX source whose parser does not resolve external entities.
	 */
	private SAXSource createSecureSource(Reader xml) {
		try {
			// A fresh factory per call; setFeature throws if the underlying parser does not
			// support one of these features, and that ends up as BaseRuntimeException.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			return new SAXSource(reader, new InputSource(xml));
		} catch (ParserConfigurationException | SAXException e) {
			logger.error("error creating xml parser", e);
			throw new BaseRuntimeException(e.getMessage(), e);
		}
	}

	public byte[] getBytes(String text) {
		try {
			// A null text throws NullPointerException; an unknown charset name becomes
			// BaseRuntimeException.
			return text.getBytes(getEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new BaseRuntimeException(e.getMessage(), e);
		}
	}

	public String toString(byte[] bytes) {
		try {
			return new String(bytes, getEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new BaseRuntimeException(e.getMessage(), e);
		}
	}

	public Object addParams(String name, Object value) {
		// Returns the value previously stored under the name, or null if there was none.
		return params.put(name, value);
	}

	private Schema getSchema(File file) throws SAXException {
		// The constant is the W3C XML Schema language, so only XSD files are accepted.
		SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		return factory.newSchema(file);
	}

}
