package com.galtenex.am.infra;

import com.galtenex.am.core.IsSerializable;

/**
 * One row of the am_vars table: a named system value, such as the schema or data version of the
 * database, with its row version.
 */
public class Var implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String value;

	private long version;

	/**
	 * For Hibernate.
	 */
	protected Var() {
	}

	/**
	 * name and version have no public setter; only this constructor or Hibernate sets them.
	 */
	public Var(String name, String value, long version) {
		this.name = name;
		this.value = value;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	/**
	 * For Hibernate, as is setVersion.
	 */
	private void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * A value that is not a whole number throws NumberFormatException.
	 */
	public int getValueAsInteger() {
		// A null value also throws NumberFormatException. Blanks are not trimmed, so " 5" fails.
		return Integer.parseInt(value);
	}

	public long getVersion() {
		return version;
	}

	private void setVersion(long version) {
		this.version = version;
	}
}
