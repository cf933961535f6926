/*
 * Builds a Contents object from XML as the parser reports element starts and ends, so setContents
 * must be called before parsing begins. Cursor fields track the position in the document: the item
 * list being filled (top-level or an item's sub-items), the current item, the item that owns a
 * sub-item list, the current screen, and the language of the last title, subtitle or audio start
 * tag. Start tags create items and screens and read attributes. End tags attach element text to
 * the innermost open item, screen or the contents itself, and reset the cursors. At document end a
 * contents-level show-references feature is pushed down to the items that link to references.
 */
package org.renvaren.app.lib.scripture.contents;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.writer.LayoutMode;
import org.xml.sax.Attributes;

public class ContentsHandler extends XmlHandler {
	private Contents mContents;
	private ContentsItems mCurrentItems;
	private ContentsItem mCurrentItem;
	private ContentsScreen mCurrentScreen;
	private String mCurrentLang;
	private ContentsItem mParentItem;

	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		// Items are created only while mCurrentItems is set, which is inside a contents-items
		// element, and only when they carry an id.
		if (tag.equals("contents-item") && mCurrentItems != null) {
			String id = attributes.getValue("id");
			if (id != null ) {
				mCurrentItem = mCurrentItems.add(id);

				String heading = attributes.getValue("heading");
				if (heading != null) {
					boolean isHeading = StringUtils.getBooleanFromString(heading, false);
					if (isHeading) {
						mCurrentItem.setItemType(ContentsItemType.HEADING);
					}
				}

				// Read after the heading flag, so a recognised type attribute overrides
				// heading=true.
				String type = attributes.getValue("type");
				if (type != null) {
					ContentsItemType itemType = ContentsItemType.fromString(type);
					if (itemType != null) {
						mCurrentItem.setItemType(itemType);
					}
				}
			}
		}
		else if (tag.equals("contents-items")) {
			// A list directly under contents is the top-level list. A list inside a contents-item
			// becomes that item's sub-item list, and the item is kept in mParentItem so it can be
			// restored when the list ends.
			if (getParentTag().equals("contents")) {
				mParentItem = null;
				mCurrentItems = mContents.getItems();
			} else if (mCurrentItem != null) {
				mParentItem = mCurrentItem;
				mCurrentItems = mCurrentItem.getSubItems();
			}
		}
		else if (tag.equals("contents-screen")) {
			String id = attributes.getValue("id");
			if (id != null) {
				mCurrentScreen = mContents.getScreens().add(id);
			}
		}
		else if (tag.equals("title")){
			// Only the language is recorded at the start tag; the text is attached in
			// onEndElement, once the element value is complete.
			mCurrentLang = attributes.getValue("lang");
		}
		else if (tag.equals("subtitle")){
			mCurrentLang = attributes.getValue("lang");
		}
		else if (tag.equals("audio")){
			mCurrentLang = attributes.getValue("lang");
		}
		else if (tag.equals("item") && mCurrentScreen != null) {
			String id = attributes.getValue("id");
			if (id != null) {
				// Screen items are looked up among items already parsed, so contents-items must
				// come before the screens that reference them. Ids that are not found are skipped.
				ContentsItem item = mContents.getItemFromId(id);
				if (item != null) {
					mCurrentScreen.getItems().add(item);
				}
			}
		}
		else if (tag.equals("link")) {
			if (mCurrentItem != null) {
				String linkType = attributes.getValue("type");
				String target = attributes.getValue("target");
				String location = attributes.getValue("location");
				// Each attribute is applied only if present, so the item's other link settings
				// keep their earlier values.
				if (linkType != null) {
					mCurrentItem.setLinkType(LinkType.fromString(linkType));
				}
				if (target != null) {
					mCurrentItem.setLinkTarget(target);
				}
				if (location != null) {
					mCurrentItem.setLinkLocation(LinkLocation.fromString(location));
				}
			}
		}
		else if (tag.equals("layout")) {
			if (mCurrentItem != null) {
				String mode = attributes.getValue("mode");
				LayoutMode layoutMode = LayoutMode.fromString(mode);
				// Only a recognised mode creates a new LayoutConfig, and it replaces any earlier
				// target layout.
				if (layoutMode != null) {
					LayoutConfig lc = new LayoutConfig(layoutMode);
					mCurrentItem.setTargetLayout(lc);
				}
			}
		}
		else if (tag.equals("layout-collection")) {
			if (mCurrentItem != null) {
				String bcId = attributes.getValue("id");
				// Needs a target layout already set by a preceding layout element; otherwise the
				// collection id is dropped.
				if (StringUtils.isNotBlank(bcId) && mCurrentItem.hasTargetLayout()) {
					mCurrentItem.getTargetLayout().getItems().add(bcId);
				}
			}
		}
		else if (tag.equals("feature")) {
			String name = attributes.getValue("name");
			String value = attributes.getValue("value");
			if (name != null && value != null) {
				// A feature goes to the innermost open context: the current item, else the current
				// screen, else the contents.
				if (mCurrentItem != null) {
					mCurrentItem.getFeatures().addOrModify(name, value);
				}
				else if (mCurrentScreen != null) {
					mCurrentScreen.getFeatures().addOrModify(name, value);
				}
				else {
					mContents.getFeatures().addOrModify(name, value);
				}
			}
		}
	}

	@Override
	protected void onEndElement(String tag, String elementValue) {
		String currentTag = tag;
		if (currentTag.equals("contents-item")) {
			mCurrentItem = null;
		}
		else if (currentTag.equals("contents-items")) {
			// Restores the owning item as current, so its later child elements (title, link,
			// feature) still apply to it. mCurrentItems returns to the top-level list after a
			// sub-item list ends, and becomes null after the top-level list ends.
			mCurrentItem = mParentItem;
			mCurrentItems = (mParentItem != null? mContents.getItems(): null);
			mParentItem = null;
		}
		else if (currentTag.equals("contents-screen")) {
			mCurrentScreen = null;
		}
		else if (currentTag.equals("title")) {
			// Uses the same priority as features: item title, else screen title, else the contents
			// title, each under the language taken from the start tag.
			if (mCurrentItem != null) {
				mCurrentItem.getTitle().add(mCurrentLang, elementValue);
			}
			else if (mCurrentScreen != null) {
				mCurrentScreen.getTitle().add(mCurrentLang, elementValue);
			}
			else {
				mContents.getTitle().add(mCurrentLang, elementValue);
			}
		}
		else if (currentTag.equals("subtitle")){
			if (mCurrentItem != null) {
				mCurrentItem.getSubtitle().add(mCurrentLang, elementValue);
			}
		}
		else if (currentTag.equals("audio")){
			if (mCurrentItem != null) {
				mCurrentItem.getAudio().add(mCurrentLang, elementValue);
			}
		}
		else if (currentTag.equals("image-filename")) {
			if (mCurrentItem != null) {
				mCurrentItem.setImageFilename(elementValue);
			}
		}
	}

	@Override
	public void endDocument() {
		super.endDocument();

		// transfer a contents-level show-references feature to each item
		// that links to a reference
		if (mContents.getFeatures().featureExists("show-references")) {
			// Only top-level items are visited, not sub-items. The feature is removed afterwards,
			// so it remains only on the items.
			boolean showRefs = mContents.getFeatures().hasFeature("show-references");
			for (ContentsItem item: mContents.getItems()) {
				if (item.getLinkType() == LinkType.LINK_TO_REFERENCE) {
					item.getFeatures().setBooleanValue("show-reference", showRefs);
				}
			}
			mContents.getFeatures().removeFeature("show-references");
		}
	}

	public void setContents(Contents contents) {
		mContents = contents;
	}

}
