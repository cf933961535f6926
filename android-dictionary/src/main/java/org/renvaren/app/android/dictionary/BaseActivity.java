/*
 * Gives dictionary activities shared access to the lexicon, the data manager, the file manager and
 * the config, all reached through the application object. The lexicon is fetched from the
 * application lazily and cached per activity.
 */
package org.renvaren.app.android.dictionary;

import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class BaseActivity extends CommonBaseActivity {
    protected LexiconApplication getLexiconApplication() {
        return (LexiconApplication)getApplicationContext();
    }

    private Lexicon mLexicon;

    /**
     * On the first non-null fetch the lexicon is cached and registered through setAppDefinition.
     * While the application has no lexicon the field stays null, so later calls try again.
     */
    protected Lexicon getLexicon() {
        if (mLexicon == null) {
            mLexicon = getLexiconApplication().getLexicon();
            setAppDefinition(mLexicon);
        }
        return mLexicon;
    }

    protected boolean isLexiconLoaded() {
        Lexicon lexicon = getLexicon();
        return lexicon != null && lexicon.isLoaded();
    }

    protected FileManager getFileManager() {
        return getDataManager().getFileManager();
    }
    
    protected LexiconDataManager getDataManager() {
        return getLexiconApplication().getLexiconDataManager();
    }
    protected Config getConfig() { return getLexicon().getConfig(); }
}
