/*
 * Runs the enhance-recordings wizard on top of the audio-conversion dialog. The constructor
 * creates one EnhanceAudioSettings and gives that same instance to the processing object and to
 * every option page, so whatever the pages save is what processing later reads. addPages adds the
 * five option pages ahead of the output pages from the base class.
 */
package org.renvaren.app.builder.common.audio.enhance;

import java.awt.Window;
import java.util.List;

import org.renvaren.app.builder.common.audio.convert.ConvertAudioDialog;
import org.renvaren.app.builder.common.audio.convert.ConvertAudioFile;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Wizard for "Enhance Recordings": preparation, noise, fades, loudness
 * normalization and compression options, followed by the output pages.
 */
public class EnhanceAudioDialog extends ConvertAudioDialog {

    private final static String PANEL_PREPARATION_OPTIONS = "PreparationOptions";
    private final static String PANEL_NOISE_OPTIONS = "NoiseOptions";
    private final static String PANEL_FADES_OPTIONS = "FadesOptions";
    private final static String PANEL_NORMALIZE_OPTIONS = "NormalizeOptions";
    private final static String PANEL_COMPRESSION_OPTIONS = "CompressionOptions";

    /**
     * Created once per dialog and shared by reference; no page gets its own copy.
     */
    private final EnhanceAudioSettings mEnhanceSettings;

    public EnhanceAudioDialog(Window parent, Settings settings, List<ConvertAudioFile> appFiles,
                              Runnable fileReplacedCallback) {
        super(parent, StringManager.INSTANCE.getString("Enhance_Audio_Wizard"), settings, appFiles, fileReplacedCallback);
        mEnhanceSettings = new EnhanceAudioSettings();
        // Processing is registered on the info object with the ffmpeg and ffprobe command paths
        // from the build environment.
        getInfo().setProcessing(new EnhanceAudioProcessing(mEnhanceSettings,
                settings.getBuildEnv().getFfmpegCommandPath("ffmpeg"),
                settings.getBuildEnv().getFfmpegCommandPath("ffprobe")));
        // Called only after mEnhanceSettings and the processing are set, so anything it sets up
        // can see both.
        initialiseDialog(parent);
    }

    @Override
    protected void addPages() {
        // Pages are added in this order, preparation first and compression last, and only the
        // preparation page also receives the info object.
        addPage(new EnhanceAudioPreparationPage(getSettings(), getInfo(), mEnhanceSettings), PANEL_PREPARATION_OPTIONS);
        addPage(new EnhanceAudioNoisePage(getSettings(), mEnhanceSettings), PANEL_NOISE_OPTIONS);
        addPage(new EnhanceAudioFadesPage(getSettings(), mEnhanceSettings), PANEL_FADES_OPTIONS);
        addPage(new NormalizeAudioOptionsPage(getSettings(), mEnhanceSettings), PANEL_NORMALIZE_OPTIONS);
        addPage(new EnhanceAudioCompressionPage(getSettings(), mEnhanceSettings), PANEL_COMPRESSION_OPTIONS);
        addOutputPages();
    }
}
