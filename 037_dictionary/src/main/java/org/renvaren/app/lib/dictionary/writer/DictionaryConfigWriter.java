/*
 * Writes the dictionary-specific parts of an XML configuration by overriding the section hooks of
 * ConfigWriter and emitting indented lines through addLine. Section 1 writes the lexicon database
 * element. When the output is for the app builder, that element carries the database value, source
 * path, edited flag and stylesheet list; otherwise it carries only the source type. Section 2
 * writes writing systems, indexes, field configuration, used styles and semantic-domain names, in
 * that order. The lexicon is obtained by casting the app definition given to the constructor, so
 * that definition has to be a Lexicon.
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

public class DictionaryConfigWriter extends ConfigWriter {

	public DictionaryConfigWriter(AppDefinition app, String programVersion, 
			ConfigWriterCallback callback) {
		
		super(app, programVersion, callback);
	}
	
	/**
	 * Throws ClassCastException if the app definition passed to the constructor is not a Lexicon.
	 */
	private Lexicon getLexicon() {
		return (Lexicon)getAppDefinition();
	}
 
	@Override
	protected void writeAppSpecificConfigSection1() {
		addLine("");
		Lexicon lexicon = getLexicon();
		String srcType = lexicon.getSourceType().getText();
		// The builder output keeps everything needed to rebuild the project, such as the database
		// contents, source path and stylesheets, while the app output gets only the type attribute
		// in a self-closing element.
		if (isForAppBuilder()) {
			addLine(1, "<lexicon-db type=\"" + srcType + "\">" + 
					encodeForXml(lexicon.getLexiconDb()) + "</lexicon-db>");
			if (lexicon.hasLexiconSourcePath())
				addLine(1, "<source>" + encodeForXml(lexicon.getLexiconSourcePath()) + "</source>");
			if (lexicon.isEditedInBuilder())
				addLine(1, "<lexicon-edited>true</lexicon-edited>");
			
			if (!lexicon.getStyleSheets().isEmpty()) {
				addLine("");
				addLine(1, "<stylesheets>");
				for (FileInfo stylesheet : lexicon.getStyleSheets()) {
					// The checksum attribute is written only when one exists, so a stylesheet
					// without a checksum becomes a plain element holding its encoded filename.
					String checksum = stylesheet.hasChecksum() ? 
							" checksum=\"" + stylesheet.getChecksum() + "\"" : "";
					addLine(2, "<stylesheet" + checksum + ">" + 
							encodeForXml(stylesheet.getFilename()) + "</stylesheet>");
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
		Map<String, Map<String, String>> languageNames = 
				getLexicon().getConfig().getSemanticDomainLanguageNames();
		// The flag becomes true if at least one language has a non-empty map, so an outer map
		// holding only empty maps writes no section.
		boolean hasLanguageNames = false;
		for (Map<String, String> namesForLanguage : languageNames.values()) {
			hasLanguageNames = hasLanguageNames || !namesForLanguage.isEmpty();
		}
		// Semantic-domain names are written only for the app builder, and only if there are
		// default names or language-specific names.
		if (isForAppBuilder() && (!names.isEmpty() || hasLanguageNames)) {
			addBlankLine();
			addLine(1, "<semantic-domain-names>");
			// Default names are written first with no lang attribute, and the per-language names
			// follow with the language code as lang.
			for (Map.Entry<String, String> name : names.entrySet()) {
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
		String langAttr = lang != null ? " lang=\"" + encodeForXml(lang) + "\"" : "";
		addLine(2, "<semantic-domain-name key=\"" + encodeForXml(key) + "\"" + langAttr + ">" + 
				encodeForXml(name) + "</semantic-domain-name>");
	}

	private void writeIndexes(Indexes indexes) {
		addBlankLine();
		addLine(1, "<indexes>");

		for (Index index : indexes) {
			// An index without a writing system gets no lang attribute.
			String langAttr = index.hasWritingSystem() ? 
					" lang=\"" + index.getWritingSystem().getCode() + "\"" : "";
			// For LIFT the index's own displayed flag is used; for XHTML the index is
			// displayed if its writing system has a reversal filename.
			boolean isDisplayed = getLexicon().isLift() && index.isDisplayed() || 
					getLexicon().isXhtml() && index.getWritingSystem().hasReversalFilename();
			// The displayed value comes from the LIFT or XHTML rule above; when the lexicon is
			// neither, the value is false.
			String displayAttr = " displayed=\"" + StringUtils.booleanToString(isDisplayed) + "\"";
			addLine(2, "<index" + langAttr + displayAttr + ">");
			
			writeFeatures(3, index.getFeatures(), index.getDefaultFeatures(), "index");

			// The omit-items block is written only when the index has omit items; its type
			// attribute records the index's item-matcher type.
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
		// The base styles are written first, and the single-entry styles follow at the same indent
		// under the "single-entry" name.
		super.writeStyles();
		// Add the single-entry styles.
		writeStyles(1, getLexicon().getConfig().getSingleEntryStyles(), "single-entry");
	}
	
	private void writeUsedStyles() {
		// The used-styles list is written only for the app builder.
		if (isForAppBuilder()) {
			Set<String> names = getLexicon().getConfig().getUsedStyleNames();
			if (!names.isEmpty()) {
				addBlankLine();
				addLine(1, "<used-styles>");
				for (String name : names) {
					// Blank names are skipped inside the loop, but the wrapper is still written
					// whenever the set is non-empty, so a set holding only "" gives an empty
					// used-styles element.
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
		for(FieldConfig fc : getLexicon().getConfig().getFieldConfigList()) {
			// Write for app builder always and just check for shown if for app.
			if (!fc.isShown() && isForApp())
				continue;
			
			// Every field config is written, hidden ones included, unless the output is for the
			// app.
			String typeAttr = " type=\"" + fc.getFieldType().getText() + "\"";
			String fieldName = StringUtils.encodeForXml(fc.getName());
			// The name attribute is omitted when the encoded name is blank, so a field with no
			// name keeps only its type.
			String fieldNameAttr = StringUtils.isNotBlank(fieldName) ? " name=\"" + fieldName + "\"" : "";
			addLine(2, "<field " + typeAttr + fieldNameAttr + " show=\"" + booleanToString(fc.isShown()) + "\">");
			addLine(3, "<label show=\"" + booleanToString(fc.isLabelShown()) + "\">");
			for (Translation translation : fc.getLabelTranslations()) {
				addLine(4, "<translation lang=\"" + translation.getLanguage() + "\">" +
						StringUtils.encodeForXml(translation.getText()) + "</translation>");
			}
			addLine(3, "</label>");
			
			// Feature names and values are written as given, with no XML encoding applied.
			for (Feature feature : fc.getFeatures()) {
				addLine(3, "<field-feature name=\"" + feature.getName() + "\" value=\"" + feature.getValue() + "\"/>");
			}
			
			// Each position move becomes one field-move element holding its origin and action
			// text.
			for (FieldPositionMove move : fc.getMoves()) {
				addLine(3, "<field-move origin=\"" + move.getOrigin().getText() + 
						"\" action=\"" + move.getMoveAction().getText() + "\"/>");
			}
			
			addLine(2, "</field>");
		}
		addLine(1, "</fields>");
	}
}
