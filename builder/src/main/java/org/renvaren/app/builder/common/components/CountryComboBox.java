/*
 * Lists every ISO country known to ICU by its display name, after a CountryList sort, behind a
 * leading blank entry, and converts between combo indices and ISO codes. Index 0 means no country;
 * index i above 0 is entry i-1 of mCountries.
 */
package org.renvaren.app.builder.common.components;

import com.ibm.icu.util.ULocale;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.country.Country;
import org.renvaren.app.lib.common.country.CountryList;

public class CountryComboBox extends JComboBox<String> {
    private final CountryList mCountries = new CountryList();

    public CountryComboBox() {
        String[] countryCodes = ULocale.getISOCountries();
        for (String countryCode : countryCodes) {
            Country country = new Country();
            country.setIsoCode(countryCode);
            // An empty language with the country code lets getDisplayCountry return only the
            // country's name in the default display locale.
            ULocale l = new ULocale("", countryCode);
            country.setName(l.getDisplayCountry());
            mCountries.add(country);
        }
        mCountries.sort();

        // The blank entry shifts every country down by one, which both selection methods rely on.
        addItem("");
        for (Country country : mCountries) {
            addItem(country.getName());
        }
    }

    public void setSelectedCountryCode(String countryCode) {
        // A code that matches nothing, including null, leaves index 0, selecting the blank entry;
        // a match on the third country gives index 3.
        int selectedIndex = 0;
        int index = 1;
        for (Country country : mCountries) {
            if (country.getIsoCode().equalsIgnoreCase(countryCode)) {
                selectedIndex = index;
                break;
            }
            index++;
        }

        this.setSelectedIndex(selectedIndex);
    }
    public String getSelectedCountryCode() {
        int index = this.getSelectedIndex();
        // No selection (-1) and the blank entry both yield an empty string.
        return (index > 0) ? mCountries.get(index-1).getIsoCode() : "";
    }
}
