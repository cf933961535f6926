/*
 * Declares the callbacks an implementer receives when the user activates links and buttons in
 * scripture content: annotation notes and edits, plain and extended footnotes, cross references,
 * images, glossary entries, references, resources, videos and their downloads, reading plans, the
 * up arrow and the contents button.
 */
package org.renvaren.app.android.scripture.components;

import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.plans.PlanInfo;

public interface LinkListener {
    void onAnnotationNoteLinkPressed(Annotation annotation);
    void onAnnotationEdit(Annotation annotation);
    void onFootnoteLinkPressed(BookCollection bc, int footnoteIndex, Links footnotes);
    void onExtendedFootnoteLinkPressed(BookCollection bc, int footnoteIndex, Links footnotes);
    void onCrossRefLinkPressed(BookCollection bc, int crossRefIndex, Links crossRefs);
    void onImageLinkPressed(int imageIndex, Links images);
    void onGlossaryLinkPressed(BookCollection bc, int index);
    /**
     * Both this and onLaunchReferenceLinkPressed receive a Reference, but only this one also
     * receives a verse index.
     */
    void onReferenceLinkPressed(BookCollection bc, Reference reference, int verseIndex);
    void onResourceLinkPressed(int index, int id);
    void onLaunchReferenceLinkPressed(BookCollection bc, Reference reference);
    void onUpArrowPressed();
    void onVideoLinkPressed(Video video);
    void onVideoDownloadNeeded(Video video);
    void onViewPlanButtonPressed(PlanInfo planInfo);
    void onContentsButtonPressed();
}
