/*
 * Describes one synchronisation job for a single book chapter: the phrases, audio and output
 * filenames, language, Aeneas version, audio duration, head and tail detection, and boundary
 * adjustment. Its two static helpers give each adjustment algorithm a default value and tell
 * whether that algorithm takes a value at all.
 */
package org.renvaren.app.lib.scripture.phrases;

public class SyncTask {
  private String mBookId;
  private int mChapterNumber;
  private String mTaskDescription;
	private String mPhrasesFilename;
	private String mAudioFilename;
	private String mOutputFilename;
	private String mAeneasVersion;
	private String mLangCode;
	private double mAudioDuration;
	private final SyncTaskDetect mDetectHead;
	private final SyncTaskDetect mDetectTail;
	private SyncTaskAdjustBoundaryAlgorithm mAdjustBoundaryAlgorithm;
	private double mAdjustBoundaryValue;
	
	/**
	 * After construction, both detection objects have mode NONE with all seconds at 0, and the
	 * algorithm is NONE. The boundary value, chapter number and book id keep Java defaults (0, 0,
	 * null), as do the filenames and language code.
	 */
	public SyncTask() {
	  mDetectHead = new SyncTaskDetect();
	  mDetectTail = new SyncTaskDetect();
	  mAdjustBoundaryAlgorithm = SyncTaskAdjustBoundaryAlgorithm.NONE;
	  mAudioDuration = 0;
	  mAeneasVersion = "";
	}

  public String getTaskDescription() {
    return mTaskDescription;
  }

  public void setTaskDescription(String desc) {
    mTaskDescription = desc;
  }

	public String getPhrasesFilename() {
		return mPhrasesFilename;
	}
	
	public void setPhrasesFilename(String filename) {
		mPhrasesFilename = filename;
	}
	
	public String getAudioFilename() {
		return mAudioFilename;
	}

	public void setAudioFilename(String filename) {
		mAudioFilename = filename;
	}

	public String getOutputFilename() {
		return mOutputFilename;
	}

	public void setOutputFilename(String filename) {
		mOutputFilename = filename;
	}

	public String getLangCode() {
		return mLangCode;
	}

	public void setLangCode(String lang) {
		mLangCode = lang;
	}
	
	public SyncTaskAdjustBoundaryAlgorithm getAdjustBoundaryAlgorithm() {
	  return mAdjustBoundaryAlgorithm;
	}
	
	public void setAdjustBoundaryAlgorithm(SyncTaskAdjustBoundaryAlgorithm algorithm) {
	  mAdjustBoundaryAlgorithm = algorithm;
	}

	public double getAdjustBoundaryValue() {
	  return mAdjustBoundaryValue;
	}
	
	public void setAdjustBoundaryValue(double value) {
	  mAdjustBoundaryValue = value;
	}

	/**
	 * Maps each algorithm to its starting value. PERCENT and PERCENT_50 give 50, AFTER_CURRENT and
	 * BEFORE_NEXT give 0.2, RATE gives 20, and NONE falls to default and gives 0. A null argument
	 * throws NullPointerException, because switch on an enum rejects null.
	 */
	public static double getDefaultAdjustBoundaryValue(SyncTaskAdjustBoundaryAlgorithm algorithm) {
	  double value = 0;
	  switch (algorithm) {
	    case PERCENT:
	      value = 50;
	      break;
	    case PERCENT_50:
	      value = 50;
	      break;
      case AFTER_CURRENT:
        value = 0.2;
        break;
      case BEFORE_NEXT:
        value = 0.2;
        break;
      case RATE:
        value = 20;
        break;
      default:
        break;
	  }
	  return value;
	}
	
  /**
   * True for PERCENT, AFTER_CURRENT, BEFORE_NEXT and RATE. PERCENT_50 carries its own fixed 50, so
   * like NONE it needs no user value. A null argument compares unequal to both and gives true.
   */
  public static boolean needsAdjustBoundaryValue(SyncTaskAdjustBoundaryAlgorithm algorithm) {
    return (algorithm != SyncTaskAdjustBoundaryAlgorithm.NONE &&
        algorithm != SyncTaskAdjustBoundaryAlgorithm.PERCENT_50);
  }

  /**
   * Only NONE counts as no algorithm; every other stored value, including the PERCENT_50 default
   * used elsewhere, returns true.
   */
  public boolean hasAdjustBoundaryAlgorithm() {
    return (mAdjustBoundaryAlgorithm != SyncTaskAdjustBoundaryAlgorithm.NONE);
  }

  public String getBookId() {
    return mBookId;
  }

  public void setBookId(String bookId) {
    mBookId = bookId;
  }

  public int getChapterNumber() {
    return mChapterNumber;
  }

  public void setChapterNumber(int chapterNumber) {
    mChapterNumber = chapterNumber;
  }

  /**
   * Both getters return the final objects themselves, so detection settings are filled in by
   * calling their setters.
   */
  public SyncTaskDetect getDetectHead() {
    return mDetectHead;
  }

  public SyncTaskDetect getDetectTail() {
    return mDetectTail;
  }
  
  /**
   * Stays 0 until setAudioDuration is called.
   */
  public double getAudioDuration() {
    return mAudioDuration;
  }

  public void setAudioDuration(double duration) {
    mAudioDuration = duration;
  }

  public String getAeneasVersion() {
    return mAeneasVersion;
  }

  public void setAeneasVersion(String aeneasVersion) {
    mAeneasVersion = aeneasVersion;
  }

}
