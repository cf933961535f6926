package org.renvaren.app.lib.scripture.parser.burrito;

import java.util.Map;

import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Parser for Burrito metadata.json files.
 * Converts JSON to BurritoMetadata objects.
 */
public class BurritoMetadataParser {

	/**
	 * Parses a JSON string into a BurritoMetadata object.
	 *
	 * @param json the JSON string to parse
	 * @return the parsed BurritoMetadata object
	 */
	public BurritoMetadata parse(String json) {
		// Blank or null input yields empty metadata with defaults instead of calling the JSON
		// parser.
		if (StringUtils.isBlank(json)) {
			return new BurritoMetadata();
		}

		JsonParser jsonParser = new JsonParser();
		JsonObject root = jsonParser.parse(json);
		return parse(root);
	}

	/**
	 * Parses a JsonObject into a BurritoMetadata object.
	 *
	 * @param root the root JsonObject
	 * @return the parsed BurritoMetadata object
	 */
	public BurritoMetadata parse(JsonObject root) {
		BurritoMetadata metadata = new BurritoMetadata();

		if (root == null) {
			return metadata;
		}

		// Parse format version
		String format = root.getValueAsString("format");
		if (format != null) {
			metadata.setFormat(format);
		}

		// Parse meta object
		JsonObject metaObj = root.getValueAsObject("meta");
		if (metaObj != null) {
			parseMeta(metaObj, metadata.getMeta());
		}

		// Use default locale for parsing localized values
		String defaultLocale = metadata.getMeta().getDefaultLocale();

		// Parse identification
		JsonObject identObj = root.getValueAsObject("identification");
		if (identObj != null) {
			parseIdentification(identObj, metadata.getIdentification(), defaultLocale);
		}

		// Parse languages array
		JsonArray languagesArr = root.getValueAsArray("languages");
		if (languagesArr != null) {
			parseLanguages(languagesArr, metadata, defaultLocale);
		}

		// Parse type object with nested flavor structure
		JsonObject typeObj = root.getValueAsObject("type");
		if (typeObj != null) {
			JsonObject flavorTypeObj = typeObj.getValueAsObject("flavorType");
			if (flavorTypeObj != null) {
				// Only type.flavorType is read; a flavor placed directly under "type" is ignored.
				parseFlavorType(flavorTypeObj, metadata.getFlavorType());
			}
		}

		// Parse localized names
		JsonObject localizedNamesObj = root.getValueAsObject("localizedNames");
		if (localizedNamesObj != null) {
			parseLocalizedNames(localizedNamesObj, metadata.getBookNames(), defaultLocale);
		}

		// Parse ingredients
		JsonObject ingredientsObj = root.getValueAsObject("ingredients");
		if (ingredientsObj != null) {
			// Ingredients are added in the order the JSON object's key map yields them, which sets
			// the order of every filtered list and of the license lookup.
			parseIngredients(ingredientsObj, metadata.getIngredients());
		}

		// Parse copyright/short statements
		JsonObject copyrightObj = root.getValueAsObject("copyright");
		if (copyrightObj != null) {
			parseCopyright(copyrightObj, metadata.getCopyright());
		}

		return metadata;
	}

	/**
	 * Parses meta object and populates BurritoMeta.
	 */
	private void parseMeta(JsonObject metaObj, BurritoMeta meta) {
		String version = metaObj.getValueAsString("version");
		if (version != null) {
			meta.setVersion(version);
		}

		// Absent keys leave the BurritoMeta defaults in place rather than overwriting them with
		// null.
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
	 * Parses identification object and populates BurritoIdentification.
	 */
	private void parseIdentification(JsonObject identObj, BurritoIdentification identification, String defaultLocale) {
		// Parse name (localized)
		JsonObject nameObj = identObj.getValueAsObject("name");
		if (nameObj != null) {
			String name = getLocalizedValue(nameObj, defaultLocale);
			if (name != null) {
				identification.setName(name);
			}
		}

		// Parse description (localized)
		JsonObject descObj = identObj.getValueAsObject("description");
		if (descObj != null) {
			String desc = getLocalizedValue(descObj, defaultLocale);
			if (desc != null) {
				identification.setDescription(desc);
			}
		}

		// Parse abbreviation (localized)
		JsonObject abbrObj = identObj.getValueAsObject("abbreviation");
		if (abbrObj != null) {
			String abbr = getLocalizedValue(abbrObj, defaultLocale);
			if (abbr != null) {
				identification.setAbbreviation(abbr);
			}
		}
	}

	/**
	 * Parses languages array into metadata.
	 *
	 * JSON format:
	 * "languages": [{"tag":"utn","scriptDirection":"ltr","name":{"eng":"Gen Text"}}]
	 */
	private void parseLanguages(JsonArray languagesArr, BurritoMetadata metadata, String defaultLocale) {
		// Entries that are not objects are skipped. Each object adds a language even when tag,
		// name and direction are all missing.
		for (Object obj : languagesArr) {
			if (obj instanceof JsonObject) {
				JsonObject langObj = (JsonObject) obj;
				BurritoLanguage language = new BurritoLanguage();

				// Parse tag
				String tag = langObj.getValueAsString("tag");
				if (tag != null) {
					language.setTag(tag);
				}

				// Parse name (localized)
				JsonObject nameObj = langObj.getValueAsObject("name");
				if (nameObj != null) {
					String name = getLocalizedValue(nameObj, defaultLocale);
					if (name != null) {
						language.setName(name);
					}
				}

				// Parse scriptDirection
				String scriptDirection = langObj.getValueAsString("scriptDirection");
				if (scriptDirection != null) {
					language.setScriptDirection(scriptDirection);
				}

				metadata.addLanguage(language);
			}
		}
	}

	/**
	 * Parses flavor type object with nested flavor structure from the "type": {"flavorType": {...}} structure.
	 * This parses the content of the flavorType object.
	 *
	 * JSON format:
	 * {
	 *   "name": "scripture",
	 *   "flavor": {
	 *     "name": "textTranslation",
	 *     "usfmVersion": "3.0",
	 *     "translationType": "formal-equivalence",
	 *     "audience": "common",
	 *     "projectType": "standard"
	 *   },
	 *   "currentScope": {
	 *     "MAT": [], "MRK": [], ...
	 *   }
	 * }
	 */
	private void parseFlavorType(JsonObject flavorTypeObj, BurritoFlavorType flavorType) {
		// Parse name
		String name = flavorTypeObj.getValueAsString("name");
		if (name != null) {
			flavorType.setName(name);
		}

		// Parse flavor
		JsonObject flavorObj = flavorTypeObj.getValueAsObject("flavor");
		if (flavorObj != null) {
			parseFlavor(flavorObj, flavorType.getFlavor());
		}

		// Parse currentScope (book codes at flavorType level)
		JsonObject scopeObj = flavorTypeObj.getValueAsObject("currentScope");
		if (scopeObj != null) {
			// For currentScope, each key represents a book code
			for (String bookCode : scopeObj.getKeyValuePairs().keySet()) {
				flavorType.addScopeBookCode(bookCode);
			}
		}
	}

	/**
	 * Parses flavor object with attributes.
	 *
	 * JSON format:
	 * "flavor": {
	 *   "name": "textTranslation",
	 *   "usfmVersion": "3.0",
	 *   "translationType": "formal-equivalence",
	 *   "audience": "common",
	 *   "projectType": "standard"
	 * }
	 */
	private void parseFlavor(JsonObject flavorObj, BurritoFlavor flavor) {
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
	 * Parses localized names map into bookNames.
	 *
	 * JSON format:
	 * "localizedNames": {
	 *     "JHN": {
	 *         "abbr": {"eng": "Jh"},
	 *         "short": {"eng": "John"},
	 *         "long": {"eng": "John"}
	 *     },
	 *     ...
	 * }
	 */
	private void parseLocalizedNames(JsonObject localizedNamesObj, BurritoBookNames bookNames, String defaultLocale) {
		for (Map.Entry<String, Object> entry : localizedNamesObj.getKeyValuePairs().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();

			if (value instanceof JsonObject) {
				JsonObject nameObj = (JsonObject) value;
				// A book entry is created as soon as its value is an object, even if abbr, short
				// and long are all absent.
				BurritoBookName bookName = bookNames.addBookName(key);

				// Parse abbr (localized)
				JsonObject abbrObj = nameObj.getValueAsObject("abbr");
				if (abbrObj != null) {
					String abbr = getLocalizedValue(abbrObj, defaultLocale);
					if (abbr != null) {
						bookName.setAbbrev(abbr);
					}
				}

				// Parse short (localized)
				JsonObject shortObj = nameObj.getValueAsObject("short");
				if (shortObj != null) {
					String shortName = getLocalizedValue(shortObj, defaultLocale);
					if (shortName != null) {
						bookName.setShortName(shortName);
					}
				}

				// Parse long (localized)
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
	 * Parses ingredients map into ingredients collection.
	 *
	 * JSON format:
	 * "ingredients": {
	 *     "LICENSE.md": {
	 *         "mimeType": "text/plain",
	 *         "size": 1234
	 *     },
	 *     "01JOH.usfm": {
	 *         "mimeType": "text/x-usfm",
	 *         "size": 43624,
	 *         "scope": {"JHN": []}
	 *     }
	 * }
	 */
	private void parseIngredients(JsonObject ingredientsObj, BurritoIngredients ingredients) {
		for (Map.Entry<String, Object> entry : ingredientsObj.getKeyValuePairs().entrySet()) {
			String path = entry.getKey();
			Object value = entry.getValue();

			if (value instanceof JsonObject) {
				JsonObject ingredientObj = (JsonObject) value;
				// The JSON key is used as the path, including any directory part.
				BurritoIngredient ingredient = ingredients.addIngredient(path);

				// Parse mimeType
				String mimeType = ingredientObj.getValueAsString("mimeType");
				if (mimeType != null) {
					ingredient.setMimeType(mimeType);
				}

				// Parse size
				int size = ingredientObj.getValueAsInteger("size");
				ingredient.setSize(size);

				// Parse scope
				JsonObject scopeObj = ingredientObj.getValueAsObject("scope");
				if (scopeObj != null) {
					// Scope keys pass through addScopeCode, so blank codes are dropped. Scope
					// array values are ignored.
					for (String bookCode : scopeObj.getKeyValuePairs().keySet()) {
						ingredient.addScopeCode(bookCode);
					}
				}
			}
		}
	}

	/**
	 * Parses copyright object and populates BurritoCopyright.
	 *
	 * Each shortStatement is an object with a "statement" field;
	 * every non-blank statement is added.
	 *
	 * JSON format:
	 * "copyright": {
	 *     "shortStatements": [{
	 *         "statement": "Text copyright 2023 ACME, CC BY-SA 4.0"
	 *     }]
	 * }
	 */
	private void parseCopyright(JsonObject copyrightObj, BurritoCopyright copyright) {
		JsonArray statementsArr = copyrightObj.getValueAsArray("shortStatements");
		if (statementsArr != null) {
			for (Object obj : statementsArr) {
				if (obj instanceof JsonObject) {
					JsonObject statementObj = (JsonObject) obj;
					String statement = statementObj.getValueAsString("statement");
					// Null, empty and whitespace-only statements are skipped; duplicates are kept.
					if (StringUtils.isNotBlank(statement)) {
						copyright.addStatement(statement);
					}
				}
			}
		}
	}

	/**
	 * Gets a localized value from a JsonObject, preferring the specified locale.
	 *
	 * @param localeMap the JsonObject containing locale keys
	 * @param defaultLocale the preferred locale code
	 * @return the value for the preferred locale, or the first available value
	 */
	private String getLocalizedValue(JsonObject localeMap, String defaultLocale) {
		if (localeMap == null) {
			return null;
		}

		// Try preferred locale first
		String value = localeMap.getValueAsString(defaultLocale);
		if (value != null) {
			return value;
		}

		// Fall back to first available value
		for (Object obj : localeMap.getKeyValuePairs().values()) {
			if (obj instanceof String) {
				return (String) obj;
			}
		}

		// Null tells callers to keep the existing default value.
		return null;
	}
}
