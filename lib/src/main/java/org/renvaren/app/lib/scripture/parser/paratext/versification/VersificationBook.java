package org.renvaren.app.lib.scripture.parser.paratext.versification;

import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.scripture.library.Reference;

/**
 * The versification of one book: the last verse of each chapter and the verse mappings between
 * this versification and the original one.
 */
public class VersificationBook {
	private final String mBookId;
	/**
	 * Chapters without an entry read as 0, and a repeated chapter keeps the last count set.
	 */
	private final Map<Integer, Integer> mMaxVerses = new HashMap<Integer, Integer>();
	private final VersificationMappings mMappings = new VersificationMappings();

	public VersificationBook(String bookId) {
		mBookId = bookId;
	}

	/**
	 * @return the last verse of the chapter, or 0 if the chapter is unknown
	 */
	public int getMaxVerseNumber(int chapterNumber) {
		Integer result = mMaxVerses.get(chapterNumber);
		return (result != null) ? result : 0;
	}

	public void setMaxVerseNumber(int chapterNumber, int verseNumber) {
		mMaxVerses.put(chapterNumber, verseNumber);
	}

	public VersificationMappings getMappings() {
		return mMappings;
	}

	public boolean hasMappings() {
		return !mMappings.isEmpty();
	}

	public void addMapping(Reference thisReference, Reference originalReference) {
		mMappings.add(new VersificationMapping(thisReference, originalReference));
	}

	/**
	 * Adds a mapping given as text, e.g. "PSA 51:1-2" and "PSA 51:3-4".
	 */
	public void addMapping(String thisReference, String originalReference) {
		// Text the pattern does not match still becomes a Reference, through the one-argument
		// Reference constructor.
		addMapping(VersificationMapping.parseReference(thisReference),
				VersificationMapping.parseReference(originalReference));
	}

	/**
	 * Maps a reference in this versification to the original versification. Verses that no
	 * mapping covers are the same in both, so the reference itself is returned for them.
	 */
	public Reference getReferenceInOriginalVersification(Reference reference) {
		return mapReference(reference, true);
	}

	/**
	 * Maps a reference in the original versification to this versification. Verses that no
	 * mapping covers are the same in both, so the reference itself is returned for them.
	 */
	public Reference getReferenceInThisVersification(Reference reference) {
		return mapReference(reference, false);
	}

	private Reference mapReference(Reference reference, boolean toOriginal) {
		Reference result = reference;
		// Only single-chapter references with a verse are mapped. Chapter-only and chapter-range
		// references come back unchanged.
		if (reference != null && reference.hasFromVerse() && !reference.hasChapterRange()) {
			String bookId = reference.getBookId();
			int chapter = reference.getChapterNumber();
			Reference from = mapVerse(bookId, chapter, reference.getFromVerse(), toOriginal);
			Reference to = reference.hasToVerse() ?
					mapVerse(bookId, chapter, reference.getToVerse(), toOriginal) : null;
			// When neither end is covered by a mapping, the input object itself is returned, not a
			// copy.
			if (from != null || to != null) {
				// An uncovered end keeps its own verse number, so a range with only one mapped end
				// is still complete.
				if (from == null) {
					from = new Reference(bookId, chapter, Integer.toString(reference.getFromVerse()));
				}
				if (to == null && reference.hasToVerse()) {
					to = new Reference(bookId, chapter, Integer.toString(reference.getToVerse()));
				}
				// The end of the result is the last verse that the mapped end reaches, or -1 when
				// the input has no end verse.
				int lastVerse = (to != null) ? (to.hasToVerse() ? to.getToVerse() : to.getFromVerse()) : -1;
				// With the mapping 1-2 = 3-4, PSA 51:1-2 gives from 3 and to 4, so the result is
				// PSA 51:3-4. Ends in different chapters or out of order keep only the start.
				if (to != null && to.getChapterNumber() == from.getChapterNumber() &&
						lastVerse > from.getFromVerse()) {
					result = new Reference(from.getBookId(), from.getChapterNumber(),
							from.getFromVerse() + "-" + lastVerse);
				} else {
					result = from;
				}
				// The new reference keeps the book collection of the input.
				if (reference.hasBookCollectionId()) {
					result.setBookCollectionId(reference.getBookCollectionId());
				}
			}
		}
		return result;
	}

	private Reference mapVerse(String bookId, int chapter, int verse, boolean toOriginal) {
		Reference result = null;
		// The first mapping that covers the verse wins, so the order of the mappings matters when
		// ranges overlap.
		for (VersificationMapping mapping : mMappings) {
			result = mapping.mapVerse(bookId, chapter, verse, toOriginal);
			if (result != null) {
				break;
			}
		}
		return result;
	}
}
