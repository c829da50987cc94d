package com.galtenex.am.infra;

import com.galtenex.am.core.IAttribute;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableAttribute;
import com.galtenex.am.core.IHasAttributes;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.impl.AttributeImpl;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.CaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>Class AbstractHasAttributes is the implementation of interface IHasAttributes interface.
 */
public abstract class AbstractHasAttributes implements IHasAttributes, IHasUUID, IReadOnly {
	
	/**
	 * 当前的属性，按名称（不区分大小写）索引
	 */
	protected Map<String, IAttribute> attributes = new CaseInsensitiveHashMap<IAttribute>();
	
	/**
	 * Holds attributes taken out through removeAttribute, keyed without regard to case, so they
	 * can still be looked up after removal.
	 */
	protected Map<String, IAttribute> removedAttributes =new CaseInsensitiveHashMap<IAttribute>();
	
	/**
	 * 当前属性的名称，按加入顺序保存
	 */
	protected List<String> attributeNames = new ArrayList<String>();
	
	/**
	 * <p>Returns the attribute corresponding to the specified name.
	 *
	 * @param attributeName the name of an attribute.
	 * @return IAttribute the attribute with the specified name.
	 */	
	public IAttribute getAttribute(String attributeName){
		// Every getter that reads current attributes goes through this method, so reading an
		// incomplete object fails rather than returning null.
		if (!isComplete())
			throw new SystemException.JavaRuntimeException.ObjectNotComplete(
					"This object is not complete, object=" + getUUID() + "/" + this.getClass().getName());
		return attributes.get(attributeName);
	}
	
	/**
	 * <p>Returns the attributeValue with default class value .
	 * 
	 * 如果定义的属性中只有名称，却没有默认值的属性，当然不能根据属性的名称访问出值。
	 */	
	public Object getAttributeValueWithDefault(String attrName){
		// 获取属性的值
		IAttribute attr = getAttribute(attrName);
		Object value = null;
		if( attr != null)
			value = attr.getObjectValue();

		//属性值为空
		if( value == null){
			// Falls back to the definition default only when the value is null, so a present value
			// is never replaced by the default.
			IAttributeDefinition ad = getAttributeDefinition(attrName);
			if( ad != null)
				value = ad.getDefaultValue();
		}
		
		return value;
	}
	
	public String getAttributeStringValueWithDefault(String attributeName){
		Object o = getAttributeValueWithDefault(attributeName);
		if (o!=null) {
			return o.toString();
		}
		return null;
	}
	
	public String[] getAttributeStringMultiValuesWithDefault(String attributeName){
		Object o = getAttributeValueWithDefault(attributeName);
		//简单的强制装换不会改变字符串的原有顺序
		
		if (o!=null && o instanceof String[]) {
			// Only a String[] value is returned; a non-array value, including a default of another
			// type, gives null.
			return (String[])o;
		}
		return null;
	}
	
	public int getAttributeIntegerValueWithDefault(String attributeName){
		Object o = getAttributeValueWithDefault(attributeName);
		if( o != null && o instanceof Number )
			return ((Number)o).intValue();
		return 0;
	}
	
	public long getAttributeLongValueWithDefault(String attributeName){
		Object o = getAttributeValueWithDefault(attributeName);
		if( o != null && o instanceof Number )
			return ((Number)o).longValue();
		return 0;
	}
	
	public boolean getAttributeBooleanValueWithDefault(String attributeName){
		Object o = getAttributeValueWithDefault(attributeName);
		if( o != null && o instanceof Boolean )
			return ((Boolean)o).booleanValue();
		return false;
	}
	
	public Date getAttributeDateValueWithDefault(String attributeName){
		Object o = getAttributeValueWithDefault(attributeName);
		if( o != null && o instanceof Date )
			return (Date)o;
		return null;
	}
	
	public JSONObject getAttributeJSONValueWithDefault(String attributeName){
		Object o = getAttributeValueWithDefault(attributeName);
		if( o != null && o instanceof JSONObject )
			return (JSONObject)o;
		return null;
	}
	
	public IBaseObject getAttributeBaseObjectValueWithDefault(String attributeName){
		Object o = getAttributeValueWithDefault(attributeName);
		if( o != null && o instanceof IBaseObject )
			return (IBaseObject)o;
		return null;
	}
	
	/**
	 * <p>Returns a copy of all attributes of this object.
	 *
	 * @return a new map with the attributes.
	 */
	public Map<String, IAttribute> getAttributes(){
	 	Map<String, IAttribute> map = new CaseInsensitiveHashMap<IAttribute>();
	 	map.putAll(attributes);
	 	return map;
	}
	
	/**
	 * <p>Add the attribute to removed attributes .
	 *
	 * @param attr the instance of IAttribute to add.
	 */
	public void addRemovedAttribute(IAttribute attr) {
		if (attr == null) {
			return;
		}
		removedAttributes.put(attr.getName(), attr);
	}
	
	/**
	 * <p>Returns the removed attribute corresponding to the specified name.
	 *
	 * @param attributeName the name of the attribute.
	 * @return IAttribute the removed attribute with the specified name.
	 */	
	public IAttribute getRemovedAttribute(String attributeName){
		return removedAttributes.get(attributeName);
	}
	
	/**
	 * <p>Returns a copy of all removed attributes.
	 *
	 * @return the removedAttributes in a new map.
	 */	
	public Map<String, IAttribute> getRemovedAttributes(){
		Map<String, IAttribute> map = new CaseInsensitiveHashMap<IAttribute>();
		map.putAll(removedAttributes);
		return map;
	}
	
	/**
	 * <p>Get the names of the attributes of this object.</p>
	 *
	 * @return a copy of the attribute name list
	 */
	public List<String> getAttributeNames() {
		return new ArrayList<String>(attributeNames);
	}
	
	/**
	 * <p>Get the attribute value for the attribute name.</p>
	 *
	 * @return the attribute value, or null if the attribute is absent
	 */
	public Object  getAttributeValue( String attributeName){
		IAttribute attr = getAttribute(attributeName);
		if (attr!=null) {
			return attr.getObjectValue();
		}
		return null;
	}
	public byte[] getAttributeBinaryValue( String attributeName){
		Object o = getAttributeValue(attributeName);
		if (o != null && o instanceof byte[])
			return (byte[])o;
		return null;
	}
	public String getAttributeStringValue( String attributeName){
		Object o = getAttributeValue(attributeName);
		if (o!=null) {
			return o.toString();
		}
		return null;
	}
	public String[] getAttributeStringMultiValues( String attributeName){
		Object o = getAttributeValue(attributeName);
		if (o!=null && o instanceof String[]) {
			return (String[])o;
		}
		return null;
	}
	public boolean getAttributeBooleanValue( String attributeName){
		Object o = getAttributeValue(attributeName);
		if (o!=null) {
			if( o instanceof Boolean )
				return ((Boolean)o).booleanValue();
			else if( o instanceof String )
				return Boolean.valueOf((String)o);
		}
		return false;
	}
	public int getAttributeIntegerValue( String attributeName){
		Object o = getAttributeValue(attributeName);
		if( o != null && o instanceof Number )
			return ((Number)o).intValue();
		return 0;
	}
	public long getAttributeLongValue( String attributeName){
		Object o = getAttributeValue(attributeName);
		if( o != null && o instanceof Number )
			return ((Number)o).longValue();
		return 0;
	}
	public Date getAttributeDateValue( String attributeName){
		Object o = getAttributeValue(attributeName);
		if( o != null ) {
			Date d;
			if( o instanceof Date )
				d = (Date)o;
			else if( o instanceof String )					
				d = TypeUtil.gmtStringToDate((String)o);
			else
				return null;
			return d;
		}
		return null;
	}
	public JSONObject getAttributeJSONValue(String attributeName) {
		Object o = getAttributeValue(attributeName);
		if (o!=null && o instanceof JSONObject) {
			return (JSONObject)o;
		}
		return null;
	}
	public IBaseObject getAttributeBaseObjectValue(String attributeName) {
		Object o = getAttributeValue(attributeName);
		if (o!=null && o instanceof IBaseObject) {
			return (IBaseObject)o;
		}
		return null;
	}
	public String getAttributeBaseObjectValueUUID( String attributeName){
		IAttribute attr = getAttribute(attributeName);
		if( attr!= null && AttributeTO.DataType.BASEOBJECT ==  attr.getDataType() ){
			return attr.getBaseObjectValueUUID();
		}
		return null;
	}
	
	public EnumConstant.ObjectClass getAttributeBaseObjectValueObjectClass( String attributeName){
		IAttribute attr = getAttribute(attributeName);
		if( attr!= null && AttributeTO.DataType.BASEOBJECT ==  attr.getDataType() ){
			return attr.getBaseObjectValueObjectClass();
		}
		return null;
	}

	public boolean isAttributeEncrypted(String attributeName) {
		IAttribute attr = getAttribute(attributeName);
		return attr != null && attr.isEncrypted();
	}
	
	/**
	 * <p>Adds an array of attributes to the map without any side effects,
	 * unlike the setAttribute methods which create new attributes.
	 * Used when attributes are loaded together with the object.
	 *
	 * @param		attrs
	 */
	public void addAttributes(IAttribute[] attrs) {
		if (attrs == null)
			return;
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i] != null) {
				String attrName = attrs[i].getName();
				// put returns null only for a new key, so a name is listed once even if loaded
				// again; a replaced attribute keeps its first position.
				if(attributes.put(attrName, attrs[i])==null ){
		            attributeNames.add(attrName);
				}
			}
		}
	}
	
	/**
	 * <p>Set an attribute Object for this object.
	 * Setting a null value for the attribute will cause it to be deleted. */
	public void setAttribute(String attrName, Object value){
		setAttribute(attrName, value, AttributeTO.DataType.STRING);
    }
	
	/**
	 * <p>Set an attribute Object for this object.
	 * Setting a null value for the attribute will cause it to be deleted. */
	public void setAttribute(String attrName, Object value, AttributeTO.DataType dataTypeIfUndefined){
		setAttribute(attrName, value, dataTypeIfUndefined, AttributeTO.EncryptionFlag.NO);
    }
	
	/**
	 * <p>Set an attribute Object for this object.
	 * Setting a null or empty value for the attribute will cause it to be deleted. */
	public void setAttribute(String attrName, Object value, AttributeTO.DataType dataTypeIfUndefined,
		AttributeTO.EncryptionFlag encryptionIfUndefined){
        
        // A null, empty string or zero-length String[] means delete, so an empty value is never
        // stored.
        if (value == null || (value instanceof String && ((String)value).length() == 0) || 
        		(value instanceof String[] && ((String[])value).length == 0) ) {
            removeAttribute(attrName);
            return;
        }
        //选择字符作为默认参数类型
        dataTypeIfUndefined = dataTypeIfUndefined == null ? AttributeTO.DataType.STRING : dataTypeIfUndefined;
        //首先从属性配置信息中寻找属性
        IAttributeDefinition attrDef = getAttributeDefinition(attrName);
        //和属性绑定的值
        IEditableAttribute attr = null;
        //current present attribute in this object
        Object o = attributes.get(attrName);
        if(o instanceof IEditableAttribute){
        	attr = (IEditableAttribute)o;
        }
        //update the current attribute
        if(attr != null){
            // When the definition no longer matches the attribute, the attribute is rebuilt from
            // it along with the new value instead of only getting the value.
            if( attrDef != null && !attr.isEquivalent(attrDef)){
        		attr.updateFromDefinition(attrDef, value);
        	} else {
        		attr.setObjectValue(value);
        	}
        } else {
            //移除removedAttributes中可能已经存在的属性
            if (removedAttributes.containsKey(attrName)) {
                // Clears any earlier removal of the same name, so that name is not both current
                // and removed.
                removedAttributes.remove(attrName);
            }
            //Create a  new attribute from definition
            if( attrDef != null ){
                // Attributes with a definition take their type and settings from it, and the
                // passed type and encryption flag are ignored.
                attr = new AttributeImpl(this, attrDef);
            //Create a  new attribute because it does not correspond to any definition
            }else {
            	attr = new AttributeImpl(getUUID(), getObjectClass(), attrName, dataTypeIfUndefined, encryptionIfUndefined);
            }
        	attr.setObjectValue(value);
            // Keyed by the attribute's own name, which can differ in case from attrName. The
            // case-insensitive map still finds it.
            attributes.put(attr.getName(), attr);
            attributeNames.add(attr.getName());
        }
	}

	/**
	 * <p>Remove an attribute Object from this object.
	 */
	public void removeAttribute(String attrName){
		IEditableAttribute eAttr = null;
		IAttribute attr = getAttribute(attrName);
		if (attr!=null && attr instanceof IEditableAttribute) {
			eAttr = (IEditableAttribute)attr;
			// The attribute is marked as deleting and kept in removedAttributes instead of being
			// dropped.
			eAttr.setDeleting(true);
			removedAttributes.put(attrName, eAttr);
			attributes.remove(attrName);
			// Removal from the list uses the stored name and is case-sensitive, while the map
			// lookup ignores case.
			attributeNames.remove( attr.getName() );
		}
    }
	
	/**
	 * <p>Clears all attributes, including the removed ones.</p>
	 */
	void clearAttributes() {
		// All three collections are cleared together so the name list never disagrees with the
		// maps.
		attributes.clear();
		attributeNames.clear();
		removedAttributes.clear();
    }
	
	/**
	 * <p>Removes the attribute without recording it in the removed attributes.</p>
	 */
	void removeAttributeWithoutTrace(String attrName) {
		IAttribute attr = getAttribute(attrName);
		if (attr!=null && attr instanceof IEditableAttribute) {
			// Unlike removeAttribute, no deleting flag is set and nothing goes into
			// removedAttributes.
			attributes.remove(attrName);
			attributeNames.remove( attr.getName() );
		}
    }
}
