/*
 * Pairs an optional scripture Reference with an audio file record that is created once per section
 * and never replaced, so callers update that record in place.
 */
package org.renvaren.app.lib.scripture.audio;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.scripture.library.Reference;

public class AudioSection
{
    public AudioSection()
    {
    }

    public AudioSection(Reference reference)
    {
        this();
        mReference = reference;
    }

    public AudioFileInfo getAudioFile()
    {
        return mAudioFile;
    }

    private final AudioFileInfo mAudioFile = new AudioFileInfo();

    public Reference getReference()
    {
        return mReference;
    }

    public void setReference(Reference reference)
    {
        mReference = reference;
    }

    /**
     * False for a section built with the no-argument constructor until setReference is given a
     * non-null value.
     */
    public boolean hasReference()
    {
        return mReference != null;
    }

    private Reference mReference;

}
