/*
 * Describes one language as Gson deserializes it: codes, script, aliases, display names keyed by
 * string, related scripts, variants, countries, text direction, populations and a default Bible
 * id. The three language-name methods do not read the map here. Instead they pass the display-name
 * map and the language id to static helpers on YouVersionPlatform. hasDefaultBibleId and isRtl
 * turn raw fields into tests that tolerate missing keys.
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
    /**
     * Populations are long, so counts above Integer.MAX_VALUE (about 2.1 billion) still fit. A
     * missing key leaves 0.
     */
    @SerializedName("writing_population")
    private long mWritingPopulation;
    @SerializedName("speaking_population")
    private long mSpeakingPopulation;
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

    public String getLocalizedLanguageName() {
        return YouVersionPlatform.getLocalizedLanguageName(getDisplayNames(), getId());
    }

    /**
     * Calls the same helper as the no-argument form, adding a caller-chosen UI language code that
     * is passed through unchanged.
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
     * Gson leaves 0 when default_bible_id is missing, so 0 and any negative value read as no
     * default, while 111 reads as set.
     */
    public boolean hasDefaultBibleId() {
        return mDefaultBibleId > 0;
    }

    /**
     * Safe on null: a missing text_direction gives false. The match ignores case, so "RTL" gives
     * true and "ltr" gives false.
     */
    public boolean isRtl() {
        boolean result = false;
        if (mTextDirection != null) {
            result = mTextDirection.equalsIgnoreCase("rtl");
        }
        return result;
    }
}
