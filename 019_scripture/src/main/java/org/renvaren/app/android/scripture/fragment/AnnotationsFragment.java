/*
 * Shows the stored annotations of one type as an HTML page in the web viewer and acts on the links
 * in that page. displayContent must run first. It sets the display writer, loads every annotation,
 * filters and sorts them for this type, maps each list position to its annotation and renders the
 * page. A clicked link carries a position that is looked up in that map to go to, edit, share or
 * delete an annotation. The host activity supplies the go-to and edit actions through
 * OnAnnotationsListener.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.util.List;

import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.scripture.AnnotationDataManager;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.annotations.AnnotationSortOrder;
import org.renvaren.app.lib.scripture.annotations.AnnotationType;
import org.renvaren.app.lib.scripture.annotations.Annotations;
import org.renvaren.app.lib.scripture.annotations.AnnotationsDisplayWriter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

public class AnnotationsFragment extends BaseViewerFragment {

    private Annotations mAnnotations;
    /**
     * Keys are positions 0..n-1 in mAnnotations as of the last rebuild. A deletion removes only
     * its own key, so the other keys still point at the same annotations.
     */
    private SparseArray<Annotation> mAnnotationMap;
    private AnnotationType mType;
    /**
     * Stays in use until sortAndDisplayAnnotations supplies another order.
     */
    private AnnotationSortOrder mSortOrder = AnnotationSortOrder.DATE_MODIFIED;
    private AnnotationsDisplayWriter mWriter;
    private OnAnnotationsListener mAnnotationsListener;

    public static AnnotationsFragment newInstance(AnnotationType type) {
        AnnotationsFragment f = new AnnotationsFragment();
        Bundle args = new Bundle();
        args.putString("type", type.getText());
        f.setArguments(args);
        return f;
    }

    public int getPageMode() {
        int pageMode;
        switch (getType())
        {
            case HIGHLIGHT: pageMode = 61; break;
            case NOTE: pageMode = 62; break;
            case BOOKMARK: pageMode = 60; break;
            default: pageMode = 0;
        }
        return pageMode;
    }

    /**
     * mWriter is set before loadAnnotations because loading and rendering both use it.
     * loadAnnotations also fills mType through getType, and displayAnnotations then reads that
     * field directly.
     */
    protected void displayContent() {
        WebViewer viewer = getViewer();
        viewer.enableJavaScript();
        if (isLongClickSelectDisabled())
            viewer.disableLongClickTextSelection();
        mWriter = getReaderDataManager().getAnnotationsDisplayWriter();
        loadAnnotations();
        displayAnnotations();
    }

    /**
     * True as soon as one book collection lacks the long-press feature. With no collections it
     * stays false, and text selection is left enabled.
     */
    private boolean isLongClickSelectDisabled() {
        boolean result = false;
        for (BookCollection bc : getLibrary().getBookCollections())
        {
            if (!bc.getFeatures().hasFeature("bc-allow-long-press-select"))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    protected Rect getPaddingDp() {
        return new Rect(1,3,1,3);
    }

    private void loadAnnotations() {
        AnnotationDataManager mgr = new AnnotationDataManager(getReaderApplication(), getLibrary());
        Annotations annotations = mgr.loadAllAnnotations();
        // The full stored list is narrowed to this fragment's type and put in the current sort
        // order before the map is built from it.
        annotations = mWriter.filterAndSortAnnotations(annotations, getType(), getSortOrder());
        mAnnotations = annotations;
        updateAnnotationMap();
    }

    /**
     * Rebuilds from scratch, so three annotations give keys 0, 1 and 2 in list order. It must run
     * after every reordering of mAnnotations.
     */
    private void updateAnnotationMap() {
        mAnnotationMap = new SparseArray<Annotation>();
        int i=0;
        for (Annotation annotation : mAnnotations) {
            mAnnotationMap.put(i, annotation);
            i++;
        }
    }

    /**
     * The list is sorted in place and the map rebuilt before re-rendering, so links in the new
     * page resolve to the new positions.
     */
    public void sortAndDisplayAnnotations(AnnotationSortOrder order) {
        mSortOrder = order;
        sortAnnotations();
        displayAnnotations();
    }

    private void sortAnnotations() {
        mWriter.sortAnnotations(mAnnotations, getSortOrder());
        updateAnnotationMap();
    }

    private void displayAnnotations() {
        String html = mWriter.getHtmlForAnnotations(mAnnotations, mType);
        getViewer().loadHtml(html);
    }

    /**
     * Puts the app name and a version line at the front and an empty string at the end, then joins
     * everything with CRLF. For items a and b the text is "App\r\nVersion\r\na\r\nb\r\n", ending
     * in a line break. The writer's list must accept insertions.
     */
    public void shareAnnotations() {
        List<String> annotationsList = mWriter.getStringsForSharingAnnotations(mAnnotations, false);
        annotationsList.add(0, mLibrary.getAppName());
        String version = StringUtils.format(getString("Version_Number"), mLibrary.getVersionName());
        annotationsList.add(1, version);
        annotationsList.add("");
        String str = StringUtils.joinStrings(annotationsList, "\r\n");
        SharingManager mgr = new SharingManager(getActivity(), getLibrary());
        setSharingEmailAddressAndSubject(mgr);
        mgr.shareAsTextFile(getString("Share_Via"), str, "annotations.txt");
    }

    private AnnotationSortOrder getSortOrder() {
        return mSortOrder;
    }

    /**
     * A link is a prefix plus a position, so "D-4" gives index 4. I- goes to the reference, D-
     * deletes, E- edits the note and S- shares. A position with no map entry, such as one already
     * deleted, is ignored.
     */
    protected void handleLinkPressed(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        if (linkText.startsWith("I-")) {
            String id = linkText.substring(2);
            int index = StringUtils.getIntFromString(id);
            Annotation annotation = mAnnotationMap.get(index);
            if (annotation != null) {
                mAnnotationsListener.onGoToAnnotationReference(annotation.getReference());
            }
        }
        else if (linkText.startsWith("D-")) {
            String id = linkText.substring(2);
            int index = StringUtils.getIntFromString(id);
            Annotation annotation = mAnnotationMap.get(index);
            if (annotation != null) {
                // The entry leaves the map first, so a second click on the same link finds
                // nothing. The page is not rebuilt; the script only hides the entry at that
                // position.
                mAnnotationMap.remove(index);
                deleteAnnotation(annotation);
                getViewer().runJavaScript("hideAnnotation(" + index + ")");
            }
        }
        else if (linkText.startsWith("E-")) {
            String id = linkText.substring(2);
            int index = StringUtils.getIntFromString(id);
            Annotation annotation = mAnnotationMap.get(index);
            if (annotation != null) {
                mAnnotationsListener.onEditAnnotationNote(annotation);
            }
        }
        else if (linkText.startsWith("S-")) {
            String id = linkText.substring(2);
            int index = StringUtils.getIntFromString(id);
            Annotation annotation = mAnnotationMap.get(index);
            if (annotation != null) {
                shareAnnotation(annotation);
            }
        }
    }

    private void deleteAnnotation(Annotation annotation) {
        Activity activity = getActivity();
        if (activity != null) {
            AnnotationDataManager mgr = new AnnotationDataManager(activity, getLibrary());
            mgr.deleteAnnotationFromList(annotation);
            mAnnotations.remove(annotation);
        }
    }

    private void shareAnnotation(Annotation annotation) {
        String textToShare = mWriter.getStringForSharingAnnotation(annotation, false);
        if (StringUtils.isNotBlank(textToShare)) {
            SharingManager mgr = new SharingManager(getActivity(), getLibrary());
            setSharingEmailAddressAndSubject(mgr);
            mgr.shareText(getString("Share_Via"), textToShare);
        }
    }

    private void setSharingEmailAddressAndSubject(SharingManager mgr) {
        Features features = getLibrary().getConfig().getFeatures();
        String email = features.getValue("annotation-share-email");
        mgr.setEmailAddress(email);
        String subject = features.getValue("annotation-share-subject");
        mgr.setEmailSubject(subject);
    }

    /**
     * Read once from the "type" argument written by newInstance, then cached. The fragment must
     * have been created with those arguments.
     */
    public AnnotationType getType() {
        if (mType == null) {
            String type = getArguments().getString("type");
            mType = AnnotationType.fromString(type);
        }
        return mType;
    }

    /**
     * Attaching throws ClassCastException unless the host activity implements
     * OnAnnotationsListener, which the I- and E- links call.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                mAnnotationsListener = (OnAnnotationsListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnAnnotationsListener");
            }
        }
    }

    public interface OnAnnotationsListener {

        void onGoToAnnotationReference(Reference r);
        void onEditAnnotationNote(Annotation annotation);
    }
}
