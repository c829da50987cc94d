// Stand-in for VASCO Message SDK (com.vasco.message.model.FormattedText): a text shown on the
// device, such as a message title.
package com.vasco.message.model;

public class FormattedText {

	private final String text;

	public FormattedText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
