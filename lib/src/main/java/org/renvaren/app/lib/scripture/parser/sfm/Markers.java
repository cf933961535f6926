/*
 * Keeps a name-keyed table of marker definitions for a standard-format scripture parser, where
 * each name maps to a Marker carrying a style type and a set of marker categories. The add
 * overloads build and store entries, and addDefaultUsfmMarkers uses them to load the standard set,
 * in which names ending in '#' act as patterns for numbered markers. Every lookup goes through
 * getFromName, which falls back from the exact name to its digit-to-'#' pattern and then stores
 * the exact name as an alias of the same Marker. Lookups can therefore grow the map, which shows
 * later in size(), values() and hasCustomMarker.
 */
package org.renvaren.app.lib.scripture.parser.sfm;

import java.util.EnumSet;
import java.util.HashMap;

import org.renvaren.app.lib.common.config.style.StyleType;

/**
 * Being a HashMap, every map operation is available directly, and a second entry under the same
 * name replaces the first. Alias keys cached by getFromName point at the same Marker object as
 * their pattern key, so a change made through one key is seen through the other.
 */
public class Markers extends HashMap<String, Marker> {
	
	/**
	 * Creates a fresh Marker and stores it under the exact name, replacing any earlier one.
	 * Aliases cached earlier from a pattern still point at the old Marker. For example, "q1" stays
	 * tied to the replaced object after add("q#") is called again.
	 */
	public Marker add(String marker) {
		Marker m = new Marker(marker);
		this.put(marker, m);
		return m;
	}
	
	/**
	 * The style is set after the Marker is stored, which is fine because the map holds that same
	 * object.
	 */
	public Marker add(String marker, StyleType style) {
		Marker m = add(marker);
		m.setStyleType(style);
		return m;
	}
	
	/**
	 * Both style and category set are applied to the stored object, so the returned Marker and the
	 * map entry stay the same instance.
	 */
	public Marker add(String marker, StyleType style, EnumSet<SfmMarkerType> types) {
		Marker m = add(marker);
		m.setStyleType(style);
		m.setMarkerTypes(types);
		return m;
	}
	
	/**
	 * Loads the standard definitions; calling it again replaces each of these names with a new
	 * Marker, so style or category changes made earlier on those names are lost. Entries ending in
	 * '#' are matched by getFromName after digits are replaced, so "mt2" resolves through "mt#".
	 */
	public void addDefaultUsfmMarkers() {
		//	Header markers.
		add("id", StyleType.NONE, EnumSet.of(SfmMarkerType.ID));
		// Both "h" and "h#" are needed: a bare "h" is found by exact lookup, while "h1" only
		// resolves through the pattern, since the plain name contains no digit to replace.
		add("h", StyleType.NONE, EnumSet.of(SfmMarkerType.BOOK_HEADER));
		add("h#", StyleType.NONE, EnumSet.of(SfmMarkerType.BOOK_HEADER));
		add("toc1", StyleType.NONE, EnumSet.of(SfmMarkerType.BOOK_HEADER));
		add("toc2", StyleType.NONE, EnumSet.of(SfmMarkerType.BOOK_HEADER));
		add("toc3", StyleType.NONE, EnumSet.of(SfmMarkerType.BOOK_HEADER));
		
		//	Major title markers.
		add("mt", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.MAJOR_TITLE));
		add("mt#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.MAJOR_TITLE));
		add("st", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.MAJOR_TITLE));
		// The ending variants carry ENDING in addition to MAJOR_TITLE, so a check for either
		// category matches them.
		add("mte", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.MAJOR_TITLE, SfmMarkerType.ENDING));
		add("mte#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.MAJOR_TITLE, SfmMarkerType.ENDING));
		
		//	Introduction markers.
		add("ip", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH, SfmMarkerType.INTRODUCTION));
		add("ipi", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH, SfmMarkerType.INTRODUCTION));
		add("im", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH, SfmMarkerType.INTRODUCTION));
		add("imi", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH, SfmMarkerType.INTRODUCTION));
		add("ipq", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH, SfmMarkerType.INTRODUCTION));
		add("imq", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH, SfmMarkerType.INTRODUCTION));
		add("ipr", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH, SfmMarkerType.INTRODUCTION));
		add("iot", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH, SfmMarkerType.INTRODUCTION));
		add("io", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH, SfmMarkerType.INTRODUCTION));
		add("io#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH, SfmMarkerType.INTRODUCTION));
		add("iex", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH, SfmMarkerType.INTRODUCTION));
		// Introduction titles and section markers are classed as headings rather than paragraphs,
		// yet still carry INTRODUCTION so that checks for introduction material include them.
		add("imt", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING, SfmMarkerType.INTRODUCTION));
		add("imt#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING, SfmMarkerType.INTRODUCTION));
		add("is", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING, SfmMarkerType.INTRODUCTION));
		add("is#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING, SfmMarkerType.INTRODUCTION));
		add("imte", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING, SfmMarkerType.INTRODUCTION, SfmMarkerType.ENDING));
		add("imte#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING, SfmMarkerType.INTRODUCTION, SfmMarkerType.ENDING));
		add("ili", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.LIST, SfmMarkerType.INTRODUCTION));
		add("ili#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.LIST, SfmMarkerType.INTRODUCTION));
		add("iq", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.POETRY, SfmMarkerType.INTRODUCTION));
		add("iq#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.POETRY, SfmMarkerType.INTRODUCTION));
		add("iqc", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.POETRY, SfmMarkerType.INTRODUCTION));
		add("iqr", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.POETRY, SfmMarkerType.INTRODUCTION));
		// Unlike its neighbours, this one is a character style flagged INLINE, marking text inside
		// a paragraph rather than starting one.
		add("ior", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.INTRODUCTION, SfmMarkerType.REFERENCE, SfmMarkerType.INLINE));
		
		//	Paragraph markers.
		add("p", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("m", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("po", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("lit", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("pc", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("cls", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("pmo", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("pm", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("pmc", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("pmr", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("pr", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("pi", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		// Only these two numbered forms exist for "pi", with no "pi#" pattern, so "pi3" becomes
		// "pi#" in getFromName, finds nothing and is not recognised.
		add("pi1", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("pi2", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("mi", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		
		//	Section heading markers.
		add("ms", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING));
		add("ms#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING));
		// Carries REFERENCE as well as SECTION_HEADING, so isMarkerType answers true for either
		// category.
		add("mr", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING, SfmMarkerType.REFERENCE));
		add("s", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING));
		add("s#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING));
		add("sr", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING));
		add("r", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING, SfmMarkerType.REFERENCE));
		// Inline character style, unlike the paragraph-level "r" above it, even though both carry
		// REFERENCE.
		add("rq", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.INLINE, SfmMarkerType.REFERENCE));
		add("d", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING));
		add("sp", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.SECTION_HEADING));
		
		//	List markers.
		add("lh", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		add("li", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.LIST));
		add("li#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.LIST));
		add("lf", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
		
		//	Poetry markers.
		add("q", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.POETRY));
		add("q#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.POETRY));
		add("qc", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.POETRY));
		add("qr", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.POETRY));
		add("qa", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.POETRY));
		add("qm", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.POETRY));
		add("qm#", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.POETRY));
		add("qd", StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.POETRY));
		// These two poetry-area markers are inline character styles, not POETRY paragraphs, so a
		// check for POETRY does not match them.
		add("qac", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.INLINE));
		add("qs", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		
		//	Comment markers.
		add("rem", StyleType.NONE, EnumSet.of(SfmMarkerType.COMMENT));
		add("sts", StyleType.NONE, EnumSet.of(SfmMarkerType.COMMENT));
		add("usfm", StyleType.NONE, EnumSet.of(SfmMarkerType.COMMENT));
		add("ide", StyleType.NONE, EnumSet.of(SfmMarkerType.COMMENT));
		add("restore", StyleType.NONE, EnumSet.of(SfmMarkerType.COMMENT));
		add("periph", StyleType.NONE, EnumSet.of(SfmMarkerType.COMMENT));
		
		//	Other markers.
		add("b", StyleType.NONE, EnumSet.of(SfmMarkerType.BLANK_LINE));
		// Blank-line marker that also counts as introduction material.
		add("ib", StyleType.NONE, EnumSet.of(SfmMarkerType.BLANK_LINE, SfmMarkerType.INTRODUCTION));
		add("sd", StyleType.NONE, EnumSet.of(SfmMarkerType.BLANK_LINE));
		add("sd#", StyleType.NONE, EnumSet.of(SfmMarkerType.BLANK_LINE));
		// Chapter and verse markers have no style; together with "page" they are the names
		// markerTakesIndex reports as taking an index.
		add("c", StyleType.NONE, EnumSet.of(SfmMarkerType.CHAPTER_NUMBER));
		add("v", StyleType.NONE, EnumSet.of(SfmMarkerType.VERSE_NUMBER));
		add("va", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.CHARACTER_STYLING, SfmMarkerType.INLINE));
		add("cp", StyleType.NONE, EnumSet.of(SfmMarkerType.CHAPTER_CHARACTER));
		add("cl", StyleType.NONE, EnumSet.of(SfmMarkerType.CHAPTER_LABEL));
		// Footnote and cross-reference parts have no style type here; their FOOTNOTE or CROSS_REF
		// and INLINE categories are all that tell them apart.
		add("f", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("fe", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("fr", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("fk", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("fq", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("fqa", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("fl", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("fp", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("fv", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("ft", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("fdc", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("fm", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("fw", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("x", StyleType.NONE, EnumSet.of(SfmMarkerType.CROSS_REF, SfmMarkerType.INLINE));
		add("xo", StyleType.NONE, EnumSet.of(SfmMarkerType.CROSS_REF, SfmMarkerType.INLINE));
		add("xk", StyleType.NONE, EnumSet.of(SfmMarkerType.CROSS_REF, SfmMarkerType.INLINE));
		add("xq", StyleType.NONE, EnumSet.of(SfmMarkerType.CROSS_REF, SfmMarkerType.INLINE));
		add("xt", StyleType.NONE, EnumSet.of(SfmMarkerType.CROSS_REF, SfmMarkerType.INLINE));
		add("xta", StyleType.NONE, EnumSet.of(SfmMarkerType.CROSS_REF, SfmMarkerType.INLINE));
		add("xot", StyleType.NONE, EnumSet.of(SfmMarkerType.CROSS_REF, SfmMarkerType.INLINE));
		add("xnt", StyleType.NONE, EnumSet.of(SfmMarkerType.CROSS_REF, SfmMarkerType.INLINE));
		add("xdc", StyleType.NONE, EnumSet.of(SfmMarkerType.CROSS_REF, SfmMarkerType.INLINE));
		add("ef", StyleType.NONE, EnumSet.of(SfmMarkerType.FOOTNOTE, SfmMarkerType.INLINE));
		add("ex", StyleType.NONE, EnumSet.of(SfmMarkerType.CROSS_REF, SfmMarkerType.INLINE));
		// Both the start and the end sidebar markers share one category, so the category alone
		// cannot tell them apart.
		add("esb", StyleType.NONE, EnumSet.of(SfmMarkerType.SIDEBAR));
		add("esbe", StyleType.NONE, EnumSet.of(SfmMarkerType.SIDEBAR));
		add("jmp", StyleType.NONE, EnumSet.of(SfmMarkerType.LINK, SfmMarkerType.INLINE));
		add("w", StyleType.NONE, EnumSet.of(SfmMarkerType.GLOSSARY, SfmMarkerType.INLINE));
		add("rb", StyleType.NONE, EnumSet.of(SfmMarkerType.RUBY, SfmMarkerType.INLINE));
		add("fig", StyleType.NONE, EnumSet.of(SfmMarkerType.ILLUSTRATION, SfmMarkerType.INLINE));
		
		add("add", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("bk", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("dc", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("k", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("nd", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("ord", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("pn", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("png", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("qt", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("sig", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("sls", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("tl", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("vp", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("wj", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("wg", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("wh", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("wa", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.SPECIAL_TEXT, SfmMarkerType.INLINE));
		add("em", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.CHARACTER_STYLING, SfmMarkerType.INLINE));
		add("bd", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.CHARACTER_STYLING, SfmMarkerType.INLINE));
		add("it", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.CHARACTER_STYLING, SfmMarkerType.INLINE));
		add("bdit", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.CHARACTER_STYLING, SfmMarkerType.INLINE));
		add("no", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.CHARACTER_STYLING, SfmMarkerType.INLINE));
		add("sc", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.CHARACTER_STYLING, SfmMarkerType.INLINE));
		add("sup", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.CHARACTER_STYLING, SfmMarkerType.INLINE));
		add("ul", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.CHARACTER_STYLING, SfmMarkerType.INLINE));
		
		add("tr", StyleType.NONE, EnumSet.of(SfmMarkerType.TABLE));
		// Table cell patterns: "th1" becomes "th#". In the range forms only digits are replaced,
		// so "tc1-2" becomes "tc#-#" and matches, while "tc12-3" becomes "tc##-#" and does not.
		add("th#", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.TABLE, SfmMarkerType.INLINE));
		add("thr#", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.TABLE, SfmMarkerType.INLINE));
		add("tc#", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.TABLE, SfmMarkerType.INLINE));
		add("tcr#", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.TABLE, SfmMarkerType.INLINE));
		add("tc#-#", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.TABLE, SfmMarkerType.INLINE));
		add("tcr#-#", StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.TABLE, SfmMarkerType.INLINE));
		
		add("zhr", StyleType.NONE, EnumSet.of(SfmMarkerType.HORIZONTAL_LINE));
		// Only INLINE is set, with no other category.
		add("zbr", StyleType.NONE, EnumSet.of(SfmMarkerType.INLINE));
		
		add("zs", StyleType.NONE, EnumSet.of(SfmMarkerType.INVISIBLE));
		
		// Numbered settings markers such as "zon1" resolve only through this pattern, since there
		// is no plain "zon" entry.
		add("zon#", StyleType.NONE, EnumSet.of(SfmMarkerType.LIST_ITEM_SETTINGS));
		add("zoli", StyleType.NONE, EnumSet.of(SfmMarkerType.LIST_ITEM));
		add("zoli#", StyleType.NONE, EnumSet.of(SfmMarkerType.LIST_ITEM));
		add("zuli", StyleType.NONE, EnumSet.of(SfmMarkerType.LIST_ITEM));
		add("zuli#", StyleType.NONE, EnumSet.of(SfmMarkerType.LIST_ITEM));
		
		// The plain, numbered and ending block forms share one category.
		add("zblock", StyleType.NONE, EnumSet.of(SfmMarkerType.BLOCK));
		add("zblock#", StyleType.NONE, EnumSet.of(SfmMarkerType.BLOCK));
		add("zblocke", StyleType.NONE, EnumSet.of(SfmMarkerType.BLOCK));
		
		// "page" also takes an index according to markerTakesIndex, though that method checks the
		// name itself, not this category.
		add("page", StyleType.NONE, EnumSet.of(SfmMarkerType.STORY));
		add("img", StyleType.NONE, EnumSet.of(SfmMarkerType.STORY));
		add("imgms", StyleType.NONE, EnumSet.of(SfmMarkerType.STORY));
		add("imgme", StyleType.NONE, EnumSet.of(SfmMarkerType.STORY));
		
		add("quiz", StyleType.NONE, EnumSet.of(SfmMarkerType.QUIZ));
		
		add("notes", StyleType.NONE, EnumSet.of(SfmMarkerType.NOTES));
		
		add("video", StyleType.NONE, EnumSet.of(SfmMarkerType.VIDEO));
	}
	
	/**
	 * Returns false when no category set is found, which covers unknown names; like every lookup
	 * here it may also cache a pattern alias.
	 */
	public boolean isMarkerType(String marker, SfmMarkerType type) {
		EnumSet<SfmMarkerType> set = getMarkerTypes(marker);
		return (set == null) ? false : set.contains(type);
	}
	
	/**
	 * Resolves through getFromName, so numbered names get the categories of their pattern entry.
	 */
	public EnumSet<SfmMarkerType> getMarkerTypes(String marker) {
		Marker m = getFromName(marker);
		return Marker.getMarkerTypes(m);
	}
	
	/**
	 * Compares exact names without consulting the map, so a numbered or custom marker never
	 * qualifies here, and a null name throws NullPointerException from equals.
	 */
	static public boolean markerTakesIndex(String marker) {
		return marker.equals("c") || marker.equals("v") || marker.equals("page");
	}

	/**
	 * Exact hits return at once. On a miss, for example "q2", the name becomes "q#", matches the
	 * poetry pattern and is stored under "q2", so the next lookup is exact. "s12" becomes "s##",
	 * which is absent, so null is returned and nothing is stored. Misses are never cached, so the
	 * replacement is repeated for them.
	 */
	public Marker getFromName(String marker) {
		Marker result = this.get(marker);
		if (result == null) {
			// The marker name may contain numerals. Replace each numeral with '#' to see if that version is in the std markers.
			String mkrName = marker.replaceAll("[0-9]", "#");
			result = this.get(mkrName);
			// The alias shares the pattern's Marker object instead of copying it, and it adds a
			// key to this map during a read.
			if (result != null) { this.put(marker, result); }
		}
		return result;
	}
	
	/**
	 * Has the same side effect as getFromName, so asking about "li3" leaves a "li3" key behind
	 * when "li#" exists.
	 */
	public boolean hasMarker(String marker) {
		return (this.getFromName(marker) != null);
	}

	/**
	 * Stops at the first custom Marker and returns false for an empty map. Cached aliases repeat
	 * Markers already in values(), which can make the scan longer but cannot change the answer.
	 */
	public boolean hasCustomMarker() {
		boolean result = false;
		for (Marker mkr : this.values()) {
			if (mkr.isCustom()) {
				result = true;
				break;
			}
		}
		return result;
	}

}
