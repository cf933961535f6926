package org.renvaren.app.lib.common.config.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * An ordered list of declarations with a map from property to declaration for fast lookup. Both
 * must be kept in step, so add and remove go through this class.
 */
public class StyleDeclarations extends ArrayList<StyleDeclaration> {
	private Map<String, StyleDeclaration> mLookup;

	/**
	 * Placeholder for semicolons inside quoted content while the declarations are split. A value
	 * that already holds this text would turn into semicolons.
	 */
	private static final String REPLACE_SEMI_COLON = "\u00a3\u00a3\u00a3";
	private static final String REPLACE_COLON = "@@@";
	
	public StyleDeclarations() {
		initLookup();
	}
	
	public StyleDeclarations(StyleDeclarations decls) {
		initLookup();
		
		for (StyleDeclaration decl : decls) {
			add(decl.getProperty(), decl.getValue());
		}
	}

	public StyleDeclarations(String decls) {
		initLookup();
		addOrModifyDeclarations(decls);
	}
	
	private void initLookup() {
		mLookup = new HashMap<String, StyleDeclaration>();
	}
	
	public void add(String property, String value) {
		StyleDeclaration decl = new StyleDeclaration();
		decl.setProperty(property);
		decl.setValue(value);
		
		this.add(decl);
		// A repeated property takes over the map entry, but the earlier list entry stays.
		mLookup.put(property, decl);
	}
	
	public void addOrModify(String property, String value) {
		StyleDeclaration decl = getFromProperty(property);
		if (decl == null) {
			add(property, value);
		}
		else {
			decl.setValue(value);
		}
	}

	@Override
	public void clear() {
		super.clear();
		if (mLookup != null) {
			mLookup.clear();
		}
	}
    public void removeDeclaration(String property) {
        StyleDeclaration decl = getFromProperty(property);
        if (decl != null) {
            remove(decl);
            mLookup.remove(decl.getProperty());
        }
    }

    /**
     * Tries an exact map hit first, then falls back to a case-insensitive scan of the list.
     */
    public StyleDeclaration getFromProperty(String property) {
		StyleDeclaration result = mLookup.get(property);

		if (result == null) {
			for (StyleDeclaration decl : this) {
				if (decl.getProperty().equalsIgnoreCase(property)) {
					result = decl;
					break;
				}
			}
		}
		
		return result;
	}

	public String getPropertyValue(String property) {
		StyleDeclaration decl = getFromProperty(property);
		return (decl != null ? decl.getValue() : null);
	}
	
	public String getDeclarationsString(CssRuleStyle cssStyle) {
		return getDeclarationsString(null, "", cssStyle);
	}

	/**
	 * With colorDefs set, named colors are replaced by their theme value. Without them, CSS_VARS
	 * turns mixed-case color names into CSS variables; for example "color: TextColor" becomes
	 * "var(--TextColor)". Blank values are left out.
	 */
	public String getDeclarationsString(ColorDefs colorDefs, String colorTheme, CssRuleStyle cssStyle) {
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		for (StyleDeclaration decl : this) {
			String property = decl.getProperty();
			String value = decl.getValue();
			if (colorDefs != null) {
				if (property.contains("color")) {
					ColorDef color = colorDefs.getFromName(value);
					if (color != null) {
						value = color.getColorString(colorTheme);
					}
				} else if (property.equals("box-shadow") ||
						property.equals("background") || property.equals("border-top") ||
						property.equals("border-bottom") || property.equals("border-left") ||
						property.equals("border-right")) {
					for (ColorDef color : colorDefs) {
						String colorName = color.getName();
						if (StringUtils.isNotBlank(colorName)) {
							if (value.contains(colorName)) {
								value = value.replace(colorName, color.getColorString(colorTheme));
							}
						}
					}
				}
			} else if (cssStyle == CssRuleStyle.CSS_VARS && !value.startsWith("#") &&
					!value.equals(value.toLowerCase())) {
				if (property.contains("color")) {
					value = "var(--" + value + ")";
				} else if (property.equals("box-shadow") && value.split(" ").length == 4) {
					value = value.replaceFirst("([a-zA-Z]+)$", "var(--$1)");
				} else if ((property.equals("border-top") || property.equals("border-bottom")) &&
						value.split(" ").length == 3) {
					value = value.replaceFirst("([a-zA-Z]+)$", "var(--$1)");
				}
			}
			// Collapses doubled backslash escapes before single quotes in content values.
			if (property.equals("content") && value.contains("\\\\'")) {
				value = value.replaceAll("\\\\'", "\\'");
			}
			if (StringUtils.isNotBlank(value)) {
				switch (cssStyle) {
					case SINGLE_LINE:
					case CSS_VARS:
						sb.append(property).append(": ").append(value).append("; ");
						break;
					case MULTI_LINE:
						sb.append("    ").
								append(property).append(": ").append(value).append(";").append("\r\n");
						break;
				}
			}
		}
		return sb.toString();
	}
	
	public void addOrModifyDeclarations(String declarations) {
		Pattern propertyDefPattern = getPropertyDefPattern();
		Pattern contentSingleQuotePattern = getContentSingleQuotePattern();
		addOrModifyDeclarations(declarations, propertyDefPattern, contentSingleQuotePattern);
	}

    /**
     * Nothing is done for a blank string. Existing properties are updated in place; new ones are
     * appended in the order they appear.
     */
    protected void addOrModifyDeclarations(String declarations, Pattern propertyDefPattern, Pattern contentSingleQuotePattern) {
        if (StringUtils.isNotBlank(declarations)) {
			/* 
			 * The declarations can contain embedded semicolons in certain declarations, particularly
			 * in the "content" declarations which can contain markup. So, we replace those semicolons
			 * with something else which is less likely to occur, perform our parsing, then replace
			 * the "something else" with the semicolons to restore the content.
			 */
			boolean semicolonsReplaced = false;
			StringBuffer sb = new StringBuffer();
			Matcher m = contentSingleQuotePattern.matcher(declarations);
			// Only quoted content values that contain ';' are rewritten; any other match stays as
			// it is and goes out with the next append.
			while (m.find()) {
				// Retrieve the whole "content" phrase so we can replace semicolons in it.
				String quoteExpr = m.group();
				
				if (quoteExpr.indexOf(';') >= 0) {
					// The content string contains semicolons, so replace them...
					String replace = quoteExpr.replace(";", REPLACE_SEMI_COLON);
					
					// Append the reconstituted string to the new content.
					m.appendReplacement(sb, Matcher.quoteReplacement(replace));
					semicolonsReplaced = true;
				}
			}
			// Now, put the rest of the stuff in the original string into our new sb.
			m.appendTail(sb);
			declarations = sb.toString();
        	
        	// Now that we have replaced the embedded semicolons, we can parse them into our tree.
    		m = propertyDefPattern.matcher(declarations);

        	while (m.find()) {
                String property = m.group(1);
                String value = m.group(2);
                if (property != null && value != null) {
	    			if (semicolonsReplaced) {
		    			// This is where we replace any REPLACE_SEMI_COLON found in a value with a ';' instead.
						String val = value.replaceAll(REPLACE_SEMI_COLON, ";");
						addOrModify(property, val);
	    			}
	    			else {
						addOrModify(property, value);
	    			}
                }
    		}    
        }
    }

    protected static Pattern getPropertyDefPattern() {
		return Pattern.compile(
				"((?:[a-zA-Z]|-)+):(.*?)(?:;|$)",	// e.g. color:black; or color:black$ 
				0);
	}
	
	protected static Pattern getContentSingleQuotePattern() {
		// A single-quoted content value in which escaped quotes (\') do not end the string.
		return Pattern.compile("content\\s*:\\s*'(\\\\'|[^'])*?'");	// e.g. content:'...'
	}
}
