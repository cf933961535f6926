/*
 * Pairs an id with an enabled flag and a set of Translations keyed by language. Texts are added
 * through addTranslation, which passes them to Translations.addOrModify. A mapping is enabled when
 * created.
 */
package org.renvaren.app.lib.common.config;

public class TranslationMapping {
    private String mId;
    private boolean mEnabled;
    /**
     * Final, so one Translations instance lives as long as the mapping. copyFrom clears and
     * refills it instead of replacing it, which keeps any reference already taken from
     * getTranslations current.
     */
    private final Translations mTranslations;

    public TranslationMapping(String id) {
        mEnabled = true;
        mId = id;
        mTranslations = new Translations();
    }

    /**
     * The translations are cleared before the null check, so copying from null empties them but
     * leaves the id. The enabled flag is never copied.
     */
    public void copyFrom(TranslationMapping mapping) {
        mTranslations.clear();
        if (mapping != null) {
            mId = mapping.getId();
            mTranslations.copyFrom(mapping.getTranslations());
        }
    }

    public Translation addTranslation(String lang, String text) {
        return mTranslations.addOrModify(lang, text);
    }

    public Translation addTranslation(String text) {
        // With no language given, the text is stored under Translations.DEFAULT.
        return mTranslations.addOrModify(Translations.DEFAULT, text);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public Translations getTranslations() {
        return mTranslations;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean value) {
        mEnabled = value;
    }
}
