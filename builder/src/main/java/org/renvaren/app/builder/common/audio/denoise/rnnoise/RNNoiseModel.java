package org.renvaren.app.builder.common.audio.denoise.rnnoise;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.renvaren.app.builder.common.utils.FileUtils;

/**
 * Handle on the bundled RNNoise speech model {@code std.rnnn}, shipped as an
 * app resource and materialised to a temp file so ffmpeg's {@code arnndn}
 * filter can load it by path.
 */
public class RNNoiseModel {

    private static final String MODEL_RESOURCE = "/audio/rnnoise/std.rnnn";
    private static final String MODEL_FOLDER = "rnnoise";
    private static final String MODEL_FILENAME = "std.rnnn";

    private RNNoiseModel() {
    }

    /**
     * Copy the bundled model to the temp dir and return its path, or null if absent.
     * If copying fails, an existing earlier copy is used.
     */
    public static String getModelPath() {
        String result = null;
        String modelDir = FileUtils.fileSep(FileUtils.getTempDir(), MODEL_FOLDER);
        String modelPath = FileUtils.fileSep(modelDir, MODEL_FILENAME);

        // A null stream means the resource is not bundled; the method then returns null without
        // touching any existing temp copy.
        try (InputStream input = RNNoiseModel.class.getResourceAsStream(MODEL_RESOURCE)) {
            if (input != null) {
                FileUtils.makeDirectories(modelDir);
                // REPLACE_EXISTING overwrites the copy left by an earlier call, so each call
                // writes the bundled model afresh.
                Files.copy(input, Paths.get(modelPath), StandardCopyOption.REPLACE_EXISTING);
                result = modelPath;
            }
        } catch (IOException e) {
            // Fallback: a failed copy still yields the path when a file from an earlier run is
            // already there.
            if (FileUtils.fileExists(modelPath)) {
                result = modelPath;
            }
        }
        return result;
    }

    /**
     * Build the ffmpeg filter fragment that runs RNNoise with the given
     * {@code mix} value.
     */
    public static String buildFilter(String modelPath, double mix) {
        // The mix value is appended by string concatenation, so 0.5 becomes "mix=0.5".
        return "arnndn=m=" + escapeFilterPath(modelPath) + ":mix=" + mix;
    }

    private static String escapeFilterPath(String path) {
        // Forward slashes, escaped colons and quotes, wrapped in single quotes for the filter graph.
        String escaped = path.replace('\\', '/').replace(":", "\\:").replace("'", "'\\\\\\''");
        return "'" + escaped + "'";
    }
}
