/*
 * Holds a chapter number and its paras; a number of zero or less counts as absent, and the USFM
 * converter then writes no chapter line for it.
 */
package org.renvaren.app.lib.scripture.parser.usx;

public class UsxChapter {

  private final int mChapterNumber;
  private final UsxParas mParas;

  public UsxChapter(int chapterNumber) {
    mChapterNumber = chapterNumber;
    mParas = new UsxParas();
  }

  public int getChapterNumber() {
    return mChapterNumber;
  }

  public boolean hasChapterNumber() {
    return (mChapterNumber > 0);
  }

  public UsxParas getParas() {
    return mParas;
  }
}
