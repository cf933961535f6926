/*
 * Loads dictionary index data from tab-separated text streams and skips lines that start with "#".
 * parseIndex fills an Index from item/number pairs. parseMainIndex builds entries and their empty
 * senses in the lexicon, numbering both in stream order. It then calls addEntriesToMainEntries
 * once loading is done.
 */
package org.renvaren.app.lib.dictionary.parser;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.Sense;

public class IndexParser
{
    private final Lexicon mLexicon;

    public IndexParser(Lexicon lexicon)
    {
        mLexicon = lexicon;
    }

    /**
     * Lines without a tab are ignored. Only the first tab splits a line, so "abc\t1\t2" gives item
     * "abc" and nums "1\t2". The index is flagged as sorted after loading, and no sorting happens
     * here.
     */
    public void parseIndex(Index index, InputStream is)
    {
        Scanner sc = new Scanner(is);
        while (sc.hasNextLine())
        {
        	String line = sc.nextLine();
        	if (!line.startsWith("#"))
        	{
            	int tabPos = line.indexOf("\t");
            	if (tabPos >= 0)
            	{
	            	String item = StringUtils.left(line, tabPos);
	            	String nums = StringUtils.right(line, line.length() - tabPos - 1);
	            	index.add(item, nums);
            	}
        	}
        }
        sc.close();

        index.setSorted(true);
    }

    public void parseMainIndex(InputStream is)
    {
    	int entryIndex = 0;
    	int senseIndex = 0;
        String wsCode = mLexicon.getMainWritingSystem().getCode();
        // The greedy first group makes the name run up to the last tab-type-tab-number-tab
        // sequence. For example, "run{2}\tM\t3\tmove fast" gives name "run{2}", type M, 3 senses
        // and summary "move fast".
        Pattern pattern = Pattern.compile("(.*)\\t([M|S])\\t(\\d+)\\t(.*)");
        Pattern homonymPattern = Pattern.compile("\\{(\\d+)\\}");

        Scanner sc = new Scanner(is);
        while (sc.hasNextLine())
        {
        	String line = sc.nextLine();
        	if (!line.startsWith("#"))
        	{
        		Matcher m = pattern.matcher(line);

        		if (m.find())
                {
                	String entryName = m.group(1);
                	String entryType = m.group(2);
                	String numSensesStr = m.group(3);
                	String summaryGloss = m.group(4);
                	
                	if (StringUtils.isNotBlank(numSensesStr))
                	{
                    	// Entry ids and entry indexes are both the running count of matched lines,
                    	// starting at 0.
                    	Entry entry = mLexicon.addEntry(Integer.toString(entryIndex));
                    	entry.setEntryIndex(entryIndex);
                    	entryIndex++;
                    	
                    	if (StringUtils.isNotBlank(entryName))
                    	{
                    		Matcher hm = homonymPattern.matcher(entryName);
                        	if (hm.find())
                        	{
                        		String homonymNumber = hm.group(1);
                        		entry.setHomonymIndex(StringUtils.getIntFromString(homonymNumber));
                        		// Everything from the first '{' onward is cut from the name, so
                        		// "run{2}" is stored as "run" with homonym index 2.
                        		entryName = entryName.substring(0, entryName.indexOf('{'));
                        	}
                    		entry.getLexicalName().add(wsCode, entryName);
                    	}
                    	
                    	entry.setSubEntry(entryType.equals("S"));
                    	
                    	// A digit run too large for an int makes parseInt throw
                    	// NumberFormatException.
                    	int numSenses = Integer.parseInt(numSensesStr);
                    	for (int i = 0; i < numSenses; i++)
                    	{
                    		Sense sense = entry.addSense();
                    		// senseIndex counts across all entries in this stream. Entries with 2
                    		// and 3 senses get indexes 0–1 and 2–4.
                    		mLexicon.getSenses().add(sense);
                    		sense.setSenseIndex(senseIndex);
                    		senseIndex++;
                    	}
                    	
                    	entry.setSummaryGloss(summaryGloss);
                	}
                }
        	}
        }
        sc.close();
        // Runs only after every line has been read, so it sees all entries and their sub-entry
        // flags.
        mLexicon.addEntriesToMainEntries();
    }
}
