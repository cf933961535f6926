package org.renvaren.app.lib.dictionary.contribution;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * The app info sent along with uploaded contributions.
 */
public class ContributionSource {

    private String mAppName = "";
    private String mPackageName = "";
    private String mAppVersion = "";
    private String mPlatform = "";
    private String mLexiconFingerprint = "";
    /**
     * Unlike the string fields, this is not normalized and may be any int, including negative
     * values.
     */
    private int mLexiconEntryCount = 0;
    private String mVernacularLang = "";
    private String mInterfaceLang = "";

    /** @return the application name */
    public String getAppName() {
        return mAppName;
    }

    /** Sets the application name. */
    public void setAppName(String name) {
        // Every string setter maps null to "", so the getters never return null and the envelope
        // never gets null values.
        mAppName = StringUtils.nullToEmpty(name);
    }

    /** @return the application package name */
    public String getPackageName() {
        return mPackageName;
    }

    /** Sets the application package name. */
    public void setPackageName(String packageName) {
        mPackageName = StringUtils.nullToEmpty(packageName);
    }

    /** @return the application version */
    public String getAppVersion() {
        return mAppVersion;
    }

    /** Sets the application version. */
    public void setAppVersion(String version) {
        mAppVersion = StringUtils.nullToEmpty(version);
    }

    /** @return the platform */
    public String getPlatform() {
        return mPlatform;
    }

    /** Sets the platform. */
    public void setPlatform(String platform) {
        mPlatform = StringUtils.nullToEmpty(platform);
    }

    /** @return the lexicon fingerprint */
    public String getLexiconFingerprint() {
        return mLexiconFingerprint;
    }

    /** Sets the lexicon fingerprint. */
    public void setLexiconFingerprint(String fingerprint) {
        mLexiconFingerprint = StringUtils.nullToEmpty(fingerprint);
    }

    /** @return the lexicon entry count */
    public int getLexiconEntryCount() {
        return mLexiconEntryCount;
    }

    /** Sets the lexicon entry count. */
    public void setLexiconEntryCount(int entryCount) {
        mLexiconEntryCount = entryCount;
    }

    /** @return the vernacular language of the source lexicon */
    public String getVernacularLang() {
        return mVernacularLang;
    }

    /** Sets the vernacular language of the source lexicon. */
    public void setVernacularLang(String vernacularLang) {
        mVernacularLang = StringUtils.nullToEmpty(vernacularLang);
    }

    /** @return the contributor's interface language */
    public String getInterfaceLang() {
        return mInterfaceLang;
    }

    /** Sets the interface language. */
    public void setInterfaceLang(String interfaceLang) {
        mInterfaceLang = StringUtils.nullToEmpty(interfaceLang);
    }
}
