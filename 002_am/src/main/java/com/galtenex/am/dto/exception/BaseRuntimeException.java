package com.galtenex.am.dto.exception;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.Property;
import com.galtenex.am.dto.bean.SoapExceptionBean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unchecked twin of BaseException; code 2 unless overridden.
 */
public class BaseRuntimeException extends RuntimeException implements
		Serializable, IException {

	private static final long serialVersionUID = 1L;

	@Override
	public int getCode() {
		return 2;
	}
	
	/**
     * Message label used for generating the localized message of this exception.
     */
	protected String messageLabel;
	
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
     * Dynamic arguments used for generating the localized message of this exception.
     */
	protected List<String> messageArgs;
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
	
	private int extendedCode; 
	public int getExtendedCode(){
		return extendedCode;
	}
	
	public void setExtendedCode(int extendedCode){
		this.extendedCode = extendedCode;
	}
	
	private String extendedMessage;
	public String getExtendedMessage(){
		return extendedMessage;
	}
	
	public void setExtendedMessage(String extendedMessage){
		this.extendedMessage = extendedMessage;
	}
	
	/**
	 * Unlike BaseException, message stays null here, so getMessage returns null.
	 */
	public BaseRuntimeException() {
		super("");
	}

	/**
	 * A null cause throws NullPointerException.
	 */
	public BaseRuntimeException(Throwable cause) {
		super(cause);
		message = cause.getMessage();
	}

	public BaseRuntimeException(String message) {
		super(message);
		this.message = message;
	}

	public BaseRuntimeException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	protected String stack_trace = "No stacktrace given";

	/**
	 * Returns the stack trace text that is passed on in
	 * {@link #toSoapExceptionBean(Throwable, String)}.
	 * 
	 * @return The stack trace set by {@link #setStackTrace(String)}, or
	 *         "No stacktrace given" if none was set.
	 **/
	public String getBaseStackTrace() {
		return stack_trace;
	}

	/**
	 * Null is ignored, so the default text or the last value set stays.
	 */
	public void setStackTrace(String stack_trace) {
		if (stack_trace != null)
			this.stack_trace = stack_trace;
	}

	protected String message; // String returned by exception.getMessage();

	public String getMessage() {
		return this.message;
	}
	
	private EnumConstant.EventTypeTO eventType;

	public EnumConstant.EventTypeTO getEventType() {
		return eventType;
	}
	

	public void setEventType(EnumConstant.EventTypeTO eventType) {
		this.eventType = eventType;
	}
	protected EnumConstant.EventCategoryTO categoryType = null;
	public EnumConstant.EventCategoryTO getCategoryType(){
		return categoryType;
	}
	

	public void setCategoryType(EnumConstant.EventCategoryTO categoryType){
		this.categoryType = categoryType;
	}

	@Property(type=java.util.HashMap.class,entryType=com.galtenex.am.dto.BasicType.class)
	private Map<String, BasicType> params = new HashMap<String, BasicType>();
	
	/**
	 * Returns the live map; callers' changes show up in the SOAP bean.
	 */
	public Map<String, BasicType> getParams() {

		return this.params;
	}

	/**
	 * t is not used; the extra field is added only when non-null.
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
