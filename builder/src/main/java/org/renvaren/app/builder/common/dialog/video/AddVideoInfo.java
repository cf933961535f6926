/*
 * Holds the choices gathered across the add-video wizard: type, app definition, online URL,
 * language and book selections, and the list of video files. The wizard creates one instance.
 * Pages receive it through their constructors and write into it, and the wizard reads it when
 * finishing to add entries to the app. Pages decide whether to appear from its type, so the type
 * page must store its choice before later pages are checked.
 */
package org.renvaren.app.builder.common.dialog.video;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.video.ArclightLanguage;
import org.renvaren.app.lib.common.video.GospelFilmLanguage;
import org.renvaren.app.lib.common.video.Videos;

public class AddVideoInfo {
	private AppDefinition mApp;
	/**
	 * Starts as MP4_FILES, so the type is non-null unless a caller sets null; the type page may
	 * replace it from the stored preference.
	 */
	private AddVideoType mType = AddVideoType.MP4_FILES;
	private String mCountryCode = "";
	private ArclightLanguage mLanguage = null;
	private GospelFilmLanguage mGFLanguage;
	/**
	 * Stays null until a selection is set; the getter hands back this same set, not a copy.
	 */
	private Set<String> mSelectedGospelFilmBookIds;
	private String mDBP4ApiKey;
	private String mLangCodeForTitles;
	private String mOnlineUrl;
	/**
	 * Created once and never replaced, since there is no setter, so the files page's table and the
	 * wizard's finish step work on the same collection.
	 */
	private Videos mVideos = new Videos();
	private String mBookCollectionId = "";

	public AddVideoType getType() {
		return mType;
	}
	
	public void setType(AddVideoType type) {
		mType = type;
	}

	public AppDefinition getAppDefinition() {
		return mApp;
	}

	public void setAppDefinition(AppDefinition app) {
		mApp = app;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}

	public ArclightLanguage getLanguage() {
		return mLanguage;
	}

	public boolean hasLanguage() {
		return mLanguage != null;
	}

	public void setLanguage(ArclightLanguage language) {
		mLanguage = language;
	}

	public GospelFilmLanguage getGospelFilmLanguage() {
		return mGFLanguage;
	}

	public boolean hasGospelFilmLanguage() {
		return mGFLanguage != null;
	}

	public void setGospelFilmLanguage(GospelFilmLanguage language) {
		mGFLanguage = language;
	}

	public Set<String> getSelectedGospelFilmBookIds() {
		return mSelectedGospelFilmBookIds;
	}

	public void setSelectedGospelFilmBookIds(Collection<String> bookIds) {
		// Copies into a new set, so later changes to the caller's collection do not reach this
		// object, and duplicate ids collapse to one; passing null clears the selection.
		mSelectedGospelFilmBookIds = (bookIds != null) ? new HashSet<>(bookIds) : null;
	}

	public String getDB4ApiKey() {
		return mDBP4ApiKey;
	}

	public void setDBP4ApiKey(String apiKey) {
		mDBP4ApiKey = apiKey;
	}

	public String getLangCodeForTitles() {
		return mLangCodeForTitles;
	}

	public void setLangCodeForTitles(String langCode) {
		mLangCodeForTitles = langCode;
	}

	public String getOnlineUrl() {
		return mOnlineUrl;
	}

	public void setOnlineUrl(String url) {
		mOnlineUrl = url;
	}

	public Videos getVideos() {
		return mVideos;
	}

	public String getBookCollectionId() {
		return mBookCollectionId;
	}

	public void setBookCollectionId(String bcId) {
		mBookCollectionId = bcId;
	}
}
