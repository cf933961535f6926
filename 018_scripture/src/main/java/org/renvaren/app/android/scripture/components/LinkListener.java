/*
 * Callback contract through which displayed content reports user actions on annotations,
 * footnotes, cross-references, images, glossary entries, references, resources, videos and reading
 * plans to one handler. None of the thirteen methods has a default body, so each implementer must
 * supply all of them, even if some are empty.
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
    void onFootnoteLinkPressed(BookCollection bc, int position, Links links);
    void onExtendedFootnoteLinkPressed(BookCollection bc, int position, Links links);
    void onCrossRefLinkPressed(BookCollection bc, int position, Links links);
    void onImageLinkPressed(int position, Links links);
    void onGlossaryLinkPressed(BookCollection bc, int position);
    void onReferenceLinkPressed(BookCollection bc, Reference reference, int position);
    void onResourceLinkPressed(int type, int position);
    void onLaunchReferenceLinkPressed(BookCollection bc, Reference reference);
    void onVideoLinkPressed(Video video);
    void onVideoDownloadNeeded(Video video);
    void onViewPlanButtonPressed(PlanInfo planInfo);
}
