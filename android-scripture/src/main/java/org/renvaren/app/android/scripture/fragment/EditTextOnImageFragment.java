package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;

import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class EditTextOnImageFragment extends TextEditorFragment {
	private String mRefText;
	
	public static EditTextOnImageFragment newInstance(String text, String referenceText) {
		EditTextOnImageFragment f = new EditTextOnImageFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("ref-text", referenceText);
        f.setArguments(args);
        return f;
    }
	
	@Override
    public int getPageMode() {
        return 77;
    }
	
	@Override
	protected String getInitialText() {
		String text = "";
		Bundle args = getArguments();
		if (args != null) {
			text = args.getString("text");
			text = (text != null ? text.trim() : "");
			String refText = args.getString("ref-text");
			if (StringUtils.isNotBlank(refText)) {
				text = text + "\n" + refText.trim();
			}
        }
		return text;
	}

	public String getText() {
		String text = getTextFromEditor();
		Bundle args = getArguments();
		String refText = (args != null) ? args.getString("ref-text") : null;
		// Reset on each call so a reference from an earlier call does not linger when none is
		// found now.
		mRefText = "";
		if (StringUtils.isNotBlank(refText)) {
			// The reference is expected on the last line; split it off from the text if present.
			List<String> textLines = StringUtils.splitByNewLine(text);
			if (textLines.size() > 1) {
				String lastLine = textLines.get(textLines.size() - 1);
				// Only the first four characters of the reference (or fewer if it is shorter) are
				// matched, so small edits later in the reference still let it be split off.
				String startOfRef = refText.substring(0, Math.min(4, refText.length()));
				// If the original reference has been changed or deleted, we don't care anymore
				if (lastLine.contains(startOfRef)) {
					// Removes the last line from the end, e.g. "Hello\nJohn 3:16" minus 8
					// characters leaves "Hello\n", which trim turns into "Hello".
					text = StringUtils.left(text, text.length() - lastLine.length());
					text = text.trim(); // in case old text ends in new line(s)
					mRefText = lastLine;
				}
			}
		}
		return text;
	}

	public String getReferenceText() {
		return mRefText;
	}
    

}
