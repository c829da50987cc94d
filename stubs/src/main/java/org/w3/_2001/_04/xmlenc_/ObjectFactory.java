// Stand-in for the JAXB bindings of the W3C XML Encryption schema: the registry of the package,
// listed when a JAXB context for PSKC documents is built. The encrypted values in PSKC are
// reached through the PSKC types, so it declares no global element here.
package org.w3._2001._04.xmlenc_;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}
}
