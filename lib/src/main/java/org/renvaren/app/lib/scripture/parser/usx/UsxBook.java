/*
 * Collects one parsed USX book: its code, its header, title and intro paragraphs, its chapters in
 * the order added, the chapter-verse separator and the set of char styles seen. UsxHandler fills
 * it during parsing and reads hasIntroParas and hasChapterVerseSeparator to make its routing
 * choices.
 */
package org.renvaren.app.lib.scripture.parser.usx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.renvaren.app.lib.common.utils.StringUtils;

public class UsxBook {

    // Paragraphs outside of chapters
    private final UsxParas mHeaderParas;
    private final UsxParas mTitleParas;
    private final UsxParas mIntroParas;

    private String mBookCode;
    private final List<UsxChapter> mChapters;
    private String mChapterVerseSeparator;
    /**
     * A set, so a style used many times is kept once.
     */
    private final Set<String> mUsedCharStyles;

    public UsxBook() {
        mHeaderParas = new UsxParas();
        mTitleParas = new UsxParas();
        mIntroParas = new UsxParas();
        mChapters = new ArrayList<>();
        mChapterVerseSeparator = null;
        mUsedCharStyles = new HashSet<>();
    }

    public UsxParas getHeaderParas() {
        return mHeaderParas;
    }

    public UsxParas getTitleParas() {
        return mTitleParas;
    }

    public UsxParas getIntroParas() {
        return mIntroParas;
    }

    /**
     * Once any intro para exists, the handler sends every later pre-chapter para and table to the
     * intro list.
     */
    public boolean hasIntroParas() {
        return !mIntroParas.isEmpty();
    }

    public List<UsxChapter> getChapters() {
        return mChapters;
    }

    public boolean hasChapter() {
        return !mChapters.isEmpty();
    }

    public String getBookCode() {
        return mBookCode;
    }

    public void setBookCode(String bookCode) {
        mBookCode = bookCode;
    }

    /**
     * Appends without checking the number, so two chapter tags with the same number give two
     * chapters.
     */
    public UsxChapter addChapter(int chapterNumber) {
        UsxChapter chapter = new UsxChapter(chapterNumber);
        getChapters().add(chapter);
        return chapter;
    }

    /**
     * Returns the stored separator if there is one. Otherwise it scans chapter paras of style r in
     * order: the first whose text holds a colon gives ":", and failing that, a period gives ".".
     * It returns null when none is found, and the scanned value is not stored.
     */
    public String getChapterVerseSeparator() {
        String sep = mChapterVerseSeparator;
        if (sep == null) {
            for (UsxChapter chapter: mChapters) {
                for (UsxPara para: chapter.getParas()) {
                    if (para.hasStyle() && para.getStyle().equals("r")) {
                        if (para.getText().contains(":")) {
                            sep = ":";
                        } else if (para.getText().contains(".")) {
                            sep = ".";
                        }
                        if (sep != null) {
                            break;
                        }
                    }
                }
                if (sep != null) {
                    break;
                }
            }

        }
        return sep;
    }

    /**
     * Checks only the stored value, so it can be false even while getChapterVerseSeparator finds a
     * separator by scanning.
     */
    public boolean hasChapterVerseSeparator() {
        return StringUtils.isNotBlank(mChapterVerseSeparator);
    }

    public void setChapterVerseSeparator(String sep) {
        mChapterVerseSeparator = sep;
    }

    public void addCharStyle(String styleName) {
        mUsedCharStyles.add(styleName);
    }

    public boolean hasCharStyle(String styleName) {
        return mUsedCharStyles.contains(styleName);
    }
}
