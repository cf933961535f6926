/*
 * List of countries found by exact, case-sensitive code, where getOrAdd adds a code only on first
 * sight and sort orders by name.
 */
package org.renvaren.app.lib.common.country;

import java.util.ArrayList;
import java.util.Comparator;

import org.renvaren.app.lib.common.utils.StringUtils;

public class CountryList extends ArrayList<Country> {

    /**
     * Appends without a duplicate check; getOrAdd looks first to avoid duplicates.
     */
    public Country add(String isoCode) {
        Country country = new Country();
        country.setIsoCode(isoCode);
        add(country);
        return country;
    }

    public Country getCountry(String isoCode) {
        Country result = null;
        for (Country country : this) {
            if (country.getIsoCode().equals(isoCode)) {
                result = country;
                break;
            }
        }
        return result;
    }

    public Country getOrAdd(String isoCode) {
        Country result = getCountry(isoCode);
        if (result == null) {
            result = add(isoCode);
        }
        return result;
    }

    public boolean hasCountryCode(String isoCode) {
        return (getCountry(isoCode) != null);
    }

    public void sort() {
        Comparator<Country> comparator = new Comparator<Country>() {
            @Override
            public int compare(Country c1, Country c2) {
                String name1 = StringUtils.stripAccents(c1.getName());
                String name2 = StringUtils.stripAccents(c2.getName());
                return name1.compareTo(name2);
            }
        };
        // Calls ArrayList.sort(Comparator), not this method; accent-stripped names are compared
        // with String.compareTo, which is case-sensitive and by character value.
        this.sort(comparator);
    }
}
