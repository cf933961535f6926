/*
 * Counts, orders and summarises book ids by their position in the recognised book code list from
 * BookCodes. getBookIndexes maps each recognised code to its list position. getSortedBookIds
 * orders any id list by that position, and getRanges walks the sorted list, collapsing runs of
 * consecutive positions into "start-end" pieces joined by ", ". The testament totals apply the
 * same counters to the full recognised list.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.scripture.library.BookCodes;

final class FcbhAudioBookRanges
{

	private static final String RANGE_SEPARATOR = "-";

	private FcbhAudioBookRanges()
	{
	}

	public static int countOldTestamentBooks(List<String> bookIds)
	{
		int count = 0;
		for (String bookId : bookIds)
		{
			if (BookCodes.isOldTestamentBook(bookId))
			{
				count++;
			}
		}
		return count;
	}

	public static int countNewTestamentBooks(List<String> bookIds)
	{
		int count = 0;
		for (String bookId : bookIds)
		{
			if (BookCodes.isNewTestamentBook(bookId))
			{
				count++;
			}
		}
		return count;
	}

	public static int getOldTestamentTotal()
	{
		return countOldTestamentBooks(BookCodes.getRecognisedBookCodes());
	}

	public static int getNewTestamentTotal()
	{
		return countNewTestamentBooks(BookCodes.getRecognisedBookCodes());
	}

	public static List<String> getSortedBookIds(List<String> bookIds)
	{
		Map<String, Integer> indexes = getBookIndexes();
		List<String> result = new ArrayList<String>(bookIds);
		// Unknown ids get Integer.MAX_VALUE and so sort after every recognised id; List.sort is
		// stable, so unknown ids keep their input order among themselves.
		result.sort((a, b) -> Integer.compare(getIndex(indexes, a), getIndex(indexes, b)));
		return result;
	}

	public static String getRanges(List<String> bookIds)
	{
		Map<String, Integer> indexes = getBookIndexes();
		List<String> sortedIds = getSortedBookIds(bookIds);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sortedIds.size();)
		{
			String startId = sortedIds.get(i);
			int j = i;
			// Extends the run while each next id sits exactly one position later. For ids at
			// positions 0, 1, 2 and 5, the output is the first id, "-" and the third id, then ", "
			// and the fifth id alone. Unknown ids and duplicates never extend a run, so each
			// appears on its own.
			while (j + 1 < sortedIds.size() && isNextBook(indexes, sortedIds.get(j), sortedIds.get(j + 1)))
			{
				j++;
			}
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(startId);
			if (j > i)
			{
				sb.append(RANGE_SEPARATOR).append(sortedIds.get(j));
			}
			// Resumes after the run's last id, so each id is written at most once as a start or an
			// end.
			i = j + 1;
		}
		return sb.toString();
	}

	private static boolean isNextBook(Map<String, Integer> indexes, String bookId, String nextBookId)
	{
		Integer index = indexes.get(bookId);
		Integer nextIndex = indexes.get(nextBookId);
		// An unrecognised id on either side means the two are not adjacent.
		return index != null && nextIndex != null && nextIndex.intValue() == index.intValue() + 1;
	}

	private static int getIndex(Map<String, Integer> indexes, String bookId)
	{
		Integer index = indexes.get(bookId);
		return index != null ? index.intValue() : Integer.MAX_VALUE;
	}

	private static Map<String, Integer> getBookIndexes()
	{
		Map<String, Integer> indexes = new HashMap<String, Integer>();
		List<String> codes = BookCodes.getRecognisedBookCodes();
		for (int i = 0; i < codes.size(); i++)
		{
			indexes.put(codes.get(i), i);
		}
		return indexes;
	}
}
