/*
 * Turns a Plan into the marker text lines the parser reads. First come an id line, then title and
 * description lines, one per translation. Non-default translations get a [lang] prefix. Each day
 * gets a day line, its items and a blank line. Reference items become ref lines, and notes and
 * heading items write their titles, with notes followed by their stored element lines.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;

public class PlanWriter
{
	//region Public Methods
	public List<String> getPlanAsStringList(Plan plan)
	{
		List<String> lines = new ArrayList<>();
		
		// Set the plan id
		lines.add("\\id " + plan.getId());
		lines.add("");
		
		// Write the title
		for (Translation translation : plan.getTitle())
		{
			if (translation.isDefault())
			{
				lines.add("\\title " + translation.getText());
			}
			else
			{
				lines.add("\\title [" + translation.getLanguage() + "] " + translation.getText());
			}
		}
		
		// Write the description
		for (Translation translation : plan.getDescription())
		{
			if (translation.isDefault())
			{
				lines.add("\\descr " + translation.getText());
			}
			else
			{
				lines.add("\\descr [" + translation.getLanguage() + "] " + translation.getText());
			}
        }
        lines.add("");

		// For each Day
		for (PlanDay day : plan.getDays())
		{
			lines.add("\\day " + day.getDay());
			
			for (PlanItem item : day.getItems())
			{
				switch (item.getItemType())
				{
					case REFERENCE:
						// The reference is written in USFM form so the parser can rebuild it from
						// the ref line's content.
						lines.add("\\ref " + item.getReference().getUsfmReferenceString());
						break;
					case NOTES:
						writeTranslations(lines, "notes", item.getTitle());
						lines.addAll(item.getNotes().getLines());
						break;
					case HEADING:
						writeTranslations(lines, "heading", item.getTitle());
						break;
				}
			}
			
			lines.add("");
		}
		
		return lines;
	}
	
	/**
	 * Writes nothing when the translations have no text. Otherwise it writes one line per
	 * language, e.g. marker "heading", language "fr" and text "Semaine 1" give "\heading [fr]
	 * Semaine 1".
	 */
	private void writeTranslations(List<String> lines, String marker, Translations translations)
	{
		if (translations.hasText())
		{
			for (Translation translation : translations)
			{
				String lang = translation.isDefault() ? "" : " [" + translation.getLanguage() + "]";
				lines.add("\\" + marker + lang + " " + translation.getText());
			}
		}
	}
	//endregion
}
