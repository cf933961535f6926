/*
 * Reads duration, bitrate, sample rate, channels, codec and tags from audio files. It picks a
 * reader by file extension: Java Sound, jaudiotagger, a Matroska parser for WebM, or an external
 * ffmpeg/ffprobe process. Most helpers log or discard read errors and report failure as 0, false
 * or null. For Opus WebM it decides whether the bitrate varies, first from a cheap sample of
 * leading block sizes and only then from a scan of every frame. Small EBML readers decode
 * variable-length integers, element IDs and SimpleBlock headers from a raw stream.
 */
package org.renvaren.app.builder.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalTime;
import java.time.temporal.ChronoField;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.ebml.io.FileDataSource;
import org.ebml.matroska.MatroskaFile;
import org.ebml.matroska.MatroskaFileFrame;
import org.ebml.matroska.MatroskaFileTrack;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.tritonus.share.sampled.file.TAudioFileFormat;

public class AudioUtils {
    /**
     * For mp3 the external command is tried first, and jaudiotagger is used only when that gives 0
     * or less, as a blank command does. Unlisted extensions use jaudiotagger's generic header, and
     * 0 means nothing could be read.
     */
    public static int getAudioFileDurationInMilliseconds(final String filename, String ffmpegCommand) {
        int result;
        String ext = StringUtils.getFilenameExt(filename);
        if (ext.equalsIgnoreCase("mp3")) {
            result = getFFmpegFileDurationInMilliseconds(filename, ffmpegCommand);
            if (result <= 0) {
                result = getMp3FileDurationInMilliseconds(filename);
            }
        } else if (ext.equalsIgnoreCase("webm")) {
            result = getWebmFileDurationInMilliseconds(filename);
        } else if (ext.equalsIgnoreCase("wav")) {
            result = getWavFileDurationInMilliseconds(filename);
        } else if (ext.equalsIgnoreCase("3gp")) {
            result = get3gpFileDurationInMilliseconds(filename, ffmpegCommand);
        } else {
            result = getGenericFileDurationInMilliseconds(filename);
        }

        return result;
    }

    /**
     * Handles only mp3, wav and webm; a blank name or any other extension, 3gp included, returns
     * null.
     */
    public static AudioFileProperties getAudioFileProperties(final String filename) {
        AudioFileProperties result = null;
        if (StringUtils.isNotBlank(filename)) {
            String ext = StringUtils.getFilenameExt(filename);
            if (ext.equalsIgnoreCase("mp3")) {
                result = getMp3FileProperties(filename);
            } else if (ext.equalsIgnoreCase("wav")) {
                result = getWavFileProperties(filename);
            } else if (ext.equalsIgnoreCase("webm")) {
                result = getWebmFileProperties(filename);
            }
        }
        return result;
    }

    /**
     * Carries the WAV duration alone; a duration of 0 or less gives null instead of an empty
     * object.
     */
    public static AudioFileProperties getWavFileProperties(final String filename) {
        AudioFileProperties result = null;
        int duration = getWavFileDurationInMilliseconds(filename);
        if (duration > 0) {
            result = new AudioFileProperties();
            result.setDurationMs(duration);
        }
        return result;
    }

    /**
     * Parses the file for title and tracks, then getWebmFileDurationInMilliseconds parses it again
     * for the duration. A runtime parse error resets the result to null. Duration and bitrate stay
     * 0 when no duration is read.
     */
    public static AudioFileProperties getWebmFileProperties(final String filename) {
        AudioFileProperties result = null;
        if (FileUtils.fileExists(filename)) {
            try (FileDataSource dataSource = new FileDataSource(filename)) {
                MatroskaFile matroskaFile = new MatroskaFile(dataSource);
                matroskaFile.readFile();
                result = new AudioFileProperties();

                int duration = getWebmFileDurationInMilliseconds(filename);
                if (duration > 0) {
                    result.setDurationMs(duration);
                    result.setBitrateKbps(getAverageBitrateKbps(new File(filename), duration));
                }

                String title = matroskaFile.getSegmentTitle();
                if (title != null) {
                    result.setTitle(title);
                }

                addWebmAudioTrackProperties(result, matroskaFile);
            } catch (RuntimeException e) {
                result = null;
                System.out.println("Failed reading file: " + filename + " (" + e.getMessage() + ")");
            } catch (IOException e) {
                System.out.println("Failed reading file: " + filename);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Copies sample rate, channels and codec from the first audio track only, because of the
     * break; with no audio track those fields stay unset.
     */
    private static void addWebmAudioTrackProperties(AudioFileProperties properties, MatroskaFile matroskaFile) {
        MatroskaFileTrack[] trackList = matroskaFile.getTrackList();
        for (MatroskaFileTrack track : trackList) {
            if (track.getTrackType() != MatroskaFileTrack.TrackType.AUDIO) {
                continue;
            }

            MatroskaFileTrack.MatroskaAudioTrack audioTrack = track.getAudio();
            if (audioTrack != null) {
                properties.setSampleRateHz(audioTrack.getSamplingFrequency());
                properties.setChannels(audioTrack.getChannels());
            }

            properties.setEncoding(getWebmEncodingName(track.getCodecID()));
            break;
        }
    }

    /**
     * Maps the two known Matroska codec IDs to readable names and passes any other ID, null
     * included, through unchanged.
     */
    private static String getWebmEncodingName(String codecId) {
        String result = codecId;
        if ("A_OPUS".equals(codecId)) {
            result = "Opus";
        } else if ("A_VORBIS".equals(codecId)) {
            result = "Vorbis";
        }
        return result;
    }

    /**
     * Bytes times 8 gives bits, and bits per millisecond equal kilobits per second. For example,
     * 480,000 bytes over 60,000 ms gives 3,840,000 / 60,000 = 64 kbps. The whole file length is
     * counted, not just audio data.
     */
    private static int getAverageBitrateKbps(File file, int durationMs) {
        int result = 0;
        if (file != null && file.exists() && durationMs > 0) {
            result = (int)Math.round(file.length() * 8.0 / durationMs);
        }
        return result;
    }

    public static int getGenericFileDurationInMilliseconds(final String filename) {
        int result = 0;
        File file = new File(filename);
        if(file.exists()){
            try {
                AudioFile f = AudioFileIO.read(file);
                AudioHeader audioHeader = f.getAudioHeader();
                // getPreciseTrackLength is in seconds; times 1000 and rounded through float,
                // 12.3456 s becomes 12346 ms.
                double trackLengthInMillesecond = audioHeader.getPreciseTrackLength() * 1000;
                result = Math.round((float)trackLengthInMillesecond);
            } catch(Exception e){
                System.out.println("Failed reading file: " + filename);
                e.printStackTrace();
            }
        }
        return result;
    }

    public static int getWebmFileDurationInMilliseconds(final String filename) {
        int result = 0;
        try (FileDataSource dataSource = new FileDataSource(filename)) {
            MatroskaFile matroskaFile = new MatroskaFile(dataSource);
            matroskaFile.readFile();
            result = (int)matroskaFile.getDuration();
        } catch (RuntimeException e){
            System.out.println("Failed reading file: " + filename + " (" + e.getMessage() + ")");
        } catch(IOException e){
            System.out.println("Failed reading file: " + filename);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Turns one line of tool output into milliseconds. Lines without a duration must give 0,
     * because the caller adds up every line's result.
     */
    public interface DurationProcessor {
        int parseDuration(String line);
    }
    static public class FFmpegDurationProcessor implements DurationProcessor {
        @Override
        public int parseDuration(String line) {
            int milliseconds = 0;
            // The text from two characters past the first colon up to the first comma is parsed as
            // a LocalTime. "Duration: 00:00:01.03, start: ..." yields "00:00:01.03", which is 1 s
            // and 30 ms, so the result is 30 + 1 × 1000 = 1030. LocalTime.parse throws on text
            // that is not a time.
            if (line.contains("Duration: ")) {
                // Duration: 00:00:01.03, start: 0.000000, bitrate: 765 kb/s
                int posComma = line.indexOf(',');
                int posColon = line.indexOf(':');
                String duration = line.substring(posColon+2, posComma);
                LocalTime time = LocalTime.parse(duration);
                int hour = time.getHour();
                int minute = time.getMinute();
                int second = time.getSecond();
                int milli = time.get(ChronoField.MILLI_OF_SECOND);
                milliseconds = milli + ((second + ((minute + hour * 60) * 60)) * 1000);
            }
            return milliseconds;
        }
    };
    static public class FFprobeDurationProcessor implements DurationProcessor {
        @Override
        public int parseDuration(String input) {
            int milliseconds = 0;
            float seconds = StringUtils.parseToFloat(input, Float.NaN);
            if (!Float.isNaN(seconds)) {
                milliseconds = (int)(seconds * 1000.0);
            }
            return milliseconds;
        }
    };
    /**
     * 3gp durations come only from the external tool, so a blank command gives 0.
     */
    public static int get3gpFileDurationInMilliseconds(final String filename, String ffmpegCommand) {
        return getFFmpegFileDurationInMilliseconds(filename, ffmpegCommand);
    }
    /**
     * Chooses arguments and parser by whether the command path contains "ffprobe". ffprobe prints
     * only the container duration, while ffmpeg decodes to the null muxer and logs a "Duration:"
     * line with its input details. Each stdout and stderr line is parsed and added into a
     * one-element array, which the anonymous callback can change where a local int could not. The
     * method returns whatever was added by the time executeCommand returns. Errors and exit codes
     * are ignored, so failure shows as 0.
     */
    public static int getFFmpegFileDurationInMilliseconds(final String filename, String ffmpegCommand) {
        if (StringUtils.isBlank(ffmpegCommand)) {
            return 0;
        }

        final int[] milliseconds = { 0 };
        final boolean isFFprobe = ffmpegCommand.contains("ffprobe");
        String[] cmdFFmpeg = { ffmpegCommand, "-hide_banner", "-i", filename, "-f", "null", "-" };
        String[] cmdFFprobe = { ffmpegCommand, "-v", "error", "-show_entries", "format=duration", "-of", "default=noprint_wrappers=1:nokey=1", filename };
        String[] cmd = (isFFprobe ? cmdFFprobe : cmdFFmpeg);
        DurationProcessor dp = (isFFprobe ? new FFprobeDurationProcessor() : new FFmpegDurationProcessor());
        FileUtils.executeCommand(cmd,
                null,
                new FileUtils.ExecuteCommandCallback() {
                    @Override
                    public void commandOutput(String line) {
                        milliseconds[0] += dp.parseDuration(line);
                    }

                    @Override
                    public void commandErrorOutput(String line) {
                        milliseconds[0] += dp.parseDuration(line);
                    }

                    @Override
                    public void commandError(Exception exception) {
                    }

                    @Override
                    public void commandExit(int result) {
                    }
                });
        return milliseconds[0];
    }

    /**
     * Like the generic reader but uses the MP3-specific header; a file that jaudiotagger reads as
     * another type makes the cast throw, which is caught and leaves 0.
     */
    public static int getMp3FileDurationInMilliseconds(final String filename) {
        int result = 0;
        File file = new File(filename);
        if(file.exists()){
            try {
                MP3File f = (MP3File) AudioFileIO.read(file);
                MP3AudioHeader audioHeader = f.getMP3AudioHeader();
                double trackLengthInMillesecond = audioHeader.getPreciseTrackLength() * 1000;
                result = Math.round((float)trackLengthInMillesecond);
            } catch(Exception e){
                System.out.println("Failed reading file: " + filename);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Gives null unless Java Sound returns a Tritonus TAudioFileFormat. The "duration" property is
     * in microseconds, so 183,000,000 becomes 183,000 ms. A positive jaudiotagger reading that
     * differs by more than 100 ms replaces it: 183,000 against 185,420 differs by 2,420, so
     * 185,420 is kept. Tags are copied as given, possibly null, and exceptions are discarded
     * without logging.
     */
    public static AudioFileProperties getMp3FileProperties(final String filename) {
        AudioFileProperties result = null;
        File file = new File(filename);
        if (file.exists()) {
            try {
                AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);
                if (fileFormat instanceof TAudioFileFormat) {
                    Map<?, ?> properties = ((TAudioFileFormat) fileFormat).properties();

                    result = new AudioFileProperties();
                    Long microseconds = (Long)properties.get("duration");
                    result.setDurationMs((int)(microseconds / 1000));
                    int duration = getMp3FileDurationInMilliseconds(filename);
                    if (duration > 0 && Math.abs(duration - result.getDurationMs()) > 100) {
                        result.setDurationMs(duration);
                    }

                    String title = (String)properties.get("title");
                    result.setTitle(title);

                    String artist = (String)properties.get("author");
                    result.setArtist(artist);

                    String album = (String)properties.get("album");
                    result.setAlbum(album);
                }
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Frames divided by frame rate gives seconds: 441,000 frames at 44,100 per second is 10.0 s,
     * truncated to 10000 ms. Unsupported formats and I/O errors leave 0.
     */
    public static int getWavFileDurationInMilliseconds(final String filename) {
        int result = 0;

        try {
            File file = new File(filename);
            try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(file)) {
                AudioFormat format = audioInputStream.getFormat();
                long frames = audioInputStream.getFrameLength();
                double durationInSeconds = (frames + 0.0) / format.getFrameRate();
                result = (int)(durationInSeconds * 1000.0);
            }
        } catch (UnsupportedAudioFileException e){
            e.printStackTrace();
        } catch (IOException e){
            System.out.println("Failed reading file: " + filename);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns true as soon as any track is not an Opus audio track, so one video or Vorbis track
     * marks the file. All-Opus files and files that fail to parse return false.
     */
    public static boolean isInvalidWebm(final String filename) {
        try (FileDataSource dataSource = new FileDataSource(filename)) {
            MatroskaFile matroskaFile = new MatroskaFile(dataSource);
            matroskaFile.readFile();

            MatroskaFileTrack[] trackList = matroskaFile.getTrackList();
            for (MatroskaFileTrack track : trackList) {
                if (track.getTrackType() != MatroskaFileTrack.TrackType.AUDIO || !track.getCodecID().equals("A_OPUS")) {
                    return true;
                }
            }
        } catch (RuntimeException e){
            System.out.println("Failed reading file: " + filename + " (" + e.getMessage() + ")");
        } catch (IOException e) {
            System.out.println("Failed reading file: " + filename);
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Only mp3 and webm are checked; others give false. For webm the 200-block sample decides when
     * it is conclusive, and the full frame scan runs only when the sample returns null. An
     * IOException from the sample is logged and gives false.
     */
    public static boolean isVariableBitrate(File file) {
        boolean result = false;

        String filename = file.getName();
        String ext = StringUtils.getFilenameExt(filename);
        if (ext.equalsIgnoreCase("mp3")) {
            result = isMP3VariableBitrate(file);
        } else if (ext.equalsIgnoreCase("webm")) {
            try {
                // The isWebmVariableBitrate() method loads all samples and is slow
                // Do not run unless we detect that the file could potentially have a variable bitrate
                Boolean isLikelyCbr = isLikelyConstantBitRateByBlockSizes(file, 200);
                if (isLikelyCbr != null) {
                    result = !isLikelyCbr;
                } else {
                    result = isWebmVariableBitrate(file);
                }
            } catch (IOException e) {
                System.out.println("Failed reading file: " + filename);
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Reads the "mp3.vbr" file-format property; a missing key or a read failure gives false.
     */
    public static boolean isMP3VariableBitrate(File file) {
        boolean isVBR = false;
        try {
            AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);
            Map<String,Object> properties = fileFormat.properties();

            if (properties.containsKey("mp3.vbr")) {
                isVBR = (Boolean)properties.get("mp3.vbr");
            }
        } catch (Exception e) {
            System.out.println("Failed reading file: " + file.getAbsolutePath());
            e.printStackTrace();
        }
        return isVBR;
    }

    /**
     * Preflight to cheaply detect "obviously CBR" Opus WebM files by checking whether
     * encoded block payload sizes stay constant across a short sample.
     *
     * <p>Important nuance:
     * A constant per-block size is necessary, but not sufficient, for Opus CBR.
     * Opus VBR often keeps a (near) constant block/frame duration (e.g., 20ms/40ms/60ms)
     * while the packet size still varies due to complexity/bandwidth/music-speech switching.
     * Therefore: "sizes look constant" should be treated as "likely CBR" (a heuristic),
     * not a guarantee.</p>
     *
     * <p>This method does NOT use getDuration() and does not guarantee bitrate is never
     * exceeded; it only checks that encoded block sizes do not change early in the stream.</p>
     *
     * @param sampleBlocks number of leading encoded blocks to evaluate
     * @return
     * <ul>
     *   <li>Boolean.TRUE  -> all sampled blocks had identical payload size (likely CBR-ish)</li>
     *   <li>Boolean.FALSE -> detected a block-size change within the sample (must be VBR)</li>
     *   <li>null          -> metadata not found, track not parseable, or insufficient blocks available</li>
     * </ul>
     */
    public static Boolean isLikelyConstantBitRateByBlockSizes(File webmFile, int sampleBlocks) throws IOException {
        if (sampleBlocks <= 0) throw new IllegalArgumentException("sampleBlocks must be > 0");

        try (FileDataSource dataSource = new FileDataSource(webmFile.getAbsolutePath())) {
            MatroskaFile matroskaFile = new MatroskaFile(dataSource);


            try {
                // A parse failure returns null (inconclusive) rather than throwing, which makes
                // isVariableBitrate fall back to the full scan.
                matroskaFile.readFile();
            } catch (RuntimeException e) {
                // bad/truncated/unparseable
                return null;
            }

            // The first Opus audio track that yields any frames decides the answer; tracks with no
            // frames are passed over, and if none yields frames the result is null.
            for (MatroskaFileTrack track : matroskaFile.getTrackList()) {
                if (track.getTrackType() != MatroskaFileTrack.TrackType.AUDIO) continue;
                if (!track.getCodecID().equals("A_OPUS")) continue;

                int trackNo = track.getTrackNo();

                int blocksSeen = 0;
                Integer firstPayloadSize = null;

                MatroskaFileFrame frame;
                while ((frame = matroskaFile.getNextFrame(trackNo)) != null) {
                    if (frame.getTrackNo() != trackNo) continue;

                    // The buffer capacity is taken as the block's payload size. Each block is
                    // counted before the check, so the first one counts toward sampleBlocks.
                    int payloadSize = frame.getData().capacity();

                    blocksSeen++;

                    if (firstPayloadSize == null) {
                        firstPayloadSize = payloadSize;
                    } else if (firstPayloadSize != payloadSize) {
                        return false; // clear evidence of VBR
                    }

                    if (blocksSeen >= sampleBlocks) {
                        return true; // constant for this many blocks
                    }
                }

                // ran out of frames before reaching sampleBlocks
                if (blocksSeen == 0) continue;

                // If this track is intentionally CBR, we typically see lots of blocks quickly.
                // If we got too few, treat as inconclusive rather than confidently CBR.
                if (blocksSeen < Math.min(sampleBlocks, 10)) {
                    // Reaching sampleBlocks already returned true inside the loop, so only short
                    // tracks get here. With sampleBlocks 200, a track ending after 7 equal blocks
                    // gives null and one ending after 50 gives true. With sampleBlocks of 10 or
                    // less, every short track gives null.
                    return null;
                }

                return true;
            }

            return null;
        }
    }

    /**
     * Full-scan counterpart of the sample: keeps the smallest and largest frame payload of one
     * track and reports VBR when they differ. calculate must run before isVBR, and it reads frames
     * from the shared MatroskaFile until getNextFrame returns null. With no frames, min stays
     * Integer.MAX_VALUE and max stays 0, so isVBR reports true.
     */
    private static class MatroskaStatistics {
        private int maxFrameBytes = 0;
        private int minFrameBytes = Integer.MAX_VALUE;
        private final MatroskaFile       matroskaFile;
        final int trackNo;

        /**
         * Create a new Statistics object.
         *
         * @param file    The matroskaFile image containing the tracks
         * @param trackNo The track the statistics will be calculated from
         */
        public MatroskaStatistics(MatroskaFile file, int trackNo) {
            this.matroskaFile = file;
            this.trackNo = trackNo;
        }

        /**
         * Calculates the maximum and minimum bytes per frame over all frames
         * of the current track.
         */
        public void calculate() {
            MatroskaFileFrame trackFrame = null;

            // Loop over all the frames until there are no more frames for
            // the selected track
            while ((trackFrame = matroskaFile.getNextFrame(trackNo)) != null) {
                if (trackFrame.getTrackNo() != trackNo) {
                    continue;
                }

                int byteCount = trackFrame.getData().capacity();

                maxFrameBytes = Integer.max(maxFrameBytes, byteCount);
                minFrameBytes = Integer.min(minFrameBytes, byteCount);
            }
        }

        public boolean isVBR() {
            return minFrameBytes != maxFrameBytes;
        }
    } // MatroskaStatistics

    /**
     * Scans every frame of each Opus audio track. When there are several, the last track's result
     * overwrites the earlier ones. Failures are logged and give false.
     */
    public static boolean isWebmVariableBitrate(File webmFile) {
        boolean isVBR = false;
        try (FileDataSource dataSource = new FileDataSource(webmFile.getAbsolutePath())) {
           MatroskaFile matroskaFile = new MatroskaFile(dataSource);
           matroskaFile.readFile();

            MatroskaFileTrack[] tracks = matroskaFile.getTrackList();
            for (MatroskaFileTrack track : tracks) {
                if (track.getTrackType() == MatroskaFileTrack.TrackType.AUDIO && track.getCodecID().equals("A_OPUS")) {
                    int trackNo = track.getTrackNo();
                    MatroskaStatistics statistics = new MatroskaStatistics(matroskaFile, trackNo);
                    statistics.calculate();
                    isVBR = statistics.isVBR();
                }
            }
        } catch (RuntimeException e) {
            // Malformed or truncated file
            System.out.println("Failed reading file: " + webmFile.getAbsolutePath() + " (" + e.getMessage() + ")");
        } catch (Exception e) {
            System.out.println("Failed reading file: " + webmFile.getAbsolutePath());
            e.printStackTrace();
        }
        return isVBR;
    }

    // ============================================================
    // Minimal EBML parsing to derive Opus SimpleBlock payload size.
    // ============================================================

    private static int computeSimpleBlockHeaderBytes(InputStream in, long elementSize) throws IOException {
        // The minimum is a one-byte track number, two timecode bytes and a flags byte. Returns the
        // header length or -1. A one-byte track number such as 0x81 gives 1 + 2 + 1 = 4, so the
        // payload is elementSize minus 4, and the stream is left just past the flags byte.
        if (elementSize < 4) return -1;

        // TrackNumber (VINT)
        VInt track = readVInt(in);
        if (track == null) return -1;

        // RelativeTimecode (s16)
        int t1 = in.read(), t2 = in.read();
        if (t1 < 0 || t2 < 0) return -1;

        // Flags byte: keyframe, invisible, lacing bits, discardable...
        int flags = in.read();
        if (flags < 0) return -1;

        // Lacing bits are bits 1-2 (0x06). For Opus, you typically see 0.
        // If the lacing bits are set, you can't reliably parse one frame from SimpleBlock
        // without parsing the lace frame-size fields.
        int lacingBits = (flags & 0x06);
        // Flags 0x80 gives 0x80 & 0x06 = 0 and passes; 0x82 gives 0x02 and returns -1.
        if (lacingBits != 0) return -1;

        return track.length + 2 + 1; // trackNumber bytes + timecode + flags
    }

    /**
     * Unlike readVInt, IDs keep their length-marker bit. 0x42 (0100 0010) means two bytes, and a
     * next byte of 0x86 gives ID 0x4286. Returns -1 on EOF or a length outside 1 to 4.
     */
    private static long readEbmlId(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) return -1;

        int len = vintLength(first); // length determined like a VINT prefix
        if (len < 1 || len > 4) return -1; // EBML IDs are typically 1..4 bytes in practice

        long id = first & 0xFFL;
        for (int i = 1; i < len; i++) {
            int b = in.read();
            if (b < 0) return -1;
            id = (id << 8) | (b & 0xFFL);
        }
        return id;
    }

    /**
     * Returns -1 for EOF, an all-zero first byte, or the all-ones unknown size, since readVInt
     * gives null for each.
     */
    private static long readEbmlSize(InputStream in) throws IOException {
        VInt v = readVInt(in);
        if (v == null) return -1;
        return v.value;
    }

    /**
     * VINT readVInt(): reads EBML VINT value after masking the length marker bit.
     */
    private static VInt readVInt(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) return null;

        int len = vintLength(first);
        if (len < 1 || len > 8) return null;

        // 0x81 has length 1 and value 0x81 & ~0x80 = 1; bytes 0x40 0x02 have length 2, the marker
        // 0x40 is cleared, and the value is 2.
        long value = (first & 0xFFL) & ~(1L << (8 - len)); // clear the leading marker bit
        for (int i = 1; i < len; i++) {
            int b = in.read();
            if (b < 0) return null;
            value = (value << 8) | (b & 0xFFL);
        }

        // Unknown size pattern check:
        // For size fields, all value bits set (according to length) means "unknown".
        long unknownMask = (1L << (7 * len)) - 1L;
        // For length 1 the mask is 0x7F, so a lone 0xFF is an unknown size and yields null just as
        // EOF does.
        if (value == unknownMask) return null;

        return new VInt(len, value);
    }

    /**
     * Determine VINT length from first byte:
     *  - 1xxxxxxx => 1 byte
     *  - 01xxxxxx => 2 bytes, etc.
     */
    private static int vintLength(int firstByte) {
        // Returns the position of the highest set bit, counting from 1: 0x1A is 0001 1010, so the
        // length is 4. A zero byte gives -1.
        int mask = 0x80;
        for (int len = 1; len <= 8; len++) {
            if ((firstByte & mask) != 0) return len;
            mask >>= 1;
        }
        return -1; // invalid first byte (all zeros)
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, or none. The loop reads one byte whenever
     * skip returns 0, to tell a stall from end of stream, and EOF before n bytes throws. An n of 0
     * or less does nothing.
     */
    private static void skipFully(InputStream in, long n) throws IOException {
        long remaining = n;
        while (remaining > 0) {
            long skipped = in.skip(remaining);
            if (skipped > 0) {
                remaining -= skipped;
                continue;
            }
            // If skip returns 0, read one byte to force progress/EOF detection.
            int b = in.read();
            if (b < 0) throw new IOException("Unexpected EOF while skipping " + n + " bytes");
            remaining--;
        }
    }

    /**
     * length is the byte count including the marker; value has the marker bit cleared.
     */
    private static final class VInt {
        final int length;
        final long value;
        VInt(int length, long value) { this.length = length; this.value = value; }
    }

	
	/**
	 * Runs ffprobe on the first audio stream and passes each stdout key=value line to
	 * parseFFprobeAudioProperty; stderr, errors and the exit code are ignored. Returns the object
	 * only when a positive sample rate was parsed, and null for a blank command.
	 */
	public static AudioFileProperties getFFprobeAudioProperties(String filepath, String ffprobeCommand) {
		final AudioFileProperties properties = new AudioFileProperties();
		AudioFileProperties result = null;
		if (StringUtils.isNotBlank(ffprobeCommand)) {
			String[] command = {
				ffprobeCommand,
				"-v", "error",
				"-select_streams", "a:0",
				"-show_entries", "stream=sample_rate,channels,bit_rate:format=bit_rate",
				"-of", "default=noprint_wrappers=1",
				filepath
			};
			
			FileUtils.executeCommand(command, null, new FileUtils.ExecuteCommandCallback() {
				@Override
				public void commandOutput(String line) {
					parseFFprobeAudioProperty(properties, line);
				}
				
				@Override
				public void commandErrorOutput(String line) {
				}
				
				@Override
				public void commandError(Exception e) {
				}
				
				@Override
				public void commandExit(int exitCode) {
				}
			});
			if (properties.getSampleRateHz() > 0) {
				result = properties;
			}
		}
		return result;
	}
	
	private static void parseFFprobeAudioProperty(AudioFileProperties properties, String line) {
		int separator = line.indexOf('=');
		if (separator > 0) {
			 String key = line.substring(0, separator).trim();
			 // Every value is parsed as an int with 0 passed as the fallback, so sample_rate=44100
			 // becomes 44100.0 Hz.
			 int value = StringUtils.parseToInt(line.substring(separator + 1).trim(), 0);
			 if (key.equals("sample_rate")) {
				 properties.setSampleRateHz(value);
			 } else if (key.equals("channels")) {
					properties.setChannels(value);
			 } else if (key.equals("bit_rate")) {
				 // bit_rate may appear for both the stream and the format. Only the first one
				 // giving a non-zero result is kept: bit_rate=128000 followed by 130500 leaves 128
				 // kbps. Integer division turns values under 1000 into 0, which a later line may
				 // overwrite.
				 if (properties.getBitrateKbps() == 0) {
					properties.setBitrateKbps(value / 1000);
				 }
			 }
		}
	}
}
