/*
 * Orders entry summaries by headword using the collator of one writing system, ignoring that
 * system's ignorable characters. Headword ties are broken by homonym number.
 */
package org.renvaren.app.builder.dictionary.editor;

import com.ibm.icu.text.Collator;

import java.util.Comparator;

import org.renvaren.app.builder.common.collator.CollatorFactory;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.SortMethodType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntrySummary;

public class EntrySummaryCompare implements Comparator<LiftEntrySummary> {
	private final WritingSystem mWritingSystem;
	private final Collator mCollator;

	public EntrySummaryCompare(WritingSystem ws) {
		// With no writing system, or one whose sort type is NONE, no collator is set and every
		// pair compares equal, so the stable List.sort keeps the incoming order.
		boolean isSorted = ws != null && ws.getSortMethod().getSortType() != SortMethodType.NONE;
		mWritingSystem = isSorted ? ws : null;
		mCollator = isSorted ? CollatorFactory.getCollator(ws) : null;
	}

	@Override
	public int compare(LiftEntrySummary item1, LiftEntrySummary item2) {
		int result = 0;
		if (mCollator != null) {
			result = mCollator.compare(mWritingSystem.removeIgnoreChars(
					StringUtils.nullToEmpty(item1.getHeadword())),
				mWritingSystem.removeIgnoreChars(StringUtils.nullToEmpty(item2.getHeadword())));
			if (result == 0)
				result = Integer.compare(getHomonymNumber(item1), getHomonymNumber(item2));
		}
		return result;
	}

	private static int getHomonymNumber(LiftEntrySummary summary) {
		String order = StringUtils.nullToEmpty(summary.getHomonymOrder()).trim();
		// A blank or non-numeric homonym order counts as 0, so an unnumbered homonym sorts before
		// one numbered "1".
		return StringUtils.isPositiveInteger(order) ? Integer.parseInt(order) : 0;
	}
}
