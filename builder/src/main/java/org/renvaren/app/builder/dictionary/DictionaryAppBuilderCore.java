/*
 * Ties the shared app builder to dictionary apps. New apps start as a Lexicon with default
 * features, and saved projects are parsed from a config file. The dictionary writer and checker
 * are handed to the shared core. Loading runs the parse, an icon upgrade, password decryption,
 * message and publishing-file loading and a config upgrade, then notifies the UI and clears the
 * modified flag. Before a new app is first saved, its images, audio clips and lexicon file are
 * copied into the app's data folder, alphabets are sorted, and the lexicon's source path and
 * Toolbox import settings are reconciled.
 */
package org.renvaren.app.builder.dictionary;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.AppBuilderCore;
import org.renvaren.app.builder.common.AppChecker;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.collator.CollatorStringCompare;
import org.renvaren.app.builder.common.publish.PublishFilesManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.builder.dictionary.writer.DictionaryAppWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.writingsystem.SortMethodType;
import org.renvaren.app.lib.common.writingsystem.StringCompare;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.DefaultFeatures;
import org.renvaren.app.lib.dictionary.config.DefaultStyles;
import org.renvaren.app.lib.dictionary.config.SourceType;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.config.ConfigParser;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;

public class DictionaryAppBuilderCore extends AppBuilderCore {

    public DictionaryAppBuilderCore(DabSettings settings, boolean hasUserInterface) {
        super(settings, hasUserInterface);
    }

    @Override
    public boolean hasiOSApp() {
        return true;
    }

    @Override
    protected AppDefinition createAppDefinition() {
        Lexicon lexicon = new Lexicon();
        DefaultFeatures.addNewAppFeatures(lexicon.getConfig());
        return lexicon;
    }

    @Override
    protected String getDefaultFontName() {
        return "DejaVu Sans Condensed";
    }

    /**
     * A parse IOException is printed and null is returned, so no partly parsed lexicon is taken
     * as loaded.
     */
    @Override
    protected AppDefinition loadApp(String appDefFilename) {
        Lexicon lexicon = new Lexicon();
        ConfigParser cfgParser = new ConfigParser();
        cfgParser.setLexicon(lexicon);
        lexicon.setFilename(appDefFilename);
        initAppInterfaceTranslations(lexicon);

        try  {
            InputStream is = new FileInputStream(appDefFilename);
            // A UTF-8 byte-order mark is dropped before parsing, so it is not read as text at the
            // start of the config.
            InputStream isWithoutBom = FileUtils.checkForUtf8BOMAndDiscardIfAny(is);
            try {
                cfgParser.setInputStream(isWithoutBom);
                cfgParser.parse();
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Projects with no adaptive icon get one built from the legacy icon.
        if (!lexicon.getConfig().getAdaptiveIcon().isDefined()) {
            ImageManager imgMgr = new ImageManager(lexicon);
            imgMgr.initAdaptiveAndroidIconFromLegacyIcon();
        }

        // getAppWriter builds a writer for the current app, but the lexicon being loaded is passed
        // explicitly to each call.
        DictionaryAppWriter writer = (DictionaryAppWriter)getAppWriter();
        writer.decryptSigningPasswords(lexicon);
        writer.loadMessages(lexicon);

        PublishFilesManager pm = new PublishFilesManager(lexicon);
        pm.readAppPublishingFiles();
        FileManager.restoreFilesMarkedForDeletion(lexicon.getDataDir());

        upgradeFromOlderConfigurations(lexicon);

        if (hasUserInterface()) {
            mCallback.onNewApp(lexicon);
        }

        // Cleared last so that the load steps above, including the upgrade and the UI callback, do
        // not leave the freshly loaded app marked as unsaved.
        lexicon.setModified(false);
        return lexicon;
    }

    public Lexicon getCurrentAppLexicon() {
        return (Lexicon)getCurrentApp();
    }

    @Override
    protected AppWriter getAppWriter() {
        return new DictionaryAppWriter(getCurrentAppLexicon(), getSettings());
    }

    @Override
    protected AppChecker getAppChecker() {
        return new DabAppChecker(getSettings());
    }

    @Override
    protected void doBeforeSavingNewApp(AppDefinition app, ImageManager imgManager) {
        Lexicon lexicon = (Lexicon)app;
        DefaultStyles.removeUnusedStyles(lexicon.getConfig().getStyles(), lexicon.getSourceType());

        List<String> imgFilenames = lexicon.getImageFilenames();
        // Each image is looked up first relative to the lexicon file's folder, then by bare name
        // in its pictures subfolder. Images found in neither place are skipped without error, and
        // nothing is added when no ImageManager is given.
        if (! imgFilenames.isEmpty() && imgManager != null) {
            Images illustrations = lexicon.getConfig().getImageCollections().getImages("illustration");
            String dbFolder = FileUtils.filePath(lexicon.getLexiconDb());
            String picsFolder = fileSep(dbFolder, "pictures");
            for (String imgFilename : imgFilenames) {
                String srcFilename = fileSep(dbFolder, imgFilename);
                if (! FileUtils.fileExists(srcFilename)) {
                    srcFilename = fileSep(picsFolder, FileUtils.filenameWithoutPath(imgFilename));
                }
                if (FileUtils.fileExists(srcFilename)) {
                    imgManager.addImage(illustrations, srcFilename);
                }
            }
        }

        for (WritingSystem ws : lexicon.getWritingSystems()) {
            // Alphabets are sorted with a collator only when a sort method is set and there are at
            // least two letters to order.
            if (ws.getSortMethod().getSortType() != SortMethodType.NONE
                    && ws.getAlphabet().size() > 1) {
                StringCompare comp = new CollatorStringCompare(ws);
                ws.sortAlphabet(comp);
            }
        }

        if (lexicon.hasAudioClip()) {
            String dbDir = FileUtils.filePath(lexicon.getLexiconDb());
            String destAudioDir = fileSep(lexicon.getDataDir(), "audio");
            FileUtils.makeDirectories(destAudioDir);
            List<AudioFileInfo> toRemove = new ArrayList<AudioFileInfo>();
            for (AudioFileInfo audioInfo : lexicon.getAudioClips()) {
                // Each clip is looked up in <lexicon folder>/audio first and then in the lexicon
                // folder itself. Found clips are copied flat into <dataDir>/audio and renamed to
                // their bare name, so sounds/a.mp3 is read from <lexicon
                // folder>/audio/sounds/a.mp3 and stored as a.mp3.
                String srcFilename = fileSep(dbDir, "audio", audioInfo.getFilename());
                if (!FileUtils.fileExists(srcFilename)) {
                    srcFilename = fileSep(dbDir, audioInfo.getFilename());
                }
                if (FileUtils.fileExists(srcFilename)) {
                    String destFilename = fileSep(destAudioDir, FileUtils.filenameWithoutPath(audioInfo.getFilename()));
                    audioInfo.setFilename(FileUtils.filenameWithoutPath(audioInfo.getFilename()));
                    FileUtils.copy(srcFilename, destFilename);
                } else {
                    // audio file is missing
                    toRemove.add(audioInfo);
                }
            }
            // Missing clips are collected and removed after the loop, so the list is not changed
            // while it is being iterated.
            for (AudioFileInfo audioInfo : toRemove) {
                lexicon.getAudioClips().remove(audioInfo);
            }
        }

        // copy the lexicon file into the data folder
        FileManager.copyFileIntoAppDataDir(lexicon.getLexiconDb(), lexicon.getDataDir(), "lexicon");
        // A lexicon counts as new when DabFileManager reports its file as new and no source path
        // is recorded; it then gets an empty source path. Any other lexicon without a source path
        // takes its current full lexicon file path as the source.
        boolean isNewLexicon = DabFileManager.isNewLexiconFile(lexicon.getLexiconDb()) && !lexicon.hasLexiconSourcePath();
        if (isNewLexicon) {
            lexicon.setLexiconSourcePath("");
        } else if (!lexicon.hasLexiconSourcePath()) {
            // point to original location of lexicon file
            lexicon.setLexiconSourcePath(lexicon.getLexiconDb());
        }
        // Import options are dropped when the lexicon file is no longer the .lift converted from
        // the Toolbox source. If the source path still names a Toolbox file, it is pointed at the
        // lexicon file in use.
        if (lexicon.hasToolboxImportOptions() && !isConvertedToolboxLexicon(lexicon)) {
            // Toolbox import options no longer apply to this lexicon
            lexicon.setToolboxImportOptions(null);
            if (ToolboxImportOptions.isToolboxSourceFilename(lexicon.getLexiconSourcePath())) {
                lexicon.setLexiconSourcePath(lexicon.getLexiconDb());
            }
        }
        // From here on the lexicon file is stored by bare name, since a copy now sits in the data
        // folder. This must come after the source-path steps above, which rely on the full path.
        lexicon.setLexiconDb(FileUtils.filenameWithoutPath(lexicon.getLexiconDb()));
        if (lexicon.hasToolboxImportOptions()) {
            try {
                new DabFileManager().writeToolboxImportOptions(lexicon);
            } catch (IOException e) {
                // A failure to save the import settings aborts the save as an unchecked exception.
                throw new IllegalStateException("Could not save Toolbox import settings", e);
            }
        }

        // For FLEx XHTML sources, a stylesheet with the source's base name (dict.xhtml gives
        // dict.css) is copied when present, and reversal XHTML files are copied too.
        if (lexicon.getSourceType() == SourceType.FLEX_XHTML) {
            String cssFilename = FileUtils.filenameWithoutExt(lexicon.getLexiconSourcePath()) + ".css";
            if (FileUtils.fileExists(cssFilename)) {
                FileManager.copyFileIntoAppDataDir(cssFilename, lexicon.getDataDir(), "lexicon");
            }
            DabFileManager.copyReversalXhtmlFilesIntoDataFolder(lexicon);
        }

        lexicon.initialiseSummaryGlossWritingSystem();

    }

    /**
     * True only when the source path is recognised as a Toolbox file and the lexicon file is named
     * like it with a .lift extension. For example, a Toolbox source <dir>/mydict.<ext> matches a
     * lexicon file MyDict.LIFT, because the names are compared ignoring case.
     */
    private boolean isConvertedToolboxLexicon(Lexicon lexicon) {
        // check whether the lexicon file is a .lift file with the same name as the Toolbox source file
        String sourcePath = lexicon.getLexiconSourcePath();
        String convertedFilename = FileUtils.filenameWithoutExt(FileUtils.filenameWithoutPath(sourcePath)) + ".lift";
        return ToolboxImportOptions.isToolboxSourceFilename(sourcePath)
                && convertedFilename.equalsIgnoreCase(FileUtils.filenameWithoutPath(lexicon.getLexiconDb()));
    }
}
