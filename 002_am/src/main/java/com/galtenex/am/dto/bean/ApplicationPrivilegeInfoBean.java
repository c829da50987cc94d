/*
 * Carries one application role assignment: the application, role and owner, each as a UUID and id
 * pair, plus start and end times, all bound as XML attributes.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

public class ApplicationPrivilegeInfoBean implements ITransferObject{

 private static final long serialVersionUID = 1L;
 
 
 @Property
 @XmlAttribute
 public String applicationUUID;

 @Property
 @XmlAttribute
 public String applicationId;

 @Property
 @XmlAttribute
 public String roleUUID;

 @Property
 @XmlAttribute
 public String roleId;

 @Property
 @XmlAttribute
 public Date startTime;

 @Property
 @XmlAttribute
 public Date endTime;

 @Property
 @XmlAttribute
 public String ownerUUID;

 @Property
 @XmlAttribute
 public String ownerId;

}
