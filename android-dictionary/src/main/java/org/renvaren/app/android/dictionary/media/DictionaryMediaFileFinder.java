/*
 * Dictionary-side subclass of MediaFileFinder with no behaviour of its own; the context, app
 * definition and file manager pass unchanged to the parent.
 */
package org.renvaren.app.android.dictionary.media;

import android.content.Context;

import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.media.MediaFileFinder;
import org.renvaren.app.lib.common.AppDefinition;

public class DictionaryMediaFileFinder extends MediaFileFinder {

    public DictionaryMediaFileFinder(Context context, AppDefinition appDefn, FileManager fileManager) {
        super(context, appDefn, fileManager);
    }
}
