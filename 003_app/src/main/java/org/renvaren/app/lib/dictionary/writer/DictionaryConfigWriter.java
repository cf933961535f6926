/*
 * Extends the shared config writer with dictionary-specific XML, taking every value from the app
 * definition cast to a Lexicon. The first section hook writes the lexicon database element. The
 * second writes writing systems, indexes, fields, used styles and semantic domain names, in that
 * order. Several elements depend on isForAppBuilder(): builder output carries source paths,
 * checksums, stylesheets, used styles and domain names that app output leaves out. All output is
 * produced line by line through addLine with an indent level.
 */
package org.renvaren.app.lib.dictionary.writer;

import java.util.Map;
import java.util.Set;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ConfigWriter;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;
import org.renvaren.app.lib.dictionary.config.FieldConfig;
import org.renvaren.app.lib.dictionary.config.FieldPositionMove;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexOmitItems;
import org.renvaren.app.lib.dictionary.lexicon.Indexes;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * This class writes Dictionary configuration.
 */
public class DictionaryConfigWriter extends ConfigWriter {

	public DictionaryConfigWriter(AppDefinition app, String programVersion,
			ConfigWriterCallback callback) {
		super(app, programVersion, callback);
	}

	/**
	 * Casts the definition given to the constructor; any other AppDefinition type fails with a
	 * ClassCastException on first use.
	 */
	private Lexicon getLexicon() {
		return (Lexicon) getAppDefinition();
	}

	@Override
	protected void writeAppSpecificConfigSection1() {
		addLine("");
		Lexicon lexicon = getLexicon();
		String srcType = lexicon.getSourceType().getText();
		// The builder form puts the encoded database name in the element body and may add source
		// details, while the app form is an empty element carrying only the type attribute.
		if (isForAppBuilder()) {
			addLine(1, "<lexicon-db type=\"" + srcType + "\">"
					+ encodeForXml(lexicon.getLexiconDb()) + "</lexicon-db>");
			if (lexicon.hasLexiconSourcePath()) {
				addLine(1, "<source>" + encodeForXml(lexicon.getLexiconSourcePath())
						+ "</source>");
			}
			if (StringUtils.isNotBlank(lexicon.getLexiconSourceChecksum())) {
				addLine(1, "<source-checksum>"
						+ encodeForXml(lexicon.getLexiconSourceChecksum())
						+ "</source-checksum>");
			}
			if (lexicon.isEditedInBuilder()) {
				addLine(1, "<lexicon-edited>true</lexicon-edited>");
			}
			if (!lexicon.getStyleSheets().isEmpty()) {
				addLine("");
				addLine(1, "<stylesheets>");
				for (FileInfo stylesheet : lexicon.getStyleSheets()) {
					// The checksum attribute is added only when the stylesheet has one, giving
					// either <stylesheet checksum="..."> or a bare <stylesheet>.
					String checksum = (stylesheet.hasChecksum() ? " checksum=\""
							+ stylesheet.getChecksum() + "\"" : "");
					addLine(2, "<stylesheet" + checksum + ">"
							+ encodeForXml(stylesheet.getFilename()) + "</stylesheet>");
				}
				addLine(1, "</stylesheets>");
			}
		} else {
			addLine(1, "<lexicon-db type=\"" + srcType + "\" />");
		}
	}

	@Override
	protected void writeAppSpecificConfigSection2() {
		addBlankLine();
		writeWritingSystems(1, getLexicon().getWritingSystems());
		writeIndexes(getLexicon().getIndexes());
		writeFieldConfig();
		writeUsedStyles();
		writeSemanticDomainDisplayNames();
	}

	private void writeSemanticDomainDisplayNames() {
		Map<String, String> names = getLexicon().getConfig().getSemanticDomainDisplayNames();
		Map<String, Map<String, String>> languageNames = getLexicon().getConfig()
				.getSemanticDomainLanguageNames();
		boolean hasLanguageNames = false;
		// True if any language's map is non-empty; for example {fr: {}, de: {k: v}} gives true,
		// while {fr: {}} gives false.
		for (Map<String, String> namesForLanguage : languageNames.values()) {
			hasLanguageNames = hasLanguageNames || !namesForLanguage.isEmpty();
		}
		// Requires builder output and at least one name, so no empty wrapper element is written.
		if (isForAppBuilder() && (!names.isEmpty() || hasLanguageNames)) {
			addBlankLine();
			addLine(1, "<semantic-domain-names>");
			for (Map.Entry<String, String> name : names.entrySet()) {
				// Default names go first with a null language, which drops the lang attribute;
				// per-language names follow, grouped by language.
				writeSemanticDomainName(name.getKey(), null, name.getValue());
			}
			for (Map.Entry<String, Map<String, String>> language : languageNames.entrySet()) {
				for (Map.Entry<String, String> name : language.getValue().entrySet()) {
					writeSemanticDomainName(name.getKey(), language.getKey(), name.getValue());
				}
			}
			addLine(1, "</semantic-domain-names>");
		}
	}

	private void writeSemanticDomainName(String key, String lang, String name) {
		// A null language yields no attribute at all, not an empty lang="".
		String langAttr = (lang != null ? " lang=\"" + encodeForXml(lang) + "\"" : "");
		addLine(2, "<semantic-domain-name key=\"" + encodeForXml(key) + "\"" + langAttr + ">"
				+ encodeForXml(name) + "</semantic-domain-name>");
	}

	private void writeIndexes(Indexes indexes) {
		addBlankLine();
		addLine(1, "<indexes>");
		for (Index index : indexes) {
			String langAttr = (index.hasWritingSystem() ? " lang=\""
					+ index.getWritingSystem().getCode() + "\"" : "");
			// The meaning of displayed depends on the source format. For LIFT it is the index's
			// own flag; for XHTML it is whether the index's writing system has a reversal file.
			// Any other source type always writes displayed="false".
			boolean isDisplayed = (getLexicon().isLift() && index.isDisplayed())
					|| (getLexicon().isXhtml() && index.getWritingSystem()
							.hasReversalFilename());
			String displayAttr = " displayed=\"" + StringUtils.booleanToString(isDisplayed)
					+ "\"";
			addLine(2, "<index" + langAttr + displayAttr + ">");
			writeFeatures(3, index.getFeatures(), index.getDefaultFeatures(), "index");
			// Omit items follow the features inside the same index element, and each item's text
			// is XML-encoded.
			if (index.hasOmitItems()) {
				IndexOmitItems omitItems = index.getOmitItems();
				String typeAttr = " type=\"" + omitItems.getItemMatcherType().getText() + "\"";
				addLine(3, "<omit-items" + typeAttr + ">");
				for (String omitItem : omitItems) {
					addLine(4, "<omit-item>" + encodeForXml(omitItem) + "</omit-item>");
				}
				addLine(3, "</omit-items>");
			}
			addLine(2, "</index>");
		}
		addLine(1, "</indexes>");
	}

	@Override
	protected void writeStyles() {
		// Base styles are written first, then single-entry styles are appended at indent level 1.
		super.writeStyles();
		writeStyles(1, getLexicon().getConfig().getSingleEntryStyles(), "single-entry");
	}

	private void writeUsedStyles() {
		if (isForAppBuilder()) {
			Set<String> names = getLexicon().getConfig().getUsedStyleNames();
			// An empty set writes nothing. Blank names are skipped inside the loop, so a set
			// holding only blank names still yields an empty <used-styles> wrapper.
			if (!names.isEmpty()) {
				addBlankLine();
				addLine(1, "<used-styles>");
				for (String name : names) {
					if (StringUtils.isNotBlank(name)) {
						addLine(2, "<used-style>" + encodeForXml(name) + "</used-style>");
					}
				}
				addLine(1, "</used-styles>");
			}
		}
	}

	private void writeFieldConfig() {
		addLine("");
		addLine(1, "<fields>");
		for (FieldConfig fc : getLexicon().getConfig().getFieldConfigList()) {
			// App output drops hidden fields entirely, whereas builder output keeps them with
			// show="false" so they can still be edited.
			if (!fc.isShown() && isForApp()) {
				continue;
			}
			String typeAttr = " type=\"" + fc.getFieldType().getText() + "\"";
			String fieldName = StringUtils.encodeForXml(fc.getName());
			// The name is encoded before the blank check, and the attribute is omitted when the
			// encoded name is blank.
			String fieldNameAttr = StringUtils.isNotBlank(fieldName) ? " name=\"" + fieldName
					+ "\"" : "";
			String writingSystemsRestrictedAttr = fc.areWritingSystemsRestricted() ? " writing-systems-restricted=\"true\""
					: "";
			addLine(2, "<field " + typeAttr + fieldNameAttr + " show=\""
					+ booleanToString(fc.isShown()) + "\"" + writingSystemsRestrictedAttr
					+ ">");
			// The label element is always written, even when the field has no translations.
			addLine(3, "<label show=\"" + booleanToString(fc.isLabelShown()) + "\">");
			for (Translation translation : fc.getLabelTranslations()) {
				addLine(4, "<translation lang=\"" + translation.getLanguage() + "\">"
						+ StringUtils.encodeForXml(translation.getText())
						+ "</translation>");
			}
			addLine(3, "</label>");
			for (Feature feature : fc.getFeatures()) {
				addLine(3, "<field-feature name=\"" + feature.getName() + "\" value=\""
						+ feature.getValue() + "\"/>");
			}
			for (String writingSystemCode : fc.getWritingSystemCodes()) {
				addLine(3, "<field-writing-system code=\""
						+ StringUtils.encodeForXml(writingSystemCode) + "\"/>");
			}
			// Moves are written in list order as origin/action pairs, so the order of the list is
			// preserved in the output.
			for (FieldPositionMove move : fc.getMoves()) {
				addLine(3, "<field-move origin=\"" + move.getOrigin().getText()
						+ "\" action=\"" + move.getMoveAction().getText() + "\"/>");
			}
			addLine(2, "</field>");
		}
		addLine(1, "</fields>");
	}
}
