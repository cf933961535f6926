package org.renvaren.app.lib.scripture.library;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioSection;

public class AudioInfo {
  private AudioFileInfo mAudioFile = null;
	private List<AudioFileInfo> mAudioFiles = null;
	private int mChapterNumber;
  private String mTimingFilename;
  private String mObfTimingFilename; // obfuscated timing filename
	private Timings mTimings;
  private AudioSourceType mTimingSourceType;
	private AudioFileInfo mBackgroundAudioFile;
  private BackgroundAudioMode mBackgroundAudioMode;
  private String mImageFilename;
  private AudioSection mAudioSection;

	public static final int DEFAULT_DURATION_MS = 5000;
  // duration measured in milliseconds: If greater than 0, it is the initial duration for the slide.
  // When default (0) it is set to the automatic (not fixed) duration of the audio files.
  // When set, if the audio files are longer than duration, it becomes larger than duration.
  private long mDuration = 0;

	public AudioInfo() {
    mAudioFile = null;
    mAudioFiles = null;
		mBackgroundAudioFile = null;
		mBackgroundAudioMode = BackgroundAudioMode.NONE;
    mTimings = null;
    // Timings default to being read from the app assets.
    setTimingSourceType(AudioSourceType.ASSETS);
	}

	public int getChapterNumber() { return mChapterNumber; }
	public void setChapterNumber(int value) { mChapterNumber = value; }

	// Used when we are treating chapter as page:
  public int getPageNumber() { return mChapterNumber; }

	public String getTimingFilename() { return mTimingFilename; }
  public String getTimingFilename(boolean obfuscated) { return obfuscated ? mObfTimingFilename : mTimingFilename; }
	public void setTimingFilename(String value) { mTimingFilename = value; }
  public void setTimingFilename(String value, boolean obfuscated) { if (obfuscated) mObfTimingFilename = value; else mTimingFilename = value; }
	public boolean hasTimingFilename() { return StringUtils.isNotBlank(mTimingFilename); }

  public String getImageFilename() { return mImageFilename; }
  public void setImageFilename(String value) { mImageFilename = value; }
  public boolean hasImageFilename() { return StringUtils.isNotBlank(mImageFilename); }

  public AudioSection getAudioSection() { return mAudioSection; }
  // The section's audio file becomes this audio's file.
  public void setAudioSection(AudioSection section) { mAudioSection = section; if (section != null) mAudioFile = section.getAudioFile(); }
  public boolean hasAudioSection() { return mAudioSection != null; }

  public Timing addTiming(String textItemId, String timingText) {
    Timing t = new Timing(textItemId, timingText);
    getTimings().add(t);
    return t;
  }

  public boolean hasTimings() { return mTimings != null && !mTimings.isEmpty(); }
  /**
   * Created lazily so hasTimings can tell "never set" from empty without allocating.
   */
  public Timings getTimings() { if (mTimings == null) { mTimings = new Timings(); } return mTimings; }

  public AudioSourceType getTimingSourceType() { return mTimingSourceType; }
  public void setTimingSourceType(AudioSourceType value) { mTimingSourceType = value; }

  /**
   * Created on demand, so callers never get null; hasAudioFile is still false until a filename is
   * set.
   */
  public AudioFileInfo getAudioFile() { if (mAudioFile == null) { mAudioFile = new AudioFileInfo(); } return mAudioFile; }
	public boolean hasAudioFile() { return mAudioFile != null && mAudioFile.hasFilename(); }

	public List<AudioFileInfo> getAudioFiles() { if (mAudioFiles == null) { mAudioFiles = new ArrayList<AudioFileInfo>(); } return mAudioFiles; }
	public boolean hasAudioFiles() { return mAudioFiles != null && !mAudioFiles.isEmpty(); }
	/**
	 * Falls back to the single audio file, creating an empty one if none exists, so the result is
	 * never null.
	 */
	public AudioFileInfo getFirstAudioFile() { return hasAudioFiles() ? getAudioFiles().get(0) : getAudioFile(); }
  public AudioFileInfo addAudioFile() { return addAudioFile(null); }
  public AudioFileInfo addAudioFile(String filename) {
    AudioFileInfo afi = new AudioFileInfo();
    afi.setFilename(filename);
    getAudioFiles().add(afi);
    return afi;
  }

	public AudioFileInfo getBackgroundAudioFile() { if (mBackgroundAudioFile == null) { mBackgroundAudioFile = new AudioFileInfo(); } return mBackgroundAudioFile; }
	/**
	 * True once the background file has been created, even with no filename;
	 * getBackgroundAudioFile creates one on demand, so calling it makes this true.
	 */
	public boolean hasBackgroundAudioFile() { return mBackgroundAudioFile != null; }
	public void removeBackgroundAudioFile() { mBackgroundAudioFile = null; }

  /**
   * When the list is non-empty only its first entry's filename counts.
   */
  public boolean hasAudioFilename() {
	  boolean result = false;
	  if (hasAudioFiles()) {
      result = getAudioFiles().get(0).hasFilename();
    } else if (hasAudioFile()) {
      result = getAudioFile().hasFilename();
    }
	  return result;
  }

  public boolean hasBackgroundAudioFilename() {
    boolean result = false;
    if (hasBackgroundAudioFile()) {
      result = getBackgroundAudioFile().hasFilename();
    }
    return result;
  }

  public BackgroundAudioMode getBackgroundAudioMode() { return mBackgroundAudioMode; }
  public void setBackgroundAudioMode(BackgroundAudioMode value) { mBackgroundAudioMode = value; }

  public boolean isAudioSourceUsed(String sourceId) {
    // Check the audio files to see if they use a given audio source.
    boolean result = false;
    // Only the single audio file and the background file are checked; entries in the audio files
    // list are not.
    if (hasAudioFile() && getAudioFile().getAudioSourceId() != null && getAudioFile().getAudioSourceId().equals(sourceId)) {
      result = true;
    }
    if (!result && hasBackgroundAudioFile() && getBackgroundAudioFile().getAudioSourceId() != null && getBackgroundAudioFile().getAudioSourceId().equals(sourceId)) {
      result = true;
    }
    return result;
  }

  public void updateAudioSourceId(String oldId, String newId) {
    // As in isAudioSourceUsed, a file with no source id is skipped.
    if (hasAudioFile() && getAudioFile().getAudioSourceId() != null && getAudioFile().getAudioSourceId().equals(oldId)) {
      getAudioFile().setAudioSourceId(newId);
    }
    if (hasBackgroundAudioFile() && getBackgroundAudioFile().getAudioSourceId() != null && getBackgroundAudioFile().getAudioSourceId().equals(oldId)) {
      getBackgroundAudioFile().setAudioSourceId(newId);
    }
  }

	public boolean hasAudioSourceType(AudioSourceType type) {
    // Check the audio files to see if they use an audio source type (zip file, media file, etc).
    boolean result = false;
    if (hasAudioFile() && getAudioFile().getAudioSourceType() == type) {
      result = true;
    }
    if (!result && hasBackgroundAudioFile() && getBackgroundAudioFile().getAudioSourceType() == type) {
      result = true;
    }
    return result;
  }

  // ##### Duration Methods #####

  // Duration is how long (in milliseconds) the slide with this audio should play.
  // Duration is the default length of a page.
  // By default, duration is auto which means it will be computed from the length of the audio files.
  // However, if duration is specified (initially to a particular value), its duration is the
  // longer of the specified duration or the audio files.

  public long getDuration() { return mDuration; }
  public void setDuration(long value) { mDuration = value; }
  public double getDurationSeconds() { return mDuration/1000.0; }
  /**
   * The cast to int truncates rather than rounds, e.g. 1.2345 seconds becomes 1234 ms.
   */
  public void setDurationSeconds(double value) { mDuration = (int) (value * 1000.0); }
  public void setDurationSeconds(String value) {
    double d = getDoubleFromString(value);
    setDurationSeconds(d);
  }

  /**
   * Auto duration with no audio falls back to DEFAULT_DURATION_MS; with audio it is the audio
   * length, which may be 0 if the files report no duration. A fixed duration only ever grows to
   * fit the audio, e.g. fixed 3000 with audio of 4500 gives 4500.
   */
  public long getTotalDuration() {
    long duration;
    if (isDurationAuto()) {
      if (hasAudioFiles() || hasAudioFile()) {
        duration = getDurationOfAudioFiles();
      } else {
        duration = DEFAULT_DURATION_MS;
      }
    } else {
      duration = getDuration();
      long durationOfAudioFiles = getDurationOfAudioFiles();
      if (durationOfAudioFiles > duration) {
        // audio files are longer than default duration specified for them
        duration = durationOfAudioFiles;
      }
    }
    return duration;
  }
  /**
   * A non-empty list of audio files takes precedence over the single audio file, and the list
   * durations are summed, e.g. 1200 + 800 gives 2000; the single file is used only when the list
   * is empty.
   */
  public long getDurationOfAudioFiles() {
    long duration = 0;
    if (hasAudioFiles()) {
      for (AudioFileInfo afi : getAudioFiles()) {
        duration += afi.getDuration();
      }
    } else if (hasAudioFile()) {
      duration = getAudioFile().getDuration();
    }
    return duration;
  }

  // GetDoubleFromString:
  // This method is called to get the double from a string.
  // The string can use either a , (comma) or . (dot or period) for the decimal separator, so determine which it is.
  public double getDoubleFromString(String str) {
    double d = 0;
    // Any comma selects the French format, so "1,5" parses as 1.5; a string with a comma used as a
    // thousands separator would be read as a decimal instead. A null string throws here.
    boolean isFrench = str.contains(",");
    NumberFormat format;
    if (isFrench) {
      format = NumberFormat.getInstance(Locale.FRANCE);
    }
    else {
      format = NumberFormat.getInstance(Locale.UK); // For doubles, any non-splitting locale will do.
    }
    try {
      // parse reads a leading number and ignores trailing text, so "2.5s" gives 2.5; only text
      // with no leading number raises ParseException.
      Number number = format.parse(str);
      d = number.doubleValue();
    } catch (ParseException e) {
      // unparseable value gives 0
    }
    return d;
  }

  /**
   * Zero and any negative value both mean automatic duration.
   */
  public boolean isDurationAuto() { return mDuration <= 0; }
  public void setDurationAsAuto() { mDuration = 0; }

  /**
   * Returns null unless the single audio file has a filename.
   */
  public String getDamId() {
    if(hasAudioFile())
      return mAudioFile.getDamId();
    else
      return null;
  }
}
