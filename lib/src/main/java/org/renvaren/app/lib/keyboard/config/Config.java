package org.renvaren.app.lib.keyboard.config;

import java.util.Set;

import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.color.ColorDefs;

/**
 * This class holds the configuration for the Keyboard application.
 */
public class Config extends AppConfig {

    /** Minimum font size allowed by this application */
    public static final int MIN_FONT_SIZE = 10;

    /** Maximum font size allowed by this application */
    public static final int MAX_FONT_SIZE = 60;

    /** The internal format string */
    public static final String INTERNAL_FORMAT = "MJmsLtinlyAomdIw2p";

    private Set<String> mUsedStyleNames;

    /** Runtime value name indicating whether the keyboard has been chosen. */
    public static final String RUNTIME_KEYBOARD_CHOSEN = "keyboard-chosen";

    /**
     * Creates a new instance of Config.
     */
    public Config() {
        // Defaults are filled in as soon as the object is built, so a new Config is usable before
        // any project data is read.
        initConfig();
    }

    /**
     * Initializes the configuration with the default styles, colors, features and strings.
     */
    @Override
    protected void initConfig() {
        // The base class is initialised before the defaults are added, so they go into collections
        // it has already set up.
        super.initConfig();

        setProgram(AppBuilderProgram.KAB);

        // Styles are added before colours; the styles name colours such as TextColor, which the
        // colour defaults define.
        DefaultStyles.addDefaultStyles(this);
        // Colours are added before features, so the scheme lookup in addDefaultColors sees the
        // scheme value as it stands at this point.
        DefaultColors.addDefaultColors(this);
        DefaultFeatures.addDefaultFeatures(this);
        DefaultStrings.addDefaultTranslations(this);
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
        String colorStr = getColorDefs().getColorStringFromName("TextColor",
                getCurrentColorTheme());
        // A colour defined by reference to another colour name is turned into a hex code for the
        // current theme.
        return replaceColorVarsByHexCode(colorStr, getCurrentColorTheme());
    }

    /**
     * This method adds the default list of colors to the given color definitions.
     * @param colorDefs The color definitions
     */
    @Override
    public void addDefaultColors(ColorDefs colorDefs) {
        DefaultColors.addDefaultColors(this, colorDefs);
    }

    /**
     * Indicates whether the keyboard has been chosen.
     * @return The value of the "keyboard-chosen" runtime configuration value, or false if not set
     */
    public boolean isKeyboardChosen() {
        // Returns false until a value has been stored under RUNTIME_KEYBOARD_CHOSEN.
        return getRuntimeValues().getBoolean(RUNTIME_KEYBOARD_CHOSEN, false);
    }

    /**
     * Sets whether the keyboard has been chosen.
     * @param value The new value of the "keyboard-chosen" runtime configuration value
     */
    public void setKeyboardChosen(boolean value) {
        getRuntimeValues().putBoolean(RUNTIME_KEYBOARD_CHOSEN, value);
    }
}
