package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Verifies that a FieldWorks project file does not contain dangling references
 * or similar integrity violations. Also runs the homograph index integrity
 * check.
 */
public final class FlexIntegrityChecker {
	/** IDs and class names of the objects of the database. */
	private final Map<String, String> mClasses = new HashMap<>();
	
	/** IDs and owner GUIDs of the objects of the database, for owned objects only. */
	private final Map<String, String> mOwners = new HashMap<>();
	
	/** IDs of owned objects and IDs of the objects they are said to be owned by. */
	private final Map<String, List<String>> mOwnedBy = new HashMap<>();
	
	/** References from objects to other objects, owning or not. */
	private final List<Reference> mReferences = new ArrayList<>();
	
	/** List of detected problems. */
	private final List<String> mProblems = new ArrayList<>();
	
	/** Homograph index. */
	private final FlexHomographIndex mHomographIndex = new FlexHomographIndex();
	
	/**
	 * Discourages instantiation.
	 */
	private FlexIntegrityChecker() {
	}
	
	
	/**
	 * Check for the described problems and returns the messages.
	 */
	public static List<String> check(File projectFile) throws IOException {
		FlexIntegrityChecker checker = new FlexIntegrityChecker();
		try {
			XMLReader reader = FlexTextRoundTripper.createXmlReader();
			// Both handlers receive the same single parse, so the file is read only once for both
			// checks.
			reader.setContentHandler(new FlexProjectIndex.CompositeHandler(Arrays.asList(
					checker.new Handler(), checker.mHomographIndex.getHandler())));
			reader.parse(new InputSource(projectFile.toURI().toString()));
		} catch (ParserConfigurationException | SAXException ex) {
			throw new IOException("Could not read the FieldWorks project: " + ex.getMessage(), ex);
		}
		// References and owners are checked only after the whole file is read, since a target may
		// appear after the object that refers to it.
		checker.checkReferences();
		checker.checkOwners();
		checker.mProblems.addAll(checker.mHomographIndex.findNumberingProblems());
		return checker.mProblems;
	}
	
	/**
	 * Verifies that all references from the objects actually point to existing
	 * objects.
	 */
	private void checkReferences() {
		for (Reference reference : mReferences) {
			// Dangling references point from an object to a non-existent object.
			if (!mClasses.containsKey(reference.mTarget))
				mProblems.add("Dangling reference to " + reference.mTarget + " from " +
						reference.describeSource());
			
			// An owning reference must come from the owner that the target states.
			else if (reference.mOwning && !reference.mSource.equals(
					mOwners.get(reference.mTarget)))
				mProblems.add("Owned object " + reference.mTarget + " has owner " +
						mOwners.get(reference.mTarget) + " but is owned by " +
						reference.describeSource());
		}
		
		// Every object should be owned once (or not at all).
		for (Map.Entry<String, List<String>> owned : mOwnedBy.entrySet())
			if (owned.getValue().size() > 1)
				mProblems.add("Object " + owned.getKey() + " is owned more than once: " +
						owned.getValue());
	}
	
	/**
	 * Verifies that the stated owners really exist.
	 */
	private void checkOwners() {
		for (Map.Entry<String, String> owner : mOwners.entrySet()) {
			String objectId = owner.getKey();
			// An owner ID that is not a known object is reported first, and then the listing check
			// is skipped for it.
			if (!mClasses.containsKey(owner.getValue()))
				mProblems.add("Object " + objectId + " (" + mClasses.get(objectId) +
						") has a missing owner " + owner.getValue());
			else if (!mOwnedBy.getOrDefault(objectId, new ArrayList<>()).contains(
					owner.getValue()))
				mProblems.add("Object " + objectId + " (" + mClasses.get(objectId) +
						") is not listed by its owner " + owner.getValue());
		}
	}
	
	
	/**
	 * Location of a reference in a FieldWorks project.
	 */
	private static final class Reference {
		private final String mSource;
		private final String mSourceClass;
		private final String mField;
		private final String mTarget;
		private final boolean mOwning;
		
		Reference(String source, String sourceClass, String field, String target,
				boolean owning) {
			mSource = source;
			mSourceClass = sourceClass;
			mField = field;
			mTarget = target;
			mOwning = owning;
		}
		
		String describeSource() {
			return mSourceClass + " " + mSource + " field " + mField;
		}
	}
	
	
	private final class Handler extends DefaultHandler {
		/** IDs of the objects seen so far. */
		private final Set<String> mSeen = new HashSet<>();
		
		/** Depth of nesting of SAX elements. */
		private int mDepth;
		
		/** Depth of the current object. */
		private int mObjectDepth;
		
		/** ID of the current object, or null. */
		private String mObjectId;
		
		/** Class of the current object, or null. */
		private String mObjectClass;
		
		/** Name of the current field, or null. */
		private String mField;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			mDepth++;
			if ("rt".equals(qName)) {
				// Begin of a database object.
				if (mObjectId != null)
					mProblems.add("Object " + attributes.getValue("guid") +
							" is nested inside object " + mObjectId);
				
				mObjectId = attributes.getValue("guid");
				mObjectClass = attributes.getValue("class");
				mObjectDepth = mDepth;
				
				// A missing ID and a repeated ID give the same message, and in both cases the
				// class and owner are not recorded.
				if ((mObjectId != null) && mSeen.add(mObjectId)) {
					mClasses.put(mObjectId, mObjectClass);
					String owner = attributes.getValue("ownerguid");
					if (owner != null)
						mOwners.put(mObjectId, owner);
				} else {
					mProblems.add("Object ID is missing or used more than once: " + mObjectId);
				}
			} else if ((mObjectId != null) && (mDepth == mObjectDepth + 1)) {
				// Begin of a field of the object.
				mField = qName;
			} else if ((mObjectId != null) && "objsur".equals(qName)) {
				// Reference from the object to another object.
				String target = attributes.getValue("guid");
				boolean owning = "o".equals(attributes.getValue("t"));
				mReferences.add(new Reference(mObjectId, mObjectClass, mField, target, owning));
				if (owning)
					mOwnedBy.computeIfAbsent(target, (key) -> new ArrayList<>()).add(mObjectId);
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			// The depth check makes only the rt that opened the current object end it, so a nested
			// rt closing does not clear the state.
			if ("rt".equals(qName) && (mDepth == mObjectDepth)) {
				// End of a database object.
				mObjectId = null;
				mObjectClass = null;
				mField = null;
			}
			mDepth--;
		}
	}
}
