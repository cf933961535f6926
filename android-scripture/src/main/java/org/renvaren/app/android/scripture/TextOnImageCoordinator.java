/*
 * Drives the text-on-image screens for a MainActivity: it opens the image fragment, opens its text
 * editor, copies edits back, and saves, shares or crops through the activity. Its only state is
 * the activity. Fragments are looked up each time by their tags, so save, share and the crop
 * callback do nothing unless a fragment tagged FRAGMENT_TEXT_ON_IMAGE is present. The usual order
 * is showTextOnImage or showTextOnImageOnStartup, then showEditTextOnImage and
 * saveEditedTextOnImage, and finally saveTextOnImage or shareTextOnImage.
 */
package org.renvaren.app.android.scripture;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.renvaren.app.android.common.popup.PopupMenuItems;
import org.renvaren.app.android.scripture.fragment.EditTextOnImageFragment;
import org.renvaren.app.android.scripture.fragment.TextOnImageFragment;
import org.renvaren.app.android.scripture.popup.PopupManager;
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
     * The two fragments are added under these tags, and later calls find them again by the same
     * tags.
     */
    static final String FRAGMENT_TEXT_ON_IMAGE = "Text_On_Image";
    static final String FRAGMENT_EDIT_TEXT_ON_IMAGE = "Edit_Text_On_Image";

    private final MainActivity mActivity;

    //region Initialization
    TextOnImageCoordinator(MainActivity activity) {
        mActivity = activity;
    }
    //endregion

    //region Show Reference
    void showTextOnImage(Reference reference, String text, String refText) {
        TextOnImageFragment textFragment = TextOnImageFragment.newInstance(reference, text, refText);
        mActivity.replaceFragment(textFragment, FRAGMENT_TEXT_ON_IMAGE);
        mActivity.updateActionBar();
    }

    /**
     * Builds the screen from the notification reference in the launching intent, and returns at
     * once if the library is not loaded yet. A missing collection id means the first collection,
     * and a missing book id means that collection's first book. The reference and the chosen
     * collection are used directly, so both must exist.
     */
    void showTextOnImageOnStartup() {
        if (!mActivity.isLibraryLoaded()) {
            return;
        }
        mActivity.readSavedPreferences();
        mActivity.hideProgressWheel();

        Intent intent = mActivity.getIntent();
        Reference reference = mActivity.getNotificationReferenceFromIntent(intent);

        // Get the book collection
        BookCollection bc = reference.hasBookCollectionId() ? getLibrary().getBookCollection(reference.getBookCollectionId()) : getLibrary().getFirstBookCollection();

        // Get the book from the book collection
        Book book = (reference.hasBookId() ? bc.getBook(reference.getBookId()) : bc.getFirstBook());

        // Load the book
        mActivity.loadBookIfNotAlready(book);
        // The book and chapter are made current in the library, so later calls such as
        // getCurrentChapterOrIntroduction() in save and share see them.
        getLibrary().setCurrentBook(book);

        // Get and load the chapter
        Chapter chapter = (book != null ? book.getChapter(reference.getChapterNumber()) : null);
        // A null book gives a null chapter, which is still passed to the data manager and set as
        // current.
        mActivity.getDataManager().loadChapterIfNotAlready(bc, book, chapter, false);
        getLibrary().setCurrentChapter(chapter);
        String refTitle = getLibrary().getReferenceDisplayString(bc, reference);
        DisplayWriter writer = new DisplayWriter(getLibrary(), ExportType.APP);
        String text = writer.getNotificationVerseText(bc, reference);

        mActivity.hideProgressWheel();
        // The startup path adds the fragment to the container, while showTextOnImage replaces the
        // current one.
        Fragment newFragment = TextOnImageFragment.newInstance(reference, text, refTitle);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(mActivity.getContainerId(), newFragment, TextOnImageCoordinator.FRAGMENT_TEXT_ON_IMAGE);
        ft.commit();

        // Text-on-image page mode
        mActivity.setPageMode(75);
    }

    private AppLibrary getLibrary() {
        return mActivity.getLibrary();
    }
    //endregion

    //region Edit
    void showEditTextOnImage(BookCollection bc, Book book, String text, String refText) {
        // The editor is created from the current text and reference text, and it replaces the
        // visible fragment.
        EditTextOnImageFragment fragment = EditTextOnImageFragment.newInstance(text, refText);
        mActivity.replaceFragment(fragment, FRAGMENT_EDIT_TEXT_ON_IMAGE);
        mActivity.updateActionBar();
    }

    void onBackgroundImageSelected(String filePath) {
        mActivity.showCropImageEditor(filePath);
    }

    void saveEditedTextOnImage() {
        // Does nothing, not even going back, when the editor fragment is missing. Otherwise the
        // edited strings are copied to the image fragment if it exists, and the activity goes back
        // either way.
        Fragment fragEdit = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_EDIT_TEXT_ON_IMAGE);
        if (!(fragEdit instanceof EditTextOnImageFragment)) {
            return;
        }
        EditTextOnImageFragment fragmentEditOnImage = (EditTextOnImageFragment) fragEdit;
        String scrText = fragmentEditOnImage.getText();
        String refText = fragmentEditOnImage.getReferenceText();
        TextOnImageFragment fragmentOnImage = getTextOnImageFragment();
        if (fragmentOnImage != null) {
            fragmentOnImage.updateTextAfterEditing(scrText, refText);
        }
        mActivity.goBack();
    }

    TextOnImageFragment getTextOnImageFragment() {
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TEXT_ON_IMAGE);
        // Returns null when no fragment has the tag or the tagged fragment is of another type.
        if (fragment instanceof TextOnImageFragment) {
            return (TextOnImageFragment) fragment;
        }
        return null;
    }

    void saveTextOnImage() {
        TextOnImageFragment fragment = getTextOnImageFragment();
        if (fragment == null) {
            return;
        }
        Chapter chapter = getLibrary().getCurrentChapterOrIntroduction();
        // The current chapter or introduction decides whether video is possible; a null chapter
        // counts as having no audio timings.
        boolean hasAudioTimings = (chapter != null && chapter.hasAudioTimings());
        boolean hasReference = fragment.hasReference();

        // Have the user choose between image and video if both are appropriate.
        if (hasAudioTimings && hasReference && mActivity.hasFeature("text-on-image-video")) {
            // All three conditions are needed for the choice. Without a popup manager nothing is
            // saved at all; in every other case the image is saved directly.
            PopupManager popupManager = mActivity.getPopupManager();
            if (popupManager != null) {
                PopupMenuItems menuItems = new PopupMenuItems();
                menuItems.add(202, R.drawable.ic_image_black_24, getString("Text_On_Image_Save_Image"));
                menuItems.add(203, org.renvaren.app.android.common.R.drawable.ic_movie_black_24, getString("Text_On_Image_Save_Video"));
                popupManager.showPopupMenu(menuItems, 0, null, true);
            }
        } else {
            fragment.saveImage();
        }
    }

    void shareTextOnImage() {
        TextOnImageFragment fragment = getTextOnImageFragment();
        if (fragment == null) {
            return;
        }
        Chapter chapter = getLibrary().getCurrentChapterOrIntroduction();
        boolean hasAudioTimings = (chapter != null && chapter.hasAudioTimings());
        boolean hasReference = fragment.hasReference();

        // Have the user choose between image and video if both are appropriate.
        if (hasAudioTimings && hasReference && mActivity.hasFeature("text-on-image-video")) {
            // Mirrors saveTextOnImage with share labels: the popup offers the choice only when
            // timings, reference and feature are all present, and otherwise the image is shared
            // directly.
            PopupManager popupManager = mActivity.getPopupManager();
            if (popupManager != null) {
                PopupMenuItems menuItems = new PopupMenuItems();
                menuItems.add(200, R.drawable.ic_image_black_24, getString("Share_Image"));
                menuItems.add(201, org.renvaren.app.android.common.R.drawable.ic_movie_black_24, getString("Share_Video"));
                popupManager.showPopupMenu(menuItems, 0, null, true);
            }
        } else {
            fragment.shareImage();
        }
    }

    void onCroppedImageSaved(String filePath) {
        // The cropped file goes to the image fragment as if it had been picked from the gallery;
        // with no fragment, the path is dropped.
        TextOnImageFragment fragment = getTextOnImageFragment();
        if (fragment != null) {
            fragment.onGalleryImageSelected(filePath);
        }
    }
    //endregion

    //region Utilities
    private String getString(String key) {
        // Labels come from the shared StringManager by key, not from Android resources.
        return StringManager.INSTANCE.getString(key);
    }
    //endregion

}
