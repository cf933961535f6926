/*
 * Turns Scripture Burrito metadata JSON text into a BurritoMetadata tree. parse creates an empty
 * result, reads the root object with JsonParser, and hands each top-level section it finds to a
 * private helper that fills the matching sub-object returned by the result's getters. Absent
 * sections leave their sub-objects as constructed, and absent fields leave the existing values
 * untouched. Meta is parsed first because its default locale is passed to every helper that reads
 * localized string maps. getLocalizedValue uses that locale to pick one string per map, falling
 * back to the first string value present.
 */
package org.renvaren.app.lib.scripture.parser.burrito;

import java.util.Map;

import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Parser for Scripture Burrito Metadata JSON files.
 * 
 * Uses the local org.renvaren.app.lib.common.json package for JSON operations.
 */
public class BurritoMetadataParser {

    /**
     * Parses JSON content into a BurritoMetadata object.
     * @param jsonContent the JSON content to parse
     * @return parsed BurritoMetadata object, or empty object if the content is blank or has no root object
     */
    public BurritoMetadata parse(final String jsonContent) {
        // The result is created before any checks, so blank input, input without a root object and
        // partial documents all yield a usable object rather than null.
        BurritoMetadata metadata = new BurritoMetadata();

        if (StringUtils.isBlank(jsonContent)) {
            return metadata;
        }

        JsonParser jsonParser = new JsonParser();
        JsonObject root = jsonParser.parse(jsonContent);

        // A null root from JsonParser ends parsing with the empty result; every later section is
        // read only from a non-null root.
        if (root == null) {
            return metadata;
        }

        // Parse format
        String format = root.getValueAsString("format");
        if (format != null) {
            metadata.setFormat(format);
        }

        // Parse sections
        JsonObject metaObj = root.getValueAsObject("meta");
        if (metaObj != null) {
            parseMeta(metaObj, metadata.getMeta());
        }

        // Get default locale for extracting localized strings
        String defaultLocale = metadata.getMeta().getDefaultLocale();

        // Identification, languages and localized names are read after the meta section because
        // the defaultLocale captured above comes from the already-parsed meta. Moving these calls
        // earlier would select localized strings without the document's own default locale.
        JsonObject identObj = root.getValueAsObject("identification");
        if (identObj != null) {
            parseIdentification(identObj, metadata.getIdentification(), defaultLocale);
        }

        JsonArray languagesArr = root.getValueAsArray("languages");
        if (languagesArr != null) {
            parseLanguages(languagesArr, metadata, defaultLocale);
        }

        JsonObject typeObj = root.getValueAsObject("type");
        if (typeObj != null) {
            // The flavor type sits one level down, under type.flavorType; if type exists without
            // flavorType, nothing is filled.
            JsonObject flavorTypeObj = typeObj.getValueAsObject("flavorType");
            if (flavorTypeObj != null) {
                parseFlavorType(flavorTypeObj, metadata.getFlavorType());
            }
        }

        JsonObject localizedNamesObj = root.getValueAsObject("localizedNames");
        if (localizedNamesObj != null) {
            parseLocalizedNames(localizedNamesObj, metadata.getBookNames(), defaultLocale);
        }

        JsonObject ingredientsObj = root.getValueAsObject("ingredients");
        if (ingredientsObj != null) {
            parseIngredients(ingredientsObj, metadata.getIngredients());
        }

        JsonObject copyrightObj = root.getValueAsObject("copyright");
        if (copyrightObj != null) {
            parseCopyright(copyrightObj, metadata.getCopyright());
        }

        // Every section was filled in place through the getters, so the returned object carries
        // everything gathered above.
        return metadata;
    }

    /**
     * Parses the meta section.
     */
    private void parseMeta(final JsonObject metaObj, final BurritoMeta meta) {
        // Each meta field overwrites the stored value only when the JSON supplies it.
        String version = metaObj.getValueAsString("version");
        if (version != null) {
            meta.setVersion(version);
        }

        String defaultLocale = metaObj.getValueAsString("defaultLocale");
        if (defaultLocale != null) {
            meta.setDefaultLocale(defaultLocale);
        }

        String dateCreated = metaObj.getValueAsString("dateCreated");
        if (dateCreated != null) {
            meta.setDateCreated(dateCreated);
        }
    }

    /**
     * Parses the identification section.
     */
    private void parseIdentification(final JsonObject identObj, final BurritoIdentification identification, final String defaultLocale) {
        JsonObject nameObj = identObj.getValueAsObject("name");
        if (nameObj != null) {
            String name = getLocalizedValue(nameObj, defaultLocale);
            if (name != null) {
                identification.setName(name);
            }
        }

        JsonObject descObj = identObj.getValueAsObject("description");
        if (descObj != null) {
            String desc = getLocalizedValue(descObj, defaultLocale);
            if (desc != null) {
                identification.setDescription(desc);
            }
        }

        JsonObject abbrObj = identObj.getValueAsObject("abbreviation");
        if (abbrObj != null) {
            String abbr = getLocalizedValue(abbrObj, defaultLocale);
            if (abbr != null) {
                identification.setAbbreviation(abbr);
            }
        }
    }

    /**
     * Parses the languages array.
     */
    private void parseLanguages(final JsonArray languagesArr, final BurritoMetadata metadata, final String defaultLocale) {
        // Items that are not JSON objects are skipped. Each object item yields one language,
        // appended in array order, even if it carries none of tag, name or scriptDirection.
        for (Object item : languagesArr) {
            if (item instanceof JsonObject) {
                JsonObject langObj = (JsonObject) item;
                BurritoLanguage language = new BurritoLanguage();

                String tag = langObj.getValueAsString("tag");
                if (tag != null) {
                    language.setTag(tag);
                }

                JsonObject nameObj = langObj.getValueAsObject("name");
                if (nameObj != null) {
                    String name = getLocalizedValue(nameObj, defaultLocale);
                    if (name != null) {
                        language.setName(name);
                    }
                }

                String scriptDirection = langObj.getValueAsString("scriptDirection");
                if (scriptDirection != null) {
                    language.setScriptDirection(scriptDirection);
                }

                metadata.addLanguage(language);
            }
        }
    }

    /**
     * Parses the flavor type section.
     */
    private void parseFlavorType(final JsonObject flavorTypeObj, final BurritoFlavorType flavorType) {
        String name = flavorTypeObj.getValueAsString("name");
        if (name != null) {
            flavorType.setName(name);
        }

        JsonObject flavorObj = flavorTypeObj.getValueAsObject("flavor");
        if (flavorObj != null) {
            parseFlavor(flavorObj, flavorType.getFlavor());
        }

        JsonObject scopeObj = flavorTypeObj.getValueAsObject("currentScope");
        if (scopeObj != null) {
            // currentScope has book codes as keys
            for (Map.Entry<String, Object> entry : scopeObj.getKeyValuePairs().entrySet()) {
                // Only the keys of currentScope are recorded and their values are ignored; for
                // example {"GEN": [], "EXO": []} adds GEN and EXO as scope book codes.
                flavorType.addScopeBookCode(entry.getKey());
            }
        }
    }

    /**
     * Parses the flavor subsection.
     */
    private void parseFlavor(final JsonObject flavorObj, final BurritoFlavor flavor) {
        String name = flavorObj.getValueAsString("name");
        if (name != null) {
            flavor.setName(name);
        }

        String usfmVersion = flavorObj.getValueAsString("usfmVersion");
        if (usfmVersion != null) {
            flavor.setUsfmVersion(usfmVersion);
        }

        String translationType = flavorObj.getValueAsString("translationType");
        if (translationType != null) {
            flavor.setTranslationType(translationType);
        }

        String audience = flavorObj.getValueAsString("audience");
        if (audience != null) {
            flavor.setAudience(audience);
        }

        String projectType = flavorObj.getValueAsString("projectType");
        if (projectType != null) {
            flavor.setProjectType(projectType);
        }
    }

    /**
     * Parses the localizedNames section.
     */
    private void parseLocalizedNames(final JsonObject localizedNamesObj, final BurritoBookNames bookNames, final String defaultLocale) {
        for (Map.Entry<String, Object> entry : localizedNamesObj.getKeyValuePairs().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof JsonObject) {
                JsonObject nameObj = (JsonObject) value;
                // The book name entry is registered under its key before its fields are read. A
                // key whose object has no abbr, short or long therefore still appears in the book
                // names with nothing set.
                BurritoBookName bookName = bookNames.addBookName(key);

                JsonObject abbrObj = nameObj.getValueAsObject("abbr");
                if (abbrObj != null) {
                    String abbr = getLocalizedValue(abbrObj, defaultLocale);
                    if (abbr != null) {
                        bookName.setAbbrev(abbr);
                    }
                }

                JsonObject shortObj = nameObj.getValueAsObject("short");
                if (shortObj != null) {
                    String shortName = getLocalizedValue(shortObj, defaultLocale);
                    if (shortName != null) {
                        bookName.setShortName(shortName);
                    }
                }

                JsonObject longObj = nameObj.getValueAsObject("long");
                if (longObj != null) {
                    String longName = getLocalizedValue(longObj, defaultLocale);
                    if (longName != null) {
                        bookName.setLongName(longName);
                    }
                }
            }
        }
    }

    /**
     * Parses the ingredients section.
     */
    private void parseIngredients(final JsonObject ingredientsObj, final BurritoIngredients ingredients) {
        for (Map.Entry<String, Object> entry : ingredientsObj.getKeyValuePairs().entrySet()) {
            String path = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof JsonObject) {
                JsonObject ingredientObj = (JsonObject) value;
                // The ingredient is keyed by its path and added before its fields are read, so an
                // object with no recognized fields still appears among the ingredients.
                BurritoIngredient ingredient = ingredients.addIngredient(path);

                String mimeType = ingredientObj.getValueAsString("mimeType");
                if (mimeType != null) {
                    ingredient.setMimeType(mimeType);
                }

                // Unlike the string fields, size is set without a presence check, so whatever int
                // getValueAsInteger yields for this object is stored.
                int size = ingredientObj.getValueAsInteger("size");
                ingredient.setSize(size);

                JsonObject scopeObj = ingredientObj.getValueAsObject("scope");
                if (scopeObj != null) {
                    for (Map.Entry<String, Object> scopeEntry : scopeObj.getKeyValuePairs().entrySet()) {
                        // As with currentScope, only the scope's keys are kept as scope codes;
                        // their values are not read.
                        ingredient.addScopeCode(scopeEntry.getKey());
                    }
                }
            }
        }
    }

    /**
     * Parses the copyright section.
     */
    private void parseCopyright(final JsonObject copyrightObj, final BurritoCopyright copyright) {
        JsonArray statementsArr = copyrightObj.getValueAsArray("shortStatements");
        if (statementsArr != null) {
            for (Object item : statementsArr) {
                if (item instanceof JsonObject) {
                    JsonObject statementObj = (JsonObject) item;
                    String statement = statementObj.getValueAsString("statement");
                    if (StringUtils.isNotBlank(statement)) {
                        copyright.addStatement(statement);
                    }
                }
            }
        }
    }

    /**
     * Extracts a localized string value from a localized strings object.
     * Prefers the default locale, falls back to first available locale.
     */
    private String getLocalizedValue(final JsonObject localeMap, final String defaultLocale) {
        // Callers pass only non-null maps, but a null map still returns null here instead of
        // failing on the lookups below.
        if (localeMap == null) {
            return null;
        }

        // Try default locale first
        String value = localeMap.getValueAsString(defaultLocale);
        // The default locale's entry wins when it holds a string. For example, with {"en":
        // "Genesis", "fr": "Genèse"} and default locale "fr", the result is "Genèse".
        if (value != null) {
            return value;
        }

        // Fall back to first available locale
        for (Object val : localeMap.getKeyValuePairs().values()) {
            // Otherwise the first value that is a String, in the iteration order of
            // getKeyValuePairs, is returned, and non-string values are skipped. A map with no
            // string values gives null, which every caller treats as leaving the field unset.
            if (val instanceof String) {
                return (String) val;
            }
        }
        return null;
    }
}
