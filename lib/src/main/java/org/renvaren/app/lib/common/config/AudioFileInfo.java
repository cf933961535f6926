package org.renvaren.app.lib.common.config;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Defines a class to hold information about an audio file
 */
public class AudioFileInfo {

    private String mId;
    private String mAudioSourceId;
    private String mAudioFilename;
    private String mObfAudioFilename;
    private String mDownloadUrl;
    private long mAudioFileSize; // in bytes
    private int mVolume; // the target volume level, range 0-100
    private long mDurationMs; // duration of audio in milliseconds
    private boolean mFound;
    private String mExternalFilePath;

    private String mDamId;
    private Date mDateDownloaded;
    
    public static final int MAX_VOLUME = 100;
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Six letters or digits, a type letter, 1 or 2, "DA", and an optional 16 or -opus16 suffix. It
     * is found anywhere in the name and is case-insensitive.
     */
    public static final String FCBH_FILESET_ID_PATTERN = "[A-Z0-9]{6}[CONPS][12]DA(16|-opus16)?";
    private static final Pattern mDamIdPattern = Pattern.compile(FCBH_FILESET_ID_PATTERN, Pattern.CASE_INSENSITIVE);

    /**
     * Public constructor
     */
    public AudioFileInfo() {
        mId = null;
        mAudioSourceId = "";
        // Full volume by default; 100 is also MAX_VOLUME.
        mVolume = 100;
        mDurationMs = 0;
        mFound = false;

        mDamId = null;
    }

    /**
     * Gets the optional identifier for this audio info (may match bookId-chapterNum)
     * @return
     */
    public String getId() {
        return mId;
    }

    /**
     * Sets the optional identifier for this audio info (may match bookId-chapterNum)
     * @param value
     */
    public void setId(String value) {
        mId = value;
    }

    /**
     * Indicates whether this object has a valid Id
     * @return
     */
    public boolean hasId() {
        return StringUtils.isNotBlank(mId);
    }

    /**
     * Gets optional identifier for the source of the audio file
     * @return      identifier for the source, if defined
     */
    public String getAudioSourceId() {
        return mAudioSourceId;
    }

    /**
     * Sets optional identifier for the source of the audio file
     * @param value
     */
    public void setAudioSourceId(String value) {
        mAudioSourceId = value;
    }

    /**
     * Indicates whether there is an audio source id specified for the audio file
     * @return
     */
    public boolean hasAudioSourceId() {
        return StringUtils.isNotBlank(mAudioSourceId);
    }

    /**
     * Gets the type of audio source for the audio file
     * @return      the audio source type; otherwise, none
     */
    public AudioSourceType getAudioSourceType() {
        AudioSourceType type = AudioSourceType.NONE;
        // Throws if the source id was set to null. The first character selects the source type,
        // and an unknown character gives whatever fromString returns.
        if(mAudioSourceId.isEmpty() == false) {
            String prefix = mAudioSourceId.substring(0, 1);
            type = AudioSourceType.fromString(prefix);
        }
        return type;
    }

    /**
     * Gets the file type for the associated audio file (obtained from the specified filename)
     * @return      The file type (never null)
     */
    public FileType getFileType() {
        return FileType.getFromFileExt(mAudioFilename);
    }

    /**
     * Gets the audio filename without any path info
     * @return
     */
    public String getFilename() {
        return mAudioFilename;
    }

    /**
     * Gets the specified filename
     *
     * @param obfuscated The filename is obtained depending on whether this is set as true or false
     * @return The filename
     */
    public String getFilename(boolean obfuscated) {
        return obfuscated ? mObfAudioFilename : mAudioFilename;
    }

    /**
     * Sets the audio filename without any path info
     * @param value
     */
    public void setFilename(String value) {
        mAudioFilename = value;
    }

    /**
     * Sets the specified filename
     *
     * @param value
     * @param obfuscated The filename to set is determined based on whether this is specified as true or false
     */
    public void setFilename(String value, boolean obfuscated) {
        if(obfuscated) {
            mObfAudioFilename = value;
        }
        else {
            mAudioFilename = value;
        }
    }

    /**
     * Indicates whether there is a filename specified for the audio file
     * @return
     */
    public boolean hasFilename() {
        return StringUtils.isNotBlank(mAudioFilename);
    }

    /**
     * Gets the size (in bytes) for the audio file
     * @return
     */
    public long getAudioFileSize() {
        return mAudioFileSize;
    }

    /**
     * Gets the size (in kB) for the audio file
     * @return
     */
    public int getAudioFileSizeKb() {
        // Truncated integer division; for example, 2047 bytes gives 1 kB.
        return (int) (mAudioFileSize / 1024);
    }

    /**
     * Indicates whether the audio file size is defined
     * @return
     */
    public boolean hasAudioFileSize() {
        return mAudioFileSize > 0;
    }

    /**
     * Sets the audio file size in bytes
     * @param value
     */
    public void setAudioFileSize(long value) {
        mAudioFileSize = value;
    }

    /**
     * Gets the download URL for the audio file
     * @return
     */
    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * Sets the download URL for the audio file
     * @param value
     */
    public void setDownloadUrl(String value) {
        mDownloadUrl = value;
    }

    /**
     * Indicates whether this file has a download URL specified
     * @return
     */
    public boolean hasDownloadUrl() {
        return StringUtils.isNotBlank(mDownloadUrl);
    }

    /**
     * Gets the volume level (range 0-100) for the audio file
     * @return
     */
    public int getVolume() {
        return mVolume;
    }

    /**
     * Sets the volume level (range 0-100) for the audio file
     * @param value
     */
    public void setVolume(int value) {
        // Only the upper bound is enforced; negative values are stored as given.
        mVolume = Math.min(value, MAX_VOLUME) ;
    }

    /**
     * Gets the length of the audio file, in milliseconds
     * @return
     */
    public long getDuration() { return mDurationMs; }

    /**
     * Indicates whether this audio info has a duration specified
     * @return
     */
    public boolean hasDuration() {
        return mDurationMs > 0;
    }

    /**
     * Sets the length of the audio file, in milliseconds
     * @param value
     */
    public void setDuration(long value) { mDurationMs = value; }

    /**
     * Gets a value indicating whether the object has been associated with an actual audio file that exists
     * @return      true if associated with an audio file that exists; otherwise, false
     */
    public boolean isFound() {
        return mFound;
    }

    /**
     * Sets a value to indicate whether the audio info has been associated with an actual audio file that exists
     * @param value
     */
    public void setFound(boolean value) {
        mFound = value;
    }

    /**
     * Gets the full file path to the actual audio file that corresponds to this audio info
     * @return      String value of the full file path
     */
    public String getExternalFilePath() {
        return mExternalFilePath;
    }

    /**
     * Sets the full file path to the actual audio file that corresponds to this audio info
     * @param value     The full file path
     */
    public void setExternalFilePath(String value) {
        mExternalFilePath = value;
    }

    /**
     * Indicates whether there is an obfuscated filename
     * @return
     */
    public boolean hasObfuscatedFilename() {
        return StringUtils.isNotBlank(mObfAudioFilename);
    }

    /**
     * Gets the obfuscated filename (with extension), if obfuscated.
     * Note: this is the obfuscated filename as it exists in the canon specs .xml file. If NO obfuscation is. to be used, this value should be cleared
     * @return  null if not obfuscated
     */
    public String getObfuscatedFilename() { return mObfAudioFilename; }

    /**
     * Clears the obfuscated filename
     */
    public void clearObfuscatedFilename() { mObfAudioFilename = null; }

    /**
     * Gets the potential DAMID (FCBH Digital Asset Management ID) from the audio filename
     * @return      String value of DAMID, if found; otherwise, null
     */
    public String getDamId() {
        // if a dam id has already been obtained
        if (mDamId != null) {
            return mDamId;
        }
        // obtain the dam id and save it for later

        String result = null;

        // DAM ID (FCBH) is the filename. no extension. Like MYSMNTN1DA.mp3
        String basename = StringUtils.filenameWithoutPathAndExt(mAudioFilename);
        Matcher m = mDamIdPattern.matcher(basename);
        if (m.find()) {
            result = m.group(0);
        }
        // save the DAM ID just found
        mDamId = result;
        return result;
    }

    /**
     * Gets the potential BDP Audio Type based on the DAM id
     * @return
     */
    public String getDBPAudioType() {
        String audioType = null;

        String damId = getDamId();
        // example DAM ID: MYSMNTN1DA
        // the 8th to 10th characters indicate the type of audio from FCBH
        // 1DA = normal; 2DA = dramatized
        if (StringUtils.isNotBlank(damId)) {
            // The pattern guarantees at least 10 characters, so positions 7 to 9 exist. For
            // example, MYSMNTN1DA gives "1DA".
            String suffix = damId.substring(7, 10);
            if (suffix.equalsIgnoreCase("1DA")) {
                audioType = "audio";
            } else if (suffix.equalsIgnoreCase("2DA")) {
                audioType = "audio_drama";
            }
        }
        return audioType;
    }

    /**
     * Gets the potential fileset id for DBP api calls
     *
     * @param codec     DBP voice codec to use
     * @param bitRate   DBP voice bit rate to use;
     * @return          DBP fileset id
     */
    public String getDBPFilesetId(String codec, String bitRate) {
        String filesetId = null;

        String damId = getDamId();
        filesetId = getDBPFilesetId(damId, codec, bitRate);
        return filesetId;
    }

    /**
     * Gets the potential fileset id for DBP api calls
     *
     * @param damId     DAM ID
     * @param codec     DBP voice codec to use
     * @param bitRate   DBP voice bit rate to use;
     * @return          DBP fileset id
     */
    public static String getDBPFilesetId(String damId, String codec, String bitRate) {
        String filesetId = null;

        // damid example: MYSMNTN1DA
        if (StringUtils.isNotBlank(damId) && damId.length() >= 10) {
            filesetId = damId.substring(0, 10);

            // The suffix is added only when both codec and bit rate are given; mp3 never gets a
            // suffix.
            if (StringUtils.isNotBlank(codec) && StringUtils.isNotBlank(bitRate)) {
                // mp3 is default (no suffix)
                if (codec.equalsIgnoreCase("mp3") == false) {
                    filesetId += "-" + codec.toLowerCase() + bitRate;
                }
            }
        }
        return filesetId;
    }

    /**
     * Visit the file.<br/>
     * <br/>
     * Invokes the visitor's {@link FileVisitor#visitFile(AudioFileInfo, FilePathResolver)} method.
     *
     * @param visitor  the visitor to visit the file with
     * @param resolver  the file path resolver to use
     * @return the visitor's result
     */
    public FileVisitResult visit(FileVisitor<AudioFileInfo> visitor, FilePathResolver resolver) {
        FileVisitResult result = FileVisitResult.CONTINUE;

        try {
            // An IOException from visiting is passed to visitFileFailed. Any other exception,
            // including one from visitFileFailed, is printed and the result stays CONTINUE.
            try {
                result = visitor.visitFile(this, resolver);

            } catch (IOException ex) {
                result = visitor.visitFileFailed(this, resolver, ex);
            }

        } catch (Exception ex) {
            ex.printStackTrace(); // todo: write exception to log
        }
        return result;
    }

    /**
     * Gets the date the audio was downloaded
     * @return
     */
    public Date getDateDownloaded() {
        return mDateDownloaded;
    }

    /**
     * Indicates whether the date downloaded is set
     * @return
     */
    public boolean hasDateDownloaded() {
        return mDateDownloaded != null;
    }

    /**
     * Sets the date downloaded
     * @param value
     */
    public void setDateDownloaded(Date value) {
        mDateDownloaded = value;
    }

    /**
     * Sets the date downloaded
     * @param value     expected format: yyyy-MM-dd HH:mm:ss (where HH is 24 hour)
     */
    public void setDateDownloaded(String value) {
        Date dt = dateFromString(value);
        // A value that is unparsable or blank leaves the existing date unchanged instead of
        // clearing it.
        if (dt != null) {
            setDateDownloaded(dt);
        }
    }

    @SuppressWarnings("CatchMayIgnoreException")
    public static Date dateFromString(String value) {
        Date date = null;

        // Returns null for a blank value or a value that cannot be parsed.
        if (StringUtils.isNotBlank(value)) {
            try {
                // parse the date info
                SimpleDateFormat fmt = getDateFormat();
                date = fmt.parse(value);
            } catch (ParseException e) {
                // todo: write exception to log
            }
        }
        return date;
    }

    /**
     * Gets the date format to use for parsing string date info
     * @return
     */
    public static SimpleDateFormat getDateFormat() {
        // A new instance each time, because SimpleDateFormat is not thread-safe. The US locale
        // keeps parsing independent of the device locale.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US);
    }

    /**
     * Clears the date downloaded value
     */
    public void clearDateDownloaded() {
        mDateDownloaded = null;
    }

}
