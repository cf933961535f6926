/*
 * Runs the adb command-line tool and parses its text output into device lists and process-name
 * maps, and starts a live logcat stream. getDevices and getProcessNames both go through
 * runCommand. runCommand reads the merged stdout and stderr on a daemon thread while it waits,
 * within a timeout, for the process to exit, and a nonzero exit becomes an IOException carrying
 * that output. startLogcat instead hands back the running Process for the caller to read and stop.
 * The parsers are static and take raw text, so they work on any captured output without running
 * adb.
 */
package org.renvaren.app.builder.common.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AndroidDebugBridge {
    /**
     * getDevices throws this in place of the private timeout exception, so callers can tell a
     * stalled device listing apart from other IO failures.
     */
    public static class DeviceListTimeoutException extends IOException {
    }

    /**
     * Only runCommand raises this: getDevices translates it, and getProcessNames catches it like
     * any other IOException.
     */
    private static class CommandTimeoutException extends IOException {
    }

    private static final String DEVICES_HEADER = "List of devices attached";
    private static final int DEVICES_TIMEOUT_SECONDS = 10;
    private static final int PROCESSES_TIMEOUT_SECONDS = 5;

    private final String mAdbFilename;

    public AndroidDebugBridge(String adbFilename) {
        mAdbFilename = adbFilename;
    }

    public boolean isAvailable() {
        // Checks only that the path names an existing regular file; nothing is run.
        return mAdbFilename != null && new File(mAdbFilename).isFile();
    }

    public List<AndroidDevice> getDevices() throws IOException, InterruptedException {
        try {
            return parseDevices(runCommand(getDevicesCommand(), DEVICES_TIMEOUT_SECONDS));
        } catch (CommandTimeoutException e) {
            throw new DeviceListTimeoutException();
        }
    }

    public Map<String, String> getProcessNames(String serial) throws IOException, InterruptedException {
        String output;
        // Any IOException from the column-selecting ps, including a timeout or a nonzero exit,
        // triggers one retry with plain ps, and a failure of that retry reaches the caller.
        try {
            output = runCommand(getProcessNamesCommand(serial), PROCESSES_TIMEOUT_SECONDS);
        } catch (IOException e) {
            // Fall back to plain "ps" if the column options are not supported
            output = runCommand(getLegacyProcessNamesCommand(serial), PROCESSES_TIMEOUT_SECONDS);
        }
        return parseProcessNames(output);
    }

    public Process startLogcat(String serial) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(getLogcatCommand(serial));
        // With stderr merged, adb error text arrives interleaved with log lines on the single
        // input stream.
        builder.redirectErrorStream(true);
        return builder.start();
    }

    List<String> getDevicesCommand() {
        // The -l option adds key:value fields such as model: after each serial and state, which
        // parseDevices searches.
        return Arrays.asList(mAdbFilename, "devices", "-l");
    }

    List<String> getLogcatCommand(String serial) {
        return Arrays.asList(mAdbFilename, "-s", serial, "logcat", "-v", "threadtime");
    }

    List<String> getProcessNamesCommand(String serial) {
        // parseProcessNames locates columns from the header line, so both this layout and the
        // legacy one can be parsed.
        return Arrays.asList(mAdbFilename, "-s", serial, "shell", "ps", "-A", "-o", "PID,NAME");
    }

    List<String> getLegacyProcessNamesCommand(String serial) {
        return Arrays.asList(mAdbFilename, "-s", serial, "shell", "ps");
    }

    private String runCommand(List<String> command, int timeoutSeconds) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        // Output is drained concurrently because a process that fills its pipe buffer would block,
        // and waitFor would then run to the timeout.
        FutureTask<String> outputTask = new FutureTask<>(() -> readOutput(process));
        Thread outputThread = new Thread(outputTask, "adb-output-reader");
        // A daemon thread, so a reader stuck on the stream cannot keep the JVM alive.
        outputThread.setDaemon(true);
        outputThread.start();
        try {
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                throw new CommandTimeoutException();
            }
            String output;
            try {
                // The process has already exited, so the reader only has to reach end of stream;
                // one second bounds that wait.
                output = outputTask.get(1, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                // The reader's own IOException is rethrown unwrapped; any other cause is wrapped
                // in a new IOException.
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException)cause;
                }
                throw new IOException(cause);
            } catch (TimeoutException e) {
                throw new IOException(e);
            }
            if (process.exitValue() != 0) {
                // The trimmed output, which includes stderr, becomes the exception message.
                throw new IOException(output.trim());
            }
            return output;
        } finally {
            // Runs on every path, timeout included: it stops the reader and kills the process if
            // still alive, so neither outlives the call.
            outputTask.cancel(true);
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    private String readOutput(Process process) throws IOException {
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips each line ending, so the result always uses '\n'.
                output.append(line).append('\n');
            }
        }
        return output.toString();
    }

    /**
     * Lines are ignored until the "List of devices attached" header, and after it blank lines and
     * lines starting with "*" are skipped. For example, "emulator-5554 device product:x
     * model:Pixel_5" gives serial emulator-5554, state device and model Pixel_5. A line with a
     * single field is dropped, a missing model: leaves the model empty, and null output gives an
     * empty list.
     */
    public static List<AndroidDevice> parseDevices(String output) {
        List<AndroidDevice> devices = new ArrayList<>();
        boolean foundHeader = false;
        if (output != null) {
            for (String sourceLine : output.split("\\R")) {
                String line = sourceLine.trim();
                if (line.startsWith(DEVICES_HEADER)) {
                    foundHeader = true;
                } else if (foundHeader && !line.isEmpty() && !line.startsWith("*")) {
                    String[] fields = line.split("\\s+");
                    if (fields.length >= 2) {
                        String model = "";
                        for (int i = 2; i < fields.length; ++i) {
                            if (fields[i].startsWith("model:")) {
                                model = fields[i].substring("model:".length());
                                break;
                            }
                        }
                        devices.add(new AndroidDevice(fields[0], fields[1], model));
                    }
                }
            }
        }
        return devices;
    }

    /**
     * Non-empty lines are treated as headers until one contains PID, and a name column counts if
     * it is NAME, CMD, CMDLINE or COMMAND. Each later row maps its field at the PID index to the
     * row's last field. For example, header "USER PID PPID NAME" with row "root 1 0 init" gives
     * "1" to "init". Without a PID column the map stays empty, insertion order is kept, and a
     * repeated PID keeps its last name.
     */
    public static Map<String, String> parseProcessNames(String output) {
        Map<String, String> processNames = new LinkedHashMap<>();
        if (output != null) {
            String[] lines = output.split("\\R");
            int pidIndex = -1;
            int nameIndex = -1;
            for (String sourceLine : lines) {
                String line = sourceLine.trim();
                if (line.isEmpty()) {
                    continue;
                }
                String[] fields = line.split("\\s+");
                if (pidIndex < 0) {
                    for (int i = 0; i < fields.length; ++i) {
                        if (fields[i].equalsIgnoreCase("PID")) {
                            pidIndex = i;
                        } else if (fields[i].equalsIgnoreCase("NAME") || fields[i].equalsIgnoreCase("CMD") ||
                                fields[i].equalsIgnoreCase("CMDLINE") || fields[i].equalsIgnoreCase("COMMAND")) {
                            nameIndex = i;
                        }
                    }
                    continue;
                }
                // Rows too short to reach the PID column are skipped, and no row is stored if the
                // header had no recognised name column.
                if (pidIndex < fields.length && nameIndex >= 0) {
                    processNames.put(fields[pidIndex], fields[fields.length - 1]);
                }
            }
        }
        return processNames;
    }
}
