// Stand-in for com.arthenica.mobileffmpeg.FFmpeg (mobile-ffmpeg; not served by Maven Central): the
// library bundles FFmpeg; here the command runs the ffmpeg program on the PATH, its output going
// to Config's log callback.
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {
    private static final long EXECUTION_ID = 0;
    private static Process sProcess;
    private static boolean sCancelled;

    /** Runs the command (FFmpeg's arguments, quoted as in a shell) and returns FFmpeg's return code. */
    public static int execute(String command) {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.addAll(parseArguments(command));
        Config.startCommandOutput();
        Process process;
        synchronized (FFmpeg.class) {
            sCancelled = false;
            try {
                process = new ProcessBuilder(args).redirectErrorStream(true).start();
            } catch (IOException e) {
                // If no ffmpeg program can be launched (none on the PATH, say), the stub logs why
                // and returns 1 without running anything; the library needs no outside program.
                Config.log(EXECUTION_ID, "ffmpeg could not be started: " + e.getMessage());
                return 1;
            }
            sProcess = process;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Config.log(EXECUTION_ID, line);
            }
            int rc = process.waitFor();
            synchronized (FFmpeg.class) {
                sProcess = null;
                return sCancelled ? Config.RETURN_CODE_CANCEL : rc;
            }
        } catch (IOException | InterruptedException e) {
            process.destroy();
            synchronized (FFmpeg.class) {
                sProcess = null;
                return sCancelled ? Config.RETURN_CODE_CANCEL : 1;
            }
        }
    }

    public static void cancel() {
        synchronized (FFmpeg.class) {
            if (sProcess != null) {
                sCancelled = true;
                sProcess.destroy();
            }
        }
    }

    /** Splits at spaces outside single or double quotes, dropping the quotes. */
    static List<String> parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArg = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArg = true;
            } else if (c == ' ') {
                if (inArg) {
                    args.add(current.toString());
                    current.setLength(0);
                    inArg = false;
                }
            } else {
                current.append(c);
                inArg = true;
            }
        }
        if (inArg) {
            args.add(current.toString());
        }
        return args;
    }
}
