/*
 * Serializes a Contents model into an XML string by appending indented lines through the inherited
 * XmlWriter helpers. getContentsXml drives the pass: the optional title, the top-level features,
 * every contents item under contents-items, then every screen under contents-screens. writeItem
 * recurses into sub-items, while writeScreen refers to items only by id, so each item's full body
 * appears once, in the item tree. writeFeatures is shared by the contents, screen and item levels.
 */
package org.renvaren.app.lib.scripture.contents;

import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.XmlWriter;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.LayoutItem;
import org.renvaren.app.lib.scripture.config.LayoutItemType;

public class ContentsWriter extends XmlWriter {

	// *******************************************************************************************
	// ---------- Public Constructors ----------
	// *******************************************************************************************

	public ContentsWriter(Contents contents) {
		mContents = contents;
	}

	// *******************************************************************************************
	// ---------- Public Methods ----------
	// *******************************************************************************************

	public String getContentsXml() {
		// Decides whether a separator is needed, so a blank line goes between entries but not
		// before the first; three items give two blank lines. It is reset before the screen loop
		// for the same purpose.
		boolean isFirst = true;

		// Called before any line is added, so that each call begins a new document in the
		// inherited buffer.
		clear();

		addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		addLine("<contents>");

		// The top-level title block and its trailing blank line appear only when a title exists;
		// screens and items write their titles without such a check.
		if (mContents.hasTitle()) {
			for (Translation tr : mContents.getTitle()) {
				addLine(1, "<title lang=\"" + tr.getLanguage() + "\">" +
						encodeForXml(tr.getText()) + "</title>");
			}
			addLine("");
		}

		writeFeatures(1, mContents.getFeatures());

		addLine("");
		addLine(1, "<contents-items>");

		for (ContentsItem item : mContents.getItems()) {
			if (isFirst == false) {
				addLine("");
			}
			else {
				isFirst = false;
			}
			writeItem(2, item);
		}

		addLine(1, "</contents-items>");
		addLine("");

		isFirst = true;
		addLine(1, "<contents-screens>");

		for (ContentsScreen screen : mContents.getScreens()) {
			if (isFirst == false) {
				addLine("");
			}
			else {
				isFirst = false;
			}
			writeScreen(screen);
		}

		addLine(1, "</contents-screens>");

		addLine("</contents>");

		return getXmlAsString();
	}

	// *******************************************************************************************
	// ---------- Private Methods ----------
	// *******************************************************************************************

	private void writeScreen(ContentsScreen screen) {
		// Screen items are written as id references only; their titles, links and layouts are in
		// the matching contents-item in the item tree.
		addLine(2, "<contents-screen id=\"" + screen.getId() + "\">");

		for (Translation tr : screen.getTitle()) {
			addLine(3, "<title lang=\"" + tr.getLanguage() + "\">" +
					encodeForXml(tr.getText()) + "</title>");
		}

		writeFeatures(3, screen.getFeatures());

		addLine(3, "<items>");

		for (ContentsItem item : screen.getItems()) {
			addLine(4, "<item id=\"" + item.getId() + "\" />");
		}

		addLine(3, "</items>");

		addLine(2, "</contents-screen>");
	}

	private void writeItem(int indentLevel, ContentsItem item) {
		// The type attribute is left out for DEFAULT items, so a missing attribute stands for the
		// default type.
		String itemTypeAttr = (item.getItemType() != ContentsItemType.DEFAULT ?
				" type=\"" + item.getItemType().getText() + "\"" : "");

		addLine(indentLevel, "<contents-item id=\"" + item.getId() + "\"" + itemTypeAttr + ">");

		for (Translation tr : item.getTitle()) {
			addLine(indentLevel + 1, "<title lang=\"" + tr.getLanguage() + "\">" +
					encodeForXml(tr.getText()) + "</title>");
		}

		for (Translation tr : item.getSubtitle()) {
			// Subtitles with blank text are skipped rather than written as empty elements.
			if (StringUtils.isNotBlank(tr.getText())) {
				addLine(indentLevel + 2, "<subtitle lang=\"" + tr.getLanguage() + "\">" +
					encodeForXml(tr.getText()) + "</subtitle>");
			}
		}

		if (item.hasAudio()) {
			for (Translation tr : item.getAudio()) {
				addLine(indentLevel + 1, "<audio lang=\"" + tr.getLanguage() + "\">" +
					encodeForXml(tr.getText()) + "</audio>");
			}
		}

		if (StringUtils.isNotBlank(item.getImageFilename())) {
			addLine(indentLevel + 1, "<image-filename>" + encodeForXml(item.getImageFilename()) +
				"</image-filename>");
		}

		// Headings get no link element; for other items the type is always written, while location
		// and target are added only when present.
		if (item.isHeading() == false) {
			String typeAttr = " type=\"" + item.getLinkType().getText() + "\"";
			String locAttr = (item.hasLinkLocation() ?
					" location=\"" + item.getLinkLocation().getText() + "\"" : "");
			String targetAttr = (item.hasLinkTarget() ?
					" target=\"" + encodeForXml(item.getLinkTarget()) + "\"" : "");

			addLine(indentLevel + 1, "<link" + typeAttr + locAttr + targetAttr + " />");
		}

		if (item.hasTargetLayout()) {
			LayoutConfig layoutConfig = item.getTargetLayout();
			addLine(indentLevel + 1, "<layout mode=\"" + layoutConfig.getLayoutMode().getText() +
				"\">");

			for (LayoutItem layoutItem : layoutConfig.getItems()) {
				// A MAIN layout item omits its type attribute, the same way DEFAULT item types are
				// omitted.
				String typeStr = (layoutItem.getType() == LayoutItemType.MAIN ? "" :
					" type=\"" + layoutItem.getType().getText() + "\"");

				addLine(indentLevel + 2, "<layout-collection id=\"" +
					layoutItem.getBookCollectionId() + "\"" + typeStr + "/>");
			}

			addLine(indentLevel + 1, "</layout>");
		}

		if (item.hasFeatures()) {
			writeFeatures(indentLevel + 1, item.getFeatures());
		}

		// Sub-items recurse two levels deeper, one level for the nested contents-items wrapper and
		// one for the items inside it.
		if (item.hasSubItems()) {
			addLine(indentLevel + 1, "<contents-items>");

			for (ContentsItem subItem : item.getSubItems()) {
				writeItem(indentLevel + 2, subItem);
			}

			addLine(indentLevel + 1, "</contents-items>");
		}

		addLine(indentLevel, "</contents-item>");
	}

	protected void writeFeatures(int indentLevel, Features features) {
		// Null or empty features write nothing, not even the blank line, so callers may pass
		// features unchecked.
		if (features != null && features.isEmpty() == false) {
			addBlankLine();
			addLine(indentLevel, "<features>");

			for (Feature feature : features) {
				// Only the value goes through encodeForXml; the name is inserted as it is.
				String value = encodeForXml(feature.getValue());

				addLine(indentLevel + 1, "<feature name=\"" + feature.getName() + "\" value=\"" +
					value + "\"/>");
			}

			addLine(indentLevel, "</features>");
		}
	}

	// *******************************************************************************************
	// ---------- Member Variables ----------
	// *******************************************************************************************

	private final Contents mContents;

}
