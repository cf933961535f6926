/*
 * Keeps an ordered list of audio sections keyed by each reference's USFM string, where
 * addAudioSection reuses an existing section instead of appending a duplicate. A lookup scans the
 * list linearly and returns the first section whose reference string equals the requested one.
 */
package org.renvaren.app.lib.scripture.audio;

import java.util.ArrayList;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Reference;

public class AudioSections extends ArrayList<AudioSection>
{
    public AudioSection addAudioSection(Reference reference)
    {
        AudioSection audioSection = getAudioSection(reference);
        // A null or blank reference never matches, so each such call appends another section. A
        // match keeps its audio file record and only takes the new Reference object.
        if (audioSection == null)
        {
            audioSection = new AudioSection(reference);
            add(audioSection);
        }
        else
            audioSection.setReference(reference);
        return audioSection;
    }

    public AudioSection addAudioSection(String reference)
    {
        return addAudioSection(new Reference(reference));
    }

    public AudioSection getAudioSection(Reference reference)
    {
        AudioSection result = null;
        String referenceString = getReferenceString(reference);
        if (StringUtils.isNotBlank(referenceString))
        {
            for (AudioSection audioReference : this)
            {
                if (referenceString.equals(getReferenceString(audioReference.getReference())))
                {
                    result = audioReference;
                    break;
                }
            }
        }
        return result;
    }

    private String getReferenceString(Reference reference)
    {
        // Null maps to an empty string, which the blank check in getAudioSection treats as no
        // match.
        return reference != null ? reference.getUsfmReferenceString() : "";
    }
}
