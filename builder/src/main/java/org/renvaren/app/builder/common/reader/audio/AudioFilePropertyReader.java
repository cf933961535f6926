/*
 * Collects display metadata for one audio file by combining file-system facts with three readers
 * run in a fixed order: AudioUtils, then the Java Sound AudioSystem API, then Jaudiotagger. Most
 * fields go through valueOrExisting, so the first reader to supply a non-blank or non-null value
 * keeps it and later readers only fill gaps. Title, artist and album are written directly and only
 * by AudioUtils. Errors from AudioSystem and Jaudiotagger are caught and ignored, so a partly
 * filled result is still returned. The format helpers turn numbers or strings into text such as
 * "128 kbps" or "44,100 Hz".
 */
package org.renvaren.app.builder.common.reader.audio;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.renvaren.app.builder.common.utils.AudioFileProperties;
import org.renvaren.app.builder.common.utils.AudioUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class reads audio file properties using the AudioUtils class and other available
 * Java audio APIs and libraries.
 *
 */
public class AudioFilePropertyReader {
    /**
     * Mutable result holder; empty or null strings mean unknown, durationMs 0 means unknown, and a
     * null variableBitrate means no reader reported it.
     */
    public static class AudioFileMetadata {
        public String filename;
        public long sizeBytes;
        /**
         * Milliseconds since the epoch from File.lastModified, which gives 0 when the file is
         * missing or unreadable.
         */
        public long modifiedTime;
        public String format;
        public int durationMs;
        public String bitrate;
        public String frequency;
        public String channels;
        public String encoding;
        public Boolean variableBitrate;
        public String title;
        public String artist;
        public String album;
    }

    /**
     * Read audio file properties.
     */
    public static AudioFileMetadata read(File audioFile) {
        AudioFileMetadata audioFileMetadata = new AudioFileMetadata();

        // general properties
        audioFileMetadata.filename = audioFile.getAbsolutePath();
        audioFileMetadata.sizeBytes = audioFile.length();
        audioFileMetadata.modifiedTime = audioFile.lastModified();
        // The uppercased extension is set before any reader runs, and later format values only
        // replace a blank one, so a non-blank extension wins over any detected format.
        audioFileMetadata.format = StringUtils.getFilenameExt(audioFile.getName()).toUpperCase();

        // Order matters: because of valueOrExisting, a value from an earlier reader is never
        // replaced by a later one.
        AudioFilePropertyReader.addAudioUtilsProperties(audioFile, audioFileMetadata);
        AudioFilePropertyReader.addAudioSystemProperties(audioFile, audioFileMetadata);
        AudioFilePropertyReader.addJaudiotaggerProperties(audioFile, audioFileMetadata);

        return audioFileMetadata;
    }

    /**
     * Add properties using the AudioUtils class.
     */
    private static void addAudioUtilsProperties(File audioFile, AudioFileMetadata audioFileMetadata) {
        AudioFileProperties audioFileProperties = AudioUtils.getAudioFileProperties(audioFile.getAbsolutePath());
        if (audioFileProperties != null) {
            // Only a positive duration is taken here; Jaudiotagger later fills durationMs only if
            // it is still 0 or less.
            if (audioFileProperties.getDurationMs() > 0) {
                audioFileMetadata.durationMs = audioFileProperties.getDurationMs();
            }
            if (audioFileProperties.getBitrateKbps() > 0) {
                // The int is boxed and takes formatBitrate's Number branch, for example 128 gives
                // "128 kbps" and 192000 is treated as bps and gives "192 kbps".
                audioFileMetadata.bitrate = valueOrExisting(formatBitrate(audioFileProperties.getBitrateKbps()), audioFileMetadata.bitrate);
            }
            if (audioFileProperties.getSampleRateHz() > 0) {
                audioFileMetadata.frequency = valueOrExisting(formatFrequency(audioFileProperties.getSampleRateHz()), audioFileMetadata.frequency);
            }
            if (audioFileProperties.getChannels() > 0) {
                audioFileMetadata.channels = valueOrExisting(formatChannels(audioFileProperties.getChannels()), audioFileMetadata.channels);
            }
            if (audioFileProperties.hasEncoding()) {
                audioFileMetadata.encoding = valueOrExisting(audioFileProperties.getEncoding(), audioFileMetadata.encoding);
            }
            if (audioFileProperties.hasTitle()) {
                audioFileMetadata.title = audioFileProperties.getTitle();
            }
            if (audioFileProperties.hasArtist()) {
                audioFileMetadata.artist = audioFileProperties.getArtist();
            }
            if (audioFileProperties.hasAlbum()) {
                audioFileMetadata.album = audioFileProperties.getAlbum();
            }
            // Variable-bitrate detection through AudioUtils is done only for files whose extension
            // is "webm", in any case.
            if (isWebmFile(audioFile)) {
                audioFileMetadata.variableBitrate = valueOrExisting(AudioUtils.isVariableBitrate(audioFile), audioFileMetadata.variableBitrate);
            }
        }
    }

    private static boolean isWebmFile(File audioFile) {
        return (StringUtils.getFilenameExt(audioFile.getName()).equalsIgnoreCase("webm"));
    }

    /**
     * Add audio file properties using the AudioSystem Java API.
     */
    private static void addAudioSystemProperties(File audioFile, AudioFileMetadata audioFileMetadata) {
        // file format properties
        try {
            // Throws for files Java Sound cannot parse; the catch below then leaves every field as
            // it was and moves on to the stream read.
            AudioFileFormat audioFileFormat = AudioSystem.getAudioFileFormat(audioFile);

            audioFileMetadata.format = valueOrExisting(audioFileFormat.getType().toString(), audioFileMetadata.format);

            Map<String, Object> properties = audioFileFormat.properties();
            // getProperty tries "bitrate" first and falls back to "mp3.bitrate.nominal.bps"; a bps
            // value such as 128000 becomes "128 kbps".
            audioFileMetadata.bitrate = valueOrExisting(formatBitrate(getProperty(properties, "bitrate", "mp3.bitrate.nominal.bps")), audioFileMetadata.bitrate);
            audioFileMetadata.frequency = valueOrExisting(formatFrequency(getProperty(properties, "mp3.frequency.hz")), audioFileMetadata.frequency);
            // Only a Boolean or the strings "true"/"false" count; anything else yields null, which
            // leaves the field unchanged.
            audioFileMetadata.variableBitrate = valueOrExisting(getBooleanProperty(getProperty(properties, "mp3.vbr")), audioFileMetadata.variableBitrate);
        } catch (Exception exception) {
            // intentionally empty
        }

        // audio data format properties
        try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(audioFile)) {
            AudioFormat audioFormat = audioInputStream.getFormat();
            if (audioFormat != null) {
                audioFileMetadata.encoding = valueOrExisting(audioFormat.getEncoding().toString(), audioFileMetadata.encoding);
                // Java Sound uses -1 for an unspecified channel count or sample rate; the
                // formatters turn that into "" so it is not stored.
                audioFileMetadata.channels = valueOrExisting(formatChannels(audioFormat.getChannels()), audioFileMetadata.channels);
                audioFileMetadata.frequency = valueOrExisting(formatFrequency(audioFormat.getSampleRate()), audioFileMetadata.frequency);
            }
        } catch (Exception exception) {
            // intentionally empty
        }
    }

    /**
     * Add audio file properties using the Jaudiotagger Java library.
     */
    private static void addJaudiotaggerProperties(File audioFile, AudioFileMetadata audioFileMetadata) {
        try {
            // Throws for unsupported or unreadable files; the catch swallows it, keeping whatever
            // fields were already set.
            AudioFile audioFileType = AudioFileIO.read(audioFile);
            AudioHeader audioHeader = audioFileType.getAudioHeader();

            if (audioHeader != null) {
                audioFileMetadata.format = valueOrExisting(audioHeader.getFormat(), audioFileMetadata.format);
                audioFileMetadata.encoding = valueOrExisting(audioHeader.getEncodingType(), audioFileMetadata.encoding);
                // Whether the bitrate arrives as a number or as text, formatBitrate adds " kbps"
                // unless the value already ends with it.
                audioFileMetadata.bitrate = valueOrExisting(formatBitrate(audioHeader.getBitRate()), audioFileMetadata.bitrate);
                audioFileMetadata.frequency = valueOrExisting(formatFrequency(audioHeader.getSampleRate()), audioFileMetadata.frequency);
                // The channel text from Jaudiotagger is stored as given, without formatChannels.
                audioFileMetadata.channels = valueOrExisting(audioHeader.getChannels(), audioFileMetadata.channels);
                audioFileMetadata.variableBitrate = valueOrExisting(audioHeader.isVariableBitRate(), audioFileMetadata.variableBitrate);

                if (audioFileMetadata.durationMs <= 0) {
                    if (audioHeader.getTrackLength() > 0) {
                        // Track length is in whole seconds, so 215 becomes 215000 ms and any
                        // fraction of a second is lost.
                        audioFileMetadata.durationMs = (audioHeader.getTrackLength() * 1000);
                    }
                }
            }
        } catch (Exception exception) {
            // intentionally empty
        }
    }

    /**
     * Returns the value of the first listed name whose value is non-null; a key present with a
     * null value does not stop the search, so {"bitrate": null, "mp3.bitrate.nominal.bps": 128000}
     * yields 128000.
     */
    private static Object getProperty(Map<String, Object> properties, String ...propertyNames) {
        Object value = null;

        for (String propertyName : propertyNames) {
            if (value == null) {
                if (properties.containsKey(propertyName)) {
                    value = properties.get(propertyName);
                }
            }
        }

        return value;
    }

    /**
     * Returns null rather than false for unrecognised input so that valueOrExisting treats it as
     * no value.
     */
    private static Boolean getBooleanProperty(Object propertyValue) {
        Boolean booleanValue = null;

        if (propertyValue instanceof Boolean) {
            booleanValue = (Boolean)propertyValue;
        } else if (propertyValue != null) {
            String stringValue = propertyValue.toString();
            if (stringValue.equalsIgnoreCase("true")) {
                booleanValue = true;
            } else if (stringValue.equalsIgnoreCase("false")) {
                booleanValue = false;
            }
        }

        return booleanValue;
    }

    /**
     * Returns "" for null or blank input so valueOrExisting ignores it; a string value gets "
     * kbps" appended unless it already ends in "kbps".
     */
    private static String formatBitrate(Object bitrateNumber) {
        String bitrate = "";

        if (bitrateNumber instanceof Number) {
            int bitrateValue = ((Number)bitrateNumber).intValue();
            // Values above 1000 are taken as bits per second and rounded to kbps: 1411200 gives
            // 1411.2, rounded to 1411; exactly 1000 is kept as "1000 kbps".
            if (bitrateValue > 1000) {
                bitrateValue = Math.round((float) bitrateValue / 1000);
            }
            bitrate = bitrateValue + " kbps";
        } else if (bitrateNumber != null) {
            String value = bitrateNumber.toString().trim();
            if (StringUtils.isNotBlank(value)) {
                if (value.endsWith("kbps")) {
                    bitrate = value;
                } else {
                    bitrate = value + " kbps";
                }
            }
        }

        return bitrate;
    }

    /**
     * Numbers go to the float overload; strings are kept, with " Hz" appended unless already
     * present, so "44100" becomes "44100 Hz".
     */
    private static String formatFrequency(Object frequencyNumber) {
        String frequency = "";

        if (frequencyNumber instanceof Number) {
            float frequncyValue = ((Number)frequencyNumber).floatValue();
            frequency = formatFrequency(frequncyValue);
        } else if (frequencyNumber != null) {
            String value = frequencyNumber.toString().trim();
            if (StringUtils.isNotBlank(value)) {
                if (value.endsWith("Hz")) {
                    frequency = value;
                } else {
                    frequency = value + " Hz";
                }
            }
        }

        return frequency;
    }

    private static String formatFrequency(float frequncyValue) {
        String frequency = "";

        // Zero or negative rates, including Java Sound's -1, give "" so no value is stored.
        if (frequncyValue > 0) {
            int roundedFrequncyValue = Math.round(frequncyValue);
            // Values within 0.1 of a whole number print as an integer: 44100.0 gives "44,100 Hz",
            // while 22050.5 gives "22,050.5 Hz"; Locale.US fixes the comma grouping and dot
            // decimal regardless of the default locale.
            if (Math.abs(frequncyValue - roundedFrequncyValue) < 0.1f) {
                frequency = String.format(Locale.US, "%,d Hz", roundedFrequncyValue);
            } else {
                frequency = String.format(Locale.US, "%,.1f Hz", frequncyValue);
            }
        }

        return frequency;
    }

    private static String formatChannels(int channelCount) {
        String channels = "";

        // A non-positive count, such as Java Sound's -1, gives "", which valueOrExisting ignores.
        if (channelCount > 0) {
            channels = String.valueOf(channelCount);
        }

        return channels;
    }

    /**
     * Keeps the existing value unless it is blank, and takes the new value only if it is not
     * blank, so a blank result from a later reader never clears an earlier one.
     */
    private static String valueOrExisting(String possibleNewValue, String existingValue) {
        String preferredValue = existingValue;

        if (StringUtils.isBlank(preferredValue)) {
            if (StringUtils.isNotBlank(possibleNewValue)) {
                preferredValue = possibleNewValue;
            }
        }

        return preferredValue;
    }

    /**
     * Null means unset, so an earlier false is kept even if a later reader reports true.
     */
    private static Boolean valueOrExisting(Boolean possibleNewValue, Boolean existingValue) {
        Boolean preferredValue = existingValue;

        if (preferredValue == null) {
            if (possibleNewValue != null) {
                preferredValue = possibleNewValue;
            }
        }

        return preferredValue;
    }
}
