/**
 * Tells JAXB to bind only members that are explicitly annotated.
 */
@XmlAccessorType(XmlAccessType.NONE)
package com.galtenex.am.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
