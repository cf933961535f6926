package org.renvaren.app.lib.scripture.contents;

import java.util.Objects;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorMapping;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.library.Reference;

/// Table of contents item
public class ContentsItem {

	///////////////////////////////////////////////////////////////////////////////////////////
	// Private variables
	private String mId;
	/**
	 * Null until setItemType is called with null; the constructor and copyFrom always assign it,
	 * so getItemType is non-null unless a caller passes null.
	 */
	private ContentsItemType mItemType;
	/**
	 * Title, subtitle and audio are final and always non-null, so copyFrom fills them in place
	 * instead of replacing them.
	 */
	private final Translations mTitle;
	private final Translations mSubtitle;
	private final Translations mAudio;
	private String mImageFilename;
	/**
	 * Link type and link location are separate fields, but setLinkLocation also changes the link
	 * type.
	 */
	private LinkType mLinkType;
	private LinkLocation mLinkLocation;
	private String mLinkTarget;
	private LayoutConfig mTargetLayout;
	/**
	 * Features and sub-items are created lazily by their getters; the has methods test the field
	 * so that a check never allocates.
	 */
	private Features mFeatures;
	private ContentsItems mSubItems;

	// Feature names
	public static final String FEATURE_IMAGE_WIDTH = "image-width";
	public static final String FEATURE_LAYOUT_TYPE = "layout";
	public static final String FEATURE_VISIBLE_ITEMS =  "visible-items";
	public static final String FEATURE_BACKGROUND = "background";
	public static final String FEATURE_MAX_ITEMS = "max-items";
	public static final String FEATURE_SHOW_REFERENCE = "show-reference";
	public static final String FEATURE_PADDING = "padding";
	public static final String FEATURE_PADDING_TOP = "padding-top";
	public static final String FEATURE_PADDING_LEFT = "padding-left";
	public static final String FEATURE_PADDING_BOTTOM = "padding-bottom";
	public static final String FEATURE_PADDING_RIGHT = "padding-right";

	/**
	 * Constructor.
	 * @param id
	 */
	public ContentsItem(String id) {
		setId(id);
		mItemType = ContentsItemType.DEFAULT;
		mTitle = new Translations();
		mSubtitle = new Translations();
		mAudio = new Translations();
		mLinkType = LinkType.NONE;
		mLinkLocation = LinkLocation.NONE;
		// Left null so an item without features costs nothing; getFeatures creates the object on
		// first use.
		mFeatures = null;
	}

	/**
	 * Copy constructor.
	 * @param source
	 */
	public ContentsItem(ContentsItem source) {
		// The id is passed first and then set again by copyFrom, so a null source here throws
		// before copyFrom's null check can help.
		this(source.getId());
		copyFrom(source);
	}

	/**
	 * Copy from another ContentsItem.
	 * @param source
	 */
	public void copyFrom(ContentsItem source) {
		// A null source leaves this item unchanged.
		if (source != null) {
			setId(source.getId());
			setItemType(source.getItemType());
			mTitle.copyFrom(source.getTitle());
			mSubtitle.copyFrom(source.getSubtitle());
			mAudio.copyFrom(source.getAudio());
			setImageFilename(source.getImageFilename());
			// The link location is assigned directly so that it does not change the copied link type.
			setLinkType(source.getLinkType());
			mLinkLocation = source.getLinkLocation();
			setLinkTarget(source.getLinkTarget());
			setTargetLayout(source.getTargetLayout());
			// Features are only merged when the source has some; an empty source leaves this
			// item's existing features in place.
			if (source.hasFeatures()) {
				getFeatures().copyFrom(source.getFeatures());
			}
			// Sub-items are deep copied through ContentsItems.copyFrom; an empty source clears
			// this item's sub-items by dropping the collection.
			if (source.hasSubItems()) {
				getSubItems().copyFrom(source.getSubItems());
			} else {
				setSubItems(null);
			}
		}
	}

	/**
	 * Are two ContentsItems identical?
	 * @param obj Object to test for equality
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		ContentsItem source = (ContentsItem) obj;
		// Ids compare ignoring case, matching ContentsItems.getFromId. A null mId throws here.
		// hashCode is not overridden, so equal items can have different hash codes.
		return (mId.equalsIgnoreCase(source.getId()) &&
				mItemType == source.getItemType() &&
				Objects.equals(mTitle, source.getTitle()) &&
				Objects.equals(mSubtitle, source.getSubtitle()) &&
				Objects.equals(mAudio, source.getAudio()) &&
				Objects.equals(mImageFilename, source.getImageFilename()) &&
				mLinkType == source.getLinkType() &&
				mLinkLocation == source.getLinkLocation() &&
				Objects.equals(mLinkTarget, source.getLinkTarget()) &&
				Objects.equals(mTargetLayout, source.getTargetLayout()) &&
				Objects.equals(mFeatures, source.mFeatures) &&
				Objects.equals(mSubItems, source.mSubItems));
	}

	/**
	 * Get the ContentsItem id.
	 * @return
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Set the ContentsItem id.
	 * @param id
	 */
	public void setId(String id) {
		mId = id;
	}

	/**
	 * Determine if the ContentsItem has an id.
	 * @return
	 */
	public boolean hasId() {
		// Blank or whitespace-only ids count as missing, which makes ContentsItems.add replace
		// them.
		return StringUtils.isNotBlank(mId);
	}

	/**
	 * Get the ContentsItem type.
	 * @return
	 */
	public ContentsItemType getItemType() {
		return mItemType;
	}

	/**
	 * Set the ContentsItem type.
	 * @param type
	 */
	public void setItemType(ContentsItemType type) {
		mItemType = type;
	}

	/**
	 * Get the image file name.
	 * @return
	 */
	public String getImageFilename() {
		return mImageFilename;
	}

	/**
	 * Set the image file name.
	 * @param imageFilename
	 */
	public void setImageFilename(String imageFilename) {
		mImageFilename = imageFilename;
	}

	/**
	 * Determine if the ContentsItem has an image.
	 * @return
	 */
	public boolean hasImage() {
		return StringUtils.isNotBlank(mImageFilename);
	}

	/**
	 * Get the title.
	 * @return
	 */
	public Translations getTitle() {
		return mTitle;
	}

	/**
	 * Determine if the ContentsItem has a title.
	 * @return
	 */
	public boolean hasTitle() {
		return !mTitle.isEmpty();
	}

	/**
	 * Get the subtitle.
	 * @return
	 */
	public Translations getSubtitle() {
		return mSubtitle;
	}

	/**
	 * Determine if the ContentsItem has a subtitle.
	 * @return
	 */
	public boolean hasSubtitle() {
		// Unlike hasTitle, this tests hasText rather than isEmpty, so a subtitle with entries but
		// no text counts as absent.
		return (mSubtitle != null && mSubtitle.hasText());
	}

	/**
	 * Determine if the ContentsItem has a title or subtitle.
	 * @return
	 */
	public boolean hasTitleOrSubtitle() {
		return (hasTitle() || hasSubtitle());
	}

	/**
	 * Get the audio media.
	 * @return
	 */
	public Translations getAudio() {
		return mAudio;
	}

	/**
	 * Determine if the ContentsItem has audio.
	 * @return
	 */
	public boolean hasAudio() {
		return !mAudio.isEmpty();
	}

	/**
	 * Get the features.
	 * @return
	 */
	public Features getFeatures() {
		// Calling this getter creates an empty Features and changes equals results against an item
		// whose features are still null.
		if (mFeatures == null) {
			mFeatures = new Features();
		}
		return mFeatures;
	}

	/**
	 * Determine if the ContentsItem has features.
	 * @return
	 */
	public boolean hasFeatures() {
		return (mFeatures != null && !mFeatures.isEmpty());
	}

	/**
	 * Get the link type.
	 * @return
	 */
	public LinkType getLinkType() {
		return mLinkType;
	}

	/**
	 * Set the link type.
	 * @param linkType
	 */
	public void setLinkType(LinkType linkType) {
		mLinkType = linkType;
	}

	/**
	 * Does the ContentsItem link to a Screen?
	 * @return
	 */
	public boolean isLinkToScreen() {
		return mLinkType == LinkType.LINK_TO_SCREEN;
	}

	/**
	 * Does the ContentsItem link to a Reference?
	 * @return
	 */
	public boolean isLinkToReference() {
		return mLinkType == LinkType.LINK_TO_REFERENCE;
	}

	/**
	 * Get the link target.
	 * @return
	 */
	public String getLinkTarget() {
		return mLinkTarget;
	}

	/**
	 * Does the ContentsItem have a link target?
	 * @return
	 */
	public boolean hasLinkTarget() {
		return (StringUtils.isNotBlank(mLinkTarget));
	}

	/**
	 * Set the link target.
	 * @param linkTarget
	 */
	public void  setLinkTarget(String linkTarget) {
		mLinkTarget = linkTarget;
	}

	/**
	 * Get the link target as a Reference.
	 * @return
	 */
	public Reference getReference() {
		// Builds a new Reference on each call and does not check isLinkToReference first.
		return new Reference(mLinkTarget);
	}

	/**
	 * Get the target layout configuration.
	 * @return
	 */
	public LayoutConfig getTargetLayout() {
		return mTargetLayout;
	}

	/**
	 * Does the ContentsItem have a target layout?
	 * @return
	 */
	public boolean hasTargetLayout() {
		return mTargetLayout != null;
	}

	/**
	 * Set the target layout configuration.
	 * @param linkVersion
	 */
	public void  setTargetLayout(LayoutConfig linkVersion) {
		mTargetLayout = linkVersion;
	}

	/**
	 * Is the ContentsItem a heading?
	 * @return
	 */
	public boolean isHeading() {
		return this.mItemType == ContentsItemType.HEADING;
	}

	/**
	 * Get the link location.
	 * @return
	 */
	public LinkLocation getLinkLocation() {
		return mLinkLocation;
	}

	/**
	 * Does the ContentsItem have a link location?
	 * @return
	 */
	public boolean hasLinkLocation() {
		return (mLinkLocation != null && mLinkLocation != LinkLocation.NONE);
	}

	/**
	 * Set the link location.
	 * @param linkLocation
	 */
	public void  setLinkLocation(LinkLocation linkLocation) {
		// Any location other than NONE forces the link type to LINK_TO_OTHER. Setting NONE leaves
		// the link type as it was.
		if (linkLocation != LinkLocation.NONE) {
			mLinkType = LinkType.LINK_TO_OTHER;
		}
		mLinkLocation = linkLocation;
	}

	/**
	 * Get the sub-items.
	 * @return
	 */
	public ContentsItems getSubItems() {
		// Like getFeatures, this allocates on first call, so use hasSubItems for read-only checks.
		if (mSubItems == null) {
			mSubItems = new ContentsItems();
		}
		return mSubItems;
	}

	/**
	 * Does the ContentsItem have sub-items?
	 * @return
	 */
	public boolean hasSubItems() {
		return mSubItems != null && !mSubItems.isEmpty();
	}

	/**
	 * Set the sub-items.
	 * @param subItems
	 */
	public void setSubItems(ContentsItems subItems) {
		mSubItems = subItems;
	}

	/**
	 * Add a sub-item.
	 * @param subItem
	 */
	public void addSubItem(ContentsItem subItem) {
		getSubItems().add(subItem);
	}

	/**
	 * Get the background type.
	 * @return
	 */
	public ContentsItemFormattingType getBackgroundType() {
		// Missing or unrecognised text falls back to DEFAULT, because fromString returns null for
		// both.
		String typeStr = getFeatures().getValue(FEATURE_BACKGROUND);
		ContentsItemFormattingType type = ContentsItemFormattingType.fromString(typeStr);
		if (type == null) {
			type = ContentsItemFormattingType.DEFAULT;
		}
		return type;
	}

	/**
	 * Set the background type.
	 * @param type
	 */
	public void setBackgroundType(ContentsItemFormattingType type) {
		getFeatures().setValue(FEATURE_BACKGROUND, type.getText());
	}

	/**
	 * Get the custom background color, using the default color for any theme without one.
	 * @return
	 */
	public ColorDef getCustomBackgroundColor(ColorDef defaultColor) {
		// The result holds one mapping per theme in defaultColor. A theme with key
		// "background-<theme in lower case>" uses that value; any other theme uses the default's
		// color. Themes not in defaultColor are ignored.
		ColorDef result = new ColorDef("");
		for (ColorMapping mapping : defaultColor.getColorMappings()) {
			String themeColor = getFeatures().getValue(FEATURE_BACKGROUND + "-" + mapping.getColorTheme().toLowerCase());
			if (StringUtils.isNotBlank(themeColor)) {
				result.addColorMapping(mapping.getColorTheme(), themeColor);
			} else {
				result.addColorMapping(mapping.getColorTheme(), mapping.getColorString());
			}
		}
		return result;
	}

	/**
	 * Set the custom background color.
	 * @param customColor
	 */
	public void setCustomBackgroundColor(ColorDef customColor) {
		for (ColorMapping mapping : customColor.getColorMappings()) {
			// Keys use the lower-cased theme name, matching the lookup in
			// getCustomBackgroundColor.
			getFeatures().setValue(FEATURE_BACKGROUND + "-" + mapping.getColorTheme().toLowerCase(), mapping.getColorString());
		}
	}

	/**
	 * Get the layout type.
	 * @return
	 */
	public ContentsItemLayoutType getLayoutType() {
		String typeStr = getFeatures().getValue(FEATURE_LAYOUT_TYPE);
		ContentsItemLayoutType type = ContentsItemLayoutType.fromString(typeStr);
		if (type == null) {
			// An unset or unrecognised layout reads as image left, text right.
			type = ContentsItemLayoutType.IMAGE_LEFT_TEXT_RIGHT;
		}
		return type;
	}

	/**
	 * Set the layout type.
	 * @param type
	 */
	public void setLayoutType(ContentsItemLayoutType type) {
		getFeatures().setValue(FEATURE_LAYOUT_TYPE, type.getText());
	}

	/**
	 * Get the padding type.
	 * @return
	 */
	public ContentsItemFormattingType getPaddingType() {
		String typeStr = getFeatures().getValue(FEATURE_PADDING);
		ContentsItemFormattingType type = ContentsItemFormattingType.fromString(typeStr);
		if (type == null) {
			type = ContentsItemFormattingType.DEFAULT;
		}
		return type;
	}

	/**
	 * Set the padding type.
	 * @param type
	 */
	public void setPaddingType(ContentsItemFormattingType type) {
		getFeatures().setValue(FEATURE_PADDING, type.getText());
	}

	/**
	 * Get the padding top.
	 * @return
	 */
	public int getPaddingTop() {
		// The padding getters return 0 when the feature is unset.
		int top = getFeatures().getIntegerValue(FEATURE_PADDING_TOP, 0);
		return top;
	}

	/**
	 * Set the padding top.
	 * @param top
	 */
	public void setPaddingTop(int top) {
		getFeatures().setIntegerValue(FEATURE_PADDING_TOP, top);
	}

	/**
	 * Get the padding left.
	 * @return
	 */
	public int getPaddingLeft() {
		int left = getFeatures().getIntegerValue(FEATURE_PADDING_LEFT, 0);
		return left;
	}

	/**
	 * Set the padding left.
	 * @param left
	 */
	public void setPaddingLeft(int left) {
		getFeatures().setIntegerValue(FEATURE_PADDING_LEFT, left);
	}

	/**
	 * Get the padding bottom.
	 * @return
	 */
	public int getPaddingBottom() {
		int left = getFeatures().getIntegerValue(FEATURE_PADDING_BOTTOM, 0);
		return left;
	}

	/**
	 * Set the padding bottom.
	 * @param bottom
	 */
	public void setPaddingBottom(int bottom) {
		getFeatures().setIntegerValue(FEATURE_PADDING_BOTTOM, bottom);
	}

	/**
	 * Get the padding right.
	 * @return
	 */
	public int getPaddingRight() {
		int left = getFeatures().getIntegerValue(FEATURE_PADDING_RIGHT, 0);
		return left;
	}

	/**
	 * Set the padding right.
	 * @param right
	 */
	public void setPaddingRight(int right) {
		getFeatures().setIntegerValue(FEATURE_PADDING_RIGHT, right);
	}
}
