package com.galtenex.am.dto.exception;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.Property;
import com.galtenex.am.dto.bean.SoapExceptionBean;
import com.galtenex.am.server.soap.dto.BasicTypeSoapMap;
import com.galtenex.am.server.soap.util.BasicTypeMapXmlAdapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.ws.WebFault;

/**
 * Checked base exception sent as a SOAP fault; code 1 unless overridden.
 */
@WebFault(name = "BaseException", faultBean = "BaseException")
public class BaseException extends Exception implements Serializable,IException,IExceptionWithMultipleEventType {

	private static final long serialVersionUID  =  1L;

	@Override
	public int getCode() {
		return 1;
	}
	
	 /**
     * Message label used for generating the localized message of this exception.
     */
	protected String messageLabel;
	
	 /**
     * Dynamic arguments used for generating the localized message of this exception.
     */
	protected List<String> messageArgs;
	
	 /**
     * Returns the message label used for generating the localized message of this exception.
     * 
     * @return The message label. 
     */
    public String getMessageLabel()
    {
        return messageLabel;
    }

    /**
     * Sets a message label to be used for generating the localized message of this exception.
     * 
     * @param label The message label. 
     */
    public void setMessageLabel(String label)
    {
        this.messageLabel = label;
    }
    
    /**
     * Returns a list of dynamic arguments that will be used for generating the localized message of this exception.
     * 
     * @return The list of arguments. 
     */
    public List<String> getMessageArgs()
    {
        return messageArgs;
    }

    /**
     * Sets a list of dynamic arguments used for generating the localized message of this exception.
     * 
     * @param messageArgs list of arguments. 
     */
    public void setMessageArgs(List<String> messageArgs)
    {
        this.messageArgs = messageArgs;
    }
	
	
	/**
	 * Message starts empty rather than null.
	 */
	public BaseException(){
		super("");
		message ="";
	}

	/**
	 * Takes the cause's message; a null cause throws NullPointerException.
	 */
	public BaseException(Throwable cause){
		super(cause);
		message=cause.getMessage();			
	}

	public BaseException(String message){
		super(message);
		this.message = message;
	}

	public BaseException(String message, Throwable cause){
		super(message,cause);
		this.message = message;
	}

	/**
	 * Returns the stack trace text that is passed on in {@link #toSoapExceptionBean(Throwable, String)}.
	 * 
	 * @return The stack trace set by {@link #setStackTrace(String)}, or "No stacktrace given" if none was set.
	 **/
	public String getBaseStackTrace() {
		return stack_trace;
	}
	
	/**
	 * Null is ignored, so the default text or the last value set stays.
	 */
	public void setStackTrace(String stack_trace) {
		if(stack_trace != null)
			this.stack_trace = stack_trace;
	}

	protected String stack_trace = "No stacktrace given";
	
	protected String message;            //String returned by exception.getMessage();
	
	/**
	 * Returns the stored field, so getMessage agrees with the message passed to the constructor.
	 */
	public String getMessage() 
	{
		return this.message;
	}
	
	private int extendedCode; 
	private String extendedMessage;
	
	public int getExtendedCode(){
		return extendedCode;
	}
	
	public void setExtendedCode(int extendedCode){
		this.extendedCode = extendedCode;
	}
	
	public String getExtendedMessage(){
		return extendedMessage;
	}
	
	public void setExtendedMessage(String extendedMessage){
		this.extendedMessage = extendedMessage;
	}

	protected EnumConstant.EventTypeTO eventType = null;
	protected EnumConstant.EventCategoryTO categoryType = null;
	public EnumConstant.EventTypeTO getEventType(){
		return eventType;
	}
	public EnumConstant.EventCategoryTO getCategoryType(){
		return categoryType;
	}
	

	/**
	 * Walks the cause chain and returns the first BaseException, which may be e itself. Null input
	 * or no match gives null.
	 */
	public static BaseException extractBaseException(Exception e){
		if(e != null){
			Throwable cause = e;
			while(cause != null){
				if(cause instanceof BaseException){
					return (BaseException) cause;
				}
				cause = cause.getCause();
			}
			
		}
		return null;
	}
	
	public void setEventType(EnumConstant.EventTypeTO eventType){
		this.eventType = eventType;
	}
	
	public void setCategoryType(EnumConstant.EventCategoryTO categoryType){
		this.categoryType = categoryType;
	}
	
	@Property(type=java.util.HashMap.class,entryType=com.galtenex.am.dto.BasicType.class)
	private Map<String, BasicType> params = new HashMap<String, BasicType>();
	
	@XmlElement
	@XmlJavaTypeAdapter(value = BasicTypeMapXmlAdapter.class, type = BasicTypeSoapMap.class)
	public Map<String, BasicType> getParams() {

		return this.params;
	}

	
	/**
	 * t is not used. The params map is passed live, not copied.
	 */
	public SoapExceptionBean toSoapExceptionBean(Throwable t, String className)
	{
		SoapExceptionBean b =  new SoapExceptionBean(
			className,
			getCode(),
			getExtendedCode(),
			getExtendedMessage(),
			getMessage(),
			getBaseStackTrace(),
			getParams() != null ? getParams() : null
		);
		
		// The extra field is set only when a subclass returns a non-null bean.
		Object object = toSoapExtraFieldBean();
		if(object == null)
			return b;
		
		b.setExtraFieldFault(object);
		return b;
	}
	/**
	 * @return an object of class that was declared to be assigned to extrafield of the SoapExceptionBean
	 * if <code>null</code> then corresponding field in the SoapExceptionBean will be skipped. 
	 */
	public Object toSoapExtraFieldBean()
	{
		return null;
	}

}
