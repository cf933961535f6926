package org.renvaren.app.lib.scripture.parser.slideshow;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Represents the PhotoStage project as a collection of fields
 * 
 */
public class PhotoStageProject
{
	/**
	 * Kept in file order, which writeToStringList reproduces.
	 */
	private List<PhotoStageField> mFields;
	
	/**
	 * Initializes a new instance
	 */
	public PhotoStageProject()
	{
		mFields = new ArrayList<PhotoStageField>();
	}
	
	/**
	 * Clears all fields
	 */
	public void clear()
	{
		mFields.clear();
	}
	
	/**
	 * Gets a list of all of the fields
	 * @return
	 */
	public List<PhotoStageField> getFields()
	{
		return mFields;
	}
	
	/**
	 * Gets a specific field by it's name
	 * @return
	 */
	public PhotoStageField getField(String name)
	{
		PhotoStageField result = null;
		
		for(PhotoStageField field : mFields)
		{
			// Matches the first field with that name; a later duplicate is never found.
			if(field.getName().equals(name))
			{
				result = field;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Gets a specific field item by it's name and index
	 * @return
	 */
	public PhotoStageFieldItem getFieldItem(String name, int index)
	{
		PhotoStageFieldItem result = null;
		PhotoStageField field = getField(name);
		
		if(field != null)
		{
			result = field.getItem(index);
		}
		
		return result;
	}
	
	/**
	 * Gets a collection of clips
	 * @return
	 */
	public PhotoStageFieldItems getClips()
	{
		return getItems("clips");
	}

	/**
	 * Returns all of the files.
	 * @return
	 */
	public PhotoStageFieldItems getFiles()
	{
		return getItems("files");
	}
	
	/**
	 * Gets a collection of sequence clips
	 * @return
	 */
	public PhotoStageFieldItems getSequenceClips()
	{
		return getItems("sequenceclips");
	}
	
	/**
	 * Gets a collection of sound clips
	 * @return
	 */
	public PhotoStageFieldItems getSoundClips()
	{
		return getItems("soundclips");
	}
	
	/**
	 * Gets all the items from a collection
	 * @param name
	 * @return
	 */
	public PhotoStageFieldItems getItems(String name)
	{
		PhotoStageField field = getField(name);
		// Returns null when the field is absent, so callers such as getSlideDuration will fail on
		// a project without "sequenceclips".
		return (field != null ? field.getItems() : null);
	}
	
	/**
	 * Gets the duration of a slide by it's index
	 * @param slideIndex
	 * @return
	 */
	public int getSlideDuration(int slideIndex)
	{
		int duration = 0;
		PhotoStageFieldItems seqClips = getSequenceClips();
		
		// Uses list position, which after loading follows the order given by the "sequence" value.
		if(slideIndex < seqClips.size())
		{
			PhotoStageFieldItem seqClipItem = seqClips.get(slideIndex);
			if(seqClipItem != null)
			{
				// The "out" value is taken as the duration in milliseconds; 0 is returned when the
				// index is past the end.
				duration = seqClipItem.getFeatures().getIntegerValue("out");
			}
		}
		return duration;
	}
	
	/**
	 * Sets the duration (in milliseconds) of a slide given an index
	 * @param slideIndex
	 * @param milliseconds
	 */
	public void setSlideDuration(int slideIndex, int milliseconds)
	{
		PhotoStageFieldItems seqClips = getSequenceClips();
		
		if(slideIndex < seqClips.size())
		{
			PhotoStageFieldItem seqClipItem = seqClips.get(slideIndex);
			if(seqClipItem != null)
			{
				seqClipItem.getFeatures().addOrModify("out", Integer.toString(milliseconds));
			}
		}
	}
	
	/**
	 * Gets the total length of all slides up to the slide
	 * @param slideIndex
	 * @return
	 */
	public int getSlidePosition(int slideIndex)
	{
		int offset = 0;
		int i = 0;
		PhotoStageFieldItems seqClips = getSequenceClips();
		
		// Sums "out" values of slides before slideIndex; for durations 2000, 3000 and index 2, the
		// position is 5000.
		while(i < slideIndex && i < seqClips.size())
		{
			PhotoStageFieldItem seqClipItem = seqClips.get(i);
			if(seqClipItem != null)
			{
				offset += seqClipItem.getFeatures().getIntegerValue("out");
			}
			i++;
		}
		
		return offset;
	}
	
	/**
	 * Adds an audio file to the PhotoStage project fields
	 * @param filename
	 * @param durationMs
	 * @param track
	 * @param position
	 */
	public void addAudioFile(String filename, int durationMs, int track, int position)
	{
		// files field
		PhotoStageField field = getField("files");
		// Every item of each field is checked, so the items may be in any "h"
		// order.
		int highestH = getHighestIndex();
		// The new file gets the next odd index above all others: a highest of 4 gives 5, a highest
		// of 5 gives 7.
		int fileH = (isEven(highestH) ? (highestH + 1) : (highestH + 2));
		PhotoStageFieldItem item = field.addItem(fileH);
		item.getFeatures().add("type", "1"); // 1 is for audio
		item.getFeatures().add("path", filename);
		item.getFeatures().add("duration", durationMs);
		
		// clips field
		field = getField("clips");
		// Clip and sound clip take the two indexes after the file, e.g. 5, 6, 7.
		int clipH = fileH + 1;
		item = field.addItem(clipH);
		item.getFeatures().add("hfile", Integer.toString(fileH));
		item.getFeatures().add("name", StringUtils.filenameWithoutPath(filename));
		item.getFeatures().add("in", "0");
		item.getFeatures().add("out", durationMs);
		
		// soundclips field
		field = getField("soundclips");
		int soundclipH = clipH + 1;
		item = field.addItem(soundclipH);
		item.getFeatures().add("name", StringUtils.filenameWithoutPath(filename));
		item.getFeatures().add("lock", "0");
		item.getFeatures().add("trackno", track);
		item.getFeatures().add("seekin", "0");
		item.getFeatures().add("clipoffset", "0");
		item.getFeatures().add("position", position);
		item.getFeatures().add("speed", "0");
		item.getFeatures().add("fadepoints", "0");
		Features clipFeatures = new Features();
		// 1000 ms becomes 44100 samples; the cast truncates any fraction.
		int len = (int)(durationMs * 44.1); // length in samples at 44.1 kHz
		clipFeatures.add("segments", "1");
		clipFeatures.add("path0", filename);
		clipFeatures.add("length0", len);
		clipFeatures.add("origlength0", len);
		item.getFeatures().add("cutlistaudio", PhotoStageUtils.getAsQueryString(clipFeatures));
	}
	
	/**
	 * Returns true if an integer value is even (mod 2)
	 * @param num
	 * @return
	 */
	private boolean isEven(int num)
	{
		return (num % 2 == 0);
	}
	
	/**
	 * Gets the highest index from all of the fields' items
	 * @return
	 */
	private int getHighestIndex()
	{
		int result = 0;

		// find the highest id='h'
		for(PhotoStageField field : mFields)
		{
			if(field.hasItems())
			{
				for(PhotoStageFieldItem item : field.getItems())
				{
					if(item != null && result < item.getIndex())
					{
						result = item.getIndex();
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Loads the PhotoStage project given a list of name/value pairs represented
	 * as query strings (starting with fields and subfields being items with ids h=0 having items when applicable)
	 * @param lines
	 */
	public void readFromStringList(List<String> lines)
	{
		// Lines before the first field line are items with no owner and are dropped.
		PhotoStageField currentField = null;
		PhotoStageField sequenceField = null;
		PhotoStageField sequenceClipsField = null;
		String sequence = "";
		PhotoStageFieldItems items;
		
		if(lines != null)
		{
			// Only a non-null list replaces the current content; null leaves the project
			// unchanged.
			clear();
			for(String line : lines)
			{
				if(StringUtils.isNotBlank(line))
				{
					// item lines start with h=
					if(line.startsWith("h="))
					{
						// sub item
						if(currentField != null)
						{
							currentField.addItem(line);
						}
					}
					else
					{
						// field
						currentField = new PhotoStageField(line);
						mFields.add(currentField);
					}
				}
			}
			
			// Both "sequence" and "sequenceclips" fields must be present, or the code below fails.
			sequenceField = getField("sequence");
			sequenceClipsField = getField("sequenceclips");
			sequence = sequenceField.getValue();
			
			// order the sequence clips as listed in the sequence value
			items = new PhotoStageFieldItems();
			List<String> seqIndexes = StringUtils.split(sequence, ',');
			for(String seqIndex : seqIndexes)
			{
				// An index with no matching clip adds null to the list; getSlideDuration checks
				// for that.
				int index = StringUtils.getIntFromString(seqIndex);
				PhotoStageFieldItem item = sequenceClipsField.getItem(index);
				items.add(item);
			}
			// Clips not named in the sequence value are dropped from the field.
			sequenceClipsField.setItems(items);
		}
	}
	
	/**
	 * Returns the PhotoStage project as name/value pairs represented as query strings
	 * @return
	 */
	public List<String> writeToStringList()
	{
		List<String> lines = new ArrayList<String>();
		String line;
		
		for(PhotoStageField field : mFields)
		{
			// field
			line = field.getAsQueryString();
			// Each field line is followed by its item lines, the same layout readFromStringList
			// expects.
			lines.add(line);
			// subitem
			if(field.hasItems())
			{
				for(PhotoStageFieldItem item : field.getItems())
				{
					if(item == null)
					{
						continue;
					}
					line = item.getAsQueryString();
					lines.add(line);
				}
			}
		}
		
		return lines;
	}
	
}
