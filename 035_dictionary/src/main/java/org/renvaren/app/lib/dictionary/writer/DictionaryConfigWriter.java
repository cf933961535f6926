/*
 * Writes the dictionary-specific parts of an app's XML configuration on top of the generic
 * ConfigWriter. The first section emits the lexicon-db element, adding the database path, source
 * path and stylesheets only for app-builder output. The second writes writing systems, then
 * indexes with their features and omitted items, then the field list, then used-style names. The
 * writeStyles override appends single-entry styles after the base styles. Every helper reads the
 * same Lexicon, taken by casting the app definition, and appends lines through the inherited
 * addLine with an indent level.
 */
package org.renvaren.app.lib.dictionary.writer;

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
	//**********************************************************************************************
	// Constructor
	//**********************************************************************************************
	public DictionaryConfigWriter(AppDefinition app, String programVersion, ConfigWriterCallback callback) {
		super(app, programVersion, callback);
	}
	
	//**********************************************************************************************
	// Accessors
	//**********************************************************************************************
	private Lexicon getLexicon() {
		// The cast needs the AppDefinition given to the constructor to be a Lexicon; any other
		// subtype throws ClassCastException here on first use.
		return (Lexicon) getAppDefinition();
	}
	
	//**********************************************************************************************
	// Methods
	//**********************************************************************************************
	protected void writeAppSpecificConfigSection1() {
		String srcType;
		Lexicon lexicon;
		
		addLine("");
		lexicon = getLexicon();
		srcType = lexicon.getSourceType().getText();
		// App-builder output carries the encoded database path, the optional source path and the
		// stylesheet list; any other output gets only a self-closing element with the source type.
		if (isForAppBuilder()) {
			addLine(1, "<lexicon-db type=\"" + srcType + "\">" + encodeForXml(lexicon.getLexiconDb()) + "</lexicon-db>");
			
			if (lexicon.hasLexiconSourcePath()) {
				addLine(1, "<source>" + encodeForXml(lexicon.getLexiconSourcePath()) + "</source>");
			}

			if (!lexicon.getStyleSheets().isEmpty()) {
				addLine("");
				addLine(1, "<stylesheets>");
				for (FileInfo stylesheet : lexicon.getStyleSheets()) {
					// The checksum attribute appears only when the stylesheet has one; without it
					// the element carries just the encoded filename.
					String checksum = stylesheet.hasChecksum() ? " checksum=\"" + stylesheet.getChecksum() + "\"" : "";
					addLine(2, "<stylesheet" + checksum + ">" + encodeForXml(stylesheet.getFilename()) + "</stylesheet>");
				}
				addLine(1, "</stylesheets>");
			}
		}
		else {
			addLine(1, "<lexicon-db type=\"" + srcType + "\" />");
		}
	}
	
	protected void writeAppSpecificConfigSection2() {
		addBlankLine();
		writeWritingSystems(1, getLexicon().getWritingSystems());
		writeIndexes(getLexicon().getIndexes());
		writeFieldConfig();
		writeUsedStyles();
	}
	
	private void writeIndexes(Indexes indexes) {
		String langAttr, displayAttr, typeAttr;
		boolean isDisplayed;
		IndexOmitItems omitItems;
		
		addBlankLine();
		addLine(1, "<indexes>");
		for (Index index : indexes) {
			langAttr = index.hasWritingSystem() ? " lang=\"" + index.getWritingSystem().getCode() + "\"" : "";
			// Because && binds tighter than ||, this reads as (LIFT and flagged displayed) or
			// (XHTML and the writing system has a reversal filename), so an XHTML index is
			// displayed whatever its own flag says.
			isDisplayed = (getLexicon().isLift() && index.isDisplayed() || (getLexicon().isXhtml() && index.getWritingSystem().hasReversalFilename()));
			displayAttr = " displayed=\"" + StringUtils.booleanToString(isDisplayed) + "\"";
			addLine(2, "<index" + langAttr + displayAttr + ">");
			writeFeatures(3, index.getFeatures(), index.getDefaultFeatures(), "index");
			
			// The omit-items block is written only when the index has omitted items, with the
			// matcher type as an attribute and each item XML-encoded.
			if (index.hasOmitItems()) {
				omitItems = index.getOmitItems();
				typeAttr = " type=\"" + omitItems.getItemMatcherType().getText() + "\"";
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
	
	/***********************************************************************************************
	 * Overridden so that we can write lexicon-specific styles.
	 */
	@Override
	protected void writeStyles() {
		// Base styles come first, then the single-entry styles at indent level 1.
		super.writeStyles();
		writeStyles(1, getLexicon().getConfig().getSingleEntryStyles(), "single-entry");
	}
	
	private void writeUsedStyles() {
		Set<String> names;
		
		// Used styles are written only for app-builder output and only when the set is non-empty.
		if (isForAppBuilder()) {
			names = getLexicon().getConfig().getUsedStyleNames();
			if (!names.isEmpty()) {
				addBlankLine();
				addLine(1, "<used-styles>");
				for (String name : names) {
					// Blank names are skipped one by one, so a set holding only blank names still
					// yields an empty used-styles wrapper.
					if (StringUtils.isNotBlank(name)) {
						addLine(2, "<used-style>" + encodeForXml(name) + "</used-style>");
					}
				}
				addLine(1, "</used-styles>");
			}
		}
	}
	
	private void writeFieldConfig() {
		String fieldName, typeAttr, fieldNameAttr;
		
		addLine("");
		addLine(1, "<fields>");
		
		for (FieldConfig fc : getLexicon().getConfig().getFieldConfigList()) {
			// Output for the app drops hidden fields entirely; other output keeps them with
			// show="false".
			if ((!fc.isShown()) && isForApp()) {
				continue;
			}
			
			typeAttr = " type=\"" + fc.getFieldType().getText() + "\"";
			
			fieldName = StringUtils.encodeForXml(fc.getName());
			
			// The name is XML-encoded before the blank test, and the name attribute is left out
			// when the encoded name is blank.
			fieldNameAttr = StringUtils.isNotBlank(fieldName) ? " name=\"" + fieldName + "\"" : "";
			
			addLine(2, "<field " + typeAttr + fieldNameAttr + " show=\"" + booleanToString(fc.isShown()) + "\">");
			addLine(3, "<label show=\"" + booleanToString(fc.isLabelShown()) + "\">");
			// One translation element per label translation; only the text is encoded, the
			// language code is written as is.
			for (Translation translation : fc.getLabelTranslations()) {
				addLine(4, "<translation lang=\"" + translation.getLanguage() + "\">" + StringUtils.encodeForXml(translation.getText()) + "</translation>");
			}
			addLine(3, "</label>");
			for (Feature feature : fc.getFeatures()) {
				addLine(3, "<field-feature name=\"" + feature.getName() + "\" value=\"" + feature.getValue() + "\"/>");
			} 
			for (FieldPositionMove move : fc.getMoves()) {
				addLine(3, "<field-move origin=\"" + move.getOrigin().getText() + "\" action=\"" + move.getMoveAction().getText() + "\"/>");
			}
			addLine(2, "</field>");
		}
		
		addLine(1, "</fields>");
	}
}
