/*
 * Dialog fragment that shows one HTML snippet at half the base dialog height, with the background
 * colour from its arguments on both the root view and the viewer. The HTML and colour travel in
 * the arguments bundle. The Links and BookCollection are held only in fields that the caller sets
 * after newInstance. A clicked link is routed by its two-character prefix to the matching
 * LinkListener call on the activity.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.fragment.CommonViewerDialogFragment;
import org.renvaren.app.android.scripture.components.LinkListener;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * Popup for footnotes, cross-references, glossary entries and notes. The HTML is shown in the
 * bottom half of the screen; links in it refer into the Links given with it and are passed to
 * the activity's LinkListener, which closes or replaces this popup.
 */
public class FootnoteFragment extends CommonViewerDialogFragment {
    private Links mLinks;
    private BookCollection mBookCollection;

    public static FootnoteFragment newInstance(String html, int bgColor) {
        FootnoteFragment fragment = new FootnoteFragment();
        Bundle args = new Bundle();
        args.putString("html", html);
        args.putInt("bgColor", bgColor);
        fragment.setArguments(args);
        return fragment;
    }

    public void setLinks(Links links) {
        mLinks = links;
    }

    public void setBookCollection(BookCollection bc) {
        mBookCollection = bc;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int bgColor = getArguments().getInt("bgColor");
        view.setBackgroundColor(bgColor);
        getViewer().setBackgroundColor(bgColor);
    }

    @Override
    protected String getBodyStyleName() {
        return "body.footnote";
    }

    @Override
    protected int getDialogHeight() {
        return super.getDialogHeight() / 2;
    }

    @Override
    protected void displayContent() {
        getViewer().loadHtml(getArguments().getString("html"));
    }

    @Override
    protected void handleUrlLink(String url) {
        Activity activity = getActivity();
        LinkListener listener = (activity instanceof LinkListener) ? (LinkListener) activity : null;
        String linkText = StringUtils.removePathFromUrl(url);
        if (listener != null && mLinks != null && linkText.startsWith("R-")) {
            // R- uses getIntFromString, while F-, X-, I- and N- use Integer.parseInt, which throws
            // NumberFormatException on a non-numeric suffix such as F-3a.
            int index = StringUtils.getIntFromString(linkText.substring(2));
            Reference ref = mLinks.getScriptureReference(index);
            listener.onReferenceLinkPressed(mBookCollection, ref, 0);
        } else if (listener != null && mLinks != null && linkText.startsWith("F-")) {
            listener.onFootnoteLinkPressed(mBookCollection, Integer.parseInt(linkText.substring(2)), mLinks);
        } else if (listener != null && mLinks != null && linkText.startsWith("X-")) {
            listener.onCrossRefLinkPressed(mBookCollection, Integer.parseInt(linkText.substring(2)), mLinks);
        } else if (listener != null && mLinks != null && linkText.startsWith("I-")) {
            listener.onImageLinkPressed(Integer.parseInt(linkText.substring(2)), mLinks);
        } else if (listener != null && mLinks != null && linkText.startsWith("N-")) {
            int index = Integer.parseInt(linkText.substring(2));
            // The number is used as the index into getAnnotations(), so N-2 passes
            // getAnnotations().get(2) for editing.
            listener.onAnnotationEdit(mLinks.getAnnotations().get(index));
        } else if (listener != null && linkText.startsWith("G-")) {
            // The glossary number is taken from the trailing digits of the whole link text, not
            // from the text after the prefix.
            listener.onGlossaryLinkPressed(mBookCollection, StringUtils.getLastDigitsAsInt(linkText));
        } else if (listener != null && linkText.startsWith("r-")) {
            // startsWith is case-sensitive, so lowercase r- is routed separately from uppercase
            // R-.
            listener.onResourceLinkPressed(StringUtils.getIntFromString(linkText.substring(2)), 0);
        } else {
            super.handleUrlLink(url);
        }
    }
}
