/*
 * Runs the add-video wizard and then turns the user's choices into library videos. The pages are
 * added in a fixed order, and each page decides through isPageShown whether it is visited. Every
 * page shares the same AddVideoInfo, which collects the choices. When the wizard finishes,
 * addVideos fetches Jesus Film or gospel film clips for the chosen language and book collection.
 * It first deletes matching thumbnail images, then appends the clips to the library's video list.
 * Other video types get no extra work here beyond the base class.
 */
package org.renvaren.app.builder.common.reader.video;

import java.awt.Cursor;
import java.awt.Window;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.dialog.video.AddVideoInfo;
import org.renvaren.app.builder.common.dialog.video.AddVideoType;
import org.renvaren.app.builder.common.dialog.video.AddVideoWizardFilesPage;
import org.renvaren.app.builder.common.dialog.video.AddVideoWizardOnlineUrlPage;
import org.renvaren.app.builder.common.dialog.video.AddVideoWizardTypePage;
import org.renvaren.app.builder.common.dialog.video.BaseAddVideoWizard;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AddVideoWizard extends BaseAddVideoWizard {
	//region Constants
	private static final String PANEL_VIDEO_CLIPS_JF_LANGUAGE = "Video-Clips-Jesus-Film-Language";
	private static final String PANEL_VIDEO_CLIPS_FCBH = "Video-Clips-FCBH-Films";
	private static final String PANEL_VIDEO_CLIPS_PLACEMENT = "Video-Clips-Placement";
	private static final String PANEL_VIDEO_CLIPS_TITLES = "Video-Clips-Titles";
	private static final String PANEL_VIDEO_CLIPS_API_KEY = "Video-Clips-Api-Key";
	private static final String VIDEO_PREFIX = "";
	//endregion
	public AddVideoWizard(Window owner, AppDefinition app, Settings settings) {
		super(owner, app, settings);
	}
	
	@Override
	protected void addPages() {
		AddVideoWizardTypePage pageVideoType = new AddVideoWizardTypePage(getSettings(), getInfo());
		// Page order sets the wizard sequence: type first, then the type-specific pages, then
		// placement, titles, online URL and files.
		addPage(pageVideoType, "Video-Type");
		AddVideoWizardApiKeyPage pageAPIKey = new AddVideoWizardApiKeyPage(getSettings(), getInfo());
		addPage(pageAPIKey, PANEL_VIDEO_CLIPS_API_KEY);
		AddVideoWizardJesusFilmLanguagePage pageClipsJesusFilmLanguage = new AddVideoWizardJesusFilmLanguagePage(getSettings(), getInfo());
		addPage(pageClipsJesusFilmLanguage, PANEL_VIDEO_CLIPS_JF_LANGUAGE);
		AddVideoWizardFcbhFilmsPage pageClipsGospelFilmLanguage = new AddVideoWizardFcbhFilmsPage(getSettings(), getInfo());
		addPage(pageClipsGospelFilmLanguage, PANEL_VIDEO_CLIPS_FCBH);
		AddVideoWizardPlacementPage pageClipsPlacement = new AddVideoWizardPlacementPage(getSettings(), getInfo());
		addPage(pageClipsPlacement, PANEL_VIDEO_CLIPS_PLACEMENT);
		AddVideoWizardTitlesPage pageClipsTitles = new AddVideoWizardTitlesPage(getSettings(),  getInfo());
		addPage(pageClipsTitles, PANEL_VIDEO_CLIPS_TITLES);
		AddVideoWizardOnlineUrlPage pageOnlineUrl = new AddVideoWizardOnlineUrlPage(getSettings(), getInfo());
		addPage(pageOnlineUrl, "Video-Online-Url");
		AddVideoWizardFilesPage pageFiles = new AddVideoWizardFilesPage(getSettings(),  getInfo());
		addPage(pageFiles, "Video-Files");
	}

	@Override
	protected void addVideos() {
		// The base class does its own adding first, and the clip download below follows it.
		super.addVideos();
		try {
			Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			// The wait cursor covers the blocking fetch, and the finally block resets it even if
			// the fetch throws.
			this.setCursor(waitCursor);
			AddVideoInfo info = getInfo();
			if (info.getType() == AddVideoType.JESUS_FILM_CLIPS) {
				// Settings must be a CommonReaderSettings here, or the cast throws
				// ClassCastException.
				ArclightVideoManager vm = new ArclightVideoManager(getLibrary(), (CommonReaderSettings) this.getSettings());
				// Without a chosen language nothing is fetched and no videos are added.
				if (info.hasLanguage()) {
					String bcId = getBookCollectionId(info);
					Videos videos = vm.getJesusFilmVideoClipsForLanguage(info.getLanguage(), bcId, info.getLangCodeForTitles());
					deleteThumbnailImagesForVideos(videos);
					getLibrary().getVideos().addAll(videos);
				}
			} else if (info.getType() == AddVideoType.GOSPEL_FILM_CLIPS) {
				// Passes in the API key that the API-key page saved into the info.
				GospelFilmsVideoManager vm = new GospelFilmsVideoManager(getLibrary(), (CommonReaderSettings) this.getSettings(), info.getDB4ApiKey());
				if (info.hasGospelFilmLanguage()) {
					String bcId = getBookCollectionId(info);
					Videos videos = vm.getVideoClipsForLanguage(info.getGospelFilmLanguage(), bcId, info.getLangCodeForTitles(), info.getSelectedGospelFilmBookIds());
					deleteThumbnailImagesForVideos(videos);
					getLibrary().getVideos().addAll(videos);
				}
			}
		} finally {
			this.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Any stored thumbnail images whose filename matches a new video's thumbnail filename are
	 * deleted before the video is added.
	 */
	private void deleteThumbnailImagesForVideos(Videos videos) {
		for (Video video : videos) {
			FileManager.deleteThumbnailImagesForFilename(video.getThumbnailFilename(), getLibrary().getPackageName(), "");
		}
	}

	/**
	 * Uses the book collection chosen in the wizard. If that is blank, it falls back to the
	 * library's first collection. If it is blank and the library has no collections, the blank
	 * value is returned unchanged.
	 */
	private String getBookCollectionId(AddVideoInfo info) {
		String bcId = info.getBookCollectionId();
		if (StringUtils.isBlank(bcId) && !getLibrary().getBookCollections().isEmpty()) {
			bcId = getLibrary().getFirstBookCollection().getId();
		}
		return bcId;
	}

	/**
	 * The app definition must be an AppLibrary, or this cast fails.
	 */
	private AppLibrary getLibrary() {
		return (AppLibrary) getAppDefinition();
	}
}
