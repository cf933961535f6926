package org.renvaren.app.lib.dictionary.lexicon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * Holds the index items for one writing system, with the features and omit rules that decide which
 * names get into the index.
 */
public class Index
{
	/** Writing system */
	private final WritingSystem mWritingSystem;

	/** Index type */
	private IndexItemType mIndexItemType;

	/** List of index items */
	private List<IndexItem> mItems;

	/** Whether or not this index is to be displayed */
	private boolean mDisplayed = true;

	/** Set to true when the index items are sorted */
	private boolean mSorted = false;

	/** Id number associated with the index */
	private final int mId;

	/** Index features */
	private Features mFeatures;

	/** Index items that should be omitted from the actual index */
	private final IndexOmitItems mOmitItems;

	/** Characters to omit from start of index items */
	private String mOmitChars;

	/** Maximum length of an index item */
	private int mMaxLenIndexItem = 0;

	/**
	 * Feature name/value pairs applied to every new index; the omit characters are
	 * space-separated, and the spaces also land in the omit character set.
	 */
	private static final String[][] DEFAULT_INDEX_FEATURES = 
		{{"omit-index-items-starting-with" , "true"},
		{"omit-index-items-starting-with-chars", "? ( ) [ ] \" , ; * @ # | { }"},
		{"omit-index-items-starting-with-digit", "true"},
		{"omit-index-items-longer-than", "true"},
		{"omit-index-items-longer-than-number", "30"}};

	public Index(WritingSystem ws, int id)
	{
		this.mWritingSystem = ws;
		mIndexItemType = IndexItemType.SENSE_INDEX;
		mItems = new ArrayList<IndexItem>();
		mId = id;
		// Features are set before any lazy reads of the omit settings in isItemAddedToIndex.
		initFeatures();
		mOmitItems = new IndexOmitItems();
		mOmitChars = null;
		// Zero means the maximum length has not been read yet; it is resolved on first use.
		mMaxLenIndexItem = 0;
	}

	private void initFeatures()
	{
		mFeatures = new Features();
		for (String[] feature : DEFAULT_INDEX_FEATURES) 
		{
			mFeatures.add(feature[0], feature[1]);
		}
	}

	/**
	 * Builds a fresh set each time, so callers may change it without touching this index's
	 * features.
	 */
	public Features getDefaultFeatures()
	{
		Features features = new Features();
		for (String[] feature : DEFAULT_INDEX_FEATURES) 
		{
			features.add(feature[0], feature[1]);
		}
		return features;
	}
	
	public WritingSystem getWritingSystem()
	{
		return mWritingSystem;
	}

	public boolean hasWritingSystem()
	{
		return (mWritingSystem != null);
	}

	public IndexItem add(String name)
	{
		IndexItem newItem = new IndexItem(name);
		mItems.add(newItem);
		return newItem;
	}

	public void add(String name, Sense sense)
	{
		IndexItem newItem = new IndexItem(name);
		newItem.getSenses().add(sense);
		mItems.add(newItem);
	}

	public void add(String name, Entry entry)
	{
		IndexItem newItem = new IndexItem(name);
		newItem.getEntries().add(entry);
		mItems.add(newItem);
	}

	public IndexItem add(String name, String unparsedLinks)
	{
		IndexItem newItem = new IndexItem(name, unparsedLinks);
		mItems.add(newItem);
		return newItem;
	}

	public void removeItem(IndexItem item)
	{
		mItems.remove(item);
	}

	public boolean isDisplayed()
	{
		return mDisplayed;
	}

	public void setDisplayed(boolean value)
	{
		mDisplayed = value;
	}

	public boolean isSorted()
	{
		return mSorted;
	}

	public void setSorted(boolean b)
	{
		mSorted = b;
	}

	public void sort()
	{
		sort(null);
	}

	/**
	 * Sorts once and merges duplicate names; later calls do nothing until setSorted(false). An
	 * empty index is only flagged as sorted.
	 */
	public void sort(IndexItemCompare comp)
	{
		if (!mSorted && !isEmpty())
		{
			IndexItemCompare comparator = (comp != null) ? comp : new IndexItemCompare(mWritingSystem);
			Collections.sort(mItems, comparator);
			// Merging relies on equal names being adjacent, so it must follow the sort.
			mergeItems();
		}
		mSorted = true;
	}

	// Note: Must be called after sort! Merges consecutive index items that have the same name.
	private void mergeItems()
	{
		List<IndexItem> mergedItems = new ArrayList<IndexItem>(mItems.size());

		mergedItems.add(mItems.get(0));

		for (int i = 1; i < mItems.size(); i++)
		{
			IndexItem thisItem = mItems.get(i);
			IndexItem prevItem = mergedItems.get(mergedItems.size() - 1);

			// Equality is on the raw name, while sorting ignores the writing system's ignore
			// characters, so names that differ only in those characters may not be adjacent and
			// stay separate.
			if (thisItem.getName().equals(prevItem.getName()))
			{
				// We have found two identical items, so lets merge them
				if (thisItem.hasSenses())
				{
					for (int j = 0; j < thisItem.getSenses().size(); j++)
					{
						prevItem.getSenses().add(thisItem.getSenses().get(j));	
					}
				}
				if (thisItem.hasEntries())
				{
					for (int j = 0; j < thisItem.getEntries().size(); j++)
					{
						prevItem.getEntries().add(thisItem.getEntries().get(j));	
					}
				}
			}
			else
			{
				// We have found a new index item that does not match the previous one, so add it
				mergedItems.add(thisItem);
			}
		}
		mItems = mergedItems;
	}

	public int size()
	{
		return mItems.size();
	}

	public boolean isEmpty()
	{
		return mItems.isEmpty();
	}

	public IndexItem get(int i)
	{
		return mItems.get(i);
	}

	public List<IndexItem> getItems()
	{
		return mItems;
	}

	public int getId()
	{
		return mId;
	}

	/**
	 * Returns the distinct lower-cased first characters that are letters, in no set order since
	 * they come from a HashSet.
	 */
	public List<String> getAlphaButtonsFromFirstChars()
	{
		Set<String> set = new HashSet<String>();
		for (IndexItem item : this.getItems())
		{
			String name = item.getName();
			if (StringUtils.isNotBlank(name))
			{
				String ch = name.substring(0, 1);
				if (StringUtils.isNotBlank(ch) && Character.isLetter(ch.charAt(0)))
				{
					set.add(ch.toLowerCase());
				}
			}
		}
		String[] strs = set.toArray(new String[set.size()]);
		return Arrays.asList(strs);
	}

	public void clear()
	{
		mItems.clear();
	}

	public IndexItemType getIndexItemType()
	{
		return mIndexItemType;
	}

	public void setIndexItemType(IndexItemType indexItemType)
	{
		this.mIndexItemType = indexItemType;
	}

	public Features getFeatures()
	{
		return mFeatures;
	}

	public IndexOmitItems getOmitItems()
	{
		return mOmitItems;
	}

	public boolean hasOmitItems()
	{
		return !mOmitItems.isEmpty();
	}

	/**
	 * Returns false if the name is too long, starts with an omitted character, or matches an omit
	 * item. The name must be non-null and non-empty, because its first character is taken.
	 */
	public boolean isItemAddedToIndex(String name)
	{
		boolean result = true;

		// 1) See if the item needs to be omitted based on it being longer than a maximum length
		if (mMaxLenIndexItem == 0)
		{
			if (getFeatures().hasFeature("omit-index-items-longer-than"))
			{
				mMaxLenIndexItem = getFeatures().getIntegerValue("omit-index-items-longer-than-number");
			}
			else
			{
				mMaxLenIndexItem = -1;
			}
		}
		if (mMaxLenIndexItem > 0 && name.length() > mMaxLenIndexItem)
		{
			result = false;
		}
		
		// 2) See if the item needs to be omitted based on the initial character
		if (result)
		{
			String firstChar = name.substring(0, 1);
			// The contains test works on single characters, e.g. "(abc" is dropped because "(" is
			// in the omit string.
			result = !getOmitChars().contains(firstChar);
		}

		// 3) See if the item needs to be omitted based on use of simple string/wildcards/regex
		IndexOmitItems omitItems = getOmitItems();
		if (result && !omitItems.isEmpty())
		{
			switch (omitItems.getItemMatcherType())
			{
			case SIMPLE:
				result = !omitItems.contains(name);
				break;

			case WILDCARD:
				result = !isNameMatchedUsingWildcards(omitItems, name);
				break;

			case REGEX:
				result = !isNameMatchedUsingRegex(omitItems, name);
				break;
			}
		}
		return result;
	}

	/**
	 * Only ? and * are converted; other regex metacharacters in the pattern keep their regex
	 * meaning.
	 */
	private String wildcardToRegex(String pattern)
	{
		pattern = pattern.replace("?", ".");
		pattern = pattern.replace("*", ".*"); 				
		return pattern;
	}

	public boolean isNameMatchedUsingWildcards(List<String> omitItems, String name)
	{
		for (String omitItem : omitItems)
		{
			String regex = wildcardToRegex(omitItem);
			// Pattern.matches requires the whole name to match, so "a*" matches "abc" but not
			// "xabc".
			if (Pattern.matches(regex, name))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isNameMatchedUsingRegex(List<String> omitItems, String name)
	{
		for (String omitItem : omitItems)
		{
			if (Pattern.matches(omitItem, name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the omit string lazily and caches it, so feature changes after the first call are not
	 * seen.
	 */
	private String getOmitChars()
	{
		if (mOmitChars == null)
		{
			mOmitChars = "";
			if (getFeatures().hasFeature("omit-index-items-starting-with"))
			{
				mOmitChars += getFeatures().getValue("omit-index-items-starting-with-chars");
			}
			if (getFeatures().hasFeature("omit-index-items-starting-with-digit"))
			{
				mOmitChars += "0123456789";
			}
		}
		return mOmitChars;
	}
}
