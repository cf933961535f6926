/*
 * Builds Annotation objects from SAX events and adds each to the Annotations collection given
 * through setAnnotations. An annotations element records the book collection, book and chapter.
 * Each annotation element that starts after it gets a Reference built from those values, so the
 * parent must come before its children. The annotation being built is held in mCurrentAnnotation
 * from its start tag to its end tag, so nested text and title elements can fill it in.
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
	private String mBookCollectionId;
	private String mBookId;
	private int mChapterNumber;

	@Override
	protected void onStartElement(String tag, Attributes attributes) {

		if (tag.equals("annotation")) {
			String typeAttr = attributes.getValue("type");

            // An annotation element without a type attribute is skipped. mCurrentAnnotation then
            // keeps its earlier value, which is null once the previous annotation has closed.
            if (typeAttr != null) {
            	
				AnnotationType type = AnnotationType.fromString(typeAttr);
				mCurrentAnnotation = new Annotation(type);
				Reference reference = new Reference(mBookCollectionId, mBookId, mChapterNumber);
				mCurrentAnnotation.setReference(reference);
				mAnnotations.add(mCurrentAnnotation);
				
				String sectionAttr = attributes.getValue("section");
				// The section attribute is used both as the section id and as the verse range of
				// the reference.
				if (StringUtils.isNotBlank(sectionAttr)) {
					mCurrentAnnotation.setSectionId(sectionAttr);
					mCurrentAnnotation.getReference().setVerseRange(sectionAttr);
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				String dateAttr = attributes.getValue("date");
				if (StringUtils.isNotBlank(dateAttr)) {
					// A date that cannot be parsed leaves the modified date unset instead of
					// stopping the parse.
					try {
						Date modifiedDate = sdf.parse(dateAttr);
						if (modifiedDate != null) {
							mCurrentAnnotation.setDateModified(modifiedDate);
						}
					} catch (ParseException e) {}
				}

                // Only highlights read a color; the attribute is ignored for other types.
                switch (type) {
					case HIGHLIGHT: {
						String colorAttr = attributes.getValue("color");
						if (colorAttr != null) {
							mCurrentAnnotation.setColor(colorAttr);
						}
						break;
					}
				}
			}
		} else if (tag.equals("annotations")) {
			mBookCollectionId = attributes.getValue("bc");
			mBookId = attributes.getValue("book");
			mChapterNumber = StringUtils.getIntFromString(attributes.getValue("chapter"));
		}
		
	}

	@Override
	protected void onEndElement(String tag, String elementValue) {

		if (tag.equals("annotation")) {
			mCurrentAnnotation = null;
		} else if (tag.equals("text")) {
			if (mCurrentAnnotation != null) {
				String text = decodeText(elementValue);
				mCurrentAnnotation.setText(text);
			}
		} else if (tag.equals("title")) {
			if (mCurrentAnnotation != null) {
				String text = decodeText(elementValue);
				mCurrentAnnotation.setTitle(text);
			}
		}

	}

    /**
     * Converts text which may contain escaped characters into readable text.
     *
     * @param input The text to decode.
     * @return The decoded text.
     */
	private String decodeText(String input) {
		// The pattern matches a literal backslash followed by n, so the two characters \n in the
		// stored text become one real newline.
		String output = input.replaceAll("\\\\n", "\n");
		return output;
	}
	
	public void setAnnotations(Annotations annotations) {
		mAnnotations = annotations;
	}
}
