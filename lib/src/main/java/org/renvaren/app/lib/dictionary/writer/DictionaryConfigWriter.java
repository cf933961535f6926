/*
 * Serialises a lexicon's dictionary-specific settings as indented XML lines, by overriding the
 * app-specific hooks and the style writer of ConfigWriter. The first section carries the lexicon
 * database and its source details. The second section writes writing systems, indexes, fields,
 * used styles and semantic-domain names, in that order. Output differs by target: builder output
 * keeps source paths, checksums, stylesheets, used styles and domain names, while app output drops
 * these and keeps only fields that are shown.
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

    public DictionaryConfigWriter(AppDefinition app, String programVersion, ConfigWriterCallback callback) {
        super(app, programVersion, callback);
    }

    // accessors
    private Lexicon getLexicon() {
        // The cast throws ClassCastException unless the AppDefinition given to the constructor is
        // a Lexicon, and every section below reaches the lexicon through this method.
        return (Lexicon)getAppDefinition();
    }

    // methods
    @Override
    protected void writeAppSpecificConfigSection1() {
        addLine("");
        Lexicon lexicon = getLexicon();
        String srcType = lexicon.getSourceType().getText();
        // Builder output puts the database text inside the element and adds the optional source
        // details; any other output gets only a self-closing element with the type attribute.
        if (isForAppBuilder()) {
            addLine(1, "<lexicon-db type=\"" + srcType + "\">" + encodeForXml(lexicon.getLexiconDb()) + "</lexicon-db>");
            if (lexicon.hasLexiconSourcePath()) {
                addLine(1, "<source>" + encodeForXml(lexicon.getLexiconSourcePath()) + "</source>");
            }
            if (StringUtils.isNotBlank(lexicon.getLexiconSourceChecksum())) {
                addLine(1, "<source-checksum>" + encodeForXml(lexicon.getLexiconSourceChecksum()) + "</source-checksum>");
            }
            if (lexicon.isEditedInBuilder()) {
                addLine(1, "<lexicon-edited>true</lexicon-edited>");
            }
            if (!lexicon.getStyleSheets().isEmpty()) {
                addLine("");
                addLine(1, "<stylesheets>");
                for (FileInfo finfo : lexicon.getStyleSheets()) {
                    // A stylesheet with no checksum gets no checksum attribute at all, rather than
                    // an empty one.
                    String chksm = finfo.hasChecksum() ? " checksum=\"" + finfo.getChecksum() + "\"" : "";
                    addLine(2, "<stylesheet" + chksm + ">" + encodeForXml(finfo.getFilename()) + "</stylesheet>");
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
        Map<String, Map<String, String>> langNames = getLexicon().getConfig().getSemanticDomainLanguageNames();
        // Becomes true as soon as any language has at least one name, so {"fr": {}} alone leaves
        // it false and, with no plain names, nothing is written.
        boolean hasLangNames = false;
        for (Map<String, String> lnames: langNames.values()) {
            hasLangNames = hasLangNames || !lnames.isEmpty();
        }
        if (isForAppBuilder() && (!names.isEmpty() || hasLangNames)) {
            addBlankLine();
            addLine(1, "<semantic-domain-names>");
            for (Map.Entry<String, String> name: names.entrySet()) {
                // Names not tied to a language pass null, which drops the lang attribute;
                // language-specific names follow, grouped by language.
                writeSemanticDomainName(name.getKey(), null, name.getValue());
            }
            for (Map.Entry<String, Map<String, String>> langNameMap : langNames.entrySet()) {
                for (Map.Entry<String, String> name: langNameMap.getValue().entrySet()) {
                    writeSemanticDomainName(name.getKey(), langNameMap.getKey(), name.getValue());
                }
            }
            addLine(1, "</semantic-domain-names>");
        }
    }

    private void writeSemanticDomainName(String key, String lang, String displayName) {
        // For key "1.2", lang "fr" and name "Water" this yields <semantic-domain-name key="1.2"
        // lang="fr">Water</semantic-domain-name>, with all three values XML-encoded.
        String langAtt = (lang != null) ? " lang=\"" + encodeForXml(lang) + "\"" : "";
        addLine(2, "<semantic-domain-name key=\"" + encodeForXml(key) + "\"" + langAtt +
                ">" + encodeForXml(displayName) + "</semantic-domain-name>");
    }

    private void writeIndexes(Indexes indexes) {
        addBlankLine();
        addLine(1, "<indexes>");
        for (Index index: indexes) {
            String langAtt = (index.hasWritingSystem()) ? " lang=\"" + index.getWritingSystem().getCode() + "\"" : "";
            // LIFT lexicons use the index's own flag, while XHTML lexicons count an index as
            // displayed only when its writing system has a reversal file. An XHTML index without a
            // writing system is therefore written as displayed="false", as is any index of another
            // source type.
            boolean displayed = (getLexicon().isLift() && index.isDisplayed()) ||
                    (getLexicon().isXhtml() && index.hasWritingSystem() && index.getWritingSystem().hasReversalFilename());
            String dspAtt = " displayed=\"" + StringUtils.booleanToString(displayed) + "\"";
            addLine(2, "<index" + langAtt + dspAtt + ">");
            // Features go first inside each index, one level deeper, before any omit list.
            writeFeatures(3, index.getFeatures(), index.getDefaultFeatures(), "index");
            if (index.hasOmitItems()) {
                IndexOmitItems omitItems = index.getOmitItems();
                // The matcher type is written once on the wrapper and applies to every omit-item
                // under it.
                String type = " type=\"" + omitItems.getItemMatcherType().getText() + "\"";
                addLine(3, "<omit-items" + type + ">");
                for (String item: omitItems) {
                    addLine(4, "<omit-item>" + encodeForXml(item) + "</omit-item>");
                }
                addLine(3, "</omit-items>");
            }
            addLine(2, "</index>");
        }
        addLine(1, "</indexes>");
    }

    @Override
    protected void writeStyles() {
        // Base styles are written first; the single-entry styles then follow at the same indent.
        super.writeStyles();
        writeStyles(1, getLexicon().getConfig().getSingleEntryStyles(), "single-entry");
    }

    private void writeUsedStyles() {
        if (isForAppBuilder()) {
            Set<String> names = getLexicon().getConfig().getUsedStyleNames();
            // The wrapper is written whenever the set is non-empty, so a set holding only blank
            // names still yields an empty used-styles element.
            if (!names.isEmpty()) {
                addBlankLine();
                addLine(1, "<used-styles>");
                for (String name: names) {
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
            // App output keeps only shown fields; any other output keeps every field, with hidden
            // ones marked show="false" so their settings survive.
            if (fc.isShown() || !isForApp()) {
                String typeStr = " type=\"" + fc.getFieldType().getText() + "\"";
                String name = StringUtils.encodeForXml(fc.getName());
                // The name attribute is left out when the encoded name is blank.
                String nameStr = (StringUtils.isNotBlank(name)) ? " name=\"" + name + "\"" : "";
                String wsr = (fc.areWritingSystemsRestricted()) ? " writing-systems-restricted=\"true\"" : "";
                // The writing-systems-restricted attribute appears only when true; absence means
                // unrestricted.
                addLine(2, "<field " + typeStr + nameStr + " show=\"" + booleanToString(fc.isShown()) + "\"" + wsr + ">");
                addLine(3, "<label show=\"" + booleanToString(fc.isLabelShown()) + "\">");
                for (Translation translation: fc.getLabelTranslations()) {
                    addLine(4, "<translation lang=\"" + translation.getLanguage() + "\">" +
                            StringUtils.encodeForXml(translation.getText()) + "</translation>");
                }
                addLine(3, "</label>");
                for (Feature feature : fc.getFeatures()) {
                    addLine(3, "<field-feature name=\"" + feature.getName() + "\" value=\"" + feature.getValue() + "\"/>");
                }
                for (String wsCode : fc.getWritingSystemCodes()) {
                    addLine(3, "<field-writing-system code=\"" + StringUtils.encodeForXml(wsCode) + "\"/>");
                }
                for (FieldPositionMove move : fc.getMoves()) {
                    addLine(3, "<field-move origin=\"" + move.getOrigin().getText() +
                            "\" action=\"" + move.getMoveAction().getText() + "\"/>");
                }
                addLine(2, "</field>");
            }
        }
        addLine(1, "</fields>");
    }
}
