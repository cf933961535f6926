/*
 * Holds one chapter of a book: its parsed SFM elements, cached body HTML, audio, image,
 * annotations and resource items, along with the flags that say whether it has content. Elements
 * are appended through addElement, which updates the loaded and empty flags. The verse queries
 * then walk that element list in order, treating each "v" marker with a non-blank index as a verse
 * and comparing verse indexes as strings. The section queries also need the caller's Markers to
 * recognise section headings. Cached body HTML is dropped by clear() and by every annotation
 * change, so a renderer must rebuild it whenever hasBodyHtml() is false.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.ImageMotion;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.annotations.Annotations;
import org.renvaren.app.lib.scripture.audio.AudioSection;
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;
import org.renvaren.app.lib.scripture.resources.ResourceItems;

public class Chapter {
    private final int mChapterNumber;
    /**
     * Optional published character shown instead of the number; getChapterNumberOrCharacter
     * prefers it whenever it is non-blank.
     */
    private String mChapterChar;
    /**
     * Position supplied by the caller and kept apart from the chapter number; nothing here derives
     * one from the other.
     */
    private final int mIndex;
    /**
     * Rendered body HTML cache; null means it must be rebuilt.
     */
    private String mCachedBodyHtml;
    private AudioInfo mAudioInfo;
    private Elements mElements;
    /**
     * Snapshot made by saveElements, which shares its Element objects with mElements.
     */
    private Elements mSavedElements;
    /**
     * True until some content is seen; addElement, setImageFilename and setContentHtml change it.
     */
    private boolean mEmpty;
    private boolean mLoaded;
    private final Links mLinks;
    private boolean mIsIntroduction;
    private String mImageFilename;
    private ImageMotion mImageMotion;
    private String mContentHtml;
    /**
     * Lazy cache of verse indexes; only clear() drops it, so it reflects mElements as they were at
     * its first use.
     */
    private List<String> mVerseNumbers;
    private Annotations mAnnotations;

    /**
     * Stored for callers; nothing in this class reads or sets it besides its accessors.
     */
    private boolean mAnnotationsReloadNeeded = false;

    private List<ResourceItems> mResourceItemsList;

    public static final String CHAPTER_ELEMENTS = "Chapter";

    /**
     * A new chapter starts empty and not loaded, with no saved elements, annotations or resource
     * list; those are created on demand.
     */
    public Chapter(int index, int chapterNum) {
        mIndex = index;
        mChapterNumber = chapterNum;
        mChapterChar = null;
        mCachedBodyHtml = null;
        mAudioInfo = null;
        mImageFilename = null;
        mImageMotion = null;
        mElements = new Elements();
        mEmpty = true;
        mLoaded = false;
        mLinks = new Links();
        mIsIntroduction = false;
        mContentHtml = null;
        mResourceItemsList = null;
        mVerseNumbers = null;
    }

    /**
     * Resets the content and caches but keeps the number, index, published character, audio,
     * image, introduction flag and annotations. The resource list is emptied in place rather than
     * dropped.
     */
    public void clear() {
        mElements.clear();
        clearSavedElements();
        flushCachedHtml();
        mEmpty = true;
        mLoaded = false;
        mLinks.clear();
        mContentHtml = null;
        mVerseNumbers = null;
        if (mResourceItemsList != null)
            mResourceItemsList.clear();
    }

    public int getChapterNumber() {
        return mChapterNumber;
    }
    public String getChapterNumberAsString() {
        return Integer.toString(mChapterNumber);
    }
    public String getChapterNumberAsString(int len) {
        // Pads the number with leading zeros through StringUtils up to the width len.
        return StringUtils.padWithInitialZeros(getChapterNumberAsString(), len);
    }
    public String getPublishedChapterCharacter() {
        return mChapterChar;
    }
    public void setPublishedChapterCharacter(String character) { mChapterChar = character; }
    public boolean hasPublishedChapterCharacter() {
        return StringUtils.isNotBlank(mChapterChar);
    }
    public String getChapterNumberOrCharacter() {
        return StringUtils.isNotBlank(mChapterChar) ? mChapterChar : getChapterNumberAsString();
    }

    public int getIndex() {
        return mIndex;
    }

    public Element addElement(String marker, String index, String content) {
        // RTL markers are stripped from the index so that later string comparisons of verse
        // indexes match plain text such as "3".
        String thisIndex = StringUtils.removeRTLMarkers(index);
        Element element = new Element(marker, thisIndex, content);
        addElement(element);
        return element;
    }

    public Element addElement(Element element) {
        mElements.add(element);
        // Any added element marks the chapter loaded, even one with blank content.
        mLoaded = true;
        // Emptiness is only rechecked while the chapter is still empty, so once real content has
        // been seen, later blank elements cannot make it empty again.
        if (mEmpty)
            updateEmptyStatus(element.getContent());

        return element;
    }

    private void updateEmptyStatus(String content) {
        // Dots are removed before the blank test, so content made only of periods, such as "...",
        // still counts as empty.
        String c = content.replaceAll("\\.", "");
        mEmpty = StringUtils.isBlank(c);
    }

    public Elements getElements() {
        // Each call stamps the list with the "Chapter" type so consumers can tell it apart from
        // other Elements lists, such as a sidebar's.
        if (mElements != null)
            mElements.setType(CHAPTER_ELEMENTS);
        return mElements;
    }

    public void setElements(Elements elements) {
        mElements = elements;
    }

    public List<String> getElementsAsSfm() {
        List<String> lines = new ArrayList<>();
        for (Element el : mElements) {
            // Sidebars are written as an \esb line, then their own elements, then \esbe. Every
            // other element uses the shared Elements formatting, which adds the blank lines before
            // chapter and section markers.
            if (el instanceof Sidebar) {
                Sidebar sidebar = (Sidebar)el;
                lines.add("\\esb");
                sidebar.getElements().addToLinesAsSfm(lines);
                lines.add("\\esbe");
            } else {
                mElements.addElementToLinesAsSfm(el, lines);
            }
        }
        return lines;
    }

    public Elements getSavedElements() {
        return mSavedElements;
    }

    public boolean hasSavedElements() {
        return (mSavedElements != null && !mSavedElements.isEmpty());
    }

    public void saveElements() {
        // A new list holding the same Element objects, so later edits to an element's content also
        // show in the snapshot; only additions and removals are kept apart.
        mSavedElements = new Elements();
        mSavedElements.addAll(mElements);
    }

    public void clearSavedElements() {
        // Empties the snapshot but keeps the object, so hasSavedElements turns false.
        if (mSavedElements != null) {
            mSavedElements.clear();
        }
    }

    public boolean isEmpty() {
        return mEmpty;
    }

    public void setEmpty(boolean value) {
        mEmpty = value;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void setLoaded(boolean value) {
        mLoaded = value;
    }

    public String getBodyHtml() {
        return mCachedBodyHtml;
    }

    public boolean hasBodyHtml() {
        return mCachedBodyHtml != null;
    }

    public void setBodyHtml(String html) {
        mCachedBodyHtml = html;
    }

    /**
     * Callers must flush after changing anything that affects the rendered body; the annotation
     * methods below already do so.
     */
    public void flushCachedHtml() {
        mCachedBodyHtml = null;
    }

    public AudioInfo getAudioInfo() {
        return mAudioInfo;
    }

    public void setAudioInfo(AudioInfo info) {
        mAudioInfo = info;
    }

    public void removeAudioInfo() {
        mAudioInfo = null;
    }

    /**
     * A chapter of an audio-section book takes its audio from the section; null drops the
     * section's audio.
     */
    public void setAudioSection(AudioSection section) {
        // A non-null section replaces any existing audio info, including one that held a separate
        // audio file, and tags the new info with this chapter's number.
        if (section != null) {
            AudioInfo info = new AudioInfo();
            info.setChapterNumber(getChapterNumber());
            info.setAudioSection(section);
            mAudioInfo = info;
        } else if (hasAudioSection()) {
            mAudioInfo = null;
        }
    }

    public AudioSection getAudioSection() {
        return (mAudioInfo != null) ? mAudioInfo.getAudioSection() : null;
    }

    public boolean hasAudioSection() {
        return getAudioSection() != null;
    }

    /**
     * @return the chapter's audio file, or null if it has none
     */
    public AudioFileInfo getAudioFile() {
        // Returns null when there is no audio info or when it reports no file.
        return (mAudioInfo != null && mAudioInfo.hasAudioFile()) ? mAudioInfo.getAudioFile() : null;
    }

    public boolean hasAudio() {
        // Audio counts as present when either a main or a background audio filename is set.
        return hasAudioFilename();
    }

    public boolean hasAudioFilename() {
        return (mAudioInfo != null && (mAudioInfo.hasAudioFilename() || mAudioInfo.hasBackgroundAudioFilename()));
    }

    public boolean hasAudioTimings() {
        // Timings are only consulted when a filename exists, so timings alone never count.
        return (hasAudio() && getAudioInfo().hasTimings());
    }

    /**
     * Returns the verse index just before currentVerse, or "" when currentVerse is the first
     * verse. If currentVerse is not found, the chapter's last verse is returned. For example, with
     * verses 1, 2, 3, "2" gives "1" and "9" gives "3".
     */
    public String getPreviousVerse(String currentVerse) {
        String result = "";
        for(Element el : mElements) {
            if (el.getMarker().equals("v") && StringUtils.isNotBlank(el.getIndex())) {
                if (el.getIndex().equals(currentVerse)) {
                    break;
                }
                result = el.getIndex();
            }
        }
        return result;
    }

    /**
     * Returns "" both when currentVerse is the last verse and when it is absent, so isLastVerse is
     * also true for an unknown verse.
     */
    public String getNextVerse(String currentVerse) {
        boolean isLookingForNext = false;
        String result = "";
        for(Element el : mElements) {
            if (el.getMarker().equals("v") && StringUtils.isNotBlank(el.getIndex())) {
                if (el.getIndex().equals(currentVerse)) {
                    isLookingForNext = true;
                    continue;
                }
                if (isLookingForNext) {
                    result = el.getIndex();
                    break;
                }
            }
        }
        return result;
    }

    public String getFirstVerse() {
        String result = "";
        for (Element el : mElements) {
            if (el.getMarker().equals("v") && StringUtils.isNotBlank(el.getIndex())) {
                result = el.getIndex();
                break;
            }
        }
        return result;
    }

    public String getLastVerse() {
        String result = "";
        // Scans backwards so the first match is the chapter's last verse marker.
        for (int i = mElements.size() - 1; i >= 0; i-- ) {
            Element el = mElements.get(i);
            if (el.getMarker().equals("v") && StringUtils.isNotBlank(el.getIndex())) {
                result = el.getIndex();
                break;
            }
        }
        return result;
    }

    public boolean isLastVerse(String currentVerse) {
        return (StringUtils.isBlank(getNextVerse(currentVerse)));
    }

    public int getFirstVerseNumber() {
        int result = 0;
        String verseStr = getFirstVerse();
        // Text verse markers take priority. Audio timings are only a fallback for chapters without
        // them, and 0 means neither is available.
        if (StringUtils.isNotBlank(verseStr)) {
            result = StringUtils.getFirstDigitsAsInt(verseStr);
        } else if (hasAudioTimings()) {
            result = getAudioInfo().getTimings().getFirstVerseNumber();
        }
        return result;
    }

    public int getLastVerseNumber() {
        int result = 0;
        String verseStr = getLastVerse();
        if (StringUtils.isNotBlank(verseStr)) {
            result = StringUtils.getFirstDigitsAsInt(verseStr);
        } else if (hasAudioTimings()) {
            result = getAudioInfo().getTimings().getLastVerseNumber();
        }
        return result;
    }

    public List<String> getVerseNumbers() {
        // Built once from the current elements and returned as the cached list itself, so callers
        // must not modify it.
        if (mVerseNumbers == null) {
            mVerseNumbers = new ArrayList<>();
            for (Element el : mElements) {
                if (el.getMarker().equals("v") && StringUtils.isNotBlank(el.getIndex())) {
                    mVerseNumbers.add(el.getIndex());
                }
            }
        }
        return mVerseNumbers;
    }

    public boolean hasVerseNumbers() {
        return StringUtils.isNotBlank(getFirstVerse());
    }

    /**
     * Matches by range overlap, so "5" finds a stored range "4-6", and "4-6" finds a stored "5".
     * Blank input gives false.
     */
    public boolean hasVerse(String verse) {
        boolean result = false;
        if (StringUtils.isNotBlank(verse)) {
            List<String> verseNumbers = getVerseNumbers();
            VerseRange verseRange = new VerseRange(verse);
            for (String verseNumber : verseNumbers) {
                if (verseRange.isOverlappingWithRange(new VerseRange(verseNumber))) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns verse unchanged when it is stored exactly or when no stored range covers it.
     * Otherwise it returns the first stored range containing its number; for example, "5" with
     * "4-6" stored gives "4-6".
     */
    public String getVerseNumberOrVerseRange(String verse) {
        String result = verse;
        List<String> verses = getVerseNumbers();
        if (!verses.contains(verse)) {
            int verseNumber = StringUtils.getIntFromString(verse);
            for(String v : verses) {
                if (v.contains("-")) {
                    VerseRange range = new VerseRange(v);
                    if (range.containsVerseNumber(verseNumber)) {
                        result = v;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Tracks the first verse after the most recent section heading, and each heading resets it to
     * "". For example, with headings before verses 1 and 5, currentVerse "6" gives "5". If
     * currentVerse is missing, the walk runs to the end and gives the start of the last section,
     * or "" when a heading follows the last verse.
     */
    public String getVerseAtStartOfSection(String currentVerse, Markers markers) {
        String sectionStart = "";
        if (StringUtils.isNotBlank(currentVerse)) {
            for (Element el : mElements) {
                if (el.getMarker().equals("v") && StringUtils.isNotBlank(el.getIndex())) {
                    if (StringUtils.isBlank(sectionStart)) {
                        sectionStart = el.getIndex();
                    }
                    if (el.getIndex().equals(currentVerse)) {
                        break;
                    }
                }
                if (markers.isMarkerType(el.getMarker(), SfmMarkerType.SECTION_HEADING)) {
                    sectionStart = "";
                }
            }
        }
        return sectionStart;
    }

    /**
     * Chapters with no verse markers give "".
     */
    public String getVerseAtStartOfLastSection(Markers markers) {
        String result = "";
        String lastVerse = getLastVerse();
        if (StringUtils.isNotBlank(lastVerse)) {
            result = getVerseAtStartOfSection(lastVerse, markers);
        }
        return result;
    }

    /**
     * From currentVerse onward, records each verse index; once one is recorded, the next section
     * heading ends the scan. The result is the last verse before that heading, or the chapter's
     * last verse. It is "" when currentVerse is blank or absent.
     */
    public String getVerseAtEndOfSection(String currentVerse, Markers markers) {
        String sectionEnd = "";
        boolean foundCurrentVerse = false;
        if (StringUtils.isNotBlank(currentVerse)) {
            for (Element el : mElements) {
                // Elements with a blank marker are skipped entirely.
                if (StringUtils.isNotBlank(el.getMarker())) {
                    if (el.getMarker().equals("v") && StringUtils.isNotBlank(el.getIndex())) {
                        if (el.getIndex().equals(currentVerse)) {
                            foundCurrentVerse = true;
                        }
                        if (foundCurrentVerse) {
                            sectionEnd = el.getIndex();
                        }
                    }
                    if (StringUtils.isNotBlank(sectionEnd)) {
                        if (markers.isMarkerType(el.getMarker(), SfmMarkerType.SECTION_HEADING)) {
                            break;
                        }
                    }
                }
            }
        }
        return sectionEnd;
    }

    /**
     * Appends to elements the parts of this chapter that cover fromVerse to toVerse, tracking the
     * current verse from the most recent \v marker (0 before the first one). A toVerse of 0 or
     * less means the single verse fromVerse, and both at 0 or less copy the whole chapter. \c
     * markers are never copied.
     */
    public void addElementsForVerseRange(Elements elements, Markers markers, int fromVerse, int toVerse) {
        int verse = 0;
        int fVerse = fromVerse;
        int tVerse = (toVerse > 0 ? toVerse : fromVerse);
        boolean hasNoVerses = (fromVerse <= 0 && toVerse <= 0);
        Elements queuedElements = new Elements();
        for (Element el : getElements()) {
            if (hasNoVerses) {
                if (!el.getMarker().equals("c")) {
                    elements.add(el);
                }
            } else {

                // Handle verse markers (get the verse number on the marker)
                if (el.getMarker().equals("v")) {
                    String verseStr = el.getIndex();
                    // Parses the index's digits through StringUtils with 0 as the fallback, so an
                    // unparsable index resets the tracked verse to 0.
                    verse = StringUtils.parseToInt(StringUtils.nextDigits(verseStr, 0), 0);
                }

                // Handle elements with markers that aren't normally used in verse range excerpts
                Marker markerDef = markers.get(el.getMarker());
                EnumSet<SfmMarkerType> types = Marker.getMarkerTypes(markerDef);
                // Section headings and empty paragraph, poetry or list markers are held back
                // rather than copied. They are only emitted if the next non-queued element falls
                // in range, so a heading just before the range is kept and one just after it is
                // dropped. For example, with range 3-4, a heading before \v 3 is flushed when \v 3
                // arrives, while a heading after verse 4 is cleared by \v 5.
                if ((types.contains(SfmMarkerType.SECTION_HEADING) ||
                        !el.hasContent() && (
                                types.contains(SfmMarkerType.PARAGRAPH) ||
                                        types.contains(SfmMarkerType.POETRY) ||
                                        types.contains(SfmMarkerType.LIST)))) {
                    queuedElements.add(el);
                } else {

                    // Handle other elements that are outside the given verse range
                    if (verse < fVerse || verse > tVerse) {
                        // An out-of-range element discards anything queued before it.
                        queuedElements.clear();
                    } else {
                        if (!queuedElements.isEmpty()) {
                            elements.addAll(queuedElements);
                            queuedElements.clear();
                        }
                        if (!el.getMarker().equals("c")) {
                            elements.add(el);
                        }
                    }
                }
            }
        }
    }

    public boolean hasNumber() {
        boolean result = false;
        // Looks only at the first five elements for a \c marker; the chapter counts as numbered
        // only if that marker has a non-blank index.
        for (int i = 0; i < Math.min(5, mElements.size()); i++) {
            if (mElements.get(i).getMarker().equals("c")) {
                result = StringUtils.isNotBlank(mElements.get(i).getIndex());
                break;
            }
        }
        return result;
    }

    public Links getLinks() {
        return mLinks;
    }

    public boolean isIntroduction() {
        return mIsIntroduction;
    }

    public void setIntroduction(boolean introduction) {
        mIsIntroduction = introduction;
    }

    public String getImageFilename() {
        return mImageFilename;
    }

    public boolean hasImage() {
        return StringUtils.isNotBlank(mImageFilename);
    }

    /**
     * A non-blank filename makes the chapter non-empty, but clearing the filename never makes it
     * empty again.
     */
    public void setImageFilename(String filename) {
        mImageFilename = filename;
        if (StringUtils.isNotBlank(filename)) {
            mEmpty = false;
        }
    }

    public ImageMotion getImageMotion() {
        return mImageMotion;
    }

    public boolean hasImageMotion() {
        return (mImageMotion != null);
    }

    public void setImageMotion(ImageMotion imageMotion) {
        mImageMotion = imageMotion;
    }

    public String getContentHtml() {
        return mContentHtml;
    }

    public void setContentHtml(String html) {
        mContentHtml = html;
        // Blank HTML marks the chapter empty, and non-blank HTML marks it loaded; blank HTML
        // leaves mLoaded as it was.
        mEmpty = StringUtils.isBlank(html);
        if (!mEmpty) {
            mLoaded = true;
        }
    }

    public void setContentHtml(List<String> strs) {
        String html = getStringFromStringList(strs);
        setContentHtml(html);
    }

    /**
     * Each string is followed by a newline, including the last, so ["a","b"] gives "a\nb\n".
     */
    private String getStringFromStringList(List<String> strs) {
        StringBuilder sb = new StringBuilder();
        for (String s : strs) {
            sb.append(s);
            sb.append("\n");
        }
        return sb.toString();
    }

    public boolean hasContentHtml() {
        // Unlike setContentHtml, whitespace-only HTML counts as content here.
        return (mContentHtml != null && !mContentHtml.isEmpty());
    }

    public Annotations getAnnotations() {
        // Created on first access, so use hasAnnotations to test for annotations without
        // allocating.
        if (mAnnotations == null)
            mAnnotations = new Annotations();
        return mAnnotations;
    }

    public void setAnnotations(Annotations annotations) {
        mAnnotations = annotations;
    }

    public boolean hasAnnotations() {
        return (mAnnotations != null && !mAnnotations.isEmpty());
    }

    public boolean isAnnotationsReloadNeeded() {
        return mAnnotationsReloadNeeded;
    }

    public void setAnnotationsReloadNeeded(boolean value) {
        mAnnotationsReloadNeeded = value;
    }

    public Annotation addBookmark(SelectedTextItem item, String title, Date date){
        Annotation annotation = getAnnotations().addBookmark(item, title, date);
        // Each annotation change flushes the cached body HTML so the next render shows the new
        // marks.
        flushCachedHtml();
        return annotation;
    }

    public Annotations addHighlighting(SelectedTextItems items, int penIndex, Date date) {
        Annotations annotationsAdded = getAnnotations().addHighlighting(items, penIndex, date);
        flushCachedHtml();
        return annotationsAdded;
    }

    public Annotations removeHighlighting(SelectedTextItems items) {
        Annotations removedAnnotations = getAnnotations().removeHighlighting(items);
        flushCachedHtml();
        return removedAnnotations;
    }

    public Annotation addNote(Reference ref, SelectedTextItem item, String note, Date date) {
        Annotation annotation = getAnnotations().addNote(ref, item, note, date);
        flushCachedHtml();
        return annotation;
    }

    public List<ResourceItems> getResourceItemsList() {
        // Created on first access; hasResourceItems checks without creating it.
        if (mResourceItemsList == null)
            mResourceItemsList = new ArrayList<>();
        return mResourceItemsList;
    }

    public boolean hasResourceItems() {
        // True only if at least one contained list is non-empty.
        boolean result = false;
        if (mResourceItemsList != null) {
            for(ResourceItems resourceItems : mResourceItemsList) {
                if (!resourceItems.isEmpty()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
