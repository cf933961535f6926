/*
 * Lists the stored annotations of one type (highlights, notes or bookmarks) in a WebViewer and
 * handles the link actions on them. displayContent builds the writer, loads and filters the
 * annotations, numbers them and loads the HTML. Each link carries an action prefix and an index
 * into mAnnotationMap. The index is used to go to the annotation's reference, edit it, share it or
 * delete it. Going to a reference and editing are delegated to the host activity, which must
 * implement OnAnnotationsListener.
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
     * Maps each position in the rendered list to its annotation, and is rebuilt after every load
     * or sort. The link indices in the HTML refer to these keys.
     */
    private SparseArray<Annotation> mAnnotationMap;
    private AnnotationsDisplayWriter mWriter;
    /**
     * Filled lazily from the "type" argument by getType.
     */
    private AnnotationType mType;
    private AnnotationSortOrder mSortOrder = AnnotationSortOrder.DATE_MODIFIED;
    private OnAnnotationsListener mAnnotationsListener;

    public interface OnAnnotationsListener {
        void onGoToAnnotationReference(Reference reference);
        void onEditAnnotationNote(Annotation annotation);
    }

    public static AnnotationsFragment newInstance(AnnotationType type) {
        AnnotationsFragment f = new AnnotationsFragment();

        Bundle b = new Bundle();
        b.putString("type", type.getText());
        f.setArguments(b);

        return f;
    }

    @Override
    public int getPageMode() {
        int pageMode;
        // Each annotation type gets its own mode; a type not listed here gets 0.
        switch(getType()) {
            case HIGHLIGHT:
                pageMode = 61;
                break;
            case NOTE:
                pageMode = 62;
                break;
            case BOOKMARK:
                pageMode = 60;
                break;
            default:
                pageMode = 0;
                break;
        }
        return pageMode;
    }

    @Override
    protected void displayContent() {
        WebViewer viewer = getViewer();
        viewer.enableJavaScript();
        if(isLongClickSelectDisabled()) {
            viewer.disableLongClickTextSelection();
        }
        // The writer must exist before loadAnnotations runs, because filtering and sorting go
        // through it.
        mWriter = new AnnotationsDisplayWriter(getLibrary());
        loadAnnotations();
        displayAnnotations();
    }

    /**
     * Returns true as soon as any book collection lacks "bc-allow-long-press-select". With no
     * collections the result is false.
     */
    private boolean isLongClickSelectDisabled() {
        boolean result = false;
        for(BookCollection bc : getLibrary().getBookCollections()) {
            if(!bc.getFeatures().hasFeature("bc-allow-long-press-select")) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    protected Rect getPaddingDp() {
        // In dp: Left, Top, Right, Bottom
        return new Rect(1, 3, 1, 3);
    }

    private void loadAnnotations() {
        AnnotationDataManager mgr = new AnnotationDataManager(getReaderApplication(), getLibrary());
        Annotations annotations = mgr.loadAllAnnotations();
        // Of everything stored, only annotations of this fragment's type remain, ordered by the
        // current sort order (DATE_MODIFIED by default).
        annotations = mWriter.filterAndSortAnnotations(annotations, getType(), getSortOrder());
        mAnnotations = annotations;
        updateAnnotationMap();
    }

    private void updateAnnotationMap() {
        // Positions follow the list order; for example, three annotations get keys 0, 1 and 2.
        mAnnotationMap = new SparseArray<>();
        int i = 0;
        for (Annotation annotation : mAnnotations) {
            mAnnotationMap.put(i, annotation);
            i++;
        }
    }

    public void sortAndDisplayAnnotations(AnnotationSortOrder order) {
        mSortOrder = order;
        sortAnnotations();
        displayAnnotations();
    }

    private void sortAnnotations() {
        mWriter.sortAnnotations(mAnnotations, getSortOrder());
        // The map is rebuilt after sorting so the indices match the order the new HTML will show.
        updateAnnotationMap();
    }

    private void displayAnnotations() {
        String html = mWriter.getHtmlForAnnotations(mAnnotations, mType);
        getViewer().loadHtml(html);
    }

    public void shareAnnotations() {
        // get text version of annotations for sharing
        List<String> annotationsList = mWriter.getStringsForSharingAnnotations(mAnnotations, false);

        // put app name and version number at top of share file/message
        annotationsList.add(0, mLibrary.getAppName());
        // This reads the mLibrary field directly; getLibrary fills it, and displayContent has
        // already called getLibrary by this point.
        String version = String.format(this.getString("Version_Number"), mLibrary.getVersionName());
        annotationsList.add(1, version);
        annotationsList.add(""); // add extra blank line at end
        String str = StringUtils.joinStrings(annotationsList, "\r\n");

        // Share the annotations
        SharingManager mgr = new SharingManager(getActivity(), getLibrary());
        setSharingEmailAddressAndSubject(mgr);
        mgr.shareAsTextFile(getString("Share_Via"), str, "annotations.txt");
    }

    private AnnotationSortOrder getSortOrder() {
        return mSortOrder;
    }

    /**
     * Prefixes pick the action: "I-" goes to the reference, "D-" deletes, "E-" edits the note and
     * "S-" shares. For example, "D-4" acts on map key 4. Unknown indices and unknown prefixes are
     * ignored.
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
        } else if (linkText.startsWith("D-")) {
            String id = linkText.substring(2);
            int index = StringUtils.getIntFromString(id);
            Annotation annotation = mAnnotationMap.get(index);
            if (annotation != null) {
                // The entry is removed without renumbering the rest, so the other indices in the
                // page stay valid. The item is hidden by script instead of re-rendering the page.
                mAnnotationMap.remove(index);
                deleteAnnotation(annotation);
                getViewer().runJavaScript("hideAnnotation(" + index + ")");
            }
        } else if (linkText.startsWith("E-")) {
            String id = linkText.substring(2);
            int index = StringUtils.getIntFromString(id);
            Annotation annotation = mAnnotationMap.get(index);
            if (annotation != null) {
                mAnnotationsListener.onEditAnnotationNote(annotation);
            }
        } else if (linkText.startsWith("S-")) {
            String id = linkText.substring(2);
            int index = StringUtils.getIntFromString(id);
            Annotation annotation = mAnnotationMap.get(index);
            if (annotation != null) {
                shareAnnotation(annotation);
            }
        }
    }

    private void deleteAnnotation(Annotation annotation) {
        final Activity activity = getActivity();
        // The stored annotation and the in-memory list change only while an activity is attached.
        if (activity != null) {
            AnnotationDataManager mgr = new AnnotationDataManager(activity, getLibrary());
            mgr.deleteAnnotationFromList(annotation);
            mAnnotations.remove(annotation);
        }
    }

    private void shareAnnotation(Annotation annotation) {
        // get text version of annotation for sharing
        String textToShare = mWriter.getStringForSharingAnnotation(annotation, false);

        // Blank text is not shared.
        if (StringUtils.isNotBlank(textToShare)) {
            SharingManager mgr = new SharingManager(getActivity(), getLibrary());
            setSharingEmailAddressAndSubject(mgr);
            mgr.shareText(getString("Share_Via"), textToShare);
        }
    }

    private void setSharingEmailAddressAndSubject(SharingManager mgr) {
        // The email address and subject come from the "annotation-share-email" and
        // "annotation-share-subject" feature values.
        Features features = getLibrary().getConfig().getFeatures();
        String email = features.getValue("annotation-share-email");
        mgr.setEmailAddress(email);
        String subject = features.getValue("annotation-share-subject");
        mgr.setEmailSubject(subject);
    }

    public AnnotationType getType() {
        if (mType == null) {
            // This assumes the arguments bundle was set, as newInstance does.
            String type = getArguments().getString("type");
            mType = AnnotationType.fromString(type);
        }
        return mType;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            try {
                mAnnotationsListener = (OnAnnotationsListener)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnAnnotationsListener");
            }
        }
    }

}
