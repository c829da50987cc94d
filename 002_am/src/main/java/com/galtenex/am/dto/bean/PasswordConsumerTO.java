package com.galtenex.am.dto.bean;

/**
 * This class handles password consumer and derived from BaseObjectTO
 *
 */
public class PasswordConsumerTO extends BaseObjectTO
{
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor to initialize
	 */
	public PasswordConsumerTO()
	{
		
	}
	
	/**
	 * Parametric constructor to initialize
	 * @param baseObjectTO object of BaseObjectTO
	 */
	public PasswordConsumerTO(BaseObjectTO baseObjectTO)
	{
		// All fields come from baseObjectTO; this class adds no state of its own.
		super(baseObjectTO);
	}
}
