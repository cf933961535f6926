/*
 * Dictionary-package subtype of MediaFileFinder that adds no behaviour of its own, so all finding
 * logic stays in the parent.
 */
package org.renvaren.app.android.dictionary.audio;

import android.content.Context;

import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.audio.MediaFileFinder;
import org.renvaren.app.lib.common.AppDefinition;

public class DictionaryMediaFileFinder extends MediaFileFinder
{
	/**
	 * The context, app definition and file manager go to the parent unchanged.
	 */
	public DictionaryMediaFileFinder(Context context, AppDefinition app, FileManager fm)
	{
		super(context, app, fm);
	}
}
