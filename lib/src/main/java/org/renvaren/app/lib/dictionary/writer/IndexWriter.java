/*
 * Produces tab-separated lines, each ended by CRLF, for index files. getIndexFileLines needs only
 * the Index passed in. getMainIndexFileLines reads the Lexicon given through setLexicon, which
 * must be called first, and writes one line per entry in the lexicon's order.
 */
package org.renvaren.app.lib.dictionary.writer;

import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.Sense;

public class IndexWriter {
	private static final String TAB = "\t";
	
	private Lexicon mLexicon;
	
	//**********************************************************************************************
	// Methods
	//**********************************************************************************************
	public String getIndexFileLines(Index index) {
		StringBuilder sb = new StringBuilder();
		boolean needComma;
		
		for (IndexItem item : index.getItems()) {
			sb.append(item.getName()).append(TAB);
			needComma = false;
			
			// Sense indexes take priority: an item "run" with senses 4 and 9 yields "run\t4,9".
			// Entry indexes are used only when there are no senses, and an item with neither gets
			// just its name and a tab.
			if (item.hasSenses()) {			
				for (Sense sense : item.getSenses()) {
					if (needComma) {
						sb.append(",");
					}
					sb.append(sense.getSenseIndex());
					needComma = true;
				}
			}
			else if (item.hasEntries()) {
				for (Entry entry : item.getEntries()) {
					if (needComma) {
						sb.append(",");
					}
					sb.append(entry.getEntryIndex());
					needComma = true;
				}
			}

			sb.append("\r\n");
		}
		
		return sb.toString();
	}
	
	public String getMainIndexFileLines() {
		StringBuilder sb = new StringBuilder();
		String entryName;
		WritingSystem mainWs;
		String summaryGloss;
		boolean includePartOfSpeech;
		
		mainWs = mLexicon.getMainWritingSystem();
		includePartOfSpeech = mLexicon.getAppConfig().getFeatures().hasFeature("summary-gloss-part-of-speech");
		for (Entry entry : mLexicon.getEntries()) {
			entryName = entry.getName(mainWs);
			// A homonym index is appended in braces, e.g. "bank{2}".
			if (entry.hasHomonymIndex()) {
				entryName = entryName + "{" + entry.getHomonymIndex() + "}"; 
			}
			
			sb.append(entryName);
			sb.append(TAB);
			
			// After the name come S for a sub-entry or M otherwise, then the sense count, then the
			// summary gloss. The gloss includes the part of speech when the
			// summary-gloss-part-of-speech feature is set.
			sb.append(getEntryType(entry)).append(TAB);
			sb.append(entry.getSenses().size()).append(TAB);
			
			summaryGloss = entry.getSummaryGloss(mLexicon.getWritingSystems(), includePartOfSpeech);
			sb.append(summaryGloss);
			
			sb.append("\r\n");
		}
		
		return sb.toString();
	}
	
	private String getEntryType(Entry entry) {
		return entry.isSubEntry() ? "S" : "M";
	}
	
	//**********************************************************************************************
	// Accessors
	//**********************************************************************************************
	public void setLexicon(Lexicon lexicon) {
		mLexicon = lexicon;
	}
}
