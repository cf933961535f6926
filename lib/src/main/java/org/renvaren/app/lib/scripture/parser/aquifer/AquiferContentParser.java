/*
 * Turns a JSON array of content entries into AquiferContentItem objects. parse passes each object
 * element of the array to parseContentItem. That method copies the scalar fields and hands the
 * optional associations object to parseAssociations. parseAssociations builds passage refs,
 * resource refs and tags, using one helper for each kind. Non-object array elements are skipped,
 * and blank input or a null array from the parser yields an empty list, never null.
 */
package org.renvaren.app.lib.scripture.parser.aquifer;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AquiferContentParser
{
	/**
	 * Returns a new mutable list on each call; item order follows the array order.
	 */
	public List<AquiferContentItem> parse(String json)
	{
		List<AquiferContentItem> items = new ArrayList<>();
		// Blank input returns before any JsonParser is created.
		if (StringUtils.isBlank(json))
			return items;

		JsonParser jsonParser = new JsonParser();
		JsonArray itemsArr = jsonParser.parseArray(json);
		// A null from parseArray leaves the list empty instead of failing.
		if (itemsArr != null)
		{
			for (Object obj : itemsArr)
			{
				if (obj instanceof JsonObject)
					items.add(parseContentItem((JsonObject)obj));
			}
		}

		return items;
	}

	private AquiferContentItem parseContentItem(JsonObject itemObj)
	{
		AquiferContentItem item = new AquiferContentItem();

		// Each string field is set only when the key yields a non-null value, so absent keys keep
		// the item's empty-string defaults.
		String contentId = itemObj.getValueAsString("content_id");
		if (contentId != null)
			item.setContentId(contentId);

		// The reference id is set unconditionally from getValueAsInteger, unlike the string
		// fields.
		item.setReferenceId(itemObj.getValueAsInteger("reference_id"));

		String version = itemObj.getValueAsString("version");
		if (version != null)
			item.setVersion(version);

		String title = itemObj.getValueAsString("title");
		if (title != null)
			item.setTitle(title);

		String mediaType = itemObj.getValueAsString("media_type");
		if (mediaType != null)
			item.setMediaType(mediaType);

		String indexReference = itemObj.getValueAsString("index_reference");
		if (indexReference != null)
			item.setIndexReference(indexReference);

		String language = itemObj.getValueAsString("language");
		if (language != null)
			item.setLanguage(language);

		String reviewLevel = itemObj.getValueAsString("review_level");
		if (reviewLevel != null)
			item.setReviewLevel(reviewLevel);

		String content = itemObj.getValueAsString("content");
		if (content != null)
			item.setContent(content);

		// Associations are optional; without them the item's three lists stay empty.
		JsonObject associationsObj = itemObj.getValueAsObject("associations");
		if (associationsObj != null)
			parseAssociations(associationsObj, item);

		return item;
	}

	/**
	 * The passage, resource and acai arrays are handled independently. A missing array is skipped,
	 * and within each array only JSON objects become entries, appended in array order.
	 */
	private void parseAssociations(JsonObject associationsObj, AquiferContentItem item)
	{
		JsonArray passageArr = associationsObj.getValueAsArray("passage");
		if (passageArr != null)
		{
			for (Object obj : passageArr)
			{
				if (obj instanceof JsonObject)
					item.addPassageRef(parsePassageRef((JsonObject)obj));
			}
		}

		JsonArray resourceArr = associationsObj.getValueAsArray("resource");
		if (resourceArr != null)
		{
			for (Object obj : resourceArr)
			{
				if (obj instanceof JsonObject)
					item.addResourceRef(parseResourceRef((JsonObject)obj));
			}
		}

		JsonArray acaiArr = associationsObj.getValueAsArray("acai");
		if (acaiArr != null)
		{
			for (Object obj : acaiArr)
			{
				if (obj instanceof JsonObject)
					item.addAcaiTag(parseAcaiTag((JsonObject)obj));
			}
		}
	}

	/**
	 * Copies the start and end references, each in a raw form and a _usfm form. Any missing key
	 * leaves that field at its empty default.
	 */
	private AquiferPassageRef parsePassageRef(JsonObject passageObj)
	{
		AquiferPassageRef passageRef = new AquiferPassageRef();

		String startRef = passageObj.getValueAsString("start_ref");
		if (startRef != null)
			passageRef.setStartRef(startRef);

		String startRefUsfm = passageObj.getValueAsString("start_ref_usfm");
		if (startRefUsfm != null)
			passageRef.setStartRefUsfm(startRefUsfm);

		String endRef = passageObj.getValueAsString("end_ref");
		if (endRef != null)
			passageRef.setEndRef(endRef);

		String endRefUsfm = passageObj.getValueAsString("end_ref_usfm");
		if (endRefUsfm != null)
			passageRef.setEndRefUsfm(endRefUsfm);

		return passageRef;
	}

	private AquiferResourceRef parseResourceRef(JsonObject resourceObj)
	{
		AquiferResourceRef resourceRef = new AquiferResourceRef();

		// As with content items, the numeric reference id is set without a null check.
		resourceRef.setReferenceId(resourceObj.getValueAsInteger("reference_id"));

		String contentId = resourceObj.getValueAsString("content_id");
		if (contentId != null)
			resourceRef.setContentId(contentId);

		String resourceCode = resourceObj.getValueAsString("resource_code");
		if (resourceCode != null)
			resourceRef.setResourceCode(resourceCode);

		String label = resourceObj.getValueAsString("label");
		if (label != null)
			resourceRef.setLabel(label);

		String language = resourceObj.getValueAsString("language");
		if (language != null)
			resourceRef.setLanguage(language);

		return resourceRef;
	}

	private AquiferAcaiTag parseAcaiTag(JsonObject acaiObj)
	{
		AquiferAcaiTag acaiTag = new AquiferAcaiTag();

		String id = acaiObj.getValueAsString("id");
		if (id != null)
			acaiTag.setId(id);

		String type = acaiObj.getValueAsString("type");
		if (type != null)
			acaiTag.setType(type);

		// Confidence is read as a string and converted with parseToFloat, with 0.0F passed as the
		// default value.
		acaiTag.setConfidence(StringUtils.parseToFloat(acaiObj.getValueAsString("confidence"), 0.0F));

		String matchMethod = acaiObj.getValueAsString("match_method");
		if (matchMethod != null)
			acaiTag.setMatchMethod(matchMethod);

		String preferredLabel = acaiObj.getValueAsString("preferred_label");
		if (preferredLabel != null)
			acaiTag.setPreferredLabel(preferredLabel);

		return acaiTag;
	}
}
