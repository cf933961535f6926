/*
 * Represents one sense of a dictionary entry: per-writing-system glosses, definitions and
 * reversals, plus fields, fields placed before the definition, traits and a part of speech. Each
 * of these is created lazily by its getter. The has-methods therefore check for null first, and
 * the lazy getters never return null. isSearchMatch tests definitions, then glosses, then example
 * text and translations, then notes, and stops at the first hit. It records the match kind and
 * weighting on the parent entry, so a search changes that entry as a side effect.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;

public class Sense
{
	/**
	 * The parent is kept for isSearchMatch, which writes match results to it, so it must be
	 * non-null for any sense that is searched.
	 */
	public Sense(Entry parent)
	{
		mEntry = parent;
		mPartOfSpeech = null;
		mGloss = null;
		mDefinition = null;
		mReversal = null;
	}
	
	private String mId;
	private int mSenseIndex;
	/**
	 * Defaults to "" because isEmpty calls equals on it. Setting it to null would make isEmpty
	 * throw.
	 */
	private String mSenseNumber = "";
	/**
	 * Adds through the lazily created definitions MultiText. Unlike addGloss, it does not check
	 * for an existing value.
	 */
	public void setDefinition(WritingSystem writingSystem, String definition)
	{
		getDefinitions().add(writingSystem, definition);
	}
	/**
	 * A blank gloss is ignored. A non-blank existing gloss for the same writing system is joined
	 * with " ; ", so adding "run" then "go" stores "run ; go". getDefinitionOrGloss later shows
	 * that as "run, go".
	 */
	public void addGloss(WritingSystem ws, String gloss)
	{
		if (StringUtils.isNotBlank(gloss))
		{
			MultiText glosses = getGlosses();
			if (glosses.hasWritingSystem(ws))
			{
				String existingGloss = glosses.getByWritingSystem(ws);
				if (StringUtils.isNotBlank(existingGloss))
				{
					glosses.modify(ws, existingGloss + " ; " + gloss);
				}
				else
				{
					glosses.add(ws, gloss);
				}
			}
			else
			{
				glosses.add(ws, gloss);
			}
		}
	}
	/**
	 * When no non-blank reversal exists, the value is added as given, even if it is blank or "*".
	 * Otherwise "*" replaces the existing text, and any other value is appended after " ; ". The
	 * argument must be non-null when a reversal already exists, because equals is called on it.
	 */
	public void addReversal(WritingSystem ws, String reversal)
	{
		// getReversals creates mReversal if needed, so the direct uses of the field below cannot
		// see null.
		String existingReversal = getReversals().getByWritingSystem(ws);
		if (StringUtils.isNotBlank(existingReversal))
		{
			if (reversal.equals("*"))
			{
				mReversal.modify(ws, "*");
			}
			else
			{
				mReversal.modify(ws, existingReversal + " ; " + reversal);
			}
		}
		else
		{
			mReversal.add(ws, reversal);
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
	public void setId(String id)
	{
		mId = id;
	}

	public String getSenseNumber()
	{
		return mSenseNumber;
	}

	public void setSenseNumber(String senseNumber)
	{
		mSenseNumber = senseNumber;
	}
	private final Entry mEntry;
	public Entry getEntry()
	{
		return mEntry;
	}

	public Example addExample()
	{
		Example example = new Example();
		getFields().add(example);
		return example;
	}
	
	private MultiText mGloss;
	private MultiText mDefinition;
	private MultiText mReversal;
	private Fields mFields;
	private Fields mFieldsBeforeDef;
	private List<Trait> mTraits;
	
	public boolean hasDefinitions()
	{
		return (mDefinition != null && !mDefinition.isEmpty());
	}
	public boolean hasGlossOrDefinitions()
	{
		return hasDefinitions() || hasGloss();
	}
	/**
	 * Unlike the other has-methods, this checks hasText rather than isEmpty.
	 */
	public boolean hasGloss()
	{
		return (mGloss != null && mGloss.hasText());
	}
	public boolean hasReversal()
	{
		return (mReversal != null && !mReversal.isEmpty());
	}
	public boolean hasFields()
	{
		return (mFields != null && !mFields.isEmpty());
	}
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
			mTraits = new ArrayList<Trait>(3);
		return mTraits;
	}
	public MultiText getGlosses()
	{
		if (mGloss == null)
			mGloss = new MultiText();
		return mGloss;
	}
	public MultiText getReversals()
	{
		if (mReversal == null)
			mReversal = new MultiText();
		return mReversal;
	}
	public MultiText getDefinitions()
	{
		if (mDefinition == null)
			mDefinition = new MultiText();
		return mDefinition;
	}
	public void setPartOfSpeech(String partOfSpeech)
	{
		
		getPartOfSpeech().setValue(partOfSpeech);
	}
	public PartOfSpeech getPartOfSpeech()
	{
		if (mPartOfSpeech == null)
			mPartOfSpeech = new PartOfSpeech();
		return mPartOfSpeech;
	}
	
	private PartOfSpeech mPartOfSpeech;
	/**
	 * Prefers the definition in the given writing system and falls back to the gloss when that
	 * definition is blank. It returns "" when the sense has neither. For example, definition ""
	 * and gloss "a ; b" give "a, b".
	 */
	public String getDefinitionOrGloss(WritingSystem WritingSystem)
	{
		String result;
		
		if (hasDefinitions())
		{
			result = mDefinition.getByWritingSystem(WritingSystem);
			if (StringUtils.isBlank(result) && hasGloss())
			{
				result = mGloss.getByWritingSystem(WritingSystem);
			}
		}
		else if (hasGloss())
		{
			result = mGloss.getByWritingSystem(WritingSystem);
		}
		else
			result = "";
		
		return result.replace(" ; ", ", ");
	}
	
	/**
	 * Traits, reversals, fields before the definition and the part of speech are not considered
	 * here.
	 */
	public boolean isEmpty()
	{
		return !hasGlossOrDefinitions() && !hasFields() && mSenseNumber.equals("");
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
	 * Matches use find, so the pattern may hit anywhere in the text. Weightings are 150 for
	 * definitions and glosses (both MATCHED_GLOSS), 100 for examples and 50 for notes. Each stage
	 * runs only if every earlier stage found nothing. Definitions and glosses search every item,
	 * skipping only disabled writing systems, and items without a writing system are still
	 * searched. Examples and notes look only at the writing systems listed in the parameters.
	 */
	public boolean isSearchMatch(DictionarySearchParameters dictionarySearchParameters)
	{
		boolean result = false;
		
		List<WritingSystem> languages = dictionarySearchParameters.getLanguages();
		Pattern pattern = dictionarySearchParameters.getPattern();

		// Search 1 - Definitions
		if (hasDefinitions())
		{
			for (MultiTextItem item : getDefinitions())
			{
				WritingSystem ws = item.getWritingSystem();
				// If the WS exists and isn't enabled, skip it
				if (ws != null && !ws.isEnabled())
				{
					continue;
				}
				String str = item.getText();
				if (StringUtils.isNotBlank(str))
				{
					// Only the searched text is stripped of accents. The pattern is used as the
					// parameters supply it.
					str = stripAccentsIfNotMatchingAccents(dictionarySearchParameters, str);
					result = pattern.matcher(str).find();
	
					if (result)
					{
						mEntry.setSearchMatch(SearchMatch.MATCHED_GLOSS);
						mEntry.setSearchWeighting(150);
						break;
					}
				}
			}
		}

		// Search 2 - Glosses
		if (!result && hasGloss())
		{
			for (MultiTextItem item : getGlosses())
			{
				WritingSystem ws = item.getWritingSystem();
				// If the WS exists and isn't enabled, skip it
				if (ws != null && !ws.isEnabled())
				{
					continue;
				}
				String str = item.getText();
				if (StringUtils.isNotBlank(str))
				{
					str = stripAccentsIfNotMatchingAccents(dictionarySearchParameters, str);
					result = pattern.matcher(str).find();
	
					if (result)
					{
						mEntry.setSearchMatch(SearchMatch.MATCHED_GLOSS);
						mEntry.setSearchWeighting(150);
						break;
					}
				}
			}
		}

		// Search 3 - Examples
		if (!result && hasFields())
		{
			// For each example, the text is tried before the translations. The first match ends
			// both the inner and outer loops.
			for (Field field : getFields())
			{
				if (field instanceof Example)
				{
					Example example = (Example) field;
					
					// Text
					for (WritingSystem ws : languages)
					{
						// Gloss writing systems are skipped for example text but not for
						// translations below.
						if (ws.isGloss())
							continue;
						String str = example.getText().getByWritingSystem(ws);
						if (StringUtils.isNotBlank(str))
						{
							str = stripAccentsIfNotMatchingAccents(dictionarySearchParameters, str);
							result = pattern.matcher(str).find();
	
							if (result)
							{
								mEntry.setSearchMatch(SearchMatch.MATCHED_EXAMPLE);
								mEntry.setSearchWeighting(100);
								break;
							}
						}
					}
					
					if (result)
					{
						break;
					}
					
					// Translation
					for (WritingSystem ws : languages)
					{
						String st = example.getTranslations().getByWritingSystem(ws);
						if (StringUtils.isNotBlank(st))
						{
							st = stripAccentsIfNotMatchingAccents(dictionarySearchParameters, st);
							result = pattern.matcher(st).find();
	
							if (result)
							{
								mEntry.setSearchMatch(SearchMatch.MATCHED_EXAMPLE);
								mEntry.setSearchWeighting(100);
								break;
							}
						}
					}
					
					if (result)
					{
						break;
					}
				}
			}
		}

		// Search 4 - Notes
		if (!result && hasFields())
		{
			for (Field field : getFields())
			{
				if (field instanceof Note)
				{
					Note note = (Note) field;
					
					for (WritingSystem ws : languages)
					{
						String str = note.getNotes().getByWritingSystem(ws);
						if (StringUtils.isNotBlank(str))
						{
							str = stripAccentsIfNotMatchingAccents(dictionarySearchParameters, str);
							result = pattern.matcher(str).find();
	
							if (result)
							{
								mEntry.setSearchMatch(SearchMatch.MATCHED_NOTES);
								mEntry.setSearchWeighting(50);
								break;
							}
						}
					}
					if (result)
					{
						break;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns the text unchanged when accents must match, otherwise with accents removed.
	 */
	private String stripAccentsIfNotMatchingAccents(DictionarySearchParameters dictionarySearchParameters, String st)
	{
		return dictionarySearchParameters.isMatchAccents() ? st : StringUtils.stripAccents(st);
	}
}
