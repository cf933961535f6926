/*
 * Dictionary-specific application configuration that extends AppConfig. On construction it sets
 * the dictionary program type, default styles for LIFT sources, colors, features, a font size and
 * English interface strings. It also adds dictionary-only state for field configs, used style
 * names, single-entry styles and semantic domain names. The getters return the live collections
 * rather than copies, so callers fill them in place. The homonym number format is kept as the
 * format-homonym-number feature and read back through SubscriptSuperscript.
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

	/**
	 * Font size bounds reported by getMinFontSize and getMaxFontSize; the default of 18 set in
	 * initConfig lies between them.
	 */
	public static final int MIN_FONT_SIZE = 10;
	public static final int MAX_FONT_SIZE = 60;
	private final int DEFAULT_DICT_FONT_SIZE = 18;
	public static final String INTERNAL_FORMAT = "MJmsLtinlyAomdIw2p";
	/**
	 * getNumEntriesPerFile always returns this value, and nothing in this class changes it.
	 */
	private static final int DEFAULT_NUM_ENTRIES_PER_FILE = 20;
	
	private Set<String> mUsedStyleNames;
	private FieldConfigList mFieldConfigList;
	private Styles mSingleEntryStyles;
	private Map<String, String> mSemanticDomainDisplayNames;
	private Map<String, Map<String, String>> mSemanticDomainLanguageNames;


	public Config() {
		super();
		initConfig();
	}
	
	@Override
	protected void initConfig() {
		// The dictionary collections are created at the end of this method and nowhere else in
		// this class, so their getters return null until initConfig has run.
		super.initConfig();
		// Add defaults.
		setProgram(AppBuilderProgram.DAB);
		DefaultStyles.addDefaultStyles(this, SourceType.LIFT);
		DefaultColors.addDefaultColors(this);
		DefaultFeatures.addDefaultFeatures(this);
		setFontSize(DEFAULT_DICT_FONT_SIZE);
		DefaultStrings.addDefaultTranslations(this);
		mFieldConfigList = new FieldConfigList();
		// List of all styles used in the dictionary.
		mUsedStyleNames = new HashSet<String>();
		// List of styles that are affected by the single entry mode.
		mSingleEntryStyles = new Styles();
		// The display-name map keeps insertion order, while the per-language map is a TreeMap, so
		// its keys are iterated in sorted String order.
		mSemanticDomainDisplayNames = new LinkedHashMap<>();
		mSemanticDomainLanguageNames = new TreeMap<>();
	}
	
	public int getMinFontSize() {
		return MIN_FONT_SIZE;
	}

	public int getMaxFontSize() {
		return MAX_FONT_SIZE;
	}
	
	public String getViewerBackgroundColor() {
		return this.getStylePropertyColorValue("ui.background", "background-color");
	}
	
	public String getDefaultTextColor() {
		String colorStr = getColorDefs().getColorStringFromName("TextColor", getCurrentColorTheme());
		return replaceColorVarsByHexCode(colorStr, getCurrentColorTheme());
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
		
		// For the audio image style the inherited property list is replaced by five sizing and
		// spacing properties, while every other style keeps the list from AppConfig.
		if (name.equals("img.audio")) {
			// width and height are the only properties to work with image.
			// Also allow some whitespace options.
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
		// If the feature is missing, the SUBSCRIPT text is used as the fallback.
		// setHomonymNumberFormat stores getText(), so a value written there is parsed back here by
		// fromString.
		String value = getFeatures().getValueOrDefault("format-homonym-number", 
				SubscriptSuperscript.SUBSCRIPT.getText());
		return SubscriptSuperscript.fromString(value);
	}
	
	public void setHomonymNumberFormat(SubscriptSuperscript value) {
		getFeatures().setValue("format-homonym-number", value.getText());
	}
}
