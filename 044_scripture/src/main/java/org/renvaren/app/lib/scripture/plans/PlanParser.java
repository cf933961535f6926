/*
 * Builds a Plan from marker-prefixed text lines, one line at a time. Each line is split into a
 * marker name, an index (only for day) and content. Inline or starred markers are folded back into
 * the content so they travel as text. A running current day, item and element carry state between
 * lines. A day line starts a day and clears the item. The ref, notes and heading lines add items
 * to that day. Other non-comment markers become note elements of the current item. Unmarked lines
 * are appended to the last element. Plan-level markers are reached only when no item is current or
 * the marker is a comment type.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;

public class PlanParser
{
	//region Member Variables
	private final AppLibrary mLibrary;
	//endregion
	
	//region Constructors
	public PlanParser(AppLibrary library)
	{
		mLibrary = library;
	}
	//endregion
	
	//region Public Methods
	public void loadPlanFromStringList(Plan plan, List<String> lines)
	{
		// State carried from line to line; currentElement is left as is when a new day or item
		// begins.
		Element currentElement = null;
		PlanDay currentDay = null;
		PlanItem currentPlanItem = null;
		
		boolean firstLine = true;
		// Holds the token that follows a marker taking an index, read later when the day marker is
		// handled.
		String indexStr = "";
		Markers markers = getMarkers();
		
		for (String line : lines)
		{
			String marker;
			String content;
			
			if (firstLine)
			{
				// Only the first line can carry a byte order mark, so it is stripped there before
				// the backslash test.
				line = StringUtils.removeUTF8BOM(line);
				firstLine = false;
			}

            if (line.startsWith("\\"))
            {
                int spPos = line.indexOf(" ");

                if (spPos > 0)
                {
                    marker = line.substring(1, spPos);
                    // Skips the backslash and the separating space, e.g. "\ref GEN 1:1" gives
                    // marker "ref" (length 3), start 5 and content "GEN 1:1".
                    int start = marker.length() + 2;
                    int lineLength = line.length();

                    // Skips spaces, collects the next token as the index, then skips spaces again.
                    // For example "\day  12  Read" gives index "12" and content "Read".
                    if (isMarkerTakesIndex(marker))
                    {
                        indexStr = "";

                        while ((start < lineLength) && (line.charAt(start) == ' '))
                        {
                            start++;
                        }

                        while ((start < lineLength) && (line.charAt(start) != ' '))
                        {
                            indexStr += line.charAt(start);
                            start++;
                        }

                        while ((start < lineLength) && (line.charAt(start) == ' '))
                        {
                            start++;
                        }
                        content = line.substring(start);
                    }
                    else
                    {
                        if (start <= lineLength)
                        {
                            content = line.substring(start);
                        }
                        else
                        {
                            content = "";
                        }
						indexStr = "";
						
						Marker markerDef = markers.getFromName(marker);
						// Inline or starred markers do not start a new element: the marker text is
						// put back in front of the content and the marker cleared. The line is
						// then appended to the current element like plain text.
						if (Marker.isInline(markerDef) || marker.contains("*"))
						{
							content = "\\" + marker + " " + content;
							marker = "";
						}
                    }
                }
                else
                {
                    // No space means the whole rest of the line is the marker and there is no
                    // content.
                    marker = line.substring(1);
                    content = "";
				}
			}
			else
			{
				marker = "";
				content = line;
			}
			
			if (StringUtils.isNotBlank(marker))
			{
				Marker markerDef = markers.getFromName(marker);
				EnumSet<SfmMarkerType> markerTypes = Marker.getMarkerTypes(markerDef);
				
				if (marker.equalsIgnoreCase("day"))
				{
					// A positive index picks the day number; an index that is not above zero lets
					// the plan choose the next day.
					int dayIndex = StringUtils.getIntFromString(indexStr);
					currentDay = (dayIndex > 0) ? plan.addDay(dayIndex) : plan.addDay();
					// Clearing the item keeps later note markers from attaching to the previous
					// day's last item.
					currentPlanItem = null;
				}
				else if (marker.equalsIgnoreCase("ref"))
				{
					// Items before the first day marker have no day to go into and are dropped.
					if (currentDay != null)
					{
						currentPlanItem = currentDay.addReferenceItem(content);
					}
				}
				else if (marker.equalsIgnoreCase("notes"))
				{
					// The title of the notes section is treated as a complete string,
					// including a possible language marker.
					if (currentDay != null)
					{
						currentPlanItem = currentDay.addNotesItem();
						setTranslation(currentPlanItem.getTitle(), content);
					}
				}
				else if (marker.equalsIgnoreCase("heading"))
				{
					if (currentDay != null)
					{
						// Consecutive heading lines fill one heading item, so "\heading Week 1"
						// followed by "\heading [fr] Semaine 1" gives one item with two
						// translations.
						if ((currentPlanItem == null) || !currentPlanItem.isHeadingItem())
						{
							currentPlanItem = currentDay.addHeadingItem();
						}
						setTranslation(currentPlanItem.getTitle(), content);
					}
				}
				else if (currentPlanItem != null && !markerTypes.contains(SfmMarkerType.COMMENT))
				{
					// Any other marker becomes a note element of the current item, which turns
					// that item into a notes item. Comment-type markers fall through to the
					// plan-level checks.
					currentElement = currentPlanItem.addNotesElement(marker, content);
				}
				else if (marker.equalsIgnoreCase("id"))
				{
					plan.setId(content);
				}
				else if (marker.equalsIgnoreCase("title"))
				{
					setTranslation(plan.getTitle(), content);
				}
				else if (marker.equalsIgnoreCase("descr"))
				{
					setTranslation(plan.getDescription(), content);
				}
				else if (marker.equalsIgnoreCase("img") && mLibrary.isAppBuilder())
				{
					// Only allow image tag if we are in App Builder
					plan.getImage().setFilename(content);
				}
			}
			else if (currentElement != null && StringUtils.isNotBlank(content))
			{
				currentElement.appendContent(content);
			}
		}
		
		plan.setLoaded(true);
	}
	
	/**
	 * Text starting with "[" and holding a "]" after it is split into a language and trimmed text.
	 * For example "[fr] Bonjour" stores "Bonjour" under "fr". Anything else, including null, is
	 * stored untrimmed under the default language.
	 */
	private static void setTranslation(Translations translations, String content)
	{
		// Text may start with a [langCode] prefix naming its language
		int pos = (content != null) ? content.indexOf("]") : -1;
		if ((content != null) && content.startsWith("[") && (pos > 0))
		{
			// We found a language code so parse it and put it in the correct Translation
			String lang = content.substring(1, pos);
			String text = content.substring(pos + 1);
			
			translations.addOrModify(lang, text.trim());
		}
		else
		{
			translations.addOrModify(Translations.DEFAULT, content);
		}
	}
	
	/**
	 * Only the day marker (any case) is followed by an index token.
	 */
	private boolean isMarkerTakesIndex(String marker)
	{
		return marker.equalsIgnoreCase("day");
	}
	
	private Markers getMarkers()
	{
		return mLibrary.getConfig().getMarkers();
	}
	//endregion
}
