/*
 * Serializes a Slideshow to XML text. write() calls clear(), then emits the declaration and a
 * slideshow root, one title element per title, and one slide element per slide in list order. Each
 * slide gets only the child elements whose values are set. getXmlString returns the text from the
 * last write, so write must run first.
 */
package org.renvaren.app.lib.scripture.parser.slideshow;

import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.writer.XmlWriter;
import org.renvaren.app.lib.scripture.library.Reference;

public class SlideshowWriter extends XmlWriter {

    private final Slideshow mSlideshow;

    public SlideshowWriter(Slideshow slideshow) {
        mSlideshow = slideshow;
    }

    public void write() {
        clear();
        addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        addLine("<slideshow>");
        addTitles();
        addSlides();
        addLine("</slideshow>");
    }

    /**
     * Turns backslash separators into forward slashes, so images\a.jpg becomes images/a.jpg. All
     * other characters are kept.
     */
    private String simplifyPath(String path) {
        return path.replace('\\', '/');
    }

    private void addSlides() {
        for (Slide slide : mSlideshow.getSlides()) {
            addLine("  <slide>");

            // An audio element appears only when a clip or a background file is set. Its
            // background attribute is left out when the action equals Slide.NONE.
            if (slide.hasClipAudioFilename() || slide.hasBackgroundAudioFilename()) {
                if (slide.getBackgroundAudioAction().equals(Slide.NONE)) {
                    addLine("    <audio>");
                } else {
                    addLine("    <audio background=\"" + slide.getBackgroundAudioAction() + "\">");
                }
                if (slide.hasClipAudioFilename()) {
                    addLine("      <filename>" + simplifyPath(slide.getClipAudioFilename()) + "</filename>");
                }
                if (slide.hasBackgroundAudioFilename()) {
                    // The volume attribute is added only when a volume is set; for example, volume
                    // 50 gives <background-filename volume="50">path</background-filename>.
                    StringBuilder backgroundAudioLine = new StringBuilder("      <background-filename");
                    if (slide.hasBackgroundVolume()) {
                        backgroundAudioLine.append(" volume=\"")
                                           .append(slide.getBackgroundVolume())
                                           .append("\"");
                    }
                    backgroundAudioLine.append(">")
                                       .append(simplifyPath(slide.getBackgroundAudioFilename()))
                                       .append("</background-filename>");
                    addLine(backgroundAudioLine.toString());
                }
                addLine("    </audio>");
            }

            Translations images = slide.getImage();
            // A single image is written without lang, whatever its language. With several, only
            // images whose language is not DEFAULT carry a lang attribute. An empty list writes no
            // image.
            if (images.size() == 1) {
                Translation image = images.get(0);
                addLine("    <image>" + simplifyPath(image.getText()) + "</image>");
            } else if (images.size() > 1) {
                for (Translation image : images) {
                    if (image.getLanguage() == Translations.DEFAULT) {
                        addLine("    <image>" + simplifyPath(image.getText()) + "</image>");
                    } else {
                        addLine("    <image lang=\"" + image.getLanguage() + "\">" + simplifyPath(image.getText()) + "</image>");
                    }
                }
            }

            Reference refStart = slide.getRefStart();
            Reference refEnd = slide.getRefEnd();
            // Either reference alone is enough. Each one present is written as a USFM reference
            // string in its own attribute.
            if (refStart != null || refEnd != null) {
                String narrationLine = "    <narration";
                if (refStart != null) {
                    narrationLine += " start=\"" + refStart.getUsfmReferenceString() + "\"";
                }
                if (refEnd != null) {
                    narrationLine += " end=\"" + refEnd.getUsfmReferenceString() + "\"";
                }
                narrationLine += "/>";
                addLine(narrationLine);
            }

            // Written only when hasMotion is true, and then always with both a start and an end
            // value.
            if (slide.hasMotion()) {
                addLine("    <motion start=\"" + slide.getMotionStart().getAsString() + "\" end=\"" + slide.getMotionEnd().getAsString() + "\"/>");
            }

            // Start, end and duration are each written when set, as the slideshow parser reads
            // them.
            if (slide.hasDuration() || slide.hasTimingStart() || slide.hasTimingEnd()) {
                StringBuilder timingLine = new StringBuilder("    <timing");
                if (slide.hasTimingStart()) {
                    timingLine.append(" start=\"")
                              .append(slide.getTimingStart())
                              .append("\"");
                }
                if (slide.hasTimingEnd()) {
                    timingLine.append(" end=\"")
                              .append(slide.getTimingEnd())
                              .append("\"");
                }
                if (slide.hasDuration()) {
                    timingLine.append(" duration=\"")
                              .append(slide.getDuration())
                              .append("\"");
                }
                timingLine.append("/>");
                addLine(timingLine.toString());
            }

            // Type and duration are always written together.
            if (slide.hasTransition()) {
                addLine("    <transition type=\"" + slide.getTransitionType() + "\" duration=\"" + slide.getTransitionDuration() + "\"/>");
            }

            addLine("  </slide>");
        }
    }

    private void addTitles() {
        Translations titles = mSlideshow.getTitle();
        // Titles always carry a lang attribute, and the title text is encoded for XML.
        for (Translation title : titles) {
            addLine("  <title lang=\"" + title.getLanguage() + "\">" + encodeForXml(title.getText()) + "</title>");
        }
    }

    /**
     * Returns the XML that the base writer holds, which reflects the last write call.
     */
    public String getXmlString() {
        return getXmlAsString();
    }

}
