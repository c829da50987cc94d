/*
 * Holds a single private name string and declares no methods.
 */
package com.galtenex.am.dto.bean;

public class ShowDifferenceResult
{
	private String name;
}
