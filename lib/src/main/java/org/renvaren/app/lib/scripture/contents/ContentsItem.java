/*
 * Models one entry on a contents screen: localized title, subtitle and audio, an image, a link
 * (type, location and target) and optional nested sub-items. Presentation settings such as layout,
 * background, padding and interface languages are not fields. They are string entries in a
 * Features map, read back through typed getters that fall back to a default when parsing yields
 * null. Features and sub-items are created empty on first access, so the has* methods are the way
 * to test for content without allocating. copyFrom and equals cover the same fields, so a new
 * field belongs in both.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorMapping;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.library.Reference;

public class ContentsItem {

	private String mId;
	private ContentsItemType mItemType;
	private final Translations mTitle;
	private final Translations mSubtitle;
	private final Translations mAudio;
	private String mImageFilename;
	private LinkType mLinkType;
	private LinkLocation mLinkLocation;
	private String mLinkTarget; // scripture reference or link target
	private LayoutConfig mTargetLayout;
	/**
	 * Stays null until getFeatures is first called; hasFeatures treats null and empty the same
	 * way.
	 */
	private Features mFeatures;

	/**
	 * Created on demand by getSubItems, and reset to null by copyFrom when the source has no
	 * sub-items.
	 */
	private ContentsItems mSubItems;

	/**
	 * Keys into mFeatures; every value is stored there as a string and parsed by the matching
	 * getter.
	 */
	public static final String FEATURE_IMAGE_WIDTH = "image-width";
	public static final String FEATURE_LAYOUT_TYPE = "layout";
	public static final String FEATURE_VISIBLE_ITEMS = "visible-items";
	public static final String FEATURE_BACKGROUND = "background";
	public static final String FEATURE_MAX_ITEMS = "max-items";

	public static final String FEATURE_SHOW_REFERENCE = "show-reference";

	// for use on all contents items:
	public static final String FEATURE_INTERFACE_LANGUAGES = "interface-languages";

	// padding:
	public static final String FEATURE_PADDING = "padding";
	/**
	 * Per-side padding keys, written and read as integers, with 0 returned when unset.
	 */
	public static final String FEATURE_PADDING_TOP = "padding-top";
	public static final String FEATURE_PADDING_LEFT = "padding-left";
	public static final String FEATURE_PADDING_BOTTOM = "padding-bottom";
	public static final String FEATURE_PADDING_RIGHT = "padding-right";

	/**
	 * Starts with empty translations, no link and no features, so a fresh item reports false from
	 * hasFeatures, hasSubItems and hasLinkLocation.
	 */
	public ContentsItem(String id) {
		setId(id);
		mItemType = ContentsItemType.DEFAULT;
		mTitle = new Translations();
		mSubtitle = new Translations();
		mAudio = new Translations();
		mLinkType = LinkType.NONE;
		mLinkLocation = LinkLocation.NONE;
		mFeatures = null;
	}
	
	/**
	 * Delegates to copyFrom, so features and sub-items are copied into containers that this item
	 * creates on demand.
	 */
	public ContentsItem(ContentsItem item) {
		this(item.getId());
		copyFrom(item);
	}
	
	/**
	 * Null is ignored. Features are merged into this item's existing ones rather than replaced, so
	 * keys only present here survive.
	 */
	public void copyFrom(ContentsItem item) {
		if (item != null) {
			setId(item.getId());
			setItemType(item.getItemType());
			mTitle.copyFrom(item.getTitle());
			mSubtitle.copyFrom(item.getSubtitle());
			mAudio.copyFrom(item.getAudio());
			setImageFilename(item.getImageFilename());
			setLinkType(item.getLinkType());
			// The link location is assigned directly so that it does not change the copied link type.
			mLinkLocation = item.getLinkLocation();
			setLinkTarget(item.getLinkTarget());
			setTargetLayout(item.getTargetLayout());
			// An empty source leaves this item's existing features untouched, whereas sub-items
			// are cleared in the same situation.
			if (item.hasFeatures()) {
				getFeatures().copyFrom(item.getFeatures());
			}
			if (item.hasSubItems()) {
				getSubItems().copyFrom(item.getSubItems());
			} else {
				setSubItems(null);
			}
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final ContentsItem item = (ContentsItem) obj;
		// Ids match case-insensitively, and a null features map or sub-item list is treated as
		// equal to an empty one through the has* checks.
		return (mId.equalsIgnoreCase(item.getId())
				&& (mItemType == item.getItemType())
				&& Objects.equals(mTitle, item.getTitle())
				&& Objects.equals(mSubtitle, item.getSubtitle())
				&& Objects.equals(mAudio, item.getAudio())
				&& Objects.equals(mImageFilename, item.getImageFilename())
				&& (mLinkType == item.getLinkType())
				&& (mLinkLocation == item.getLinkLocation())
				&& Objects.equals(mLinkTarget, item.getLinkTarget())
				&& Objects.equals(mTargetLayout, item.getTargetLayout())
				&& (hasFeatures() ? Objects.equals(mFeatures, item.mFeatures) : !item.hasFeatures())
				&& (hasSubItems() ? Objects.equals(mSubItems, item.mSubItems) : !item.hasSubItems()));
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public boolean hasId() {
		return (StringUtils.isNotBlank(mId));
	}

	public ContentsItemType getItemType() {
		return mItemType;
	}

	public void setItemType(ContentsItemType type) {
		mItemType = type;
	}

	public String getImageFilename() {
		return mImageFilename;
	}

	public void setImageFilename(String imageFilename) {
		mImageFilename = imageFilename;
	}

	public boolean hasImage() {
		return (StringUtils.isNotBlank(mImageFilename));
	}

	public Translations getTitle() {
		return mTitle;
	}

	public boolean hasTitle() {
		return (!mTitle.isEmpty());
	}

	public Translations getSubtitle() {
		return mSubtitle;
	}

	/**
	 * A subtitle counts only when it has text, a different test from the isEmpty check hasTitle
	 * uses.
	 */
	public boolean hasSubtitle() {
		boolean result = false;
		if (mSubtitle != null && mSubtitle.hasText()) {
			result = true;
		}
		return result;
	}

	public boolean hasTitleOrSubtitle() {
		return (hasTitle() || hasSubtitle());
	}

	public Translations getAudio() {
		return mAudio;
	}

	public boolean hasAudio() {
		return (!mAudio.isEmpty());
	}

	/**
	 * Even read-only getters such as getLayoutType go through here and so allocate the map; use
	 * hasFeatures to test without side effects.
	 */
	public Features getFeatures() {
		if (mFeatures == null) {
			mFeatures = new Features();
		}
		return mFeatures;
	}

	public boolean hasFeatures() {
		boolean result = false;
		if (mFeatures != null && !mFeatures.isEmpty()) {
			result = true;
		}
		return result;
	}

	public LinkType getLinkType() {
		return mLinkType;
	}

	public void setLinkType(LinkType linkType) {
		mLinkType = linkType;
	}

	public boolean isLinkToScreen() {
		return (mLinkType == LinkType.LINK_TO_SCREEN);
	}

	public boolean isLinkToReference() {
		return (mLinkType == LinkType.LINK_TO_REFERENCE);
	}

	public String getLinkTarget() {
		return mLinkTarget;
	}

	public boolean hasLinkTarget() {
		return StringUtils.isNotBlank(mLinkTarget);
	}

	public void setLinkTarget(String target) {
		mLinkTarget = target;
	}
	
	/**
	 * Builds a new Reference from the raw link target on every call.
	 */
	public Reference getReference() {
		return new Reference(mLinkTarget);
	}
	
	public LayoutConfig getTargetLayout() {
		return mTargetLayout;
	}
	
	public boolean hasTargetLayout() {
		return (mTargetLayout != null);
	}
	
	public void setTargetLayout(LayoutConfig layout) {
		mTargetLayout = layout;
	}
	
	public boolean isHeading() {
		return (mItemType == ContentsItemType.HEADING);
	}

	public LinkLocation getLinkLocation() {
		return mLinkLocation;
	}

	public boolean hasLinkLocation() {
		boolean result = false;
		if (mLinkLocation != null && mLinkLocation != LinkLocation.NONE) {
			result = true;
		}
		return result;
	}

	/**
	 * Any location other than NONE forces the link type to LINK_TO_OTHER; setting NONE leaves the
	 * link type as it was.
	 */
	public void setLinkLocation(LinkLocation location) {
		if (location != LinkLocation.NONE) {
			mLinkType = LinkType.LINK_TO_OTHER;
		}
		mLinkLocation = location;
	}

	public ContentsItems getSubItems() {
		if (mSubItems == null) {
			mSubItems = new ContentsItems();
		}
		return mSubItems;
	}

	public boolean hasSubItems() {
		boolean result = false;
		if (mSubItems != null && !mSubItems.isEmpty()) {
			result = true;
		}
		return result;
	}

	public void setSubItems(ContentsItems items) {
		mSubItems = items;
	}

	public void addSubItem(ContentsItem item) {
		getSubItems().add(item);
	}

	/**
	 * Falls back to DEFAULT when the background key is missing or fromString returns null for its
	 * value.
	 */
	public ContentsItemFormattingType getBackgroundType() {
		String background = getFeatures().getValue(FEATURE_BACKGROUND);
		ContentsItemFormattingType backgroundType = ContentsItemFormattingType.fromString(background);
		if (backgroundType == null) {
			backgroundType = ContentsItemFormattingType.DEFAULT;
		}
		return backgroundType;
	}

	public void setBackgroundType(ContentsItemFormattingType background) {
		getFeatures().setValue(FEATURE_BACKGROUND, background.getText());
	}

	public ColorDef getCustomBackgroundColor(ColorDef defaultColor) {
		// one mapping per color theme of the default color
		ColorDef color = new ColorDef("");
		for (ColorMapping mapping : defaultColor.getColorMappings()) {
			// The key is built from the lowercased theme name, for example theme "Dark" reads
			// "background-dark"; a blank value keeps the default color's string for that theme.
			String colorStr = getFeatures().getValue("background-" + mapping.getColorTheme().toLowerCase());
			if (StringUtils.isNotBlank(colorStr)) {
				color.addColorMapping(mapping.getColorTheme(), colorStr);
			} else {
				// not set; use default
				color.addColorMapping(mapping.getColorTheme(), mapping.getColorString());
			}
		}
		return color;
	}

	/**
	 * Writes one key per mapping; when read back, only themes present in the default color are
	 * consulted.
	 */
	public void setCustomBackgroundColor(ColorDef customColor) {
		for (ColorMapping mapping : customColor.getColorMappings()) {
			getFeatures().setValue("background-" + mapping.getColorTheme().toLowerCase(), mapping.getColorString());
		}
	}

	/**
	 * With no usable layout value the item is laid out as IMAGE_LEFT_TEXT_RIGHT.
	 */
	public ContentsItemLayoutType getLayoutType() {
		String layout = getFeatures().getValue(FEATURE_LAYOUT_TYPE);
		ContentsItemLayoutType layoutType = ContentsItemLayoutType.fromString(layout);
		if (layoutType == null) {
			layoutType = ContentsItemLayoutType.IMAGE_LEFT_TEXT_RIGHT;
		}
		return layoutType;
	}

	public void setLayoutType(ContentsItemLayoutType layoutType) {
		getFeatures().setValue(FEATURE_LAYOUT_TYPE, layoutType.getText());
	}

	/**
	 * Same parsing and DEFAULT fallback as the background type, but under the padding key.
	 */
	public ContentsItemFormattingType getPaddingType() {
		String padding = getFeatures().getValue(FEATURE_PADDING);
		ContentsItemFormattingType paddingType = ContentsItemFormattingType.fromString(padding);
		if (paddingType == null) {
			paddingType = ContentsItemFormattingType.DEFAULT;
		}
		return paddingType;
	}

	public void setPaddingType(ContentsItemFormattingType padding) {
		getFeatures().setValue(FEATURE_PADDING, padding.getText());
	}

	public int getPaddingTop() {
		return getFeatures().getIntegerValue(FEATURE_PADDING_TOP, 0);
	}

	public void setPaddingTop(int value) {
		getFeatures().setIntegerValue(FEATURE_PADDING_TOP, value);
	}

	public int getPaddingLeft() {
		return getFeatures().getIntegerValue(FEATURE_PADDING_LEFT, 0);
	}

	public void setPaddingLeft(int value) {
		getFeatures().setIntegerValue(FEATURE_PADDING_LEFT, value);
	}

	public int getPaddingBottom() {
		return getFeatures().getIntegerValue(FEATURE_PADDING_BOTTOM, 0);
	}

	public void setPaddingBottom(int value) {
		getFeatures().setIntegerValue(FEATURE_PADDING_BOTTOM, value);
	}

	public int getPaddingRight() {
		return getFeatures().getIntegerValue(FEATURE_PADDING_RIGHT, 0);
	}

	public void setPaddingRight(int value) {
		getFeatures().setIntegerValue(FEATURE_PADDING_RIGHT, value);
	}

	/**
	 * Splits the stored comma list and drops blank parts, for example " en, fr,,de " gives [en,
	 * fr, de]; an absent or blank value gives an empty list.
	 */
	public List<String> getInterfaceLanguageCodes() {
		List<String> result = new ArrayList<>();
		String interfaceLocales = getFeatures().getValue(FEATURE_INTERFACE_LANGUAGES);
		if (StringUtils.isNotBlank(interfaceLocales)) {
			String [] locales = interfaceLocales.split(",");
			for (String locale : locales) {
				String localeTrim = locale.trim();
				if (StringUtils.isNotBlank(localeTrim)) {
					result.add(localeTrim);
				}
			}
		}
		return result;
	}

	/**
	 * A null, empty or all-blank list stores an empty value rather than removing the key;
	 * setShownForAllInterfaceLanguages is the only method here that removes it.
	 */
	public void setInterfaceLanguageCodes(List<String> codes) {
		if (codes != null) {
			if (!codes.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String code : codes) {
					if (StringUtils.isNotBlank(code)) {
						// Blank codes are skipped and the others trimmed, so ["en", " ", " fr "]
						// is stored as "en,fr".
						if (sb.length() > 0) {
							// append the comma before appending the next code:
							sb.append(",");
						}
						sb.append(code.trim());
					}
				}
				if (sb.length() > 0) {
					getFeatures().setValue(FEATURE_INTERFACE_LANGUAGES, sb.toString());
				} else {
					// none specified:
					getFeatures().setValue(FEATURE_INTERFACE_LANGUAGES, "");
				}
			} else {
				// none specified:
				getFeatures().setValue(FEATURE_INTERFACE_LANGUAGES, "");
			}
		} else {
			// no list given:
			getFeatures().setValue(FEATURE_INTERFACE_LANGUAGES, "");
		}
	}

	public boolean isShownForAllInterfaceLanguages() {
		return (!getFeatures().featureExists(FEATURE_INTERFACE_LANGUAGES));
	}

	public void setShownForAllInterfaceLanguages() {
		getFeatures().removeFeature(FEATURE_INTERFACE_LANGUAGES);
	}

	/**
	 * True when the language key is absent; otherwise the code must match a listed one ignoring
	 * case, for example "en,FR" accepts "fr". A blank langCode or an empty list yields false.
	 */
	public boolean isShownForInterfaceLanguage(String langCode) {
		boolean result = isShownForAllInterfaceLanguages();
		List<String> codes = getInterfaceLanguageCodes();
		if (!result && !codes.isEmpty() && StringUtils.isNotBlank(langCode)) {
			result = false;
			for (String code : codes) {
				if (code.equalsIgnoreCase(langCode)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
