/*
 * Builds an in-memory index of FieldWorks cross-reference data by streaming the XML through the
 * SAX handler from getHandler, which fills the private maps as each rt object element and its
 * field children are seen. After parsing finishes, the query methods only read those maps: names
 * by writing system, mapping types per reference type, links with their owners, and the owner
 * chain of each entry type. Queries made before or during parsing see partial data. Entry-type
 * lookups also rely on the LexDb list fields recorded by the handler to decide which list a type
 * belongs to.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Index FieldWorks type/link/list relationships needed for cross-reference imports.
 */
final class FlexLinkIndex
{
  static final String PREFERRED_WRITING_SYSTEM = "en";

  enum Mapping
  {
    /** Any mapping type not listed below. */
    SYMMETRIC,
    /** Mapping types 2, 7 and 12. */
    ASYMMETRIC_PAIR,
    /** Mapping types 3, 8, 13 and 15 through 17. */
    TREE,
  }

  /**
   * One LexReference or LexEntryRef object, with the guids collected from its reference fields in
   * document order.
   */
  static final class Link
  {
    final String mId;

    final String mClass;

    final String mOwner;

    /**
     * Filled from both Targets and ComponentLexemes fields.
     */
    final List<String> mTargets = new ArrayList<>();

    final List<String> mPrimary = new ArrayList<>();

    final List<String> mShownIn = new ArrayList<>();

    final List<String> mTypes = new ArrayList<>();

    /**
     * Stays 0 when the RefType element is missing or not numeric, so isComplexForm is then false.
     */
    int mRefType;

    Link(String id, String objectClass, String owner)
    {
      mId = id;
      mClass = objectClass;
      mOwner = owner;
    }

    boolean isComplexForm()
    {
      return mRefType == 1;
    }

    List<String> getTargets()
    {
      return Collections.unmodifiableList(mTargets);
    }
  }

  /**
   * Object guid to writing system to trimmed name, holding only the first non-empty text for each
   * writing system.
   */
  private final Map<String, Map<String, String>> mNames = new HashMap<>();

  private final Map<String, Map<String, String>> mReverseNames = new HashMap<>();

  /**
   * LexRefType guid to its MappingType value; every key here is reported by
   * getCrossReferenceTypes.
   */
  private final Map<String, Integer> mMappingTypes = new HashMap<>();

  /**
   * Guid of a list referenced from LexDb to the field that referenced it, such as
   * ComplexEntryTypes.
   */
  private final Map<String, String> mListFields = new HashMap<>();

  /**
   * Kept in parse order so getLinks returns links as they appear in the document.
   */
  private final Map<String, Link> mLinks = new LinkedHashMap<>();

  private final Map<String, List<Link>> mLinksByOwner = new HashMap<>();

  /**
   * Entry type guid to its owner guid, which may be another entry type or a top-level list.
   */
  private final Map<String, String> mEntryTypeOwners = new LinkedHashMap<>();

  DefaultHandler getHandler()
  {
    return new Handler();
  }

  String getName(String objectId)
  {
    return chooseName(mNames.get(objectId));
  }

  String getReverseName(String objectId)
  {
    return chooseName(mReverseNames.get(objectId));
  }

  /**
   * Uses the preferred writing system when present, otherwise the first stored value. For example
   * {fr=x, en=y} gives "y" and {fr=x, de=z} gives "x"; a null map gives "".
   */
  static String chooseName(Map<String, String> names)
  {
    String result = "";
    if(names != null)
    {
      result = names.getOrDefault(PREFERRED_WRITING_SYSTEM, "");
      for(String name : names.values())
      {
        if(result.isEmpty())
        {
          result = name;
        }
      }
    }

    return result.trim();
  }

  Mapping getMapping(String typeId)
  {
    // Unknown type ids fall back to 0, which maps to SYMMETRIC.
    return getMapping(mMappingTypes.getOrDefault(typeId, 0));
  }

  static Mapping getMapping(int mappingType)
  {
    Mapping result = Mapping.SYMMETRIC;
    if(mappingType == 2 || mappingType == 7 || mappingType == 12)
    {
      result = Mapping.ASYMMETRIC_PAIR;
    }
    else if(mappingType == 3 || mappingType == 8 || mappingType == 13 || (mappingType >= 15
      && mappingType <= 17))
    {
      result = Mapping.TREE;
    }
    return result;
  }

  boolean isPair(String typeId)
  {
    int mappingType = mMappingTypes.getOrDefault(typeId, 0);
    // True for mapping types 1, 2, 6, 7, 11 and 12; unknown ids count as 0 and are not pairs.
    return mappingType == 1 || mappingType == 2 || mappingType == 6 || mappingType == 7
      || mappingType == 11 || mappingType == 12;
  }

  String getTargetClass(String typeId)
  {
    int mappingType = mMappingTypes.getOrDefault(typeId, 0);
    String result = null;
    // Values 0 to 4 and 15 give LexSense, 5 to 9 and 16 give LexEntry, and anything else such as
    // 10 or 17 gives null. An unknown id counts as 0 and so gives LexSense.
    if(mappingType <= 4 || mappingType == 15)
    {
      result = "LexSense";
    }
    else if(mappingType <= 9 || mappingType == 16)
    {
      result = "LexEntry";
    }
    return result;
  }

  List<String> getCrossReferenceTypes()
  {
    List<String> result = new ArrayList<>();
    // Order follows the HashMap and is not stable.
    for(Map.Entry<String, Integer> type : mMappingTypes.entrySet())
    {
      result.add(type.getKey());
    }
    return result;
  }

  Link getLink(String linkId)
  {
    return mLinks.get(linkId);
  }

  List<Link> getLinks()
  {
    return new ArrayList<>(mLinks.values());
  }

  List<Link> getLinksOwnedBy(String ownerId)
  {
    // Returns the stored list itself rather than a copy when the owner has links.
    return mLinksByOwner.getOrDefault(ownerId, Collections.emptyList());
  }

  Map<String, String> getEntryTypes(boolean complex)
  {
    String listField = complex ? "ComplexEntryTypes" : "VariantEntryTypes";
    Map<String, String> result = new LinkedHashMap<>();
    Map<String, Integer> counts = new HashMap<>();
    for(String typeId : mEntryTypeOwners.keySet())
    {
      // Walk owner chains, as subtypes inherit list ownership from parents.
      String owner = mEntryTypeOwners.get(typeId);
      // Stops at the first owner that is not an entry type, which is the list guid looked up in
      // mListFields. A type owned by a subtype, owned in turn by a ComplexEntryTypes list,
      // therefore counts as complex.
      while(mEntryTypeOwners.containsKey(owner))
      {
        owner = mEntryTypeOwners.get(owner);
      }

      String name = getName(typeId);
      if(listField.equals(mListFields.get(owner)) && !name.isEmpty())
      {
        result.put(name, typeId);
        counts.merge(name, 1, Integer::sum);
      }
    }

    // Duplicate display text cannot be selected unambiguously.
    counts.forEach((name, count) ->
    {
      // If two types are both named "Spelling", the second put replaced the first and this removes
      // the name entirely, so neither can be chosen.
      if(count > 1)
      {
        result.remove(name);
      }
    });
    return result;
  }

  private final class Handler extends DefaultHandler
  {
    /**
     * Stack of open element names, used to find the parent and grandparent of each new element.
     */
    private final List<String> mElements = new ArrayList<>();

    private String mObjectId;

    private String mObjectClass;

    private String mField;

    private Link mLink;

    private String mTextWritingSystem;

    private StringBuilder mText;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
      // Captured before the current element is pushed at the end of this method.
      String parent = mElements.isEmpty() ? "" : mElements.get(mElements.size() - 1);
      if("rt".equals(qName))
      {
        mObjectId = attributes.getValue("guid");
        mObjectClass = attributes.getValue("class");
        // Cleared for every object so that fields of a non-link object never attach to the
        // previous link.
        mLink = null;

        if("LexEntryType".equals(mObjectClass) || "LexEntryInflType".equals(mObjectClass))
        {
          mEntryTypeOwners.put(mObjectId, attributes.getValue("ownerguid"));
        }
        if("LexReference".equals(mObjectClass) || "LexEntryRef".equals(mObjectClass))
        {
          mLink = new Link(mObjectId, mObjectClass, attributes.getValue("ownerguid"));
          mLinks.put(mObjectId, mLink);
          if(mLink.mOwner != null)
          {
            mLinksByOwner.computeIfAbsent(mLink.mOwner, key -> new ArrayList<>()).add(mLink);
          }
        }
      }
      else if("rt".equals(parent))
      {
        mField = qName;
        if("LexRefType".equals(mObjectClass) && "MappingType".equals(qName))
        {
          mMappingTypes.put(mObjectId, parseNumber(attributes.getValue("val")));
        }
        else if(mLink != null && "RefType".equals(qName))
        {
          mLink.mRefType = parseNumber(attributes.getValue("val"));
        }
      }
      else if("objsur".equals(qName) && mObjectId != null)
      {
        // objsur may sit at any depth inside the object; the current field decides which
        // collection receives it.
        addReference(attributes.getValue("guid"));
      }
      else if(("AUni".equals(qName) || "AStr".equals(qName)) && isNameField() && "rt".equals(
        mElements.size() >= 2 ? mElements.get(mElements.size() - 2) : ""))
      {
        mTextWritingSystem = attributes.getValue("ws");
        mText = new StringBuilder();
      }
      mElements.add(qName);
    }

    private boolean isNameField()
    {
      return "Name".equals(mField) || ("ReverseName".equals(mField) && "LexRefType".equals(
        mObjectClass));
    }

    private void addReference(String id)
    {
      if("LexDb".equals(mObjectClass) && ("VariantEntryTypes".equals(mField)
        || "ComplexEntryTypes".equals(mField) || "References".equals(mField)))
      {
        mListFields.put(id, mField);
      }
      else if(mLink != null)
      {
        if("Targets".equals(mField) || "ComponentLexemes".equals(mField))
        {
          mLink.mTargets.add(id);
        }
        else if("PrimaryLexemes".equals(mField))
        {
          mLink.mPrimary.add(id);
        }
        else if("ShowComplexFormsIn".equals(mField))
        {
          mLink.mShownIn.add(id);
        }
        else if("VariantEntryTypes".equals(mField) || "ComplexEntryTypes".equals(mField))
        {
          mLink.mTypes.add(id);
        }
      }
    }

    @Override
    public void characters(char[] chars, int start, int length)
    {
      if(mText != null)
      {
        mText.append(chars, start, length);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
      // Popping first means the top of the stack afterwards is the parent of the closing element.
      mElements.remove(mElements.size() - 1);
      if(mText != null && ("AUni".equals(qName) || "AStr".equals(qName)))
      {
        // Whitespace-only text and text without a ws attribute are dropped.
        if(mTextWritingSystem != null && !mText.toString().trim().isEmpty())
        {
          Map<String, Map<String, String>> names = "ReverseName".equals(mField)
            ? mReverseNames : mNames;
          // putIfAbsent keeps the first name seen for a writing system, so a later duplicate does
          // not replace it.
          names.computeIfAbsent(mObjectId, key -> new LinkedHashMap<>()).putIfAbsent(
            mTextWritingSystem, mText.toString().trim());
        }
        mText = null;
      }

      if("rt".equals(qName))
      {
        mObjectId = null;
        mObjectClass = null;
        mField = null;
        mLink = null;
      }
      else if(!mElements.isEmpty() && "rt".equals(mElements.get(mElements.size() - 1)))
      {
        mField = null;
      }
    }

    private int parseNumber(String value)
    {
      int result = 0;
      try
      {
        // A null value also throws NumberFormatException, so a missing attribute yields 0.
        result = Integer.parseInt(value);
      }
      catch(NumberFormatException e)
      {
        // Missing or invalid numbers default to 0.
      }
      return result;
    }
  }
}
