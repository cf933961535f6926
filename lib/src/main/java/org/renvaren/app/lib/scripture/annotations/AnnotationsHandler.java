/*
 * SAX callbacks that fill a caller-supplied Annotations list from annotation XML. The root
 * annotations element sets the collection, book and chapter shared by every annotation read after
 * it. Each annotation element adds an entry at once, with its section, date and highlight color.
 * The text and title end events then fill in the entry that is still open. setAnnotations must be
 * called before parsing, since entries are added straight to that list.
 */
package org.renvaren.app.lib.scripture.annotations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.scripture.library.Reference;
import org.xml.sax.Attributes;

public class AnnotationsHandler extends XmlHandler {

    private Annotations mAnnotations;
    private Annotation mCurrentAnnotation;
    /**
     * These three fields persist across elements; an annotation read before the root element sees
     * null ids and chapter 0.
     */
    private String mBookCollectionId;
    private String mBookId;
    private int mChapterNumber;

    protected void onStartElement(String tag, Attributes attributes) {
        if (tag.equals("annotation")) {
            String typeAttr = attributes.getValue("type");
            // An annotation with no type attribute is skipped entirely, and since
            // mCurrentAnnotation stays null, its text and title are ignored too.
            if (typeAttr != null) {
                AnnotationType type = AnnotationType.fromString(typeAttr);
                mCurrentAnnotation = new Annotation(type);

                Reference ref = new Reference(mBookCollectionId, mBookId, mChapterNumber);
                mCurrentAnnotation.setReference(ref);

                mAnnotations.add(mCurrentAnnotation);

                String sectionAttr = attributes.getValue("section");
                if (StringUtils.isNotBlank(sectionAttr)) {
                    mCurrentAnnotation.setSectionId(sectionAttr);
                    // The section value is also parsed as the reference's verse range, on top of
                    // the collection, book and chapter set above.
                    mCurrentAnnotation.getReference().setVerseRange(sectionAttr);
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String dateAttr = attributes.getValue("date");
                if (StringUtils.isNotBlank(dateAttr)) {
                    try {
                        // The date must match "yyyy-MM-dd HH:mm:ss" under US locale rules; if
                        // parsing fails, the annotation has no modified date.
                        Date modifiedDate = sdf.parse(dateAttr);
                        if (modifiedDate != null) {
                            mCurrentAnnotation.setDateModified(modifiedDate);
                        }
                    } catch (ParseException e) {
                        // an unparsable date is ignored
                    }
                }

                // additional annotation data based on type
                switch (type) {
                    case HIGHLIGHT:
                        String colorAttr = attributes.getValue("color");
                        if (colorAttr != null) {
                            mCurrentAnnotation.setColor(colorAttr);
                        }
                        break;
                }
            }
        } else if (tag.equals("annotations")) {
            // get the book collection id, book id, and chapter number from the <annotations> root tag
            mBookCollectionId = attributes.getValue("bc");
            mBookId = attributes.getValue("book");
            mChapterNumber = StringUtils.getIntFromString(attributes.getValue("chapter"));
        }
    }

    protected void onEndElement(String tag, String elementValue) {
        String currentTag = tag;
        if (currentTag.equals("annotation")) {
            // Clearing the current annotation here keeps text or title elements outside an
            // annotation from changing the one before.
            mCurrentAnnotation = null;
        } else if (currentTag.equals("text")) {
            if (mCurrentAnnotation != null) {
                String text = decodeText(elementValue);
                mCurrentAnnotation.setText(text);
            }
        } else if (currentTag.equals("title")) {
            if (mCurrentAnnotation != null) {
                String text = decodeText(elementValue);
                mCurrentAnnotation.setTitle(text);
            }
        }
    }

    private String decodeText(String input) {
        // Turns each two-character backslash-n sequence into a real newline, so "a\nb" as stored
        // becomes two lines.
        return input.replaceAll("\\\\n", "\n");
    }

    public void setAnnotations(Annotations annotations) {
        mAnnotations = annotations;
    }
}
