/*
 * Creates ESSO applications and application groups through the server's update service, and
 * converts applications to and from ADF XML. Import parses a file or stream with external entities
 * turned off and reads values by XPath and by tag name into an ESSOApplicationTO.
 * importADFToESSOApp then merges that transfer object back into the editable application. Export
 * loads a complete application and writes the matching USOADF element tree through a SAX
 * TransformerHandler. Encrypted values are Base64-decoded on import and Base64-encoded on export.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ESSOApplicationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.EncodingUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public final class ESSOFactory {

    private static BaseServerContext cx = J2seServerContext.getInstance();
    
    /**
     * These shared factory and XPath fields are used only by getESSOIdFromFile; the stream import
     * builds its own pair on each call.
     */
    private DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    private XPath xpath = XPathFactory.newInstance().newXPath();    
    
    /**
     * The single instance handed out by getInstance; the private constructor keeps other code from
     * creating more.
     */
    private static final ESSOFactory factory = new ESSOFactory();
    
    static Logger logger = Logger.getLogger(ESSOFactory.class);
    
    private ESSOFactory() {}
    
    public static ESSOFactory getInstance() {
        return factory;
    }
    
    /**
     * Asks the update service for a new object of class ESSOApplicationGroup and casts the result,
     * so a returned object of another type raises ClassCastException.
     */
    public IEditableESSOApplicationGroup createESSOAppGroup(ISession session) throws UpdateException {
        return (IEditableESSOApplicationGroup)
            J2seServerContext.getInstance().getUpdateService().create(session, EnumConstant.ObjectClass.ESSOApplicationGroup, null);
    }
    
    public IEditableESSOApplication createESSOApplication(ISession session) throws UpdateException {
        return (IEditableESSOApplication) 
            J2seServerContext.getInstance().getUpdateService().create(session, EnumConstant.ObjectClass.ESSOApplication, null);
    }
    
    /**
     * Creates an empty application through the update service first, then fills it from the file,
     * so the result holds both the service's initial values and the imported ones. If the import
     * throws, the created application is not returned.
     */
    public IEditableESSOApplication createESSOAppByADF(ISession session, String fileName, Map params) 
        throws UpdateException, ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        IEditableESSOApplication app = createESSOApplication(session);
        app = importADFToESSOApp(app, fileName, params);
        
        return app;
    }
    
    // keeps imported ADF files from pulling in external entities or DTDs
    private static void disableExternalEntities(DocumentBuilderFactory dbf) throws ParserConfigurationException {
        // setFeature throws ParserConfigurationException when the parser does not support a
        // feature, so parsing never starts with these features still enabled.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
    }
    
    public String getESSOIdFromFile(String fileName) 
    throws ParserConfigurationException, SAXException, IOException, XPathExpressionException 
    {
        
        // Applied each time to the shared factory before a builder is made; setting the same
        // features again changes nothing.
        disableExternalEntities(docBuilderFactory);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        
        Document doc = docBuilder.parse(new File(fileName));
        
        // get the application id
        String id = xpath.evaluate("//USOADF/Application/TabApplication/ApplicationId/@value", doc);
        
        // XPath converts a node-set to the string value of its first node in document order, so
        // only the first ApplicationId is read.
        return id;
    }

    public ESSOApplicationTO importADFToESSOAppTO(ESSOApplicationTO app, String fileName, Map params)
        throws UpdateException, ParserConfigurationException, SAXException, IOException, XPathExpressionException 
    {
        // try-with-resources closes the file stream whether the parse succeeds or throws.
        try (InputStream instrm = new FileInputStream(fileName)) {
            return importADFToESSOAppTO(app, instrm, params);
        }
    }
    
    
    /**
     * Fills the given transfer object in place and returns that same object. Values found in the
     * ADF overwrite those already set, while attributes absent from the file keep their earlier
     * values.
     */
    public ESSOApplicationTO importADFToESSOAppTO(ESSOApplicationTO app, InputStream instrm, Map params)
        throws UpdateException, ParserConfigurationException, SAXException, IOException, XPathExpressionException 
    {
        
        // Built on each call instead of taken from the instance fields, so calls of this method
        // share no parser or XPath object.
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        XPath xpath = XPathFactory.newInstance().newXPath();
        
        disableExternalEntities(docBuilderFactory);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(instrm, "UTF-8");
        
        logger.info("Import ADF: " + doc.getDocumentURI());
        if(logger.isDebugEnabled()) {
            logger.debug("USOADF Id: " + xpath.evaluate("//USOADF/@id", doc));
            logger.debug("USOADF Version: " + xpath.evaluate("//USOADF/@version", doc));
        }

        String adfInfo = xpath.evaluate("//USOADF/@id", doc);
        if(adfInfo != null) {
            // The USOADF id and version are kept as ADF info under reserved keys so that
            // exportToADF_jaxp can write them back. Export falls back to fixed defaults when they
            // are missing.
            app.setADFInfo("_ADFInfo_id", adfInfo);
        }
        adfInfo = xpath.evaluate("//USOADF/@version", doc);
        if(adfInfo != null) {
            app.setADFInfo("_ADFInfo_version", adfInfo);
        }

        //Application Name
        String name = xpath.evaluate("//USOADF/Application/@name", doc);
        if(logger.isDebugEnabled()) {
            logger.info("Application Name: " + name);
        }
        if(name != null) {
            // Name, description and id overwrite the transfer object's own fields rather than
            // being stored as attributes.
            app.setName(name);
        }
        //Application Descript.
        String description = xpath.evaluate("//USOADF/Application/Description/@value", doc);
        if(description != null) {
            app.setDescription(description);
        }
        // Application ID
        String id = xpath.evaluate("//USOADF/Application/TabApplication/ApplicationId/@value", doc);
        if(id != null) {
            app.setId(id);
        }
        //Role
        adfInfo = xpath.evaluate("//USOADF/Application/TabRole/Role/@name", doc);
        // Only the first Role's name is kept, and export writes a single Role element from it.
        if(adfInfo != null) 
          app.setADFInfo("_ADFInfo_RoleName", adfInfo);
        
        // Attributes 
        NodeList nodelist = null;
        // getElementsByTagName matches Attrib elements at any depth in document order, not only
        // those under TabApplicationAttribute.
        nodelist = doc.getElementsByTagName("Attrib");
        for(int i = 0; i<nodelist.getLength(); i++) {
            Element element = (Element)nodelist.item(i);
            if(logger.isDebugEnabled()) {
                // When Encryption is yes, the logged value is replaced by MASKED_VALUE, so
                // encrypted values are not written to the debug log.
                logger.debug("{name=" + element.getAttribute("name")
                + ",encrypted=" + element.getAttribute("Encryption")
                + ",value=" + ("yes".equalsIgnoreCase(element.getAttribute("Encryption"))
                        ? ESSOAttributeStorage.MASKED_VALUE : element.getAttribute("value")) + "}");
            }
            String enc = element.getAttribute("Encryption");
            // Only a case-insensitive yes marks encryption. A missing Encryption attribute reads
            // as an empty string and leaves NO; for example, Encryption="YES" gives YES and
            // Encryption="no" gives NO.
            AttributeTO.EncryptionFlag encFlag = AttributeTO.EncryptionFlag.NO;
            if("yes".equalsIgnoreCase(enc)) encFlag = AttributeTO.EncryptionFlag.YES;
            // The %info attribute, matched case-insensitively, is stored as a CLOB under the
            // literal key %info. Its value is kept exactly as written, with no Base64 decoding
            // even when it is flagged encrypted.
            if(element.getAttribute("name") != null && element.getAttribute("name").equalsIgnoreCase("%info")) {
                app.setAttributeValue("%info", element.getAttribute("value"), AttributeTO.DataType.CLOB, encFlag);
            } else {
                String value = element.getAttribute("value");
                if (encFlag == AttributeTO.EncryptionFlag.YES) {
                	// Encrypted values arrive Base64-encoded, as exportToADF_jaxp writes them, and
                	// are decoded before being stored together with the YES flag.
                	value = EncodingUtil.toString(EncodingUtil.base64Decode(EncodingUtil.toBytes(value)));
                }
                
                app.setAttributeValue(element.getAttribute("name"), value, AttributeTO.DataType.STRING, encFlag);
            }
        }
            
            
        //principal attributes 
        nodelist = doc.getElementsByTagName("PrnAttrib");
        // Each PrnAttrib becomes a principal application attribute. Its default_value follows the
        // same Encryption test and Base64 decoding as Attrib, and a repeated name is passed to
        // setPrincipalApplicationAttribute again.
        for(int i = 0; i<nodelist.getLength(); i++) {
            Element element = (Element)nodelist.item(i);
            if(logger.isDebugEnabled()) {
    			logger.debug("{name=" + element.getAttribute("name")
    				+ ",encrypted=" + element.getAttribute("Encryption")
    				+ ",default_value=" + ("yes".equalsIgnoreCase(element.getAttribute("Encryption"))
    				        ? ESSOAttributeStorage.MASKED_VALUE : element.getAttribute("default_value")) + "}");
            }
            String enc = element.getAttribute("Encryption");
            AttributeTO.EncryptionFlag encFlag = AttributeTO.EncryptionFlag.NO;
            if("yes".equalsIgnoreCase(enc)) encFlag = AttributeTO.EncryptionFlag.YES;
                            
            String value = element.getAttribute("default_value");
            if (encFlag == AttributeTO.EncryptionFlag.YES) {
            	value = EncodingUtil.toString(EncodingUtil.base64Decode(EncodingUtil.toBytes(value)));
            }
                            
            app.setPrincipalApplicationAttribute(element.getAttribute("name"), value, encFlag);
        }
        logger.debug("app's principal application attributes=" + app.getPrincipalApplicationAttributeNames());
        return app;
    }
    
    /**
     * Takes a snapshot of the application as a transfer object, lets the ADF overwrite fields in
     * the snapshot, then merges the result back into the same application, which is returned.
     */
    public IEditableESSOApplication importADFToESSOApp(IEditableESSOApplication app, String fileName, Map params)
        throws UpdateException, ParserConfigurationException, SAXException, IOException, XPathExpressionException 
    {
        ESSOApplicationTO to = app.toESSOApplicationTO();
        to = importADFToESSOAppTO(to, fileName, params);
        app.merge(to);
        return app;
    }
    
    /**
     * Same steps as the file overload, but reads from a stream that the caller supplies and
     * remains responsible for.
     */
    public IEditableESSOApplication importADFToESSOApp(IEditableESSOApplication app, InputStream instrm, Map params)
        throws UpdateException, ParserConfigurationException, SAXException, IOException, XPathExpressionException 
    {
        ESSOApplicationTO to = app.toESSOApplicationTO();
        to = importADFToESSOAppTO(to, instrm, params);
        app.merge(to);
        return app;
    }
    
    /**
     * Loads the complete application by UUID; when none is found, nothing at all is written to the
     * output.
     */
    public void exportToADF(ISession session, String uuid, OutputStream output, Map params) throws IOException {
        IESSOApplication application = 
            ESSORepository.getInstance().findCompleteESSOApplicationByUUID(session, uuid);
            
            
        if (application != null) {
            exportToADF_jaxp(application, output, params);
        }
    }
    
    /**
     * Elements are produced by pairing startElement and endElement calls on the handler, so the
     * nesting of these calls is the nesting of the written XML and each start needs its matching
     * end.
     */
    public void exportToADF_jaxp(IESSOApplication application, OutputStream output, Map params) throws IOException {
        try {
            SAXTransformerFactory tf = (SAXTransformerFactory)
                SAXTransformerFactory.newInstance();
            
            TransformerHandler hd = tf.newTransformerHandler();
            
            Transformer serializer = hd.getTransformer();
            
            // Output is UTF-8, indented, with standalone="yes" in the XML declaration.
            serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer.setOutputProperty(OutputKeys.STANDALONE, "yes");
            logger.trace("---- serializer " + serializer);
            
			StreamResult streamResult = new StreamResult(output);
            
            hd.setResult(streamResult);
            hd.startDocument();
            
            // One AttributesImpl is reused for every element and must be cleared after each
            // startElement; otherwise one element's attributes would be written on the next.
            AttributesImpl atts = new AttributesImpl();
            
            //USOADF
            
            //adfInfo start
            String version = ((ESSOApplication)application).getADFInfo("_ADFInfo_version") == null ? "1.0" : ((ESSOApplication)application).getADFInfo("_ADFInfo_version");
            logger.debug("ADF version=" + ((ESSOApplication)application).getADFInfo("_ADFInfo_version"));
            // Version falls back to 1.0 and id to a fixed identifier when the application carries
            // no ADF info, for example one that was never imported. These casts require
            // application to be an ESSOApplication.
            atts.addAttribute("", "", "version", null, version);                        
            
            String id = ((ESSOApplication)application).getADFInfo("_ADFInfo_id") == null ? "USOADF100XMLISPRINT" : ((ESSOApplication)application).getADFInfo("_ADFInfo_id");
            
            atts.addAttribute("", "", "id", null, id);
            //adfInfo end
            
            hd.startElement("", "", "USOADF", atts);
            atts.clear();
            
                //Application
                atts.addAttribute("", "", "name", null, application.getName());
                hd.startElement("", "", "Application", atts);
                atts.clear();
            
                    //Description
                    atts.addAttribute("", "", "value", null, application.getDescription() != null ? application.getDescription() : ""); 
                    hd.startElement("", "", "Description", atts);
                    hd.endElement("", "", "Description");
                    atts.clear();
                                        
                    //Type
                    atts.addAttribute("", "", "value", null, "USO");
                    hd.startElement("", "", "Type", atts);
                    hd.endElement("", "", "Type");
                    atts.clear();
                    
                    //TabApplication
                    hd.startElement("", "", "TabApplication", atts);
                    atts.clear();
                        
                        //ApplicationId
                        atts.addAttribute("", "", "value", null, application.getId());
                        hd.startElement("", "", "ApplicationId", atts);
                        hd.endElement("", "", "ApplicationId");
                    
                    hd.endElement("", "", "TabApplication");
                    atts.clear();
                    
                    //TabMethod
                    hd.startElement("", "", "TabMethod", atts);
                    hd.endElement("", "", "TabMethod");
                    atts.clear();
                    
                    //TabRole
                    hd.startElement("", "", "TabRole", atts);
                    atts.clear();
                    //role start
                    String roleName = ((ESSOApplication)application).getADFInfo("_ADFInfo_RoleName") == null ? "user" : ((ESSOApplication)application).getADFInfo("_ADFInfo_RoleName");
                    // Role name comes from the imported ADF info, or is user when none was stored.
                    atts.addAttribute("", "", "name", null, roleName); 
                    hd.startElement("", "", "Role", atts);
                    hd.endElement("", "", "Role");
                    //role end
                    
                    hd.endElement("", "", "TabRole");
                    atts.clear();
                    
                    //TabApplicationAttribute
                    hd.startElement("", "", "TabApplicationAttribute", atts);
                        
                        
                    // Defined attributes come first, each written as an Attrib. A null attribute
                    // value becomes an empty string, and toStringValue Base64-encodes the value
                    // when the definition is encrypted.
                    IAttributeDefinition[] afs = application.getCompleteAttributeDefinitions();
                    for (int i = 0; afs != null && i < afs.length; i++) {
                        String name = afs[i].getName();
                        if (name != null) {
                            boolean ignore = false;
                            // Names listed in IESSOApplication.ATTRS_NOT_IN_ADF are skipped before
                            // any element is written for them.
                            for (String tempN : IESSOApplication.ATTRS_NOT_IN_ADF) {
                                if (name.equals(tempN)) {
                                    ignore = true;
                                    break;
                                }
                            }
                            if (ignore) { continue; }
                        }
                        
                        //Attribute
                        atts.clear();
                        atts.addAttribute("", "", "name", null, name);
                        // The definition's encrypted flag decides both the Encryption text, yes or
                        // no, and whether the value is encoded.
                        atts.addAttribute("", "", "Encryption", null, application.getAttributeDefinition(name).isEncrypted() ? "yes" : "no");
                        atts.addAttribute("", "", "value", "CDATA",  toStringValue(application.getAttributeDefinition(name).isEncrypted(),
                                application.getAttributeValue(name) == null ? "" : application.getAttributeValue(name)));
                        hd.startElement("", "", "Attrib", atts);
                        hd.endElement("", "", "Attrib");
                        
                    }
                    //custom attribute
                    List<String> customAttrNames = application.getAttributeNames();
                    for (String attrName : customAttrNames) {
                        if(application.getAttributeDefinition(attrName) != null){
                            continue;
                        }
                        if(attrName.equals("_PrincipalApplicationAttribute")) {
                            continue;
                        }
                        atts.clear();
                        atts.addAttribute("", "", "name", null, attrName);
                        // Encryption for these attributes is read from the stored attribute
                        // through BaseObject, so application must also be a BaseObject here.
                        boolean encrypted = ((BaseObject)application).getAttribute(attrName).isEncrypted();
                        atts.addAttribute("", "", "Encryption", null, encrypted ? "yes" : "no");
                        atts.addAttribute("", "", "value", "CDATA", toStringValue(encrypted, application.getAttributeValue(attrName)));
                        hd.startElement("", "", "Attrib", atts);
                        hd.endElement("", "", "Attrib");
                    }
                    
                    hd.endElement("", "", "TabApplicationAttribute");
                    atts.clear();
                    
                    
                    //PrincipalApplicationAttribute
                    hd.startElement("", "", "PrincipalApplicationAttribute", atts);
                    
                        //PrincipalApplicationAttribute
                    Collection<IPrincipalApplicationAttribute> prnAppAttrs = 
                        application.getPrincipalApplicationAttributes().values();
                    // Each principal attribute becomes one PrnAttrib. Its Encryption is a string,
                    // so the String overload of toStringValue treats yes or y in any case as
                    // encrypted: "Y" encodes the default value, and "no" writes it unchanged.
                    Iterator<IPrincipalApplicationAttribute> it = prnAppAttrs.iterator();
                    while (it.hasNext()) {
                        IPrincipalApplicationAttribute prnAppAttr = it.next();
                        
                        atts.clear();
                        atts.addAttribute("", "", "name", null, prnAppAttr.getName());
                        atts.addAttribute("", "", "Encryption", null, prnAppAttr.getEncryption());
                             
                        atts.addAttribute("", "", "default_value", "CDATA", 
                            toStringValue(prnAppAttr.getEncryption(), prnAppAttr.getDefaultValue()));
                        hd.startElement("", "", "PrnAttrib", atts);
                        hd.endElement("", "", "PrnAttrib");
                        
                    }
                    
                    hd.endElement("", "", "PrincipalApplicationAttribute");
                    
                hd.endElement("", "", "Application");
                
            hd.endElement("", "", "USOADF");
            

            
            hd.endDocument();
            return;
        } catch (TransformerConfigurationException tce) {
            throw new SystemException.JavaRuntimeException("Error while creating xml", tce);
        } catch (SAXException srex) {
        	throw new SystemException.JavaRuntimeException("Error while creating xml document", srex);
        }

        
    }
    
    /**
     * return the string representation of the provided value. If the encrypted flag is set to the value "yes" or "y",
     * the provided value will be base64 encoded
     * @param encrypted whether the value to be encoded
     * @param value the value to convert
     * @return the string representation of the provided value, or null if the value is null
     */
    private static String toStringValue(String encrypted, Object value) {
    	// The Encryption text is mapped to a boolean here, so "YES", "y" and "Y" all encode, and
    	// any other text, including null, leaves the value unchanged.
    	return toStringValue("yes".equalsIgnoreCase(encrypted) || "y".equalsIgnoreCase(encrypted), value);
    }
    
    /**
     * return the string representation of the provided value. If the encrypted flag is set to true, the 
     * provided value will be base64 encoded
     * @param encrypted whether the value to be encoded 
     * @param value the value to convert
     * @return the string representation of the provided value, or null if the value is null
     */
    private static String toStringValue(boolean encrypted, Object value) {
    	if (value == null) {
    		return null;
    	}
    	// String.valueOf uses the object's toString, so values that are not strings, such as
    	// numbers, are written in their text form before any encoding.
    	final String v = String.valueOf(value);
    	if (encrypted && v != null) {
    		return EncodingUtil.toString(EncodingUtil.base64Encode(EncodingUtil.toBytes(v)));
    	} else {
    		return v;
		}
    }
    

    
    
    public void exportToADF_xerces(IBaseObject completeObject, OutputStream output, Map params) 
    throws IOException 
    {
    }
    
    /**
     * Subclass of BaseObject whose setComplete override only delegates to the superclass; main
     * uses it to build a sample object.
     */
    static class BO extends BaseObject {

        @Override
        public void setComplete(boolean b) {
            super.setComplete(b);
        }        
    }
    
    
    /**
     * Builds a sample complete object with an id, name, description and two attributes from fixed
     * test values.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        BO o = new BO();
        o.setComplete(true);
        o.setId("TestESSOApp");
        o.setName("Test ESSO App Lah");
        o.setDescription("Test descript lahs");
        o.setAttribute("%uid.1", "user id lah");
        o.setAttribute("%pwd.1", "password lah");
    }
}
