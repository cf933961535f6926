/*
 * A named style that adds a description, category, style type and applicable levels to the
 * declarations kept by BaseStyle, and renders them as a CSS rule. Constructors run init to set the
 * defaults, app level only and type NONE. In the copy constructor this happens before copying, so
 * the copied fields overwrite those defaults. Equality, rule output and left-right mirroring all
 * work on the inherited declaration list.
 */
package org.renvaren.app.lib.common.config.style;

import java.util.EnumSet;

import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.utils.StringUtils;

public class Style extends BaseStyle {
	private String mName;
	private String mDescription;
    private String mCategory;

    private StyleType mStyleType;
    public StyleType getStyleType() { return mStyleType; }
    public boolean hasStyleType() { return (mStyleType != StyleType.NONE); }
    public void setStyleType(StyleType styleType) { mStyleType = styleType; }

    private EnumSet<StyleLevel> mApplicableLevels;
    public static final String SC_UI = "ui";
    public static final String SC_TEXT = "text";
    public static final String SC_IMPORTED = "imported";
    public static final String SC_CUSTOM = "custom";
	
	public Style(String name) {
        mName = name;
        init();
	}
	
	public Style(String name, String decls) {
        mName = name;
		getDeclarations().addOrModifyDeclarations(decls);

        init();
	}
		
	public Style(Style style) {
		// init runs first, so a null source still leaves the defaults. The levels set taken from
		// the source is the same object, so changing it through one style changes it for both.
		init();
		
		if (style != null) {
			mName = style.getName();
			mDescription = style.getDescription();
            mCategory = style.getCategory();
            mApplicableLevels = style.getApplicableLevels();
            mStyleType = style.getStyleType();
			setIsDefault(style.isDefault());
			for (StyleDeclaration decl : style.getDeclarations()) {
				addOrModifyDeclaration(decl.getProperty(), decl.getValue());
			}
		}
	}
	
	private void init() {
        mApplicableLevels = EnumSet.of(StyleLevel.APP_LEVEL);
        mStyleType = StyleType.NONE;
	}
	
	/**
	 * Compares the name, the description (blank treated as empty), the declaration count, and each
	 * value against the other style's value for that property. Category, type, levels and the
	 * default flag are ignored, so a null description equals one of "  ".
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if ((obj instanceof Style)) {
			Style style = (Style)obj;
			String desc1 = (style.hasDescription() ? style.getDescription() : "");
			String desc2 = (hasDescription() ? getDescription() : "");
			
			result = (style.getName().equals(this.getName()) &&
					desc1.equals(desc2));
			if (result) {
				result = (style.getDeclarations().size() == this.getDeclarations().size());
			}
			if (result) {
				for (StyleDeclaration decl : this.getDeclarations()) {
					if (!decl.getValue().equals(style.getPropertyValue(decl.getProperty()))) {
						result = false;
					}
				}
			}
		}
		
		return result;
	}
		
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public boolean hasName() {
		return StringUtils.isNotBlank(mName);
	}

	public String getDescription() {
		return mDescription;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}

	public boolean hasDescription() {
		return StringUtils.isNotBlank(mDescription);
	}

	/**
	 * Passes no colour definitions, so colour names are not resolved, though CSS_VARS can still
	 * wrap them in var().
	 */
	public String getCssRule(CssRuleStyle cssStyle) {
		StringBuilder sb = new StringBuilder();
		return getCssRule(null, null, cssStyle, sb);
	}

	/**
	 * Empties and reuses the caller's builder. The declarations text already ends each entry with
	 * "; " or a line break. Single-line output is "p { color: red; }". Multi-line output is "p {",
	 * an indented "color: red;" line and "}", each ended by \r\n.
	 */
	public String getCssRule(ColorDefs colorDefs, String colorStyle, CssRuleStyle cssStyle, StringBuilder sb) {
		if (sb.length() > 0) {
			sb.delete(0, sb.length());
		}

		String decl = getDeclarationsString(colorDefs, colorStyle, cssStyle);
		switch (cssStyle) {
			case SINGLE_LINE:
			case CSS_VARS:
				sb.append(getName());
				sb.append(" { ").
						append(decl).
						append("}");
				break;
			case MULTI_LINE:
				sb.append(getName()).append(" {").append("\r\n");
				sb.append(decl);
				sb.append("}").append("\r\n");
				break;
		}

		return sb.toString();
	}

	/**
	 * Reads both paddings before writing, so neither side is overwritten before it is moved. A
	 * side with no value removes its opposite: a style with only padding-left 4px ends with only
	 * padding-right 4px. text-align and float swap only "left" and "right", so a value such as
	 * "center" stays.
	 */
	public void swapLeftAndRightProperties() {
		String paddingLeft = getPropertyValue("padding-left");
		String paddingRight = getPropertyValue("padding-right");
		if (paddingRight != null) {
			addOrModifyDeclaration("padding-left", paddingRight);
		} else {
			removeDeclaration("padding-left");
		}
		if (paddingLeft != null) {
			addOrModifyDeclaration("padding-right", paddingLeft);
		} else {
			removeDeclaration("padding-right");
		}

		String textAlign = getPropertyValue("text-align");
		if (textAlign != null) {
			if (textAlign.equals("left")) {
				addOrModifyDeclaration("text-align", "right");
			} else if (textAlign.equals("right")) {
				addOrModifyDeclaration("text-align", "left");
			}
		}
		String floatStr = getPropertyValue("float");
		if (floatStr != null) {
			if (floatStr.equals("left")) {
				addOrModifyDeclaration("float", "right");
			} else if (floatStr.equals("right")) {
				addOrModifyDeclaration("float", "left");
			}
		}
	}
	
	public boolean isStylesSectionHeading() {
		 return StringUtils.isBlank(mName);
	}

    public String getCategory() { return mCategory; }
    public void setCategory(String category) { mCategory = category; }
    public boolean hasCategory() { return StringUtils.isNotBlank(mCategory); }
    /**
     * Category checks ignore case, so "UI" matches SC_UI.
     */
    public boolean isUserInterfaceStyle() {
        return StringUtils.isNotBlank(mCategory) && mCategory.equalsIgnoreCase(Style.SC_UI);
    }
    public boolean isCustomStyle() {
        return StringUtils.isNotBlank(mCategory) && mCategory.equalsIgnoreCase(Style.SC_CUSTOM);
    }
    public boolean isImportedStyle() {
        return StringUtils.isNotBlank(mCategory) && mCategory.equalsIgnoreCase(Style.SC_IMPORTED);
    }

    public EnumSet<StyleLevel> getApplicableLevels() { return mApplicableLevels; }
    public void setApplicableLevels(EnumSet<StyleLevel> styleLevels) { mApplicableLevels = styleLevels; }
    /**
     * A null level set applies to no level.
     */
    public boolean isApplicableLevel(StyleLevel styleLevel) {
        return mApplicableLevels != null && mApplicableLevels.contains(styleLevel);
    }
}
