/*
 * Turns an alignment JSON string into an AlignmentDocument tree. parse reads the top-level fields
 * and hands each group object to parseGroup, which fills the group's meta, document references,
 * roles and records through the helper methods, and every token list is read by parseTokenArray.
 * Missing keys and values of the wrong type are skipped rather than reported, so the model keeps
 * its empty defaults. Record tokens must be added before the record's secondary list is applied,
 * because marking looks the ids up in the record's own lists.
 */
package org.renvaren.app.lib.scripture.parser.alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AlignmentParser {
	public AlignmentDocument parse(String json) {
		AlignmentDocument document = new AlignmentDocument();

		// Blank or null input gives an empty document, with empty format and version and no
		// groups, rather than null.
		if (StringUtils.isBlank(json)) {
			return document;
		}

		JsonParser jsonParser = new JsonParser();
		JsonObject root = jsonParser.parse(json);
		// A null root from the JSON parser also gives back the empty document.
		if (root == null) {
			return document;
		}

		String format = root.getValueAsString("format");
		if (format != null) {
			document.setFormat(format);
		}
		
		String version = root.getValueAsString("version");
		if (version != null) {
			document.setVersion(version);
		}

		JsonArray groupsArr = root.getValueAsArray("groups");
		if (groupsArr != null) {
			// Entries that are not objects are skipped, so groups keep input order but may be
			// fewer than the array's entries.
			for (Object obj : groupsArr) {
				if (obj instanceof JsonObject) {
					document.addGroup(parseGroup((JsonObject)obj));
				}
			}
		}

		return document;
	}

	private AlignmentGroup parseGroup(JsonObject groupObj) {
		AlignmentGroup group = new AlignmentGroup();

		String type = groupObj.getValueAsString("type");
		if (type != null) {
			group.setType(type);
		}

		JsonObject metaObj = groupObj.getValueAsObject("meta");
		if (metaObj != null) {
			parseGroupMeta(metaObj, group.getMeta());
		}

		JsonArray documentsArr = groupObj.getValueAsArray("documents");
		if (documentsArr != null) {
			for (Object obj : documentsArr) {
				if (obj instanceof JsonObject) {
					group.addDocument(parseDocumentRef((JsonObject)obj));
				}
			}
		}

		JsonArray rolesArr = groupObj.getValueAsArray("roles");
		if (rolesArr != null) {
			for (Object obj : rolesArr) {
				// Roles that are not strings, such as numbers or nulls, are dropped.
				if (obj instanceof String) {
					group.addRole((String)obj);
				}
			}
		}

		JsonArray recordsArr = groupObj.getValueAsArray("records");
		if (recordsArr != null) {
			for (Object obj : recordsArr) {
				if (obj instanceof JsonObject) {
					group.addRecord(parseRecord((JsonObject)obj));
				}
			}
		}

		return group;
	}

	private AlignmentDocumentRef parseDocumentRef(JsonObject documentObj) {
		AlignmentDocumentRef documentRef = new AlignmentDocumentRef();

		String scheme = documentObj.getValueAsString("scheme");
		if (scheme != null) {
			documentRef.setScheme(scheme);
		}

		// The key is the lower-case docid, unlike the camel-case conformsTo and nonEquivalent
		// keys.
		String docId = documentObj.getValueAsString("docid");
		if (docId != null) {
			documentRef.setDocId(docId);
		}

		return documentRef;
	}

	private void parseGroupMeta(JsonObject metaObj, AlignmentGroupMeta meta) {
		String creator = metaObj.getValueAsString("creator");
		if (creator != null) {
			meta.setCreator(creator);
		}
		
		String conformsTo = metaObj.getValueAsString("conformsTo");
		if (conformsTo != null) {
			meta.setConformsTo(conformsTo);
		}

		JsonObject llmObj = metaObj.getValueAsObject("llm");
		if (llmObj != null) {
			parseLlmInfo(llmObj, meta.getLlm());
		}

		JsonObject retryLlmObj = metaObj.getValueAsObject("retry_llm");
		if (retryLlmObj != null) {
			parseLlmInfo(retryLlmObj, meta.getRetryLlm());
		}

		JsonObject nonEquivalentObj = metaObj.getValueAsObject("nonEquivalent");
		if (nonEquivalentObj != null) {
			AlignmentNonEquivalent nonEquivalent = meta.getNonEquivalent();
			// An absent source or target key gives an empty list here, so these loops just add
			// nothing.
			for (AlignmentToken token : parseTokenArray(nonEquivalentObj.getValueAsArray("source"))) {
				nonEquivalent.addSourceToken(token);
			}
			for (AlignmentToken token : parseTokenArray(nonEquivalentObj.getValueAsArray("target"))) {
				nonEquivalent.addTargetToken(token);
			}
		}
	}

	private void parseLlmInfo(JsonObject llmObj, AlignmentLlmInfo llmInfo) {
		String provider = llmObj.getValueAsString("provider");
		if (provider != null) {
			llmInfo.setProvider(provider);
		}

		String model = llmObj.getValueAsString("model");
		if (model != null) {
			llmInfo.setModel(model);
		}

		String reasoningEffort = llmObj.getValueAsString("reasoning_effort");
		if (reasoningEffort != null) {
			llmInfo.setReasoningEffort(reasoningEffort);
		}
	}

	private AlignmentRecord parseRecord(JsonObject recordObj) {
		AlignmentRecord record = new AlignmentRecord();

		// Parse source tokens
		for (AlignmentToken token : parseTokenArray(recordObj.getValueAsArray("source"))) {
			record.addSourceToken(token);
		}

		// Parse target tokens
		for (AlignmentToken token : parseTokenArray(recordObj.getValueAsArray("target"))) {
			record.addTargetToken(token);
		}

		// Parse record meta (including secondary tokens)
		JsonObject metaObj = recordObj.getValueAsObject("meta");
		// Marking runs after both token lists are filled. The secondary arrays only flag tokens
		// already in this record and add none.
		if (metaObj != null) {
			JsonObject secondaryObj = metaObj.getValueAsObject("secondary");
			if (secondaryObj != null) {
				markSecondaryTokens(secondaryObj.getValueAsArray("source"), record::getSourceTokenWithId);
				markSecondaryTokens(secondaryObj.getValueAsArray("target"), record::getTargetTokenWithId);
			}
		}

		return record;
	}

	/**
	 * Only the id of each secondary entry is used, and its word part is ignored. An id with no
	 * match is skipped. With duplicate ids only the first matching token is flagged, since the
	 * lookup returns the first match.
	 */
	private void markSecondaryTokens(JsonArray secondaryArr, Function<String, AlignmentToken> tokenLookup) {
		for (AlignmentToken secondaryToken : parseTokenArray(secondaryArr)) {
			AlignmentToken token = tokenLookup.apply(secondaryToken.getId());
			if (token != null) {
				token.setSecondary(true);
			}
		}
	}

	/**
	 * Always returns a new, possibly empty list. A null array and non-string entries yield
	 * nothing.
	 */
	private List<AlignmentToken> parseTokenArray(JsonArray tokensArr) {
		List<AlignmentToken> tokens = new ArrayList<>();
		if (tokensArr != null) {
			for (Object obj : tokensArr) {
				if (obj instanceof String) {
					tokens.add(AlignmentToken.parse((String)obj));
				}
			}
		}
		return tokens;
	}

}
