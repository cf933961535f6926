/*
 * Coordinates the text-on-image screens of the main activity: it builds the image fragment from a
 * reference and verse text, opens the edit fragment, and routes edit, crop, save and share results
 * back to the image fragment. Both fragments are placed under fixed tags, and every later call
 * finds them again through the activity's fragment manager instead of keeping references. Save and
 * share offer a popup choice between image and video only when the current chapter has audio
 * timings, the fragment has a reference and the feature is enabled.
 */
package org.renvaren.app.android.scripture;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.renvaren.app.android.common.popup.PopupMenuItems;
import org.renvaren.app.android.scripture.fragment.EditTextOnImageFragment;
import org.renvaren.app.android.scripture.fragment.TextOnImageFragment;
import org.renvaren.app.android.scripture.popup.PopupManager;
import org.renvaren.app.lib.common.config.TextOnImageSettings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class TextOnImageCoordinator {
	/**
	 * Tags the fragments are placed under; findFragmentByTag relies on them, so a fragment added
	 * under another tag is never found by the edit, save, share or crop handlers.
	 */
	static final String FRAGMENT_TEXT_ON_IMAGE = "Text_On_Image";
	static final String FRAGMENT_EDIT_TEXT_ON_IMAGE = "Edit_Text_On_Image";

	private final MainActivity mActivity;

	TextOnImageCoordinator(MainActivity activity) {
		mActivity = activity;
	}

	/**
	 * Trailing commas are stripped before display, so a selection such as "and God said, " appears
	 * as "and God said".
	 */
	void showTextOnImage(Reference ref, String verseText, String referenceText) {
		TextOnImageFragment newFragment = TextOnImageFragment.newInstance(ref,
				TextOnImageTextFormatter.trimTrailingComma(verseText), referenceText);
		mActivity.replaceFragment(newFragment, FRAGMENT_TEXT_ON_IMAGE);
		mActivity.updateActionBar();
	}

	void showTextOnImage(Reference ref, String verseText, String referenceText,
			TextOnImageSettings settings) {
		TextOnImageFragment newFragment = TextOnImageFragment.newInstance(ref,
				TextOnImageTextFormatter.trimTrailingComma(verseText), referenceText, settings);
		mActivity.replaceFragment(newFragment, FRAGMENT_TEXT_ON_IMAGE);
		mActivity.updateActionBar();
	}

	/**
	 * Does nothing until the library has loaded, so it must be called again once loading finishes.
	 * Missing collection or book ids in the notification reference fall back to the first
	 * collection and its first book, and a null book gives a null chapter.
	 */
	void showTextOnImageOnStartup() {
		if (!mActivity.isLibraryLoaded())
			return;

		mActivity.readSavedPreferences();
		mActivity.hideProgressWheel();
		Reference ref = mActivity.getNotificationReferenceFromIntent(mActivity.getIntent());
		BookCollection bc = ref.hasBookCollectionId() ?
				getLibrary().getBookCollection(ref.getBookCollectionId()) : getLibrary().getFirstBookCollection();
		Book book = ref.hasBookId() ? bc.getBook(ref.getBookId()) : bc.getFirstBook();
		mActivity.loadBookIfNotAlready(book);
		getLibrary().setCurrentBook(book);
		Chapter chap = book != null ? book.getChapter(ref.getChapterNumber()) : null;
		// The book and chapter are loaded and made current before the reference string and verse
		// text are built from them.
		mActivity.getDataManager().loadChapterIfNotAlready(bc, book, chap, false);
		getLibrary().setCurrentChapter(chap);
		String refText = getLibrary().getReferenceDisplayString(bc, ref);
		DisplayWriter dw = new DisplayWriter(getLibrary(), ExportType.APP);
		String verseText = TextOnImageTextFormatter.trimTrailingComma(
				dw.getNotificationVerseText(bc, ref));

		mActivity.hideProgressWheel();

		Fragment fragment = TextOnImageFragment.newInstance(ref, verseText, refText);
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(mActivity.getContainerId(), fragment, TextOnImageCoordinator.FRAGMENT_TEXT_ON_IMAGE);
		fragmentTransaction.commit();

		mActivity.setPageMode(75);
	}

	private AppLibrary getLibrary() {
		return mActivity.getLibrary();
	}

	void showEditTextOnImage(BookCollection bc, Book bibleBook, String verseText, String refText) {
        EditTextOnImageFragment newFragment = EditTextOnImageFragment.newInstance(verseText, refText);
        mActivity.replaceFragment(newFragment, FRAGMENT_EDIT_TEXT_ON_IMAGE);
        mActivity.updateActionBar();
	}

	void onBackgroundImageSelected(String imageFilename) {
		mActivity.showCropImageEditor(imageFilename);
	}

	/**
	 * Acts only when the edit fragment is present: its text and reference go to the image
	 * fragment, if that exists, and the activity goes back. Without the edit fragment nothing is
	 * saved and no back navigation happens.
	 */
	void saveEditedTextOnImage() {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(FRAGMENT_EDIT_TEXT_ON_IMAGE);
		if (fragment instanceof EditTextOnImageFragment) {
			EditTextOnImageFragment frag = (EditTextOnImageFragment)fragment;
			String text = frag.getText();
			String refText = frag.getReferenceText();
			TextOnImageFragment imageFrag = getTextOnImageFragment();
			if (imageFrag != null) {
				imageFrag.updateTextAfterEditing(text, refText);
			}
			mActivity.goBack();
		}
	}

	/**
	 * Returns null when no fragment has the tag or it is of another type, so every caller checks
	 * before use.
	 */
	TextOnImageFragment getTextOnImageFragment() {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(FRAGMENT_TEXT_ON_IMAGE);
		return f instanceof TextOnImageFragment ? (TextOnImageFragment)f : null;
	}

	void saveTextOnImage() {
		TextOnImageFragment frag = getTextOnImageFragment();
		if (frag == null)
			return;

		Chapter chapter = getLibrary().getCurrentChapterOrIntroduction();
		boolean hasAudio = chapter != null && chapter.hasAudioTimings();
		boolean hasRef = frag.hasReference();
		// If any of the three conditions fails, the image is saved without asking; only when all
		// hold does the user choose between image and video.
		if (!hasAudio || !hasRef || !mActivity.hasFeature("text-on-image-video")) {
			frag.saveImage();
			return;
		}

		PopupManager popupManager = mActivity.getPopupManager();
		// Ids 202 and 203 tell the popup's selection handling which choice was made; a null popup
		// manager means nothing is shown.
		if (popupManager != null) {
			PopupMenuItems items = new PopupMenuItems();
			items.add(202, R.drawable.ic_image_black_24,
					getString("Text_On_Image_Save_Image"));
			items.add(203, org.renvaren.app.android.common.R.drawable.ic_movie_black_24,
					getString("Text_On_Image_Save_Video"));
			popupManager.showPopupMenu(items, 0, null, true);
		}
	}

	void shareTextOnImage() {
		TextOnImageFragment frag = getTextOnImageFragment();
		if (frag == null)
			return;

		Chapter chapter = getLibrary().getCurrentChapterOrIntroduction();
		boolean hasAudio = chapter != null && chapter.hasAudioTimings();
		boolean hasRef = frag.hasReference();
		// Same decision as saveTextOnImage, with ids 200 and 201 for the share choices.
		if (!hasAudio || !hasRef || !mActivity.hasFeature("text-on-image-video")) {
			frag.shareImage();
			return;
		}

		PopupManager popupManager = mActivity.getPopupManager();
		if (popupManager != null) {
			PopupMenuItems items = new PopupMenuItems();
			items.add(200, R.drawable.ic_image_black_24,
					getString("Share_Image"));
			items.add(201, org.renvaren.app.android.common.R.drawable.ic_movie_black_24,
					getString("Share_Video"));
			popupManager.showPopupMenu(items, 0, null, true);
		}
	}

	/**
	 * The cropped file becomes the image fragment's background; it is dropped if that fragment is
	 * no longer present.
	 */
	void onCroppedImageSaved(String croppedFilename) {
		TextOnImageFragment frag = getTextOnImageFragment();
		if (frag != null) {
			frag.onGalleryImageSelected(croppedFilename);
		}
	}

	private String getString(String key) {
		return StringManager.INSTANCE.getString(key);
	}
}
