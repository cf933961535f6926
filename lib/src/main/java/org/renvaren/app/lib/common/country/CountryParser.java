/*
 * Parses code,name lines into a CountryList, adding or overwriting each country's name for one
 * language, so running it once per language gathers all names on the same countries.
 */
package org.renvaren.app.lib.common.country;

import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class CountryParser {

    public void readFromLines(CountryList countryList, List<String> lines, String langCode) {
        for (String line : lines) {
            // Splits at the first comma only, and skips lines with no comma or a leading one; e.g.
            // FR,"France", gives code FR and "France" with its quotes before
            // removeMatchingStartAndEndSpeechMarks.
            int commaPos = line.indexOf(',');
            if (commaPos > 0) {
                String code = line.substring(0, commaPos);
                String name = line.substring(commaPos + 1);
                if (name.endsWith(",")) {
                    // Remove trailing comma
                    name = name.substring(0, name.length() - 1);
                }
                name = StringUtils.removeMatchingStartAndEndSpeechMarks(name);

                Country country = countryList.getOrAdd(code);
                country.getTranslations().addOrModify(langCode, name);
            }
        }
    }
}
