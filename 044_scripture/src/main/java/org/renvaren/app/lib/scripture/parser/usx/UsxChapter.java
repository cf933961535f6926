/*
 * Holds one chapter number together with the paragraphs that the USX handler adds while that
 * chapter is current.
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

    public UsxParas getParas() {
        return mParas;
    }
}
