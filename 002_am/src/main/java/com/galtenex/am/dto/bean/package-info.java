/**
 * JAXB binds only members explicitly annotated in this package's classes.
 */
@XmlAccessorType(XmlAccessType.NONE)
package com.galtenex.am.dto.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
