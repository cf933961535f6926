/*
 * Editable combo box for an image width given as a percentage, optionally led by a localized
 * Default item. mHasDefault records whether index 0 is that item, and both accessors rely on it.
 */
package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ImageWidthComboBox extends JComboBox<String> {

	private final boolean mHasDefault;
	
	public ImageWidthComboBox(boolean hasDefault) {
		setEditable(true);
		mHasDefault = hasDefault;
		if (hasDefault) {
			addItem(getString("Default"));
		}
		addItem("10%");
		addItem("20%");
		addItem("30%");
		addItem("40%");
		addItem("50%");
		addItem("60%");
		addItem("70%");
		addItem("80%");
		addItem("90%");
		addItem("100%");
	}

	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}

    public void setSelectedImageWidth(String width)
    {
    	// Blank input picks the Default item when one is present and otherwise leaves the
    	// selection as it is. Because the box is editable, Swing accepts a value that is not
    	// listed, such as "35%", as the selection.
    	if (StringUtils.isNotBlank(width)) {
    		setSelectedItem(width);
    	} else if (mHasDefault) {
    		setSelectedIndex(0);
    	}
    }

    // Null for the default entry or a value not starting with a digit; otherwise a "%" is appended if missing
    public String getSelectedImageWidth()
    {
    	String widthStr;
    	if (mHasDefault && getSelectedIndex() == 0) {
    		widthStr = null;
    	} else {
            widthStr = (String)getSelectedItem();
            // Blank text is returned unchanged. For example, "25" becomes "25%", "40%" is kept as
            // it is, and "wide" becomes null.
            if (widthStr != null && StringUtils.isNotBlank(widthStr)) {
            	if (StringUtils.startsWithDigit(widthStr)) {
            		if (!widthStr.trim().endsWith("%")) {
            			widthStr = widthStr.trim() + "%";
            		}
            	} else {
            		widthStr = null;
            	}
            }
    	}
        return widthStr;
    }

}
