/*
 * Turns an Aquifer metadata JSON document into an AquiferMetadata object, filling a fresh instance
 * section by section. parse is the only entry point. Each private helper copies one JSON object
 * into a model object, which the caller either already owns or the helper creates and returns.
 * Every key is optional: a missing string keeps the model's default, and array or map items of the
 * wrong JSON type are skipped silently. The nested scripture_burrito section is handed to
 * BurritoMetadataParser.
 */
package org.renvaren.app.lib.scripture.parser.aquifer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoMetadataParser;

/**
 * AQuifer Burrito Metadata parser class.
 */
public class AquiferMetadataParser {
	
	/**
	 * Parses the given metadata file.
	 * @param json the JSON data in the given file
	 * @return the AQuifer Burrito metadata
	 */
	public AquiferMetadata parse(String json) {
		// Created before any checks so that blank or unparseable input still returns an empty,
		// non-null result.
		AquiferMetadata metadata = new AquiferMetadata();
		if (StringUtils.isBlank(json)) {
			return metadata;
		}
		
		JsonParser jsonParser = new JsonParser();
		JsonObject root = jsonParser.parse(json);
		// A null root from the JSON parser is handled like blank input, and the empty metadata is
		// returned.
		if (root == null) {
			return metadata;
		}
		
		JsonObject resourceMetadataObj = root.getValueAsObject("resource_metadata");
		if (resourceMetadataObj != null) {
			// The resource metadata object already exists inside metadata, so it is filled in
			// place through its getter rather than replaced.
			parseResourceMetadata(resourceMetadataObj, metadata.getResourceMetadata());
		}
		
		JsonObject burritoObj = root.getValueAsObject("scripture_burrito");
		if (burritoObj != null) {
			BurritoMetadataParser burritoParser = new BurritoMetadataParser();
			// setScriptureBurrito swaps a null result for an empty BurritoMetadata, so
			// getScriptureBurrito never returns null.
			metadata.setScriptureBurrito(burritoParser.parse(burritoObj));
		}
		
		JsonObject articleMetadataObj = root.getValueAsObject("article_metadata");
		if (articleMetadataObj != null) {
			// The keys of article_metadata are ignored, and each article is stored under its own
			// content_id. If two entries share a content_id, only the later one is kept in the
			// insertion-ordered map.
			for (Object value : articleMetadataObj.getKeyValuePairs().values()) {
				if (value instanceof JsonObject) {
					metadata.addArticleMetadata(parseArticleMetadata((JsonObject)value));
				}
			}
		}

		return metadata;
	}

	/**
	 * The null checks mean an absent key never reaches its setter, so the info object's existing
	 * value stays in place.
	 */
	private void parseResourceMetadata(JsonObject obj, AquiferResourceMetadataInfo info) {
		String aquiferType = obj.getValueAsString("aquifer_type");
		if (aquiferType != null) {
			info.setAquiferType(aquiferType);
		}
		String resourceType = obj.getValueAsString("resource_type");
		if (resourceType != null) {
			info.setResourceType(resourceType);
		}
		String title = obj.getValueAsString("title");
		if (title != null) {
			info.setTitle(title);
		}
		String aquiferName = obj.getValueAsString("aquifer_name");
		if (aquiferName != null) {
			info.setAquiferName(aquiferName);
		}
		String version = obj.getValueAsString("version");
		if (version != null) {
			info.setVersion(version);
		}
		
		String collectionTitle = obj.getValueAsString("collection_title");
		if (collectionTitle != null) {
			info.setCollectionTitle(collectionTitle);
		}
		String shortName = obj.getValueAsString("short_name");
		if (shortName != null) {
			info.setShortName(shortName);
		}
		// The license info is owned by info and has no setter, so it is filled through
		// getLicenseInfo.
		JsonObject licenseInfoObj = obj.getValueAsObject("license_info");
		if (licenseInfoObj != null) {
			parseLicenseInfo(licenseInfoObj, info.getLicenseInfo());
		}
		String adaptationNotice = obj.getValueAsString("adaptation_notice");
		if (adaptationNotice != null) {
			info.setAdaptationNotice(adaptationNotice);
		}
		String resourceCode = obj.getValueAsString("resource_code");
		if (resourceCode != null) {
			info.setResourceCode(resourceCode);
		}
		String dateCreated = obj.getValueAsString("date_created");
		if (dateCreated != null) {
			info.setDateCreated(dateCreated);
		}
		String language = obj.getValueAsString("language");
		if (language != null) {
			info.setLanguage(language);
		}
		JsonArray localizationsArr = obj.getValueAsArray("localizations");
		if (localizationsArr != null) {
			// Only string items are added, so numbers or objects in the array are dropped.
			// Duplicates are kept because the list does not remove them.
			for (Object item : localizationsArr) {
				if (item instanceof String) {
					info.addLocalization((String)item);
				}
			}
		}
		String order = obj.getValueAsString("order");
		if (order != null) {
			info.setOrder(order);
		}
		String contentType = obj.getValueAsString("content_type");
		if (contentType != null) {
			info.setContentType(contentType);
		}
	}
	
	private void parseLicenseInfo(JsonObject obj, AquiferLicenseInfo licenseInfo) {
		String title = obj.getValueAsString("title");
		if (title != null) {
			licenseInfo.setTitle(title);
		}
		JsonObject copyrightObj = obj.getValueAsObject("copyright");
		if (copyrightObj != null) {
			AquiferCopyright copyright = licenseInfo.getCopyright();
			String dates = copyrightObj.getValueAsString("dates");
			if (dates != null) {
				copyright.setDates(dates);
			}
			JsonObject holderObj = copyrightObj.getValueAsObject("holder");
			if (holderObj != null) {
				AquiferCopyrightHolder holder = copyright.getHolder();
				String name = holderObj.getValueAsString("name");
				if (name != null) {
					holder.setName(name);
				}
				String url = holderObj.getValueAsString("url");
				if (url != null) {
					holder.setUrl(url);
				}
			}
		}
		JsonArray licensesArr = obj.getValueAsArray("licenses");
		if (licensesArr != null) {
			for (Object item : licensesArr) {
				if (item instanceof JsonObject) {
					// Each array item becomes its own map. For example, [{"a":{...}},{"b":{...}}]
					// yields two one-entry maps, not one merged map.
					licenseInfo.addLicense(parseLicenseMap((JsonObject)item));
				}
			}
		}
		// Unlike the string keys, these two flags are set without a presence check, so whatever
		// getValueAsBoolean returns for a missing key is stored.
		licenseInfo.setShowAdaptationNoticeForEnglish(obj.getValueAsBoolean("showAdaptationNoticeForEnglish"));
		licenseInfo.setShowAdaptationNoticeForNonEnglish(obj.getValueAsBoolean("showAdaptationNoticeForNonEnglish"));
	}
	
	/**
	 * Keeps each entry's JSON key as the map key and skips non-object values. LinkedHashMap
	 * preserves the JSON order of the entries.
	 */
	private Map<String, AquiferLicense> parseLicenseMap(JsonObject licenseMapObj) {
		Map<String, AquiferLicense> licenseMap = new LinkedHashMap<String, AquiferLicense>();
		for (Map.Entry<String, Object> entry : licenseMapObj.getKeyValuePairs().entrySet()) {
			if (entry.getValue() instanceof JsonObject) {
				JsonObject licenseObj = (JsonObject)entry.getValue();
				AquiferLicense license = new AquiferLicense();
				String name = licenseObj.getValueAsString("name");
				if (name != null) {
					license.setName(name);
				}
				String url = licenseObj.getValueAsString("url");
				if (url != null) {
					license.setUrl(url);
				}
				licenseMap.put(entry.getKey(), license);
			}
		}

		return licenseMap;
	}

	private AquiferArticleMetadata parseArticleMetadata(JsonObject articleObj) {
		AquiferArticleMetadata article = new AquiferArticleMetadata();
		String contentId = articleObj.getValueAsString("content_id");
		if (contentId != null) {
			article.setContentId(contentId);
		}
		// Set without a presence check, like the boolean flags in parseLicenseInfo.
		article.setReferenceId(articleObj.getValueAsInteger("reference_id"));
		String indexReference = articleObj.getValueAsString("index_reference");
		if (indexReference != null) {
			article.setIndexReference(indexReference);
		}
		JsonObject localizationsObj = articleObj.getValueAsObject("localizations");
		if (localizationsObj != null) {
			// The keys of the localizations object are ignored. Only object values become
			// localizations, and they are appended in iteration order.
			for (Object obj : localizationsObj.getKeyValuePairs().values()) {
				if (obj instanceof JsonObject) {
					article.addLocalization(parseArticleLocalization((JsonObject)obj));
				}
			}
		}
		
		return article;
	}
	
	/**
	 * Builds one localization from content_id, language and title, leaving the defaults in place
	 * for absent keys.
	 */
	private AquiferArticleLocalization parseArticleLocalization(JsonObject obj) {
		AquiferArticleLocalization localization = new AquiferArticleLocalization();
		String contentId = obj.getValueAsString("content_id");
		if (contentId != null) {
			localization.setContentId(contentId);
		}
		String language = obj.getValueAsString("language");
		if (language != null) {
			localization.setLanguage(language);
		}
		String title = obj.getValueAsString("title");
		if (title != null) {
			localization.setTitle(title);
		}
		
		return localization;
	}

}
