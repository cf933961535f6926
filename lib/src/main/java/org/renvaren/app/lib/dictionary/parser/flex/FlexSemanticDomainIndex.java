/*
 * Builds a lookup from semantic domain labels to domain GUIDs while a SAX parser walks the project
 * XML. The handler from getHandler collects the Abbreviation and Name texts of each
 * CmSemanticDomain object and registers them through addMapping. getDomainId then reads the
 * finished map, so lookups give results only after the parse has run through that handler.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class FlexSemanticDomainIndex
{
	/**
	 * Maps an abbreviation, a name, or "abbreviation name" to a GUID; a null value marks a label
	 * shared by different domains.
	 */
	private final Map<String, String> mDomainIds;
	
	/** Constructor */
	FlexSemanticDomainIndex()
	{
		mDomainIds = new HashMap<String, String>();
	}

	DefaultHandler getHandler()
	{
		return new Handler();
	}
	
	/**
	 * Returns null both for unknown labels and for ambiguous ones.
	 */
	String getDomainId(String key)
	{
		return mDomainIds.get(key);
	}
	
	private void addMapping(String key, String id)
	{
		// Once a key holds null, no later id equals it, so an ambiguous key stays null; adding the
		// same GUID again leaves the mapping unchanged.
		if (mDomainIds.containsKey(key) && !id.equals(mDomainIds.get(key)))
		{
			// A key that maps to different domains is ambiguous, so it maps to no domain
			mDomainIds.put(key, null);
		}
		else
		{
			mDomainIds.put(key, id);
		}
	}
	
	private final class Handler extends DefaultHandler
	{
		/**
		 * Stacks of open element names and of their ws attributes, pushed and popped in step so
		 * the top of each describes the current parent.
		 */
		private final List<String> mElements = new ArrayList<String>();
		private final List<String> mWritingSystems = new ArrayList<String>();
		/**
		 * Text of the current field per writing system, kept in the order first seen, so
		 * getFirstText prefers the earliest one.
		 */
		private final Map<String, StringBuilder> mFieldTexts = new LinkedHashMap<String, StringBuilder>();
		private String mDomainId;
		private String mAbbreviation;
		private String mFieldName;
		private String mTextWritingSystem;
		private StringBuilder mText;
		/**
		 * Stack size at which the captured text element ends; it equals the size right after that
		 * element is pushed.
		 */
		private int mTextDepth;
		
		@Override
		public void startElement(String namespace, String elementName, String qualifiedName, Attributes attributes)
		{
			String parentElement = mElements.isEmpty() ? "" : mElements.get(mElements.size() - 1);
			if ("rt".equals(qualifiedName))
			{
				if ("CmSemanticDomain".equals(attributes.getValue("class")))
				{
					mDomainId = attributes.getValue("guid");
				}
			}
			else if (mDomainId != null && "rt".equals(parentElement) &&
				("Abbreviation".equals(qualifiedName) || "Name".equals(qualifiedName)))
			{
				// Only an Abbreviation or Name directly inside a domain's rt starts a field,
				// clearing texts left from the previous field.
				mFieldName = qualifiedName;
				mFieldTexts.clear();
			}
			else if (mFieldName != null && ("Run".equals(qualifiedName) || "AUni".equals(qualifiedName) ||
				"Uni".equals(qualifiedName)))
			{
				mTextWritingSystem = attributes.getValue("ws");
				if (mTextWritingSystem == null && "Run".equals(qualifiedName) &&
					!mWritingSystems.isEmpty())
				{
					// Fall back to the parent content element's writing system
					mTextWritingSystem = mWritingSystems.get(mWritingSystems.size() - 1);
				}
				mText = new StringBuilder();
				// Lets endElement tell the matching end tag apart from the ends of elements nested
				// inside it.
				mTextDepth = mElements.size() + 1;
			}
			mElements.add(qualifiedName);
			mWritingSystems.add(attributes.getValue("ws"));
		}
		
		@Override
		public void characters(char[] characters, int start, int length)
		{
			if (mText != null)
			{
				// Characters of nested elements inside the text element are appended too, and SAX
				// may split one text over several calls.
				mText.append(characters, start, length);
			}
		}
		
		@Override
		public void endElement(String namespace, String elementName, String qualifiedName)
		{
			if (mText != null && mElements.size() == mTextDepth)
			{
				// Text with no writing system, neither its own nor a parent's, is dropped.
				if (mTextWritingSystem != null)
				{
					mFieldTexts.computeIfAbsent(mTextWritingSystem, key -> new StringBuilder()).append(mText);
				}
				mText = null;
				mTextWritingSystem = null;
				mTextDepth = 0;
			}
			if (mFieldName != null && mFieldName.equals(qualifiedName))
			{
				// The field's own end tag triggers registration with all of its collected texts.
				addDomain();
				mFieldName = null;
				mFieldTexts.clear();
			}
			if ("rt".equals(qualifiedName))
			{
				// Reset at the end of each rt, so an abbreviation never pairs with another
				// domain's name.
				mDomainId = null;
				mAbbreviation = null;
			}
			
			mElements.remove(mElements.size() - 1);
			mWritingSystems.remove(mWritingSystems.size() - 1);
		}
		
		private void addDomain()
		{
			// The name prefers the English text, with ws matched case-insensitively and trimmed,
			// and otherwise takes the first non-blank text; for example texts fr "Ciel" then en
			// "Sky" give "Sky".
			String name = getFirstText();
			for (Map.Entry<String, StringBuilder> item : mFieldTexts.entrySet())
			{
				if ("en".equalsIgnoreCase(item.getKey()))
				{
					name = item.getValue().toString().trim();
					break;
				}
			}

			// The abbreviation ignores the English preference and takes the first non-blank text.
			// Example: Abbreviation "1.1" then Name "Sky" map "1.1", "1.1 Sky" and "Sky" to the
			// domain's GUID; the combined key needs Abbreviation to end before Name.
			if ("Abbreviation".equals(mFieldName) && !getFirstText().isEmpty())
			{
				mAbbreviation = getFirstText();
				addMapping(mAbbreviation, mDomainId);
			}
			else if ("Name".equals(mFieldName) && mAbbreviation != null && !mAbbreviation.isEmpty())
			{
				addMapping(mAbbreviation + (name.isEmpty() ? "" : " " + name), mDomainId);
			}
			if ("Name".equals(mFieldName) && !name.isEmpty())
			{
				addMapping(name, mDomainId);
			}
		}
		
		/**
		 * Returns the trimmed first non-blank text in insertion order, or an empty string if there
		 * is none.
		 */
		private String getFirstText()
		{
			String result = "";
			for (StringBuilder item : mFieldTexts.values())
			{
				if (!item.toString().trim().isEmpty())
				{
					result = item.toString().trim();
					break;
				}
			}
			return result;
		}
	}
}
