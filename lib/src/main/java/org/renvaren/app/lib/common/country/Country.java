/*
 * Holds a country's code and its names per language; getName falls back from the default entry to
 * the first text when that is blank, and getTranslations creates an empty set on first use, so it
 * never returns null.
 */
package org.renvaren.app.lib.common.country;

import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

public class Country {

    private String mIsoCode;
    private Translations mTranslations;

    public String getIsoCode() {
        return mIsoCode;
    }

    public void setIsoCode(String isoCode) {
        mIsoCode = isoCode;
    }

    public String getName() {
        String name = getTranslations().getString(Translations.DEFAULT);
        if (StringUtils.isBlank(name)) {
            name = getTranslations().getFirstText();
        }
        return name;
    }

    public void setName(String name) {
        getTranslations().addOrModify(Translations.DEFAULT, name);
    }

    public Translations getTranslations() {
        if (mTranslations == null) {
            mTranslations = new Translations();
        }
        return mTranslations;
    }

    public void setTranslations(Translations translations) {
        mTranslations = translations;
    }
}
