/*
 * Holds the settings for exporting phrases and for synchronising audio with text: export type,
 * timing level, output folders, sync tool and processing mode, language, and boundary-adjustment
 * choices. It also holds the library, book collection, book and audio list that a run works on.
 * Most fields are plain values replaced through setters. The four detection objects are final and
 * reachable only through getters, so callers change them in place. Two answers are derived rather
 * than stored: isIncludeAbcInPhraseMarkers also depends on the export type, and getSyncChanges
 * reads through the library's config.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.List;

import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.TimingLevel;

public class PhrasesInfo {
  private PhrasesExportType mExportType;
  /**
   * The explicit false is only the stored half of the flag; isIncludeAbcInPhraseMarkers can still
   * report true for some export types.
   */
  private boolean mIncludeSectionHeadings = false;
  private boolean mIncludeAbcInPhraseMarkers = false;
  private TimingLevel mTimingLevel;
  private String mPhraseEndingChars;
  private String mOutputFolder;
  /**
   * These four references stay null until their setters are called, and hasBookCollection and
   * hasBook test exactly that null.
   */
  private AppLibrary mLibrary = null;
  private BookCollection mBookCollection = null;
  private Book mBook = null;
  private List<AudioInfo> mAudioList = null;
  private SyncTool mSyncTool;
  private SyncTaskProcessingMode mProcessingMode;
  private String mAeneasFolder;
  private String mAeneasVersion;
  private String mEspeakDataFolder;
  private String mEspeakNgVoiceFile;
  private TimingFolderType mTimingsOutputFolderType;
  private String mTimingsOutputFolder;
  private String mLanguageCode;
  /**
   * Final, so the same four objects live as long as this instance; settings change through their
   * own setters, never by replacing the object.
   */
  private final SyncTaskDetect mDetectHeadChapter1;
  private final SyncTaskDetect mDetectHeadChapter2;
  private final SyncTaskDetect mDetectTailChapter1;
  private final SyncTaskDetect mDetectTailChapter2;
  private SyncTaskAdjustBoundaryAlgorithm mAdjustBoundaryAlgorithm;
  private double mAdjustBoundaryValue;
  
  /**
   * Values left out here stay null (output folder, Aeneas folder, eSpeak fields), unlike
   * mTimingsOutputFolder and mAeneasVersion, which start as empty strings.
   */
  public PhrasesInfo() {
    mExportType = PhrasesExportType.NONE;
    mTimingLevel = TimingLevel.PHRASE_LEVEL;
    mPhraseEndingChars = "";
    mLanguageCode = "eo";
    mAeneasVersion = "";
    mSyncTool = SyncTool.AENEAS;
    mProcessingMode = SyncTaskProcessingMode.MULTIPLE_TASKS;
    mTimingsOutputFolderType = TimingFolderType.APP_DATA;
    mTimingsOutputFolder = "";
    mDetectHeadChapter1 = new SyncTaskDetect();
    mDetectHeadChapter2 = new SyncTaskDetect();
    mDetectTailChapter1 = new SyncTaskDetect();
    mDetectTailChapter2 = new SyncTaskDetect();
    // Head detection starts in auto mode, with a 6 to 12 second window and a 6 second fixed length
    // for chapter 1, and 3 to 6 seconds with 3 fixed for chapter 2.
    mDetectHeadChapter1.setDetectMode(SyncTaskDetectMode.AUTO_DETECT);
    mDetectHeadChapter1.setAutoDetectMinSeconds(6);
    mDetectHeadChapter1.setAutoDetectMaxSeconds(12);
    mDetectHeadChapter1.setFixedSeconds(6);
    mDetectHeadChapter2.setDetectMode(SyncTaskDetectMode.AUTO_DETECT);
    mDetectHeadChapter2.setAutoDetectMinSeconds(3);
    mDetectHeadChapter2.setAutoDetectMaxSeconds(6);
    mDetectHeadChapter2.setFixedSeconds(3);
    // Tail detection is off by default, and its min, max and fixed seconds keep the SyncTaskDetect
    // default of 0.
    mDetectTailChapter1.setDetectMode(SyncTaskDetectMode.NONE);
    mDetectTailChapter2.setDetectMode(SyncTaskDetectMode.NONE);
    // The value 50 matches SyncTask.getDefaultAdjustBoundaryValue(PERCENT_50), and
    // SyncTask.needsAdjustBoundaryValue reports false for this algorithm, so a user has no value
    // to set by default.
    mAdjustBoundaryAlgorithm = SyncTaskAdjustBoundaryAlgorithm.PERCENT_50;
    mAdjustBoundaryValue = 50;
  }
  
  public PhrasesExportType getExportType() {
    return mExportType;
  }

  public void setExportType(PhrasesExportType exportType) {
    mExportType = exportType;
  }

  public boolean isIncludeSectionHeadings() {
    return mIncludeSectionHeadings;
  }
  
  public void setIncludeSectionHeadings(boolean value) {
    mIncludeSectionHeadings = value;
  }

  public String getOutputFolder() {
    return mOutputFolder;
  }

  public void setOutputFolder(String folder) {
    mOutputFolder = folder;
  }

  /**
   * Derived answer: the stored flag OR an export type of TAB or AENEAS. For example, with the type
   * set to TAB and setIncludeAbcInPhraseMarkers(false), this still returns true. The setter only
   * matters for the other export types.
   */
  public boolean isIncludeAbcInPhraseMarkers() {
    return mIncludeAbcInPhraseMarkers || (mExportType == PhrasesExportType.TAB) || (mExportType == PhrasesExportType.AENEAS);
  }

  public void setIncludeAbcInPhraseMarkers(boolean value) {
    mIncludeAbcInPhraseMarkers = value;
  }

  public String getLanguageCode() {
    return mLanguageCode;
  }

  public boolean hasLanguageCode() {
    return StringUtils.isNotBlank(mLanguageCode);
  }

  public void setLanguageCode(String lang) {
    mLanguageCode = lang;
  }
  
  public TimingFolderType getTimingsOutputFolderType() {
    return mTimingsOutputFolderType;
  }

  public void setTimingsOutputFolderType(TimingFolderType type) {
    mTimingsOutputFolderType = type;
  }

  public String getTimingsOutputFolder() {
    return mTimingsOutputFolder;
  }

  public void setTimingsOutputFolder(String folder) {
    mTimingsOutputFolder = folder;
  }

  public String getAeneasFolder() {
    return mAeneasFolder;
  }

  public void setAeneasFolder(String aeneasFolder) {
    mAeneasFolder = aeneasFolder;
  }

  public String getEspeakDataFolder() {
    return mEspeakDataFolder;
  }

  /**
   * The field has no constructor default, so it holds null until setEspeakDataFolder is called.
   */
  public boolean hasEspeakDataFolder() {
    return StringUtils.isNotBlank(mEspeakDataFolder);
  }

  public void setEspeakDataFolder(String espeakDataFolder) {
    mEspeakDataFolder = espeakDataFolder;
  }

  /**
   * The eSpeak NG voice file chosen for the synchronisation, or null/empty for none.
   */
  public String getEspeakNgVoiceFile() {
    return mEspeakNgVoiceFile;
  }

  public void setEspeakNgVoiceFile(String espeakNgVoiceFile) {
    mEspeakNgVoiceFile = espeakNgVoiceFile;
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

  public BookCollection getBookCollection() {
    return mBookCollection;
  }

  public boolean hasBookCollection() {
    // False until setBookCollection is given a non-null value, and false again after
    // setBookCollection(null).
    return (mBookCollection != null);
  }

  public void setBookCollection(BookCollection bookCollection) {
    mBookCollection = bookCollection;
  }

  public Book getBook() {
    return mBook;
  }

  public boolean hasBook() {
    return (mBook != null);
  }

  public void setBook(Book book) {
    mBook = book;
  }

  public AppLibrary getLibrary() {
    return mLibrary;
  }

  public void setLibrary(AppLibrary library) {
    mLibrary = library;
  }

  public List<AudioInfo> getAudioList() {
    return mAudioList;
  }

  public void setAudioList(List<AudioInfo> audioList) {
    mAudioList = audioList;
  }
  
  public TimingLevel getTimingLevel() {
    return mTimingLevel;
  }

  public void setTimingLevel(TimingLevel timingLevel) {
    mTimingLevel = timingLevel;
  }

  public String getPhraseEndingChars() {
    return mPhraseEndingChars;
  }

  public void setPhraseEndingChars(String phraseEndingChars) {
    mPhraseEndingChars = phraseEndingChars;
  }

  /**
   * Returns null while no library is set. Otherwise it reads the library's config on every call,
   * so a later setLibrary changes the result.
   */
  public Changes getSyncChanges() {
    return (mLibrary != null ? mLibrary.getConfig().getSyncChanges() : null);
  }

  /**
   * Tests the export type, not mSyncTool. With the constructor defaults, the sync tool is AENEAS
   * but the export type is NONE, so this returns false.
   */
  public boolean isAeneas() {
    return (mExportType == PhrasesExportType.AENEAS);
  }
  
  /**
   * Returns the live object, not a copy, so changes made by the caller go straight into these
   * settings.
   */
  public SyncTaskDetect getDetectHeadChapter1() {
    return mDetectHeadChapter1;
  }
  public SyncTaskDetect getDetectHeadChapter2() {
    return mDetectHeadChapter2;
  }
  public SyncTaskDetect getDetectTailChapter1() {
    return mDetectTailChapter1;
  }
  public SyncTaskDetect getDetectTailChapter2() {
    return mDetectTailChapter2;
  }
  
  /**
   * Starts as an empty string rather than null.
   */
  public String getAeneasVersion() {
    return mAeneasVersion;
  }

  public void setAeneasVersion(String aeneasVersion) {
    mAeneasVersion = aeneasVersion;
  }
  
  public SyncTaskProcessingMode getProcessingMode() {
    return mProcessingMode;
  }

  public void setProcessingMode(SyncTaskProcessingMode processingMode) {
    mProcessingMode = processingMode;
  }

  public SyncTool getSyncTool() {
    return mSyncTool;
  }

  public void setSyncTool(SyncTool syncTool) {
    mSyncTool = syncTool;
  }

}
