/**
 * NONE access binds only annotated members, so plain getters and setters stay out of the XML.
 */
@XmlAccessorType(XmlAccessType.NONE)
package com.galtenex.am.server.soap.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
