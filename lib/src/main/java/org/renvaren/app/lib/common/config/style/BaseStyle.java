/*
 * Wraps a list of CSS-like property declarations plus a default flag. Reads, writes and string
 * output go to StyleDeclarations, which finds a property by exact lookup first and then by a
 * case-insensitive scan.
 */
package org.renvaren.app.lib.common.config.style;

import org.renvaren.app.lib.common.config.color.ColorDefs;

public class BaseStyle {
	private final StyleDeclarations mDeclarations;
	private boolean mIsDefault;

	public BaseStyle() {
		mIsDefault = false;
		mDeclarations = new StyleDeclarations();
	}
	
	public BaseStyle(BaseStyle style) {
		mIsDefault = false;
		mDeclarations = new StyleDeclarations();
		
		mIsDefault = style.isDefault();
		// Copies each property and value pair into a fresh declaration list instead of sharing the
		// source's declaration objects, so later edits to either style stay separate.
		for (StyleDeclaration decl : style.getDeclarations()) {
			addOrModifyDeclaration(decl.getProperty(), decl.getValue());
		}
	}
	
	public void addOrModifyDeclaration(String property, String value) {
		mDeclarations.addOrModify(property, value);
	}

	public void removeDeclaration(String property) {
		// Also drops the lookup entry so the removed declaration is not found again
		mDeclarations.removeDeclaration(property);
	}
	
	public StyleDeclaration getDeclaration(String property) {
		return mDeclarations.getFromProperty(property);
	}

	public String getPropertyValue(String property) {
		return mDeclarations.getPropertyValue(property);
	}
	
	public boolean hasProperty(String property) {
		StyleDeclaration decl = getDeclaration(property);
		return decl != null;
	}
	
	/**
	 * Returns 0 when the property is absent, which cannot be told apart from a stored zero.
	 */
	public int getPropertyIntegerValue(String property) {
		StyleDeclaration decl = getDeclaration(property);
		return (decl != null ? decl.getIntegerValue() : 0);
	}

	public String getDeclarationsString(CssRuleStyle cssStyle) {
		return getDeclarations().getDeclarationsString(cssStyle);
	}

	public String getDeclarationsString(ColorDefs colorDefs, String colorTheme, CssRuleStyle cssStyle) {
		return getDeclarations().getDeclarationsString(colorDefs, colorTheme, cssStyle);
	}

	public StyleDeclarations getDeclarations() {
		return mDeclarations;
	}
	
	/**
	 * Replaces every declaration: the list is cleared first, then text such as "color:red;
	 * float:left" is parsed into it.
	 */
	public void setDeclarations(String decls) {
		mDeclarations.clear();
		mDeclarations.addOrModifyDeclarations(decls);
	}
	
	public boolean isDefault() {
		return mIsDefault;
	}
	
	public void setIsDefault(boolean isDefault) {
		mIsDefault = isDefault;
	}
}
