package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps track of the homograph numbers of the lexical entries in a FieldWorks
 * project, in the order in which they occur in the project file. Homographs are
 * entries which have the same homograph form, which consists of the citation
 * form (or else the form of the lexemic allomorph) together with the prefix and
 * postfix markers of the morpheme type.
 */
final class FlexHomographIndex {
	/** The IDs of the lexical entries in the order in which they occur. */
	private final List<String> mEntryIds = new ArrayList<>();
	
	/** The homograph numbers of entries. */
	private final Map<String, Integer> mHomographNumbers = new HashMap<>();
	
	/** Citation forms of entries, by writing system. */
	private final Map<String, Map<String, String>> mCitationForms = new HashMap<>();
	
	/** IDs of the default allomorphs of entries. */
	private final Map<String, String> mLexemeForms = new HashMap<>();
	
	/** The forms of allomorphs, by writing system. */
	private final Map<String, Map<String, String>> mAllomorphForms = new HashMap<>();
	
	/** IDs of the morphemes types of allomorphs. */
	private final Map<String, String> mAllomorphMorphTypes = new HashMap<>();
	
	/** The prefix and postfix markers of morpheme types. */
	private final Map<String, String[]> mMorphTypeMarkers = new HashMap<>();
	
	/** The first current vernacular writing system, used as homograph writing
	    system. */
	private String mHomographWritingSystem = "";
	
	/**
	 * Returns a content handler that collects the informations from a FieldWorks
	 * project file that are needed by the homograph index.
	 */
	DefaultHandler getHandler() {
		return new Handler();
	}
	
	/**
	 * Returns the homograph writing system of a FieldWorks project.
	 */
	String getHomographWritingSystem() {
		return mHomographWritingSystem;
	}
	
	/**
	 * Returns the homograph number of a FieldWorks project entry.
	 */
	int getHomographNumber(String entryId) {
		return mHomographNumbers.getOrDefault(entryId, 0);
	}
	
	/**
	 * Returns the ID of the default allomorph of a FieldWorks project entry.
	 */
	String getLexemeForm(String entryId) {
		return mLexemeForms.get(entryId);
	}
	
	/**
	 * Returns the homograph form of a FieldWorks project entry.
	 */
	String getHomographForm(String entryId) {
		return getHomographForm(entryId, null, null, null);
	}
	
	/**
	 * Returns the homograph form of a FieldWorks project entry.
	 * 
	 * @param entryId ID of an entry.
	 * @param citationForm A citation form that overrides the form from the
	 * 		database, which may be null.
	 * @param lexemeForm A lexeme form that overrides the form from the
	 * 		database, which may be null.
	 * @param morphTypeId A morpheme type ID that overrides the ID from the
	 * 		database, which may be null.
	 */
	String getHomographForm(String entryId, String citationForm, String lexemeForm, String morphTypeId) {
		String allomorphId = mLexemeForms.get(entryId);
		// An explicit citation form wins; otherwise the stored citation form in the homograph
		// writing system is used, and an empty one falls through to the lexemic allomorph below.
		String form = (citationForm != null) ? citationForm : mCitationForms.getOrDefault(entryId,
				new HashMap<>()).getOrDefault(mHomographWritingSystem, "");
		if (form.isEmpty())
			form = (lexemeForm != null) ? lexemeForm : mAllomorphForms.getOrDefault(allomorphId,
					new HashMap<>()).getOrDefault(mHomographWritingSystem, "");
		
		morphTypeId = (morphTypeId != null) ? morphTypeId : mAllomorphMorphTypes.get(allomorphId);
		String[] markers = mMorphTypeMarkers.getOrDefault(morphTypeId, new String[]{"", ""});
		// An entry with no form has no homograph form at all, so markers alone never form one.
		// Example: markers "-" and "" with form "ka" give "-ka".
		return form.isEmpty() ? "" : (markers[0] + form + markers[1]);
	}
	
	/**
	 * Guesses the homograph form of a not yet existing entry from the available
	 * information.
	 * 
	 * @param citationForm The proposed citation form of the new entry.
	 * @param lexemeForm The proposed form of the lexemic allomorph.
	 * @param morphTypeId The ID of the morpheme type of the entry.
	 */
	String getNewEntryHomographForm(String citationForm, String lexemeForm, String morphTypeId) {
		String form = !citationForm.isEmpty() ? citationForm : lexemeForm;
		String[] markers = mMorphTypeMarkers.getOrDefault(morphTypeId, new String[]{"", ""});
		return form.isEmpty() ? "" : (markers[0] + form + markers[1]);
	}
	
	/**
	 * Determines the new homograph numbers for the changed entries of a
	 * FieldWorks project. The homograph numbers are updated based on the state
	 * of the project before the modifications, but taking into account the new
	 * homograph forms.
	 * 
	 * @param newForms New homograph forms of modified entries, or of entries to
	 * 		be added. These forms override those that are read from the database.
	 * @return A map from entries whose number changes to their new homograph
	 * 		numbers, by entry ID.
	 */
	Map<String, Integer> renumber(Map<String, String> newForms) {
		// Collect the relevant forms, forms of modified or added entries as well
		// as forms that are currently placed on an entry that is modified or added.
		// In this way, numbers of entries can also be changed when only the other
		// entry on their form has been modified.
		Set<String> affectedForms = new LinkedHashSet<>();
		for (Map.Entry<String, String> entry : newForms.entrySet()) {
			// The old form is included too, so that an entry left alone on a form after another
			// entry moves away is renumbered to 0.
			affectedForms.add(getHomographForm(entry.getKey()));
			affectedForms.add(entry.getValue());
		}
		// The empty form groups nothing; entries without a form are handled at the end.
		affectedForms.remove("");
		
		// List all entries of the database, and include the entries to be added.
		List<String> entryIds = new ArrayList<>(mEntryIds);
		// Added entries go after all existing ones, so they sort last among equal keys.
		for (String entryId : newForms.keySet())
			if (!mHomographNumbers.containsKey(entryId) && !mEntryIds.contains(entryId))
				entryIds.add(entryId);
		
		// Find out which entries should be included in the renumbering process.
		// Replace the current forms of modified entries with the new ones.
		Map<String, List<String>> members = new LinkedHashMap<>();
		for (String entryId : entryIds) {
			String form = newForms.containsKey(entryId) ? newForms.get(entryId) :
					getHomographForm(entryId);
			if (affectedForms.contains(form))
				members.computeIfAbsent(form, (key) -> new ArrayList<>()).add(entryId);
		}
		
		// Update the homograph numbers.
		Map<String, Integer> result = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> group : members.entrySet()) {
			List<String> entries = new ArrayList<>(group.getValue());
			String form = group.getKey();
			
			// Sort the entries based on their current homograph numbers. Keep
			// entries that newly get this form last.
			entries.sort(Comparator.comparingInt((entryId) -> getHomographForm(entryId).
					equals(form) ? getHomographNumber(entryId) : Integer.MAX_VALUE));
			
			// If there is only one entry, its number should be 0. Otherwise the
			// entries get numbers one after the other. Only changed numbers are
			// reported.
			for (int index = 0; index < entries.size(); index++) {
				// A lone entry gets 0; a group of three gets 1, 2 and 3.
				int number = (entries.size() == 1) ? 0 : (index + 1);
				// Only differences from the stored number are reported, so an unchanged group
				// yields nothing.
				if (number != getHomographNumber(entries.get(index)))
					result.put(entries.get(index), number);
			}
		}
		
		// Entries without a homograph form get a number of 0.
		for (Map.Entry<String, String> entry : newForms.entrySet())
			if (entry.getValue().isEmpty() && (getHomographNumber(entry.getKey()) != 0))
				result.put(entry.getKey(), 0);
		
		return result;
	}
	
	/**
	 * Finds the problems with the homograph numbers of a FieldWorks project.
	 * 
	 * @return List of strings that describe problems, or an empty list.
	 */
	List<String> findNumberingProblems() {
		Map<String, List<String>> groups = new LinkedHashMap<>();
		for (String entryId : mEntryIds) {
			String form = getHomographForm(entryId);
			if (!form.isEmpty())
				groups.computeIfAbsent(form, (key) -> new ArrayList<>()).add(entryId);
		}
		
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, List<String>> group : groups.entrySet()) {
			List<Integer> numbers = new ArrayList<>();
			for (String entryId : group.getValue())
				numbers.add(getHomographNumber(entryId));
			// Sorting makes the check independent of entry order; only the set of numbers must be
			// 0 for one entry or exactly 1 to n for n entries.
			numbers.sort(null);
			
			List<Integer> expected = new ArrayList<>();
			// Example: two entries numbered 0 and 2 give [0, 2], which differs from [1, 2] and is
			// reported.
			for (int number = 1; number <= numbers.size(); number++)
				expected.add((numbers.size() == 1) ? 0 : number);
			
			if (!numbers.equals(expected))
				result.add("Homograph numbers of \"" + group.getKey() + "\" are " + numbers +
						" but should be " + expected + ": " + group.getValue());
		}
		return result;
	}
	
	
	/**
	 * Content handler that collects the informations needed by the homograph
	 * index from a FieldWorks project file.
	 */
	private final class Handler extends DefaultHandler {
		private final List<String> mElements = new ArrayList<>();
		private String mObjectId;
		private String mObjectClass;
		private String mField;
		private String mTextWritingSystem;
		private StringBuilder mText;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// The parent is taken before the current element is pushed, so a field is recognised
			// as any direct child of an rt element.
			String parent = mElements.isEmpty() ? "" : mElements.get(mElements.size() - 1);
			if ("rt".equals(qName)) {
				mObjectId = attributes.getValue("guid");
				mObjectClass = attributes.getValue("class");
				
				if ("LexEntry".equals(mObjectClass) && (mObjectId != null))
					mEntryIds.add(mObjectId);
			} else if ("rt".equals(parent)) {
				// A field of an object has begun.
				mField = qName;
				
				if ("LexEntry".equals(mObjectClass) && "HomographNumber".equals(qName))
					mHomographNumbers.put(mObjectId, parseNumber(attributes.getValue("val")));
			} else if ("objsur".equals(qName) && (mObjectId != null)) {
				String id = attributes.getValue("guid");
				
				if ("LexEntry".equals(mObjectClass) && "LexemeForm".equals(mField))
					mLexemeForms.putIfAbsent(mObjectId, id);
				else if (isAllomorph(mObjectClass) && "MorphType".equals(mField))
					mAllomorphMorphTypes.putIfAbsent(mObjectId, id);
			} else if (isCollectedText(qName)) {
					// The text buffer only exists while inside a collected AUni or Uni element;
					// characters outside it are ignored.
					mTextWritingSystem = attributes.getValue("ws");
					mText = new StringBuilder();
			}
			mElements.add(qName);
		}
		
		private boolean isCollectedText(String qName) {
			boolean result = false;
			if ("AUni".equals(qName) || "Uni".equals(qName)) {
				result = ("LexEntry".equals(mObjectClass) && "CitationForm".equals(mField)) ||
						(isAllomorph(mObjectClass) && "Form".equals(mField)) ||
						("MoMorphType".equals(mObjectClass) && (
						"Prefix".equals(mField) || "Postfix".equals(mField))) ||
						("LangProject".equals(mObjectClass) && "CurVernWss".equals(mField));
			}
			return result;
		}
		
		@Override
		public void characters(char[] chars, int start, int length) {
			if (mText != null)
				mText.append(chars, start, length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			mElements.remove(mElements.size() - 1);
			
			// The buffer is cleared here so that text of later elements is not appended to it.
			if (((mText != null)) && ("AUni".equals(qName) || "Uni".equals(qName))) {
				storeText(mText.toString());
				mText = null;
			}
			
			if ("rt".equals(qName)) {
				mObjectId = null;
				mObjectClass = null;
				mField = null;
			} else if (!mElements.isEmpty() && "rt".equals(mElements.get(mElements.size() - 1))) {
				// A field of an object has ended.
				mField = null;
			}
		}
		
		private void storeText(String text) {
			if ("LexEntry".equals(mObjectClass) && (mTextWritingSystem != null)) {
				mCitationForms.computeIfAbsent(mObjectId, (key) -> new HashMap<>()).put(
						mTextWritingSystem, text);
			} else if (isAllomorph(mObjectClass) && (mTextWritingSystem != null)) {
				mAllomorphForms.computeIfAbsent(mObjectId, (key) -> new HashMap<>()).put(
						mTextWritingSystem, text);
			} else if ("MoMorphType".equals(mObjectClass)) {
				String[] markers = mMorphTypeMarkers.computeIfAbsent(mObjectId,
						(key) -> new String[]{"", ""});
				// Any field other than Prefix is stored as the postfix marker, slot 1.
				markers["Prefix".equals(mField) ? 0 : 1] = text;
			} else if ("LangProject".equals(mObjectClass) && mHomographWritingSystem.isEmpty()) {
				// Trimming first keeps leading whitespace from yielding an empty first entry.
				String[] writingSystems = text.trim().split("\\s+");
				mHomographWritingSystem = writingSystems[0];
			}
		}
		
		private boolean isAllomorph(String className) {
			return (className != null) && className.endsWith("Allomorph");
		}
		
		private int parseNumber(String value) {
			int result = 0;
			try {
				// A missing or non-numeric value counts as 0, the same as no homograph number.
				result = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
			}
			return result;
		}
	}
}
