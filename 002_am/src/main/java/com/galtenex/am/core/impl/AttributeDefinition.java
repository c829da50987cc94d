/*
 * Describes one attribute: its name, data type, encryption and required flags, plus label, choice
 * lists, integer bounds, validator, JSON converter and audit, internal-use and searchable flags.
 * The value held by AttributeImpl serves as the default value. Setters return this for chaining.
 * toAttributeDefinitionTO converts the definition to its transfer form: it leaves out the default
 * for JSON, BLOB and BINARY types and turns a base-object default into its UUID. merge ignores its
 * argument, so a transfer object cannot change a definition. arrayAsDefinitionMap indexes
 * definitions by name without regard to case.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IJsonableTOConverter;
import com.galtenex.am.core.IValidator;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeDefinitionTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IJsonableTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.util.CaseInsensitiveHashMap;
import com.galtenex.am.util.ClassUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AttributeDefinition extends AttributeImpl implements IAttributeDefinition, IsSerializable, IHasTO {

  private static final long serialVersionUID = 1L;

  private String nameLabel;

  private boolean requiredFlag;

  private String enumClassName;

  private String[] choiceList;
  
  private EnumConstant.ObjectClass objectClassChoiceList;
  
  private Class<?>[] handlerClassChoiceList;
  
  private Criterion criteriaChoiceList;

  private IValidator validator;

  /**
   * Auditing of change entries is on unless it is turned off explicitly.
   */
  private boolean changeEntryAuditFlag = true;

  /**
   * floor and ceiling stay null unless set through the INTEGER constructor or the setters.
   */
  private Integer floor = null;

  private Integer ceiling = null;

  private IJsonableTOConverter<IJsonableTO> jsonableTOConverter;

  private boolean internalUseOnly;
  
  private boolean searchable = false;

  public AttributeDefinition() {

  }

  /**
   * Copy constructor: choiceList and handlerClassChoiceList get new arrays, while validator,
   * criteria and default value are shared by reference. changeEntryAuditFlag, internalUseOnly,
   * criteriaChoiceList and jsonableTOConverter are copied as well.
   */
  public AttributeDefinition(AttributeDefinition attrDef) {
    // The delegated constructor sets searchable to false, so the copy restores it further down.
    this(attrDef.name, attrDef.dataType, attrDef.encryptionFlag, attrDef.requiredFlag);
    this.nameLabel = attrDef.nameLabel;
    this.enumClassName = attrDef.enumClassName;
    if(attrDef.choiceList != null) {
      this.choiceList = new String[attrDef.choiceList.length];
      System.arraycopy(attrDef.choiceList, 0, this.choiceList, 0, attrDef.choiceList.length);
    }
    this.objectClassChoiceList = attrDef.objectClassChoiceList;
    if(attrDef.handlerClassChoiceList!=null) {
      handlerClassChoiceList = new Class<?>[attrDef.handlerClassChoiceList.length];
      System.arraycopy(attrDef.handlerClassChoiceList, 0, handlerClassChoiceList, 0, attrDef.handlerClassChoiceList.length);
    }
    this.validator = attrDef.validator;
    this.floor = attrDef.floor;
    this.ceiling = attrDef.ceiling;
    this.searchable = attrDef.searchable;
    this.changeEntryAuditFlag = attrDef.changeEntryAuditFlag;
    this.internalUseOnly = attrDef.internalUseOnly;
    this.criteriaChoiceList = attrDef.criteriaChoiceList;
    this.jsonableTOConverter = attrDef.jsonableTOConverter;

    // The default goes through setObjectValue, as setDefaultValue does, so the copy shares the
    // same default object.
    this.setDefaultValue(attrDef.getDefaultValue());
  }

  public AttributeDefinition(String name, AttributeTO.DataType dataType, AttributeTO.EncryptionFlag encryptionFlag, boolean requiredFlag) {
    this(name, dataType, encryptionFlag, requiredFlag, false);
  }

  public AttributeDefinition(String name, AttributeTO.DataType dataType, AttributeTO.EncryptionFlag encryptionFlag, boolean requiredFlag, boolean searchable) {

    super(null, null, name, dataType, encryptionFlag);
    this.requiredFlag = requiredFlag;
    this.searchable = searchable;
  }

  public AttributeDefinition(String name, AttributeTO.DataType dataType, AttributeTO.EncryptionFlag encryptionFlag, boolean requiredFlag, String nameLabel) {
    this(name, dataType, encryptionFlag, requiredFlag, false);

    this.nameLabel = nameLabel;
  }

  public AttributeDefinition(String name, AttributeTO.DataType dataType, AttributeTO.EncryptionFlag encryptionFlag, boolean requiredFlag, Integer floor, Integer ceiling) {
    this(name, dataType, encryptionFlag, requiredFlag, false);

    // Bounds are kept only for INTEGER; for any other data type they are ignored silently and stay
    // null. setFloor and setCeiling do not check the type.
    if(dataType.equals(AttributeTO.DataType.INTEGER)) {
      this.floor = floor;
      this.ceiling = ceiling;
    }
  }

  public Integer getFloor() {
    return floor;
  }

  public AttributeDefinition setFloor (Integer floor) {
    this.floor = floor;
    return this;
  }

  public Integer getCeiling() {
    return ceiling;
  }

  public AttributeDefinition setCeiling (Integer ceiling) {
    this.ceiling = ceiling;
    return this;
  }

  @Override
  public String getNameLabel() {
    return nameLabel;
  }

  public AttributeDefinition setNameLabel(String label) {
    this.nameLabel = label;
    return this;
  }

  //
  // implement IAttributeDefinition :: getDefaultValue()
  //
  @Override
  public Object getDefaultValue() {
    return this.getObjectValue();
  }

  @Override
  public boolean getChangeEntryAuditFlag() {
    return changeEntryAuditFlag;
  }

  public AttributeDefinition setChangeEntryAuditFlag(boolean changeEntryAuditFlag) {
    this.changeEntryAuditFlag = changeEntryAuditFlag;
    return this;
  }

  public AttributeDefinition setDefaultValue(Object o) {
    this.setObjectValue(o);
    return this;
  }

  //
  // implement IAttributeDefinition :: getChoiceList()
  //
  @Override
  public String[] getChoiceList() {
    return choiceList;
  }

  public AttributeDefinition setChoiceList(String... choiceList) {
    // The varargs array is stored as given, so later changes the caller makes to that array show
    // up here.
    this.choiceList = choiceList;
    return this;
  }

  public AttributeDefinition setChoiceList(Enum<?>... choiceList) {
    if(choiceList == null) {
      // A null enum array becomes an empty choice list, not null.
      return setChoiceList(new String[0]);
    }
    String[] list = new String[choiceList.length];
    for(int i = 0; i < choiceList.length; i++) {
      // Uses name(), so a constant that overrides toString still stores its declared name.
      list[i] = choiceList[i].name();
    }
    return setChoiceList(list);
  }

  public AttributeDefinition setChoiceList(List<? extends Object> choiceList) {
    // A null or empty list becomes an empty array; otherwise each element is stored through
    // toString().
    if(choiceList == null || choiceList.size() == 0) {
      return setChoiceList(new String[0]);
    }
    String[] list = new String[choiceList.size()];
    for(int i = 0; i < choiceList.size(); i++) {
      list[i] = choiceList.get(i).toString();
    }
    return setChoiceList(list);
  }
  
  //
  // implement IAttributeDefinition :: getObjectClassChoiceList()
  //
  @Override
  public EnumConstant.ObjectClass getObjectClassChoiceList() {
    return objectClassChoiceList;
  }
  
  public AttributeDefinition setObjectClassChoiceList(EnumConstant.ObjectClass objectClass) {
    this.objectClassChoiceList = objectClass;
    return this;
  }

  //
  // implement IAttributeDefinition :: getHandlerClassChoiceList()
  //
  @Override
  public Class<?>[] getHandlerClassChoiceList() {
    return handlerClassChoiceList;
  }
  
  public AttributeDefinition setHandlerClassChoiceList(Class<?>... handlerClasses) {
    this.handlerClassChoiceList= handlerClasses;
    return this;
  }
  
  @Override
  public Criterion getCriteriaChoiceList() {
    return criteriaChoiceList;
  }

  public AttributeDefinition setCriteriaChoiceList(Criterion criteriaChoiceList) {
    this.criteriaChoiceList = criteriaChoiceList;
    return this;
  }
  
  /**
   * @param validator the validator to set
   */
  public AttributeDefinition setValidator(IValidator validator) {
    this.validator = validator;
    return this;
  }
  
  /**
   * @return the enum ClassName.
   */
  public String getEnumClassName() {
    return enumClassName;
  }
  
  /**
   * @param enumClassName the enumClassName to set
   */
  public AttributeDefinition setEnumClassName(String enumClassName) {
    this.enumClassName = enumClassName;
    return this;
  }
  
  @Override
  public IJsonableTOConverter<IJsonableTO> getJsonableTOConverter() {
    return jsonableTOConverter;
  }
  
  @SuppressWarnings("unchecked")
  public AttributeDefinition setJsonableTOConverter(IJsonableTOConverter<? extends IJsonableTO> converter) {
    // The cast is unchecked, so a converter for any IJsonableTO subtype is stored without a
    // runtime check.
    this.jsonableTOConverter = (IJsonableTOConverter<IJsonableTO>)converter;
    return this;
  }
  
  @Override
  public void merge(ITransferObject to) {
  }

  @Override
  public ITransferObject toTO() {
    return toAttributeDefinitionTO();
  }
  
  //
  // implement IAttributeDefinition :: toAttributeDefinitionTO()
  //
  @Override
  public AttributeDefinitionTO toAttributeDefinitionTO() {
    Serializable value;
    // No default is sent for these types.
    if(AttributeTO.DataType.JSON.equals(dataType) || AttributeTO.DataType.BLOB.equals(dataType) || AttributeTO.DataType.BINARY.equals(dataType)) {
      value = null;
    }
    else
    if(AttributeTO.DataType.BASEOBJECT.equals(dataType)) {
      // For BASEOBJECT the default must be an IBaseObject; only its UUID is sent, or null when
      // there is no default.
      IBaseObject bo = (IBaseObject)getObjectValue();
      value = bo!=null? bo.getUUID(): null;
    }
    else {
      // Any other default must be Serializable, otherwise this cast throws ClassCastException.
      value = (Serializable)getObjectValue();
    }
    // Handler classes are sent as an array of class names; a null list stays null.
    AttributeDefinitionTO to = new AttributeDefinitionTO(getName(), nameLabel, value, getDataType(), getEncryptionFlag(), requiredFlag, enumClassName, choiceList, objectClassChoiceList, handlerClassChoiceList!=null? ClassUtil.getClassNames(Arrays.asList(handlerClassChoiceList)).toArray(new String[handlerClassChoiceList.length]): null, criteriaChoiceList, floor, ceiling);
    if(isInternalUseOnly()) {
      to.setInternalUserOnly();
    }
    return to;
  }

  public static Map<String,IAttributeDefinition> arrayAsDefinitionMap(IAttributeDefinition[] list) {

    // Names match case-insensitively, so when two definitions differ only in case, the later one
    // replaces the earlier. list must not be null.
    Map<String,IAttributeDefinition> m = new CaseInsensitiveHashMap<IAttributeDefinition>();
    for(int i = 0; i < list.length; i++) {
      IAttributeDefinition d = list[i];
      m.put(d.getName(), d);
    }

    return m;
  }
  
  //
  // implement IAttributeDefinition :: isInternalUseOnly()
  //
  @Override
  public boolean isInternalUseOnly() {
    return internalUseOnly;
  }
  
  /**
   * @param internalUseOnly the internalUseOnly to set
   */
  public AttributeDefinition setInternalUseOnly(boolean internalUseOnly) {
    this.internalUseOnly = internalUseOnly;
    return this;
  }
  
  //
  // implement IAttributeDefinition :: isSearchable()
  //
  @Override
  public boolean isSearchable() {
    return searchable;
  }
  
}
