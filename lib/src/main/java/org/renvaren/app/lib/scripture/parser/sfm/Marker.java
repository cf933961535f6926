package org.renvaren.app.lib.scripture.parser.sfm;

import java.util.EnumSet;

import org.renvaren.app.lib.common.config.style.StyleType;

/**
 * One SFM/USFM marker definition held in Markers: its name (without the backslash), the style
 * type it maps to and the set of marker types that describe it.
 */
public class Marker {
	private final String mName;
	/**
	 * The style type and marker types start non-null, so a marker built from just a name can be
	 * queried at once.
	 */
	private StyleType mStyleType = StyleType.NONE;
	private EnumSet<SfmMarkerType> mMarkerTypes = EnumSet.noneOf(SfmMarkerType.class);
	private boolean mCustom = false;

	public Marker(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public StyleType getStyleType() {
		return mStyleType;
	}

	public void setStyleType(StyleType styleType) {
		mStyleType = styleType;
	}

	public EnumSet<SfmMarkerType> getMarkerTypes() {
		// This returns the marker's own set, so a caller that changes it changes the marker.
		return mMarkerTypes;
	}

	public void setMarkerTypes(EnumSet<SfmMarkerType> markerTypes) {
		// Null is replaced by an empty set so hasMarkerType never meets null. Any other set is
		// stored as given.
		mMarkerTypes = (markerTypes != null) ? markerTypes : EnumSet.noneOf(SfmMarkerType.class);
	}

	public boolean hasMarkerType(SfmMarkerType type) {
		return mMarkerTypes.contains(type);
	}

	public boolean isCustom() {
		return mCustom;
	}

	public void setCustom(boolean custom) {
		mCustom = custom;
	}

	/**
	 * The marker types of a possibly unknown marker: an empty set when the marker is null, so
	 * callers can test the result without a null check.
	 */
	public static EnumSet<SfmMarkerType> getMarkerTypes(Marker marker) {
		// For null, a new empty set is made on each call, so changing it affects nothing else.
		return (marker != null) ? marker.getMarkerTypes() : EnumSet.noneOf(SfmMarkerType.class);
	}

	/**
	 * True for a known marker that is used inside a paragraph (character styles, notes, etc.).
	 */
	public static boolean isInline(Marker marker) {
		// An unknown (null) marker counts as not inline.
		return (marker != null) && marker.hasMarkerType(SfmMarkerType.INLINE);
	}
}
