/*
 * Callback that receives the lexicon after it has been saved.
 */
package org.renvaren.app.builder.dictionary.editor;

import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public interface LexiconEditListener
{
	void onLexiconSaved(Lexicon lexicon);
}
