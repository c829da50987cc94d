/**
 * Makes JAXB bind no field or property in this package's classes unless each is annotated
 * explicitly.
 */
@XmlAccessorType(XmlAccessType.NONE)
package com.galtenex.am.dto.exception;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
