package org.renvaren.app.builder.dictionary.editor;

import org.renvaren.app.lib.dictionary.parser.lift.LiftTextPath;

/**
 * Implemented by the Lexicon Editor parts that edit LIFT text fields. The
 * host identifies the edited text with a LiftTextPath.
 */
public interface LiftTextHost
{
    /**
     * @return the current text entry of the text at a path.
     */
    public String getText(LiftTextPath path);

    /**
     * @return true, if the text entry at that path has formatting.
     */
    public boolean hasFormatting(LiftTextPath path);

    /**
     * Writes a new text entry for a path back.
     *
     * @return true, if the text was committed.
     */
    public boolean commitText(LiftTextPath path, String textEntryXml);
}
