/*
 * Holds one annotation: its kind, text, title, color, modification date, scripture reference,
 * section ID, ID and deleted flag. toMap writes the type in its short form and leaves out blank or
 * absent fields; the date goes in the fixed DATE_FORMAT pattern and the reference as a USFM
 * string. fromMap reads the same keys back and changes only the fields whose key is present. Each
 * date parse or format call uses a new formatter.
 */
package org.renvaren.app.lib.scripture.annotations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Reference;

public class Annotation {
	private AnnotationType mType;
    private String mTitle;
    private String mText;
	private String mColor;
	private Date mDateModified;
	private Reference mReference;
	private String mSectionId;
	private String mId;
	/**
	 * The deleted flag defaults to false, and toMap writes it only when true, so a map without the
	 * key reads back as not deleted.
	 */
	private boolean mDeleted = false;

	private static final String KEY_TYPE = "type";
	private static final String KEY_TEXT = "text";
	private static final String KEY_TITLE = "title";
	private static final String KEY_COLOR = "color";
	private static final String KEY_DATE = "date";
	private static final String KEY_REFERENCE = "ref";
	private static final String KEY_SECTION = "section";
	private static final String KEY_DELETED = "deleted";

	/**
	 * Starts as NONE so a new annotation has a type before any setter runs.
	 */
	public Annotation() {
		mType = AnnotationType.NONE;
	}

	public Annotation(AnnotationType type) {
		mType = type;
	}

	/**
	 * The color is kept as a string; AnnotationCompare sorts by the number that getColorAsInt
	 * parses from it.
	 */
	public Annotation(AnnotationType type, final String color) {
		mType = type;
		mColor = color;
	}

	public String getId() {
		return mId;
	}

	public boolean hasId() {
		return StringUtils.isNotBlank(mId);
	}

	public void setId(String id) {
		mId = id;
	}

	public AnnotationType getType() {
		return mType;
	}
	public void setType(AnnotationType type) { mType = type; }

	public String getText() {
		return mText;
	}

	public boolean hasText() {
		return StringUtils.isNotBlank(mText);
	}

	public void setText(String text) {
		mText = text;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean hasTitle() {
		return StringUtils.isNotBlank(mTitle);
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getColor() {
		return mColor;
	}

	public int getColorAsInt() {
		return StringUtils.getIntFromString(mColor);
	}

	public void setColor(String color) {
		mColor = color;
	}

	public boolean hasColor() {
		return StringUtils.isNotBlank(mColor);
	}

	public String getSectionId() {
		return mSectionId;
	}

	public void setSectionId(String id) {
		mSectionId = id;
	}

	public boolean hasSectionId() {
		return StringUtils.isNotBlank(mSectionId);
	}

	public Date getDateModified() {
		return mDateModified;
	}
	public boolean hasDateModified() {
		return mDateModified != null;
	}
	public void setDateModified(Date date) {
		mDateModified = date;
	}
	/**
	 * A blank or unparseable string keeps the current date rather than clearing it.
	 */
	public void setDateModified(String dateStr) {
		final Date modifiedDate = Annotation.dateFromString(dateStr);
		if (modifiedDate != null) {
			setDateModified(modifiedDate);
		}
	}
	/**
	 * Returns null for blank input or text that does not fit DATE_FORMAT; the parse error is
	 * swallowed.
	 */
	public static Date dateFromString(String dateStr) {
		Date date = null;
		if (StringUtils.isNotBlank(dateStr)) {
			try {
				date = getDateFormat().parse(dateStr);
			} catch (ParseException ex) {
				// ignore
			}
		}
		return date;
	}

	public Reference getReference() {
		return mReference;
	}
	public void setReference(Reference ref) {
		mReference = ref;
	}

	public boolean hasReference() {
		return mReference != null;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> result = new HashMap<String, Object>();
		// The type key is always written, in short form, e.g. HIGHLIGHT becomes "H".
		result.put(KEY_TYPE, mType.getShortText());
		if (hasText()) {
			result.put(KEY_TEXT, mText);
		}
		if (hasTitle()) {
			result.put(KEY_TITLE, mTitle);
		}
		if (hasDateModified()) {
			// Calls getDateAsString only when a date exists, because that method formats the date
			// without checking for one.
			result.put(KEY_DATE, getDateAsString());
		}
		if (hasColor()) {
			result.put(KEY_COLOR, getColor());
		}
		if (hasReference()) {
			result.put(KEY_REFERENCE, getReference().getUsfmReferenceString());
		}
		if (hasSectionId()) {
			result.put(KEY_SECTION, getSectionId());
		}
		if (isDeleted()) {
			// Written as a Boolean object; getBooleanFromMap accepts either a Boolean or a string
			// on the way back.
			result.put(KEY_DELETED, isDeleted());
		}

		return result;
	}

	public void fromMap(Map<String, Object> map) {
		if (map.containsKey(KEY_TYPE)) {
			// fromString accepts the long or short form; text that matches neither sets the type
			// to null.
			setType(AnnotationType.fromString(getStringFromMap(map, KEY_TYPE)));
		}
		if (map.containsKey(KEY_TITLE)) {
			setTitle(getStringFromMap(map, KEY_TITLE));
		}
		if (map.containsKey(KEY_TEXT)) {
			setText(getStringFromMap(map, KEY_TEXT));
		}
		if (map.containsKey(KEY_COLOR)) {
			setColor(getStringFromMap(map, KEY_COLOR));
		}
		if (map.containsKey(KEY_SECTION)) {
			setSectionId(getStringFromMap(map, KEY_SECTION));
		}
		if (map.containsKey(KEY_DATE)) {
			// Goes through the string overload, so an unparseable value leaves any earlier date in
			// place.
			setDateModified(getStringFromMap(map, KEY_DATE));
		}
		if (map.containsKey(KEY_REFERENCE)) {
			String ref = getStringFromMap(map, KEY_REFERENCE);
			// A blank reference string is skipped, so the existing reference stays.
			if (StringUtils.isNotBlank(ref)) {
				mReference = new Reference(ref);
			}
		}
		if (map.containsKey(KEY_DELETED)) {
			setDeleted(getBooleanFromMap(map, KEY_DELETED, false));
		}
	}

	private boolean getBooleanFromMap(Map<String, Object> map, String key, boolean defaultValue) {
		boolean result;
		Object obj = map.get(key);
		// A Boolean, as written by toMap, is used directly. Anything else reaches the string
		// parser as its string value, or as an empty string if it is not a String, falling back to
		// defaultValue as that helper decides.
		if (obj instanceof Boolean) {
			result = (boolean)obj;
		} else {
			String str = getStringFromMap(map, key);
			result = StringUtils.getBooleanFromString(str, defaultValue);
		}
		return result;
	}

	/**
	 * Returns an empty string, never null, when the key is missing or its value is not a String.
	 * So fromMap sets a title or text stored as a non-string value to "".
	 */
	public static String getStringFromMap(Map<String, Object> map, String key) {
		String str = "";
		final Object obj = map.get(key);
		if (obj instanceof String) {
			str = (String)obj;
		}
		return str;
	}

	public String getDateAsString() {
		// Requires a date to be set; callers check hasDateModified first.
		return getDateFormat().format(getDateModified());
	}
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static SimpleDateFormat getDateFormat() {
		// Each call creates a new formatter, so callers share no formatter state. Locale.US keeps
		// the output independent of the device locale.
		return new SimpleDateFormat(DATE_FORMAT, Locale.US);
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public void setDeleted(boolean value) {
		mDeleted = value;
	}
}
