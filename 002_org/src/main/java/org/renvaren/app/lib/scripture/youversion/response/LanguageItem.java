/*
 * Holds one language record that Gson fills from a YouVersion response, matching snake_case JSON
 * keys to fields through @SerializedName. Keys missing from the JSON leave fields at Java
 * defaults, so object fields are null and numbers are 0. The three name methods pass the
 * display-name map and id to YouVersionPlatform helpers. The other accessors return the stored
 * values as they are, so the returned lists and map are the fields themselves.
 */
package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.scripture.youversion.YouVersionPlatform;

public class LanguageItem {
    @SerializedName("id")
    private String mId;

    @SerializedName("language")
    private String mLanguage;

    @SerializedName("script")
    private String mScript;

    @SerializedName("script_name")
    private String mScriptName;

    @SerializedName("aliases")
    private List<String> mAliases;

    @SerializedName("display_names")
    private Map<String, String> mDisplayNames;

    @SerializedName("scripts")
    private List<String> mScripts;

    @SerializedName("variants")
    private List<String> mVariants;

    @SerializedName("countries")
    private List<String> mCountries;

    @SerializedName("text_direction")
    private String mTextDirection;

    @SerializedName("writing_population")
    private long mWritingPopulation;

    @SerializedName("speaking_population")
    private long mSpeakingPopulation;

    /**
     * Left at 0 when the key is absent, which hasDefaultBibleId reads as no default Bible.
     */
    @SerializedName("default_bible_id")
    private int mDefaultBibleId;

    public String getId() {
        return mId;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getScript() {
        return mScript;
    }

    public String getScriptName() {
        return mScriptName;
    }

    public List<String> getAliases() {
        return mAliases;
    }

    public Map<String, String> getDisplayNames() {
        return mDisplayNames;
    }

    /**
     * Which name comes back, and what happens on a null map, is decided in YouVersionPlatform.
     */
    public String getLocalizedLanguageName() {
        return YouVersionPlatform.getLocalizedLanguageName(getDisplayNames(), getId());
    }

    /**
     * Same lookup, but the caller supplies the UI language code instead of letting the helper pick
     * one.
     */
    public String getLocalizedLanguageName(String uiLanguageCode) {
        return YouVersionPlatform.getLocalizedLanguageName(getDisplayNames(), getId(), uiLanguageCode);
    }

    public String getEnglishLanguageName() {
        return YouVersionPlatform.getEnglishLanguageName(getDisplayNames(), getId());
    }

    public List<String> getScripts() {
        return mScripts;
    }

    public List<String> getVariants() {
        return mVariants;
    }

    public List<String> getCountries() {
        return mCountries;
    }

    public String getTextDirection() {
        return mTextDirection;
    }

    public long getWritingPopulation() {
        return mWritingPopulation;
    }

    public long getSpeakingPopulation() {
        return mSpeakingPopulation;
    }

    public int getDefaultBibleId() {
        return mDefaultBibleId;
    }

    /**
     * Any value of 0 or below counts as absent, so 0 or -1 gives false and 1 gives true.
     */
    public boolean hasDefaultBibleId() {
        return (mDefaultBibleId > 0);
    }

    /**
     * Compares without regard to case, so "RTL" gives true, while "ltr" or a null direction gives
     * false.
     */
    public boolean isRtl() {
        boolean result = false;

        if (mTextDirection != null) {
            result = mTextDirection.equalsIgnoreCase("rtl");
        }

        return result;
    }
}
