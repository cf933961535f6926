/*
 * Shows the app's about box. displayContent takes the about text from the application's data
 * manager and has an EntryHtmlWriter, built for the current lexicon and the device's default
 * language, wrap it as HTML. It then loads that HTML into the viewer. The lexicon is fetched from
 * the application object reached through the hosting activity, and is cached once a non-null value
 * is found.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.app.Activity;

import java.util.Locale;

import org.renvaren.app.android.common.fragment.CommonAboutFragment;
import org.renvaren.app.android.dictionary.LexiconApplication;
import org.renvaren.app.android.dictionary.LexiconDataManager;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.writer.EntryHtmlWriter;

public class AboutFragment extends CommonAboutFragment {
    private Lexicon mLexicon;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    protected void displayContent() {
        // The fragment must be attached here: with no activity, getLexiconDataManager returns
        // null.
        String displayText = getLexiconDataManager().getAboutBoxText();

        // load text
        EntryHtmlWriter writer = getLexiconDataManager().getEntryHtmlWriter(getLexicon(), getLanguage());
        String html = writer.getHtmlForAboutBox(displayText);
        getViewer().loadHtml(html);
    }

    @Override
    protected AppDefinition getAppDefinition() {
        return getLexicon();
    }

    private String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Only a non-null lexicon is cached, so a call made while detached returns null and a later
     * call tries again.
     */
    protected Lexicon getLexicon() {
        if (mLexicon == null) {
            LexiconApplication lexApp = getApplicationContext();
            if (lexApp != null) {
                mLexicon = lexApp.getLexicon();
            }
        }

        return mLexicon;
    }


    private LexiconDataManager getLexiconDataManager() {
        LexiconApplication lexApp = getApplicationContext();
        if (lexApp != null) {
            return lexApp.getLexiconDataManager();
        }
        return null;
    }

    private LexiconApplication getApplicationContext() {
        Activity activity = getActivity();
        if (activity != null) {
            // The cast assumes the application object is a LexiconApplication.
            return (LexiconApplication)activity.getApplicationContext();
        }
        return null;
    }
}
