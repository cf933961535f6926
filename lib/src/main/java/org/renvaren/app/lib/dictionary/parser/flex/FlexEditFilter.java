/*
 * Streams a FieldWorks XML export through SAX so subclasses can rewrite chosen parts. The final
 * callbacks keep a path of every input element and ask the on* hooks whether to forward, drop or
 * replace each event. A SKIP answer silences the element and its whole subtree until its end tag.
 * The write* helpers call the parent filter directly, so elements they emit never enter the path
 * or reach the hooks.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.IOException;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/** Base support for targeted FieldWorks export edits. */
abstract class FlexEditFilter extends XMLFilterImpl {
	/**
	 * HANDLED means the hook already wrote its own start tag. Unlike SKIP, the element's content
	 * and end tag still go through the hooks.
	 */
	protected enum Start {
		PASS, SKIP, HANDLED
	}

	private final FlexElementPath mPath = new FlexElementPath();
	/**
	 * Zero when not skipping. Otherwise it is the skipped element's own path depth: a field
	 * starting under a depth-2 rt gets 3.
	 */
	private int mSkipDepth;

	FlexEditFilter(XMLReader parent) {
		super(parent);
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attrs)
		throws SAXException {
		if (mSkipDepth == 0) {
			Start start = onStartElement(qName, attrs);
			if (start == Start.PASS) {
				super.startElement(uri, localName, qName, attrs);
			} else if (start == Start.SKIP) {
				mSkipDepth = mPath.getDepth() + 1;
			}
		}
		// Pushed even while skipping, so the skipped element's end tag can be matched by depth.
		mPath.push(qName, attrs);
	}

	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {
		if (mSkipDepth == 0) {
			onCharacters(ch, start, length);
		}
	}

	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		if (mSkipDepth > 0) {
			// Pop comes after this check, so only the skipped element's own end matches. Nested
			// ends and that end tag itself are all swallowed.
			if (mPath.getDepth() == mSkipDepth) {
				mSkipDepth = 0;
				onSkippedElementEnd(qName);
			}
		} else if (onEndElement(qName)) {
			super.endElement(uri, localName, qName);
		}
		mPath.pop();
	}

	protected Start onStartElement(String qName, Attributes attrs) throws SAXException {
		return Start.PASS;
	}

	protected void onCharacters(char[] ch, int start, int length) throws SAXException {
		writeCharacters(ch, start, length);
	}

	protected boolean onEndElement(String qName) throws SAXException {
		return true;
	}

	protected void onSkippedElementEnd(String qName) throws SAXException {
	}

	/**
	 * Reports edits that matched nothing in the input, so it belongs after the whole document has
	 * passed.
	 */
	abstract void checkComplete() throws IOException;

	protected static SAXException fail(FlexEditException.Reason reason, String message) {
		return new SAXException(new FlexEditException(reason, message));
	}

	protected FlexElementPath getPath() {
		return mPath;
	}

	protected boolean isRootEnd() {
		return mPath.getDepth() == 1;
	}

	/**
	 * Before the push, the top of the path is the parent. So this is true when the starting
	 * element is a direct field of an rt object.
	 */
	protected boolean isStartingObjectField() {
		return "rt".equals(mPath.getName(0));
	}

	protected boolean isEndingObjectField() {
		return mPath.isObjectField(0);
	}

	/**
	 * During endElement the top is still the element that is ending, since pop comes last.
	 */
	protected boolean isEndingObject() {
		return "rt".equals(mPath.getName(0));
	}

	/**
	 * Bypasses the final override, so nothing written here is pushed on the path or shown to the
	 * hooks.
	 */
	protected void writeStart(String qName, Attributes attrs) throws SAXException {
		super.startElement("", qName, qName, attrs);
	}

	protected void writeStart(String qName) throws SAXException {
		writeStart(qName, new AttributesImpl());
	}

	protected void writeEnd(String qName) throws SAXException {
		super.endElement("", qName, qName);
	}

	protected void writeCharacters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
	}

	protected void writeText(String value) throws SAXException {
		char[] chars = value.toCharArray();
		super.characters(chars, 0, chars.length);
	}

	/**
	 * Leaves the rt open; the caller must close it with writeEnd("rt").
	 */
	protected void writeObjectStart(String className, String guid, String ownerGuid)
		throws SAXException {
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "class", "class", "CDATA", className);
		attrs.addAttribute("", "guid", "guid", "CDATA", guid);
		attrs.addAttribute("", "ownerguid", "ownerguid", "CDATA", ownerGuid);
		writeStart("rt", attrs);
	}

	protected void writeReference(String guid, String type) throws SAXException {
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "guid", "guid", "CDATA", guid);
		attrs.addAttribute("", "t", "t", "CDATA", type);
		writeStart("objsur", attrs);
		writeEnd("objsur");
	}

	protected void writeUnicodeAlternative(String writingSystem, String value) throws SAXException {
		writeStart("AUni", createWritingSystemAttributes(writingSystem));
		writeText(value);
		writeEnd("AUni");
	}

	protected void writeStringAlternative(String writingSystem, String value) throws SAXException {
		writeStart("AStr", createWritingSystemAttributes(writingSystem));
		writeRun(writingSystem, value);
		writeEnd("AStr");
	}

	protected void writeRun(String writingSystem, String value) throws SAXException {
		writeStart("Run", createWritingSystemAttributes(writingSystem));
		writeText(value);
		writeEnd("Run");
	}

	/**
	 * Each alternative becomes an AStr holding one Run in its writing system, with normalized
	 * text, in the map's iteration order.
	 */
	protected void writeStringField(String qName, Map<String, String> forms) throws SAXException {
		writeStart(qName);
		for (Map.Entry<String, String> form : forms.entrySet()) {
			writeStringAlternative(form.getKey(), FlexTextUpdate.normalize(form.getValue()));
		}
		writeEnd(qName);
	}

	protected static AttributesImpl createWritingSystemAttributes(String writingSystem) {
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "ws", "ws", "CDATA", writingSystem);
		return attrs;
	}

	protected static Attributes withGuid(Attributes attrs, String guid) {
		AttributesImpl result = new AttributesImpl(attrs);
		int guidIn = result.getIndex("guid");
		if (guidIn >= 0) {
			result.setValue(guidIn, guid);
		} else {
			result.addAttribute("", "guid", "guid", "CDATA", guid);
		}
		return result;
	}
}
