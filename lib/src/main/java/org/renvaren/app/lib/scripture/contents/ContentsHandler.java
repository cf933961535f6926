/*
 * Fills a Contents object from contents XML: items and their nested sub-items, screens that list
 * items by id, and the titles, subtitles, audio, links, layouts and features of the innermost open
 * owner. The start handler creates or opens objects and reads attributes, and the end handler
 * stores element text and closes them. At the end, endDocument turns a contents-level
 * show-references feature into per-item settings. setContents must be called before parsing,
 * because every branch that touches mContents uses it without a null check.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.Iterator;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.writer.LayoutMode;
import org.xml.sax.Attributes;

public class ContentsHandler extends XmlHandler {
	// Private members
	private Contents			mContents;
	/**
	 * The list that new contents-item elements go into; while it is null, contents-item tags are
	 * ignored.
	 */
	private ContentsItems		mCurrentItems;
	private ContentsItem		mCurrentItem;
	private ContentsScreen		mCurrentScreen;
	private String				mCurrentLang;
	/**
	 * The item whose sub-items list is open; mCurrentItem is restored to it when that list closes.
	 */
	private ContentsItem		mParentItem;

	/**
	 * This gets called when the XML tag is first seen.
	 * @param tag The XML tag
	 * @param attributes Any attributes for the tag
	 */
	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		if (tag.equals("contents-item")) {
			if (mCurrentItems != null) {
				String sId = attributes.getValue("id");
				if (sId != null) {
					// From here on, links, layouts, features, titles, subtitles, audio and image
					// filenames attach to this item until it closes.
					mCurrentItem = mCurrentItems.add(sId);
					String sHeading = attributes.getValue("heading");
					if (sHeading != null) {
						boolean bHeading = StringUtils.getBooleanFromString(sHeading, false);
						if (bHeading) {
							mCurrentItem.setItemType(ContentsItemType.HEADING);
						}
					}
					// The type attribute is read after heading, so when both are present and the
					// type parses, the type wins.
					String sType = attributes.getValue("type");
					if (sType != null) {
						ContentsItemType type = ContentsItemType.fromString(sType);
						if (type != null) {
							mCurrentItem.setItemType(type);
						}
					}
				}
			}
			
		} else if (tag.equals("contents-items")) {
			// A list directly under contents is the top level; any other list belongs to the open
			// item and becomes its sub-items.
			if (getParentTag().equals("contents")) {
				mParentItem = null;
				mCurrentItems = mContents.getItems();
			} else if (mCurrentItem != null) {
				mParentItem = mCurrentItem;
				mCurrentItems = mCurrentItem.getSubItems();
			}

		} else if (tag.equals("contents-screen")) {
			String sId = attributes.getValue("id");
			if (sId != null) {
				mCurrentScreen = mContents.getScreens().add(sId);
			}
		} else if (tag.equals("title")) {
			// The language is kept until the matching end tag, where the text is stored under it.
			mCurrentLang = attributes.getValue("lang");
			
		} else if (tag.equals("subtitle")) {
			mCurrentLang = attributes.getValue("lang");
			
		} else if (tag.equals("audio")) {
			mCurrentLang = attributes.getValue("lang");
			
		} else if (tag.equals("item")) {
			if (mCurrentScreen != null) {
				String sId = attributes.getValue("id");
				if (sId != null) {
					// The lookup runs as the screen is parsed, so an item id only resolves if that
					// item appeared earlier in the document; unknown ids are skipped.
					ContentsItem item = mContents.getItemFromId(sId);
					if (item != null) {
						mCurrentScreen.getItems().add(item);
					}
				}
			}
		} else if (tag.equals("link")) {
			if (mCurrentItem != null) {
				String sType = attributes.getValue("type");
				String sTarget = attributes.getValue("target");
				String sLocation = attributes.getValue("location");
				if (sType != null)
					mCurrentItem.setLinkType(LinkType.fromString(sType));
				if (sTarget != null)
					mCurrentItem.setLinkTarget(sTarget);
				if (sLocation != null)
					mCurrentItem.setLinkLocation(LinkLocation.fromString(sLocation));
			}
			
		} else if (tag.equals("layout")) {
			if (mCurrentItem != null) {
				String sMode = attributes.getValue("mode");
				// An unrecognised mode gives null, and the item is left without a target layout.
				LayoutMode mode = LayoutMode.fromString(sMode);
				if (mode != null) {
					LayoutConfig lc = new LayoutConfig(mode);
					mCurrentItem.setTargetLayout(lc);
				}
			}
		} else if (tag.equals("layout-collection")) {
			if (mCurrentItem != null) {
				String sId = attributes.getValue("id");
				// A collection is only recorded when an earlier layout element gave the item a
				// target layout.
				if (StringUtils.isNotBlank(sId) && mCurrentItem.hasTargetLayout()) {
					mCurrentItem.getTargetLayout().getItems().add(sId);
				}
			}
		} else if (tag.equals("feature")) {
			String sName = attributes.getValue("name");
			String sValue = attributes.getValue("value");
			if (sName != null && sValue != null) {
				// The feature goes to the open item, else the open screen, else the contents
				// itself.
				if (mCurrentItem != null) {
					mCurrentItem.getFeatures().addOrModify(sName, sValue);
				} else if (mCurrentScreen != null) {
					mCurrentScreen.getFeatures().addOrModify(sName, sValue);
				} else {
					mContents.getFeatures().addOrModify(sName, sValue);
				}
			}
		}
	}

	/**
	 * This gets called when the XML close tag is seen.
	 * @param tag The XML tag
	 * @param elementValue The value of the tag settings
	 */
	@Override
	protected void onEndElement(String tag, String elementValue) {
		String sCurTag = tag;
		if (sCurTag.equals("contents-item")) {
			// With no item open, later titles and features fall back to the screen or the
			// contents.
			mCurrentItem = null;
		} else if (sCurTag.equals("contents-items")) {
			mCurrentItem = mParentItem;
			// Closing a nested list restores the parent as current item and returns to the
			// top-level list; closing the top-level list leaves no list open.
			mCurrentItems = (mParentItem != null ? mContents.getItems() : null);
			mParentItem = null;
		} else if (sCurTag.equals("contents-screen")) {
			mCurrentScreen = null;
		} else if (sCurTag.equals("title")) {
			if (mCurrentItem != null) {
				// Same precedence as features: item, then screen, then contents.
				mCurrentItem.getTitle().add(mCurrentLang, elementValue);
			} else if (mCurrentScreen != null) {
				mCurrentScreen.getTitle().add(mCurrentLang, elementValue);
			} else {
				mContents.getTitle().add(mCurrentLang, elementValue);
			}
		} else if (sCurTag.equals("subtitle")) {
			if (mCurrentItem != null) {
				mCurrentItem.getSubtitle().add(mCurrentLang, elementValue);
			}
		} else if (sCurTag.equals("audio")) {
			if (mCurrentItem != null) {
				mCurrentItem.getAudio().add(mCurrentLang, elementValue);
			}
		} else if (sCurTag.equals("image-filename")) {
			if (mCurrentItem != null) {
				mCurrentItem.setImageFilename(elementValue);
			}
		}
	}

	/**
	 * Call this when the end of the document is reached.
	 */
	@Override
	public void endDocument() {
		super.endDocument();
		// Only top-level items are visited, and only those linking to a reference get the value;
		// the contents-level feature is then removed.
		if (mContents.getFeatures().featureExists("show-references")) {
			boolean bValue = mContents.getFeatures().hasFeature("show-references");
			Iterator<ContentsItem> iter = mContents.getItems().iterator();
			while (iter.hasNext()) {
				ContentsItem item = iter.next();
				if (item.getLinkType() == LinkType.LINK_TO_REFERENCE) {
					item.getFeatures().setBooleanValue("show-reference", bValue);
				}
			}
			mContents.getFeatures().removeFeature("show-references");
		}
	}
	
	/**
	 * Set the Contents object to fill while parsing.
	 * @param contents The Contents object.
	 */
	public void setContents(Contents contents) {
		mContents = contents;
	}
}
