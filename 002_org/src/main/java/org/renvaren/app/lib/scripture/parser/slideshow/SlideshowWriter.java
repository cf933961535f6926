/*
 * Serializes a Slideshow into slideshow XML line by line, using the element and attribute names
 * that SlideshowHandler reads back. write emits the header, one title element per title
 * translation, one slide element per slide with optional audio, image, narration, motion, timing
 * and transition children, and then the closing tag; getXmlString returns the text afterwards.
 * Each optional child or attribute is written only when the slide reports it as set, so unset
 * values are absent rather than empty. File paths get forward slashes, and title text is escaped
 * for XML.
 */
package org.renvaren.app.lib.scripture.parser.slideshow;

import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.writer.XmlWriter;
import org.renvaren.app.lib.scripture.library.Reference;

public class SlideshowWriter extends XmlWriter {

    /**
     * Fixed at construction; write reads it again on each call, so edits made to the slideshow
     * show up in the next write.
     */
    private final Slideshow mSlideshow;

    public SlideshowWriter(Slideshow slideshow) {
        mSlideshow = slideshow;
    }

    public void write() {
        clear();
        // set header items
        addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        addLine("<slideshow>");

        // Output order follows the call order here: all titles come before any slide.
        addTitles();

        addSlides();

        // add closing tag
        addLine("</slideshow>");
    }

    private String simplifyPath(String path) {
        // Only the separator changes, e.g. images\a.jpg becomes images/a.jpg; the rest of the path
        // is kept as given.
        return path.replace('\\', '/');
    }

    private void addSlides() {
        // each slide...
        for (Slide slide : mSlideshow.getSlides()) {
            addLine("  <slide>");

            // audio section
            if (slide.hasClipAudioFilename() || slide.hasBackgroundAudioFilename()) {
                // The audio element is opened when either file is set, and it carries a background
                // attribute only when the action differs from Slide.NONE.
                if (slide.getBackgroundAudioAction().equals(Slide.NONE)) {
                    addLine("    <audio>");
                } else {
                    addLine("    <audio background=\""
                            + slide.getBackgroundAudioAction() + "\">");
                }

                if (slide.hasClipAudioFilename()) {
                    addLine("      <filename>"
                            + simplifyPath(slide.getClipAudioFilename()) + "</filename>");
                }

                if (slide.hasBackgroundAudioFilename()) {
                    StringBuilder backgroundAudioLine = new StringBuilder();
                    backgroundAudioLine.append("      <background-filename");
                    // Volume goes on the start tag because SlideshowHandler reads it when the
                    // element opens and reads the file name when it closes.
                    if (slide.hasBackgroundVolume()) {
                        backgroundAudioLine.append(" volume=\"")
                                .append(slide.getBackgroundVolume()).append("\"");
                    }
                    backgroundAudioLine.append(">").append(
                            simplifyPath(slide.getBackgroundAudioFilename()))
                            .append("</background-filename>");
                    addLine(backgroundAudioLine.toString());
                }

                addLine("    </audio>");
            }

            // image section
            Translations images = slide.getImage();
            // A single image is written without a lang attribute whatever its language, so
            // SlideshowHandler files it under Translations.DEFAULT when it is read back; with
            // several, each image is written in list order.
            if (images.size() == 1) {
                Translation image = images.get(0);
                addLine("    <image>" + simplifyPath(image.getText()) + "</image>");
            } else if (images.size() > 1) {
                for (Translation image : images) {
                    // Default-language images omit lang, which matches the handler, since it maps
                    // a blank lang to Translations.DEFAULT.
                    if (image.getLanguage() == Translations.DEFAULT) {
                        addLine("    <image>" + simplifyPath(image.getText()) + "</image>");
                    } else {
                        addLine("    <image lang=\"" + image.getLanguage() + "\">"
                                + simplifyPath(image.getText()) + "</image>");
                    }
                }
            }

            // narration section
            Reference refStart = slide.getRefStart();
            Reference refEnd = slide.getRefEnd();

            // Either reference alone is enough to write the element; e.g. a start alone gives
            // <narration start="..."/> with no end attribute.
            if (refStart != null || refEnd != null) {
                String narrationLine = "    <narration";
                if (refStart != null) {
                    narrationLine = narrationLine + " start=\""
                            + refStart.getUsfmReferenceString() + "\"";
                }
                if (refEnd != null) {
                    narrationLine = narrationLine + " end=\"" + refEnd.getUsfmReferenceString()
                            + "\"";
                }
                narrationLine = narrationLine + "/>";
                addLine(narrationLine);
            }

            // optional sections
            if (slide.hasMotion()) {
                // Both rectangles are written with getAsString, the text that SlideshowHandler
                // passes to the ImageRect constructor.
                addLine("    <motion start=\"" + slide.getMotionStart().getAsString()
                        + "\" end=\"" + slide.getMotionEnd().getAsString() + "\"/>");
            }

            // Start, end and duration are each written when set, as the slideshow parser reads
            // them.
            if (slide.hasDuration() || slide.hasTimingStart() || slide.hasTimingEnd()) {
                // Attributes follow a fixed order of start, end, duration; e.g. start 2 and
                // duration 5 with no end give <timing start="2" duration="5"/>.
                StringBuilder timingLine = new StringBuilder();
                timingLine.append("    <timing");
                if (slide.hasTimingStart()) {
                    timingLine.append(" start=\"").append(slide.getTimingStart()).append("\"");
                }
                if (slide.hasTimingEnd()) {
                    timingLine.append(" end=\"").append(slide.getTimingEnd()).append("\"");
                }
                if (slide.hasDuration()) {
                    timingLine.append(" duration=\"").append(slide.getDuration()).append("\"");
                }
                timingLine.append("/>");
                addLine(timingLine.toString());
            }

            if (slide.hasTransition()) {
                // Type and duration are always written together; the handler applies each one only
                // when it is non-blank.
                addLine("    <transition type=\"" + slide.getTransitionType() + "\" duration=\""
                        + slide.getTransitionDuration() + "\"/>");
            }

            addLine("  </slide>");
        }
    }

    /**
     * Each title becomes its own element carrying lang with escaped text; a slideshow with no
     * titles writes no title element.
     */
    private void addTitles() {
        // title section
        Translations titles = mSlideshow.getTitle();

        // each title...
        for (Translation title : titles) {
            // add title line
            addLine("  <title lang=\"" + title.getLanguage() + "\">" + escapeText(title.getText())
                    + "</title>");
        }
    }

    private static String escapeText(String text) {
        // & is replaced first so that the ampersands of the entities added after it are not
        // escaped again; e.g. "a<b & c" becomes "a&lt;b &amp; c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public String getXmlString() {
        // Meaningful only after write has filled the lines.
        return getXmlAsString();
    }
}
