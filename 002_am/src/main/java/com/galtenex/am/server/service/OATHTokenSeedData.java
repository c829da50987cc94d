/*
 * Builds PSKC key-container XML that carries seeds for OATH tokens. newInstance links a fixed
 * element tree for each seed: device info, then a key holding algorithm parameters and a data
 * block with secret, counter, time, interval and drift. The setters only change text or attributes
 * of nodes already in that tree. AlgorithmParameters stays empty until setAlgorithm adds either
 * ResponseFormat or Suite. serialize writes every seed inside one KeyContainer root through a SAX
 * transformer.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.util.MinXmlElement;
import com.galtenex.am.util.Base64;

import java.io.StringWriter;
import java.util.Collection;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class OATHTokenSeedData {
	/**
	 * Values for the key's Algorithm attribute; CHALLENGE_RESPONSE selects the Suite element, and
	 * any other value selects ResponseFormat.
	 */
	public static final String EVENT_BASED = "urn:ietf:params:xml:ns:keyprov:pskc:hotp";
	public static final String TIME_BASED = "urn:ietf:params:xml:ns:keyprov:pskc:totp";
	public static final String CHALLENGE_RESPONSE = "urn:ietf:params:xml:ns:keyprov:pskc:ocra";
	
	
	private MinXmlElement keyPackage = new MinXmlElement("KeyPackage");
	/**
	 * The algorithm defaults to time-based, and serialize replaces the Id attribute according to
	 * the seed's position.
	 */
	private MinXmlElement key = 
		new MinXmlElement("Key")
			.setAttr("Algorithm", TIME_BASED)
			.setAttr("Id", "328273234");
	private MinXmlElement manufacturer = new MinXmlElement("Manufacturer");
	private MinXmlElement serialNo = new MinXmlElement("SerialNo");
	private MinXmlElement model = new MinXmlElement("Model");
	private MinXmlElement algorithmParameters = new MinXmlElement("AlgorithmParameters");
	private MinXmlElement responseFormat = new MinXmlElement("ResponseFormat");
	/**
	 * This default suite appears in the output only after setAlgorithm is called with
	 * CHALLENGE_RESPONSE.
	 */
	private MinXmlElement suite = new MinXmlElement("Suite").setCharacters("OCRA-1:HOTP-SHA1-6:QN06");
	/**
	 * Each PlainValue element gets its own parent in newInstance (Secret, Counter, Time and so
	 * on). secret and timeInterval have no text until their setters run.
	 */
	private MinXmlElement secret = new MinXmlElement("PlainValue");
	private MinXmlElement time = new MinXmlElement("PlainValue").setCharacters("0");
	private MinXmlElement timeInterval = new MinXmlElement("PlainValue");
	private MinXmlElement timeDrift = new MinXmlElement("PlainValue").setCharacters("0");
	private MinXmlElement counter = new MinXmlElement("PlainValue").setCharacters("0");
	
	/**
	 * Output property key that the Apache XSLT serializer reads for the indentation width.
	 */
	static final String XALAN_INDENT_AMOUNT = "{http://xml.apache.org/xslt}indent-amount";
	
	/**
	 * Private so that instances come only from newInstance, which links the fields into one tree.
	 */
	private OATHTokenSeedData() {
	}
	
	public static OATHTokenSeedData newInstance(String manufacturer, String serialNo, String model) {
		OATHTokenSeedData oa = new OATHTokenSeedData();
		MinXmlElement deviceInfo = new MinXmlElement("DeviceInfo");
		deviceInfo.add(oa.manufacturer);
		oa.manufacturer.setCharacters(manufacturer);
		deviceInfo.add(oa.serialNo);
		oa.serialNo.setCharacters(serialNo);
		deviceInfo.add(oa.model);
		oa.model.setCharacters(model);
		
		oa.keyPackage.add(deviceInfo);
		oa.keyPackage.add(oa.key);
		// The response format gets a default of six decimal digits here, but it is attached only
		// by setAlgorithm.
		oa.responseFormat.setAttr("Encoding", "DECIMAL");
		oa.responseFormat.setAttr("Length", String.valueOf(6));
		oa.key.add(oa.algorithmParameters);
		MinXmlElement data = new MinXmlElement("Data");
		oa.key.add(data);
		data.add(new MinXmlElement("Secret").add(oa.secret));
		data.add(new MinXmlElement("Counter").add(oa.counter));
		data.add(new MinXmlElement("Time").add(oa.time));
		data.add(new MinXmlElement("TimeInterval").add(oa.timeInterval));
		data.add(new MinXmlElement("TimeDrift").add(oa.timeDrift));
		
		return oa;
	}
	
	/**
	 * Swaps the child of AlgorithmParameters to match the algorithm. For example, calling this
	 * with HOTP and then with OCRA leaves only Suite in AlgorithmParameters.
	 */
	public OATHTokenSeedData setAlgorithm(String algo) {
		key.setAttr("Algorithm", algo);
		if (CHALLENGE_RESPONSE.equals(algo)) {
			algorithmParameters.getElements().remove(responseFormat);
			algorithmParameters.add(suite);
		}
		else {
			algorithmParameters.getElements().remove(suite);
			algorithmParameters.add(responseFormat);
		}
		return this;
	}
	
	public OATHTokenSeedData setResponseLength(int responseLength) {
		responseFormat.setAttr("Length", String.valueOf(responseLength));
		return this;
	}
	
	/**
	 * The raw secret bytes are stored as Base64 text.
	 */
	public OATHTokenSeedData setSecret(byte[] value) {
		String sec;
		sec = new String(Base64.encode(value));
		secret.setCharacters(sec);
		return this;
	}

	public OATHTokenSeedData setCounter(long value) {
		counter.setCharacters(String.valueOf(value));
		return this;
	}

	public OATHTokenSeedData setTime(long value) {
		time.setCharacters(String.valueOf(value));
		return this;
	}

	public OATHTokenSeedData setTimeInterval(long value) {
		timeInterval.setCharacters(String.valueOf(value));
		return this;
	}

	public OATHTokenSeedData setTimeDrift(long value) {
		timeDrift.setCharacters(String.valueOf(value));
		return this;
	}

	public OATHTokenSeedData setOcraSuite(String value) {
		suite.setCharacters(value);
		return this;
	}
	
	/**
	 * Generate XML output for initialization of OATH tokens
	 * @throws SAXException
	 * @throws TransformerException
	 */
	public static String serialize(Collection<OATHTokenSeedData> seeds) throws SAXException, TransformerException {
		StringWriter out = new StringWriter();
		StreamResult sr = new StreamResult(out);
		SAXTransformerFactory sf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
		TransformerHandler handler = sf.newTransformerHandler();
		Transformer serializer = handler.getTransformer();
		
		serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
		
		serializer.setOutputProperty(OutputKeys.INDENT,"yes");
		serializer.setOutputProperty(XALAN_INDENT_AMOUNT, "1");
	    
	    handler.setResult(sr);
	    handler.startDocument();
	    AttributesImpl atts = new AttributesImpl();
	    // Root attributes declare the PSKC default namespace, the XML-DSig prefix, a container Id
	    // and Version 1.1.
	    atts.addAttribute("", "", "xmlns:ds", "CDATA", "http://www.w3.org/2000/09/xmldsig#");
	    atts.addAttribute("", "", "xmlns", "CDATA", "urn:ietf:params:xml:ns:keyprov:pskc");
	    atts.addAttribute("", "", "Id", "CDATA", "PSKCSample");
	    atts.addAttribute("", "", "Version", "CDATA", "1.1");
	    handler.startElement("", "", "KeyContainer", atts);
	    int index = 0;
	    for (OATHTokenSeedData seed : seeds) {
	    	// Changes each seed's key Id by position: three seeds get the base Id, then base-1 and
	    	// base-2.
	    	seed.key.setAttr("Id", index == 0 ? "328273234" : "328273234-" + index);
	    	index++;
	    	seed.keyPackage.serialize(handler);
	    }
	    handler.endElement("", "", "KeyContainer");
	    handler.endDocument();
	    // The whole document is returned as a Java string; the UTF-8 setting affects only the
	    // declared encoding.
	    return out.getBuffer().toString();
	}
}
