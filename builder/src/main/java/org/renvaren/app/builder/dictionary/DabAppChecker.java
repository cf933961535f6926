/*
 * Adds dictionary-specific checks on top of the shared build-readiness check, returning false and
 * adding numbered warnings when a check fails. Each check only lowers the readiness flag it is
 * given and never raises it back, so a failure found by the base check survives. The Firebase URL
 * check runs only when the lexicon has reader contributions uploaded through Firebase. Asset audio
 * paths are checked only in PUBLISH mode.
 */
package org.renvaren.app.builder.dictionary;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.AppChecker;
import org.renvaren.app.builder.common.AppCheckerMode;
import org.renvaren.app.builder.common.AppCheckerOptions;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class DabAppChecker extends AppChecker {

    public DabAppChecker(Settings settings) {
        super(settings);
    }

    @Override
    public boolean buildActionsRequiredList(AppPlatform platform, BuildWarnings warnings, AppCheckerOptions options) {
        boolean ready = super.buildActionsRequiredList(platform, warnings, options);
        // Any app definition that is not a Lexicon would throw ClassCastException here.
        Lexicon lexicon = (Lexicon)getAppDefinition();
        Features features = lexicon.getAppConfig().getFeatures();
        if (lexicon.hasReaderContributionsWithFirebaseUpload()
                && !FirebaseFunctionTester.isValidUrl(features.getValue("contribute-firebase-url"))) {
            // attempting to build with a contributor that uses Firebase upload, but the Firebase URL is not valid
            ready = false;
            warnings.add(108,
                    getString("Message_Build_Contribute_Firebase_Url"));
        }
        if (this.getMode() == AppCheckerMode.PUBLISH) {
            ready = checkAssetAudioFilePaths(lexicon, warnings, ready);
        }
        return ready;
    }

    /**
     * Sorts each assets-sourced audio clip into one of two lists: clips whose full filename
     * resolves to blank, and clips that resolve to a path outside <dataDir>/audio. Clips from
     * other source types are ignored. The incoming ready value is returned unchanged unless a list
     * is non-empty, in which case false is returned and one warning is added per file.
     */
    private boolean checkAssetAudioFilePaths(Lexicon lexicon, BuildWarnings warnings, boolean ready) {
        String audioFolder = FileUtils.fileSep(lexicon.getDataDir(), "audio");
        List<String> missingAudioFiles = new ArrayList<>();
        List<String> wrongLocationAudioFiles = new ArrayList<>();
        for (AudioFileInfo audioFileInfo : lexicon.getAudioClips()) {
            if (audioFileInfo.getAudioSourceType() == AudioSourceType.ASSETS) {
                String audioFileName = FileManager.getFullAudioFilename(audioFileInfo, lexicon.getDataDir());
                if (StringUtils.isBlank(audioFileName)) {
                    missingAudioFiles.add(audioFileInfo.getFilename());
                } else if (!FileUtils.pathStartsWith(audioFileName, audioFolder)) {
                    wrongLocationAudioFiles.add(audioFileInfo.getFilename());
                }
            }
        }
        if (missingAudioFiles.size() > 0) {
            // attempting to use assets as source for audio files that do not exist or are not defined
            ready = false;
            // Each file is logged to standard output as well as warned about, and the message is
            // formatted with the clip's own filename, not the resolved path.
            for (String filename : missingAudioFiles) {
                System.out.println("Asset audio file '" + filename + "' is missing");
                String message = StringUtils.format(getString("Message_Build_DAB_Missing_Audio_File"),
                        filename);
                warnings.add(86, message);
            }
        }
        if (wrongLocationAudioFiles.size() > 0) {
            // attempting to use assets as source for audio files that are not located in the project audio folder
            ready = false;
            for (String filename : wrongLocationAudioFiles) {
                System.out.println("Asset audio file '" + filename + "' is not in the project audio folder");
                String message = StringUtils.format(getString("Message_Build_DAB_Missing_From_Audio_Folder"),
                        filename);
                warnings.add(87, message);
            }
        }
        return ready;
    }

}
