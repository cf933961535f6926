/*
 * Holds one sense of a lexicon entry and searches its text. The gloss, definition, reversal, field
 * lists, traits and part of speech stay null until a getter first creates them, so the has* checks
 * can test for content without allocating anything. Glosses and reversals added more than once for
 * the same writing system are joined with " ; ", and getDefinitionOrGloss turns that separator
 * into ", " for display. isSearchMatch tries definitions, then glosses, then examples, then notes,
 * and on the first hit records the kind of match and a weighting on the owning entry.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;

public class Sense
{
    private String mId;
    private int mSenseIndex;
    /**
     * Starts empty rather than null so that isEmpty and display code can compare it directly;
     * callers set it, for example "1", "2" when an entry has several senses, or "" when it has
     * only one.
     */
    private String mSenseNumber = "";
    private PartOfSpeech mPartOfSpeech;
    /**
     * The owning entry never changes, and isSearchMatch writes its match results onto this object
     * rather than returning them.
     */
    private final Entry mEntry;
    private List<Trait> mTraits;
    private MultiText mGloss;
    private MultiText mDefinition;
    private MultiText mReversal;
    private Fields mFields;
    private Fields mFieldsBeforeDef;

    /**
     * Only the parent is required; every other part is left null here and created on first use by
     * its getter.
     */
    public Sense(Entry parent)
    {
        mEntry = parent;
        mPartOfSpeech = null;
        mGloss = null;
        mDefinition = null;
        mReversal = null;
    }

    public void setDefinition(WritingSystem ws, String value)
    {
        getDefinitions().add(ws, value);
    }

    /**
     * A blank value is ignored. If this writing system already has a non-blank gloss, the new
     * value is appended, so adding "run" and then "jog" gives "run ; jog"; otherwise the value is
     * passed to add.
     */
    public void addGloss(WritingSystem ws, String value)
    {
        if (StringUtils.isNotBlank(value))
        {
            MultiText glossMultiText = getGlosses();
            if (glossMultiText.hasWritingSystem(ws))
            {
                String oldValue = glossMultiText.getByWritingSystem(ws);
                if (StringUtils.isNotBlank(oldValue))
                {
                    glossMultiText.modify(ws, oldValue + " ; " + value);
                }
                else
                {
                    glossMultiText.add(ws, value);
                }
            }
            else
            {
                glossMultiText.add(ws, value);
            }
        }
    }

    /**
     * Unlike addGloss, a blank value is not filtered out. A "*" replaces whatever reversal is
     * already there instead of being appended; any other value is joined to an existing one with "
     * ; ".
     */
    public void addReversal(WritingSystem ws, String value)
    {
        // Calling getReversals here guarantees that mReversal exists, which the direct uses of
        // mReversal below rely on.
        String oldValue = getReversals().getByWritingSystem(ws);
        if (StringUtils.isNotBlank(oldValue))
        {
            if (value.equals("*"))
            {
                mReversal.modify(ws, "*");
            }
            else
            {
                mReversal.modify(ws, oldValue + " ; " + value);
            }
        }
        else
        {
            mReversal.add(ws, value);
        }
    }

    public String getId()
    {
        return mId;
    }

    public boolean hasId()
    {
        return StringUtils.isNotBlank(mId);
    }

    public void setId(String value)
    {
        mId = value;
    }

    public String getSenseNumber()
    {
        return mSenseNumber;
    }

    public void setSenseNumber(String value)
    {
        mSenseNumber = value;
    }

    public Entry getEntry()
    {
        return mEntry;
    }

    public Example addExample()
    {
        Example newExample = new Example();
        getFields().add(newExample);
        return newExample;
    }

    public boolean hasDefinitions()
    {
        return (mDefinition != null && !mDefinition.isEmpty());
    }

    public boolean hasGlossOrDefinitions()
    {
        return hasDefinitions() || hasGloss();
    }

    public boolean hasGloss()
    {
        // The gloss counts only when it has actual text, while definitions count as soon as the
        // collection is non-empty, so the two tests can disagree for a MultiText that holds only
        // blank items.
        return mGloss != null && mGloss.hasText();
    }

    public boolean hasReversal()
    {
        return mReversal != null && !mReversal.isEmpty();
    }

    public boolean hasFields()
    {
        return (mFields != null && !mFields.isEmpty());
    }

    /**
     * Calling this getter, even just to read, leaves an empty Fields attached to the sense; use
     * hasFields to check for content without that side effect.
     */
    public Fields getFields()
    {
        if (mFields == null)
        {
            mFields = new Fields();
        }
        return mFields;
    }

    public boolean hasFieldsBeforeDef()
    {
        return (mFieldsBeforeDef != null && !mFieldsBeforeDef.isEmpty());
    }

    public Fields getFieldsBeforeDef()
    {
        if (mFieldsBeforeDef == null)
        {
            mFieldsBeforeDef = new Fields();
        }
        return mFieldsBeforeDef;
    }

    public boolean hasTraits()
    {
        return (mTraits != null && !mTraits.isEmpty());
    }

    public List<Trait> getTraits()
    {
        if (mTraits == null)
        {
            mTraits = new ArrayList<>(3);
        }
        return mTraits;
    }

    public MultiText getGlosses()
    {
        if (mGloss == null)
        {
            mGloss = new MultiText();
        }
        return mGloss;
    }

    public MultiText getReversals()
    {
        if (mReversal == null)
        {
            mReversal = new MultiText();
        }
        return mReversal;
    }

    public MultiText getDefinitions()
    {
        if (mDefinition == null)
        {
            mDefinition = new MultiText();
        }
        return mDefinition;
    }

    public void setPartOfSpeech(String value)
    {
        getPartOfSpeech().setValue(value);
    }

    public PartOfSpeech getPartOfSpeech()
    {
        if (mPartOfSpeech == null)
        {
            mPartOfSpeech = new PartOfSpeech();
        }
        return mPartOfSpeech;
    }

    /**
     * The definition in the requested writing system is preferred. The code falls back to the
     * gloss when there are no definitions at all, or when the definition for this writing system
     * is blank. Joined values are rewritten for display, so a gloss of "run ; jog" is returned as
     * "run, jog".
     */
    public String getDefinitionOrGloss(WritingSystem ws)
    {
        // Default to an empty string
        String rtnValue = "";
        if (hasDefinitions())
        {
            rtnValue = mDefinition.getByWritingSystem(ws);
            if (StringUtils.isBlank(rtnValue) && hasGloss())
            {
                rtnValue = mGloss.getByWritingSystem(ws);
            }
        }
        else if (hasGloss())
        {
            rtnValue = mGloss.getByWritingSystem(ws);
        }

        // Replace space semicolon with comma space
        rtnValue = rtnValue.replace(" ; ", ", ");

        return rtnValue;
    }

    /**
     * Only glosses, definitions, fields and a non-empty sense number count as content. Traits,
     * reversals and part of speech are ignored, so a sense that has only the number "2" is not
     * empty, while one that has only traits is.
     */
    public boolean isEmpty()
    {
        boolean rtn = true;
        if (hasGlossOrDefinitions() || hasFields() ||
            !mSenseNumber.equals(""))
        {
            rtn = false;
        }
        return rtn;
    }

    public int getSenseIndex()
    {
        return mSenseIndex;
    }

    public void setSenseIndex(int senseIndex)
    {
        mSenseIndex = senseIndex;
    }

    /**
     * The categories are tried in a fixed order, and each later one runs only if nothing has
     * matched yet. The first hit sets the entry's match kind and weighting (150 for definition or
     * gloss, 100 for example, 50 for notes) and stops the search. A miss leaves the entry
     * untouched, so any values set earlier remain.
     */
    public boolean isSearchMatch(DictionarySearchParameters searchParams)
    {
        boolean result = false;
        List<WritingSystem> langs = searchParams.getLanguages();
        Pattern pattern = searchParams.getPattern();

        if (hasDefinitions())
        {
            for (MultiTextItem definition : getDefinitions())
            {
                WritingSystem ws = definition.getWritingSystem();
                // Items with no writing system are still searched; only writing systems that exist
                // and are disabled are skipped.
                if (ws != null && !ws.isEnabled())
                {
                    continue;
                }
                String value = definition.getText();

                if (StringUtils.isNotBlank(value))
                {
                    // Accents are removed from the value only when the search does not ask to
                    // match accents.
                    value = stripAccentsIfNotMatchingAccents(searchParams, value);

                    Matcher matcher = pattern.matcher(value);
                    result = matcher.find();
                    if (result)
                    {
                        // A definition hit is recorded as MATCHED_GLOSS with the same weighting as
                        // a gloss hit, so the two cannot be told apart afterwards.
                        mEntry.setSearchMatch(SearchMatch.MATCHED_GLOSS);
                        mEntry.setSearchWeighting(150);
                        break;
                    }
                }
            }
        }

        // consider findings in gloss as equivalent to those found in definition.
        if (!result && hasGloss())
        {
            for (MultiTextItem gloss : getGlosses())
            {
                WritingSystem ws = gloss.getWritingSystem();
                if (ws != null && !ws.isEnabled())
                {
                    continue;
                }
                String value = gloss.getText();

                if (StringUtils.isNotBlank(value))
                {
                    value = stripAccentsIfNotMatchingAccents(searchParams, value);

                    Matcher matcher = pattern.matcher(value);
                    result = matcher.find();
                    if (result)
                    {
                        mEntry.setSearchMatch(SearchMatch.MATCHED_GLOSS);
                        mEntry.setSearchWeighting(150);
                        break;
                    }
                }
            }
        }

        if (!result && hasFields())
        {
            for (Field field : getFields())
            {
                if (field instanceof Example)
                {
                    Example example = (Example) field;
                    // Examples are searched only in the languages the search asks for, rather than
                    // in every writing system the example holds.
                    for (WritingSystem ws : langs)
                    {
                        // Gloss writing systems are skipped for the example text itself but not
                        // for its translations below.
                        if (ws.isGloss())
                        {
                            continue;
                        }
                        String value = example.getText().getByWritingSystem(ws);

                        if (StringUtils.isNotBlank(value))
                        {
                            value = stripAccentsIfNotMatchingAccents(searchParams, value);

                            Matcher matcher = pattern.matcher(value);
                            result = matcher.find();
                            if (result)
                            {
                                mEntry.setSearchMatch(SearchMatch.MATCHED_EXAMPLE);
                                mEntry.setSearchWeighting(100);
                                break;
                            }
                        }
                    }
                    // Translations are checked only when the example text did not match, and they
                    // are weighted the same as the text.
                    if (!result)
                    {
                        for (WritingSystem ws : langs)
                        {
                            String value = example.getTranslations().getByWritingSystem(ws);

                            if (StringUtils.isNotBlank(value))
                            {
                                value = stripAccentsIfNotMatchingAccents(searchParams, value);

                                Matcher matcher = pattern.matcher(value);
                                result = matcher.find();
                                if (result)
                                {
                                    mEntry.setSearchMatch(SearchMatch.MATCHED_EXAMPLE);
                                    mEntry.setSearchWeighting(100);
                                    break;
                                }
                            }
                        }
                    }
                    // Stops at the first matching example so that later fields cannot overwrite
                    // the recorded match.
                    if (result)
                    {
                        break;
                    }
                }
            }
        }
        // Notes are searched only after definitions, glosses and all examples have failed, which
        // is why their weighting of 50 is the lowest.
        if (!result && hasFields())
        {
            for (Field field : getFields())
            {
                if (field instanceof Note)
                {
                    Note note = (Note)field;
                    for (WritingSystem ws : langs)
                    {
                        String value = note.getNotes().getByWritingSystem(ws);
                        if (StringUtils.isNotBlank(value))
                        {
                            value = stripAccentsIfNotMatchingAccents(searchParams, value);
                            Matcher matcher = pattern.matcher(value);
                            result = matcher.find();
                            if (result)
                            {
                                mEntry.setSearchMatch(SearchMatch.MATCHED_NOTES);
                                mEntry.setSearchWeighting(50);
                                break;
                            }
                        }
                    }
                }
                if (result)
                {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the value unchanged when accents must match; otherwise it returns the value with its
     * accents stripped.
     */
    private String stripAccentsIfNotMatchingAccents(DictionarySearchParameters searchParams, String value)
    {
        value = searchParams.isMatchAccents() ? value : StringUtils.stripAccents(value);
        return value;
    }
}
