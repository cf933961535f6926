package org.renvaren.app.builder.common.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field document that accepts only the given characters, and at most a number of them
 * when a maximum length is given.
 */
public class TextFieldFilter extends PlainDocument {

	private final String mAcceptedChars;
	private final int mMaxLength;

	public TextFieldFilter(String acceptedChars) {
		this(acceptedChars, -1);
	}

	public TextFieldFilter(String acceptedChars, int maxLength) {
		mAcceptedChars = acceptedChars;
		mMaxLength = maxLength;
	}

	@Override
	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		if (str == null) {
			return;
		}
		for (int i = 0; i < str.length(); i++) {
			if (mAcceptedChars.indexOf(str.charAt(i)) < 0) {
				return;
			}
		}
		if (mMaxLength >= 0 && getLength() + str.length() > mMaxLength) {
			return;
		}
		super.insertString(offset, str, attr);
	}
}
