/*
 * Holds the settings for a dictionary app: font size limits, colours, homonym number format, field
 * configuration and semantic domain names, on top of the shared app settings. The constructor runs
 * initConfig, which fills in program, styles, colours, features, font size and strings before
 * creating the empty collections that other code fills later. Getters hand out these collections
 * directly, so callers add to and read the same instances the config holds.
 */
package org.renvaren.app.lib.dictionary.config;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;

public class Config extends AppConfig {

	public static final int MIN_FONT_SIZE = 10;
	public static final int MAX_FONT_SIZE = 60;
	
	/**
	 * Lies within the 10 to 60 range given by MIN_FONT_SIZE and MAX_FONT_SIZE.
	 */
	private final int DEFAULT_DICT_FONT_SIZE = 18;
	
	public static final String INTERNAL_FORMAT = "MJmsLtinlyAomdIw2p";
	
	private static final int DEFAULT_NUM_ENTRIES_PER_FILE = 20;

	private Set<String> mUsedStyleNames;
	private FieldConfigList mFieldConfigList;
	private Styles mSingleEntryStyles;
	private Map<String, String> mSemanticDomainDisplayNames;
	private Map<String, Map<String, String>> mSemanticDomainLanguageNames;
	
	public Config() {
		initConfig();
	}
	
	@Override
	protected void initConfig() {
		// The base setup runs first so the defaults added below are not overwritten by it.
		super.initConfig();
		setProgram(AppBuilderProgram.DAB);
		DefaultStyles.addDefaultStyles(this, SourceType.LIFT);
		DefaultColors.addDefaultColors(this);
		DefaultFeatures.addDefaultFeatures(this);
		setFontSize(DEFAULT_DICT_FONT_SIZE);
		DefaultStrings.addDefaultTranslations(this);
		mFieldConfigList = new FieldConfigList();
		mUsedStyleNames = new HashSet<String>();
		mSingleEntryStyles = new Styles();
		// Keeps names in insertion order, so they are listed in the order they were added.
		mSemanticDomainDisplayNames = new LinkedHashMap<String, String>();
		// Sorted by key, so language entries come out in alphabetical key order.
		mSemanticDomainLanguageNames = new TreeMap<String, Map<String, String>>();
	}
	
	@Override
	public int getMinFontSize() {
		return MIN_FONT_SIZE;
	}

	@Override
	public int getMaxFontSize() {
		return MAX_FONT_SIZE;
	}

	public String getViewerBackgroundColor() {
		return getStylePropertyColorValue("ui.background", "background-color");
	}

	public String getDefaultTextColor() {
		// Looks up the named colour for the current theme, then swaps any colour variables in it
		// for their hex codes.
		String color = getColorDefs().getColorStringFromName("TextColor", getCurrentColorTheme());
		color = replaceColorVarsByHexCode(color, getCurrentColorTheme());
		return color; 
	}
	
	public int getNumEntriesPerFile() {
		return DEFAULT_NUM_ENTRIES_PER_FILE;
	}
	public FieldConfigList getFieldConfigList() {
		return mFieldConfigList;
	}
	
	@Override
	public List<String> getRelevantStyleProperties(Style style) {
		List<String> properties = super.getRelevantStyleProperties(style);
		String name = style.getName();
		if (name.equals("img.audio")) {
			// Audio icon styles drop every inherited property and keep only these five size and
			// spacing ones. This relies on the list from the superclass being modifiable.
			properties.clear();
			properties.add("width");
			properties.add("height");
			properties.add("vertical-align");
			properties.add("padding-left");
			properties.add("padding-right");
		}
		return properties;
	}

	public Set<String> getUsedStyleNames() {
		return mUsedStyleNames;
	}
	public Map<String, String> getSemanticDomainDisplayNames() {
		return mSemanticDomainDisplayNames;
	}
	public Map<String, Map<String, String>> getSemanticDomainLanguageNames() {
		return mSemanticDomainLanguageNames;
	}

	public Styles getSingleEntryStyles() {
		return mSingleEntryStyles;
	}
	public SubscriptSuperscript getHomonymNumberFormat() {
		// With no stored feature value, the default is the subscript text, so new configs use
		// subscript homonym numbers.
		String value = getFeatures().getValueOrDefault("format-homonym-number",
				SubscriptSuperscript.SUBSCRIPT.getText());
		return SubscriptSuperscript.fromString(value);
	}
	
	public void setHomonymNumberFormat(SubscriptSuperscript value) {
		getFeatures().setValue("format-homonym-number", value.getText());
	}

}
