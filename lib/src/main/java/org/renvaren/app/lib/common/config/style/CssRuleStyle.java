package org.renvaren.app.lib.common.config.style;

/**
 * Controls how declarations are laid out when written as CSS text.
 */
public enum CssRuleStyle {

	SINGLE_LINE,
	MULTI_LINE,
	CSS_VARS;		// Single line that applies css variables for any standard colors.
	
}
