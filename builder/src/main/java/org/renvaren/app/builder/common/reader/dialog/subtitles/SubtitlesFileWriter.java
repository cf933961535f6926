/*
 * Turns each chapter's audio timings into a subtitle file in the format and folder held by a
 * SubtitlesInfo. writeTimingsAsSubtitles loads every book of the collection, then for each audio
 * entry loads that chapter's timings, fills in their phrase text and renders them into lines: a
 * header, one cue per timing, then a footer. It then picks an extension, BOM setting and
 * destination folder, and writes the lines as UTF-8. The instance keeps state across chapters: the
 * first destination folder used and whether the OTHER folder has already been cleaned. Reuse one
 * writer for a whole run so that this state applies across all its chapters.
 */
package org.renvaren.app.builder.common.reader.dialog.subtitles;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;

public class SubtitlesFileWriter
{
	private final AppLibrary mApp;
	/**
	 * Set to the first chapter's destination and never replaced after that. In AUDIO mode it is
	 * the fallback when a chapter has no audio filename, and getOutputFolder returns it
	 * afterwards.
	 */
	private String mOutputFolder;
	/**
	 * Makes sure the OTHER folder is emptied only once per writer, so files written for earlier
	 * chapters are not deleted by later ones.
	 */
	private boolean mHasCleanedFolder = false;
	
	public SubtitlesFileWriter(AppLibrary app)
	{
		mApp = app;
		mOutputFolder = null;
	}
	
	private AppLibrary getLibrary()
	{
		return mApp;
	}
	
	/**
	 * Books are loaded once, before the loop. Each audio entry then produces one file, so two
	 * entries for the same chapter write the same file twice.
	 */
	public void writeTimingsAsSubtitles(BookCollection bc, List<AudioInfo> audioList, SubtitlesInfo info)
	{
		BookManager bm = new BookManager(getLibrary());
		bm.loadAllBooksInCollection(bc);

		for (AudioInfo audioInfo : audioList)
		{
			Book book = bc.getBookFromAudioInfo(audioInfo);
			Chapter chapter = book.getChapter(audioInfo.getChapterNumber());
			writeTimingsAsSubtitlesForChapter(bc, book, chapter, info);
		}
	}
	
	/**
	 * The order matters: timings must be loaded before phrase text is added to them, and the text
	 * must be in place before the lines are built, because every cue reads timing.getText().
	 */
	private void writeTimingsAsSubtitlesForChapter(BookCollection bc, Book book, Chapter chapter, SubtitlesInfo info)
	{
		AudioInfo audioInfo = book.getAudioInfo(chapter);
		BookManager.loadAudioTimingsForChapter(getLibrary(), chapter, audioInfo);
		addPhraseTextToTimings(bc, book, chapter);
		List<String> lines = new ArrayList<String>();
		SubtitlesFormat stFormat = info.getFormat(); 
		writeSubtitlesToStringList(audioInfo.getTimings(), lines, stFormat);
		
		String ext = getFilenameExt(stFormat);
		boolean isAddBOM = isBomNeeded(stFormat);
		
		String destDir;
		switch (info.getFolderType())
		{
		case OTHER:
			destDir = info.getOutputFolder();
			if (info.isPackageSubFolder())
				destDir = FileUtils.fileSep(destDir, getLibrary().getPackageName());
			// The folder is cleaned before the first file is written into it. Because the flag is
			// per writer, only the first chapter's destDir is ever cleaned.
			if (info.isCleanFolder() == true && mHasCleanedFolder == false)
			{
				FileUtils.cleanDirectory(destDir);
				mHasCleanedFolder = true;
			}
			break;
		default:
			// Prefer the audio file's folder, then the folder used previously, then the chosen output folder
			String audioFilename = CommonReaderFileManager.getFullAudioFilename(audioInfo.getAudioFile(), getLibrary().getDataDir());
			if (StringUtils.isNotBlank(audioFilename))
			{
				destDir = FileUtils.filePath(audioFilename);
			}
			else if (FileUtils.directoryExists(mOutputFolder))
			{
				destDir = mOutputFolder;
			}
			else
			{
				destDir = FileUtils.fileSep(info.getOutputFolder(), getLibrary().getPackageName());
			}
			break;
		}
		// The first chapter's folder is kept here, whichever branch chose it, so AUDIO chapters
		// that have no audio filename fall back to it.
		if (mOutputFolder == null)
		{
			mOutputFolder = destDir;
		}
		
		FileUtils.makeDirectories(destDir);
		String baseFilename = audioInfo.getAudioFile().getFilename();
		// For example, an audio file "ch01.mp3" in SRT format gives "ch01.srt" in destDir, and an
		// existing file with that name is overwritten.
		String stFilename = FileUtils.filenameWithoutPathAndExt(baseFilename) + ext;
		String fullFilename = FileUtils.fileSep(destDir, stFilename);
		FileUtils.writeToFileWithEncoding(lines, fullFilename, "UTF-8", isAddBOM);
	}
	
	/**
	 * Only SAMI has a footer; it closes the BODY and SAMI elements that addSamiHeader opened.
	 */
	private void addSubtitlesFileFooter(List<String> lines, SubtitlesFormat stFormat)
	{
		if (stFormat == SubtitlesFormat.SAMI)
		{
			addSamiFooter(lines);
		}
	}
	
	private void addSubtitlesFileHeader(List<String> lines, SubtitlesFormat stFormat)
	{
		switch (stFormat)
		{
		case WEBVTT:
			lines.add("WEBVTT");
			lines.add("");
			break;
		case SAMI:
			addSamiHeader(lines);
			break;
		default:
			break;
		}
	}
	
	private String getParagraphStyle()
	{
		return "CC";
	}
	
	/**
	 * SRT and WEBVTT files get a UTF-8 BOM; SAMI and ENCORE do not, with ENCORE reaching the
	 * default branch and keeping false.
	 */
	public boolean isBomNeeded(SubtitlesFormat stFormat)
	{
		boolean isBomNeeded = false;

		switch (stFormat)
		{
		case WEBVTT:
			isBomNeeded = true;
			break;
		case SAMI:
			isBomNeeded = false;
			break;
		case SRT:
			isBomNeeded = true;
			break;
		default:
			break;
		}
		
		return isBomNeeded;
	}
	
	public String getFilenameExt(SubtitlesFormat stFormat)
	{
		String ext = "";
		
		switch (stFormat)
		{
		case WEBVTT:
			ext = ".vtt";
			break;
		case SAMI:
			ext = ".smi";
			break;
		case ENCORE:
			ext = ".txt";
			break;
		case SRT:
			ext = ".srt";
			break;
		default:
			break;
		}
		
		return ext;
	}

	public void addPhraseTextToTimings(BookCollection bc, Book book, Chapter chapter)
	{
		PhraseListWriter writer = new PhraseListWriter(getLibrary(), bc, book, chapter);
		writer.addPhraseTextToTimings(book, chapter);
	}
	
	/**
	 * index numbers the cues from 1 and advances for every timing, whatever the format, but only
	 * SRT and ENCORE print it. The header is added before the cues and the footer after them. An
	 * empty Timings still produces the header and footer.
	 */
	public void writeSubtitlesToStringList(Timings timings, List<String> lines, SubtitlesFormat stFormat)
	{
		int index = 1;
		
		addSubtitlesFileHeader(lines, stFormat);
		
		for (Timing timing : timings)
		{
			
			switch (stFormat)
			{
			case WEBVTT:
				{
					String start = formatTimeForWebVttSubtitles(timing.getStart());
					String end = formatTimeForWebVttSubtitles(timing.getEnd());
					// A WebVTT cue is a time range such as "00:01:02.345 --> 00:01:05.000", then
					// the text, then a blank line that separates it from the next cue.
					lines.add(start + " --> " + end);
					lines.add(timing.getText());
					lines.add("");
				}
				break;
				
			case SAMI:
				{
					String start = formatTimeForSamiSubtitles(timing.getStart());
					lines.add("  <SYNC Start=\"" + start + "\">");
					lines.add("    <P Class=\"" + getParagraphStyle() + "\">");
					// Only SAMI text is converted to character references; the other formats write
					// the text unchanged.
					lines.add("      " + convertCharsForHtml(timing.getText()));
					lines.add("    </P>");
					lines.add("  </SYNC>");
				}
				break;

			case ENCORE:
				{
					String start = formatTimeForEncoreSubtitles(timing.getStart());
					String end = formatTimeForEncoreSubtitles(timing.getEnd());
					// ENCORE puts each cue on a single tab-separated line: index, start, end,
					// text.
					lines.add(index + "\t" + start + "\t" + end + "\t" + timing.getText());
				}
				break;
				
			case SRT:					
				{
					String start = formatTimeForSrtSubtitles(timing.getStart());
					String end = formatTimeForSrtSubtitles(timing.getEnd());
					lines.add(Integer.toString(index));
					lines.add(start + " --> " + end);
					lines.add(timing.getText());
					lines.add("");
				}
				break;

			default:
				break;
			}

			index++;
		}
		
		addSubtitlesFileFooter(lines, stFormat);
	}
	
	// Non-ASCII characters are written as numeric character references
	private String convertCharsForHtml(String input)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : input.toCharArray())
		{
			// Each char above 127 becomes a decimal reference, so 'é' (233) is written as
			// "&#233;".
			if (c > 127)
				sb.append("&#").append(Integer.toString(c)).append(";");
			else
				sb.append(c);
		}
		return sb.toString();
	}
	
	private void addSamiHeader(List<String> lines)
	{
		lines.add("<SAMI>");
		
		lines.add(" <HEAD>");
		lines.add("");
		lines.add("  <SAMIParam>");
		lines.add("    Metrics {time:ms;}");
		lines.add("    Spec {MSFT:1.0;}");
		lines.add("  </SAMIParam>");
		lines.add("");
		lines.add("  <STYLE Type=\"text/css\">");
		lines.add("    <!--");
		lines.add("      P { font-family: Lucida Sans Unicode, Arial; font-size: 120%; font-weight: normal; color: white; background-color: black; text-align: center; }");
		// The class name comes from getParagraphStyle, so it matches the Class attribute each SYNC
		// paragraph uses.
		lines.add("      ." + getParagraphStyle() + " { name: Subtitles; lang: en-US; SAMIType: CC; }");
		lines.add("    -->");
		lines.add("  </STYLE>");
		lines.add(" </HEAD>");
		lines.add("");
		lines.add(" <BODY>");
	}
	
	private void addSamiFooter(List<String> lines)
	{
		lines.add(" </BODY>");
		lines.add("</SAMI>");		
	}
	
	/**
	 * Example: 3725042 ms gives totalSecs 3725, hours 1, minutes 2, seconds 5 and milliseconds 42,
	 * which formats as "01:02:05,042". Hours have no upper limit, so 100 hours or more prints more
	 * than two digits.
	 */
	private String formatTimeForSrtSubtitles(int totalMilliseconds)
	{
		int totalSecs = totalMilliseconds / 1000;
		int hours = totalSecs / 3600;
		int minutes = (totalSecs % 3600) / 60;
		int seconds = totalSecs % 60;
		int milliseconds = totalMilliseconds % 1000;

		return String.format("%02d:%02d:%02d,%03d", hours, minutes, seconds, milliseconds);
	}
	
	/**
	 * The same split as the SRT format but with a dot before the milliseconds, so 3725042 ms gives
	 * "01:02:05.042".
	 */
	private String formatTimeForWebVttSubtitles(int totalMilliseconds)
	{
		int totalSecs = totalMilliseconds / 1000;
		int hours = totalSecs / 3600;
		int minutes = (totalSecs % 3600) / 60;
		int seconds = totalSecs % 60;
		int milliseconds = totalMilliseconds % 1000;
		
		return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds);
	}

	/**
	 * The last field is hundredths of a second, with remainders dropped: 3725042 ms has 42 ms,
	 * which gives 4, so the result is "01:02:05:04".
	 */
	private String formatTimeForEncoreSubtitles(int totalMilliseconds)
	{
		int totalSecs = totalMilliseconds / 1000;
		int hours = totalSecs / 3600;
		int minutes = (totalSecs % 3600) / 60;
		int seconds = totalSecs % 60;
		int milliseconds = totalMilliseconds % 1000;
		int msDiv10 = milliseconds / 10;

		return String.format("%02d:%02d:%02d:%02d", hours, minutes, seconds, msDiv10);
	}
	
	/**
	 * SAMI start times are plain milliseconds, matching the "Metrics {time:ms;}" declared in the
	 * header.
	 */
	private String formatTimeForSamiSubtitles(int totalMilliseconds)
	{
		return Integer.toString(totalMilliseconds);
	}
	
	/**
	 * Returns null until at least one chapter has been written.
	 */
	public String getOutputFolder()
	{
		return mOutputFolder;
	}
}
