package org.renvaren.app.builder.common;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

public class InterfaceTranslationManager {
    
    private final Settings mSettings;
    private final JFrame mFrame;
    
    public InterfaceTranslationManager(JFrame frame, Settings settings) {
        mFrame = frame;
        mSettings = settings;
    }

    public void addTranslationsFromFile() {
        
        // An empty path lets the chooser open at its default directory.
        String startDir = "";
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle("Add Translations");
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Translations (*.txt)", "txt");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setMultiSelectionEnabled(true);
        
        // Each selected file is merged on its own, one after another, and may raise its own
        // warnings and prompts.
        int returnVal = fileChooser.showOpenDialog(getFrame());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File[] files = fileChooser.getSelectedFiles();
            for (File file : files) {
                String filename = file.getPath();
                updateTranslationsInFile(filename);
            }
        }
    }
    
    private void updateTranslationsInFile(String filename) {
        // Read in new translations to be added
        TranslationMappings newMappings = new TranslationMappings();
        FileManager.loadLocalisationStrings(newMappings, filename);
        // Verify that the file to be updated exists
        String baseFilename = FileUtils.filenameWithoutPath(filename);
        String existingFilename = FileUtils.fileSep(getSettings().getInfoDir(), baseFilename);
        // The imported file is matched to an existing file only by name in the info directory; its
        // own folder is ignored, so a file must carry the same base name as the one it updates.
        if (!FileUtils.fileExists(existingFilename)) {
            // show message regarding file name not recognised
            String msg = "'" + baseFilename + "' is not recognised as one of the known translation files.\n"
                        + "Please rename the file so it matches one of the existing translation filenames.";
            JOptionPane.showMessageDialog(getFrame(), msg, 
                    getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
        } else {
            // read in existing file mappings
            TranslationMappings existingMappings = new TranslationMappings();
            FileManager.loadLocalisationStrings(existingMappings, existingFilename);
            // read in the existing file itself
            List<String> existingLines = FileUtils.readFileToStringList(existingFilename);
            List<String> modifiedLines = new ArrayList<>();
            // add translations from new file that are not present in existing one

            Translations newTranslations = null;
            Translations existingTranslations = null;
            String stringId = null;
            // Each existing line is copied through at the end of the loop, possibly replaced; new
            // translations are inserted only when the blank line closing a "$" block is reached,
            // so they land after that block's existing entries and before the blank separator.
            for (String line : existingLines) {
                if (line.startsWith("$")) {
                    stringId = line.substring(1).trim();
                    existingTranslations = existingMappings.getTranslations(stringId);
                    newTranslations = newMappings.getTranslations(stringId);
                } else if (StringUtils.isBlank(line.trim())) {
                    // A block with no entry in the new file leaves newTranslations null, and
                    // nothing is added for it. A last block with no trailing blank line never
                    // reaches this branch; its new translations are added after the loop.
                    if (StringUtils.isNotBlank(stringId) 
                            && newTranslations != null) {
                        // Add any new translations for this string Id
                        for (Translation tr : newTranslations) {
                            String lang = tr.getLanguage();
                            // A language is added only if the new file declares it and the
                            // existing block lacks it, so entries already present are never
                            // duplicated.
                            if (newMappings.getLanguages().hasTranslation(lang)
                                    && !existingTranslations.hasTranslation(lang)) {
                                // add new line to list
                                String lineToAdd = tr.getLanguage() + ": " + tr.getText();
                                modifiedLines.add(lineToAdd);
                            }
                        }
                    }
                    // Clearing the id ends the block, so later lines with a colon are not compared
                    // until the next "$" line starts a new one.
                    stringId = null;
                } else if (line.contains(":") 
                        && !line.startsWith("#")
                        && stringId != null 
                        && newTranslations != null) {
                    // The language code is the text before the first colon, taken untrimmed; a
                    // line whose code has spaces around it will not match a declared language.
                    int pos = line.indexOf(":");
                    String lang = line.substring(0, pos);
                    if (newMappings.getLanguages().hasTranslation(lang)) {
                        // compare whether the translation is the same
                        Translation existingTr = existingTranslations.getTranslation(lang);
                        Translation newTr = newTranslations.getTranslation(lang);
                        if (existingTr != null && newTr != null) {
                            // compare the texts
                            String existingText = existingTr.getText();
                            String newText = newTr.getText();
                            // Equal texts need no prompt. On "No" or closing the dialog, the
                            // existing line is kept unchanged.
                            if (!existingText.equals(newText)) {
                                // ask the user if the translation should be updated
                                String msg = "Different translations found:\n\n"
                                        + "$"
                                        + " " + stringId + "\n\n"
                                        + "Existing:\n"
                                        + lang + ": " + existingText + "\n\n"
                                        + "New:\n"
                                        + lang + ": " + newText + "\n\n"
                                        + "Do you want to replace this translation?";
                                int result = showYesNoDialog(getSettings().getProgramName(), msg);
                                if (result == JOptionPane.YES_OPTION) {
                                    // use the new translation
                                    line = newTr.getLanguage() + ": " + newTr.getText();
                                }
                            }
                        }
                    }
                }
                modifiedLines.add(line);
            }
            // Add any new translations for a last block that was not closed by a blank line
            if (StringUtils.isNotBlank(stringId) 
                    && newTranslations != null) {
                for (Translation tr : newTranslations) {
                    String lang = tr.getLanguage();
                    if (newMappings.getLanguages().hasTranslation(lang)
                            && !existingTranslations.hasTranslation(lang)) {
                        modifiedLines.add(tr.getLanguage() + ": " + tr.getText());
                    }
                }
            }
            // Back up the file to be edited and then write out the new content
            FileUtils.copy(existingFilename, existingFilename + ".bak");
            FileUtils.writeToFile(modifiedLines, existingFilename);
        }
    }
    
     /**
     * @return the mFrame
     */
    private Component getFrame() {
        return mFrame;
    }
    
    private Settings getSettings() {
        return mSettings;
    }
    

   /**
     * Show yes/no dialog window
     *
     * @param title
     * @param message
     */
    protected int showYesNoDialog(String title, String message) {
        return JOptionPane.showConfirmDialog(getFrame(), message,
                title, JOptionPane.YES_NO_OPTION);
    }
    
    
}
