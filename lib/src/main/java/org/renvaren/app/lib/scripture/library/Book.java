package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.AudioClips;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.FileInfoList;
import org.renvaren.app.lib.common.config.FilePathResolver;
import org.renvaren.app.lib.common.config.FileVisitResult;
import org.renvaren.app.lib.common.config.FileVisitor;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Metadata;
import org.renvaren.app.lib.common.config.Values;
import org.renvaren.app.lib.common.utils.FileUtilsCommon;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioSection;
import org.renvaren.app.lib.scripture.audio.AudioSections;
import org.renvaren.app.lib.scripture.config.ChapterConfig;
import org.renvaren.app.lib.scripture.config.FontChoice;
import org.renvaren.app.lib.scripture.config.FontChoiceType;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.parser.bloom.BloomBookParser;
import org.renvaren.app.lib.scripture.parser.paratext.versification.VersificationBook;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;
import org.renvaren.app.lib.scripture.quiz.Quiz;

/**
 * Represents a book from the library.
 * Warning: the setter methods do not mark the book as changed.
 */
public class Book
{
	private String mBookId = "";
	private String mName = "";
	private String mLongName = "";
	private String mAbbrevName="";
	private List<String> mAdditionalNames;
	private String mFilename = "";
	private String mObfFilename = "";
	private String mSourcePath = "";
	private BookSourceType mBookSourceType;
	private String mGroup = "";
	private String mSubGroup = "";
	private BookContentFormat mContentFormat = BookContentFormat.SFM;
	private BookType mBookType;
	private boolean mBloomBook = false;
	private boolean mBookTab = false;
	private String mTabTypeId;
	private Metadata mMetadata;

	private Elements mHeaders;
	private Elements mTitles;
	private Introduction mIntroduction;
	private List<Chapter> mChapters;
	private List<Chapter> mNonEmptyChapters; // lazy loaded list of non-empty chapters.
	private final Map<Integer, Chapter> mChapterLookup; // lazy loaded cache.
	private final Map<Integer, AudioInfo> mAudioLookup; // lazy loaded cache.
	private String mChapterNumbers; // used during parsing to specify which chapters to load.
	private String mChapterLabel; // the capitalized label used in front of chapter numbers (e.g. Psalm, Lesson, etc).
	private String mPortions; // used during parsing to specify which audio portions to load.
	private List<AudioInfo> mAudio;
	private AudioSections mAudioSections; // sections for creating audio-only Bible books
	private Images mImages;
	private Footer mFooter;
	private final Map<Integer, ChapterConfig> mChapterConfigs;
	private Sections mSections;
	private Features mFeatures;
	private final StylesInfo mStylesInfo;
	private final FontChoice mFontChoice;
	private Changes mChanges;
	private CharacterInventory mCharacterInventory;
	private EpubSettings mEpubSettings;
	private FileInfoList mAssociatedHtmlFiles; // list of html files associated with this book.
	private StoryBookAudioMode mStoryBookAudioMode;
	private String mAudioOnlyChapters; // chapter numbers for AudioOnly books (e.g. 1-3 7 9 11 20-22).
	private String mAudioOnlyImageFilename;
	private String mBloomId;
	private int mChapterCount;
	private int mIntroCount; // if > 0, book is asserting that it has an introduction.
	private final Values mRuntimeValues;
	private Quiz mQuiz;
	private AudioClips mAudioClips;
	private VersificationBook mVersification;
	private List<Chapter> mCurrentChapterList; // makes it possible to have chapter lists out of order.
	private SongItems mSongItemsByNumber; // built from the book's chapters.
		// This is cleared when the book's chapters are reloaded.
	private SongItems mSongItemsByTitle;

	private String mSongIndexByNumberFilename;
	private String mSongIndexByNumberObfFilename;

	private String mSongIndexByTitleFilename;
	private String mSongIndexByTitleObfFilename;

	private String mBookDetailsConfigFilename;

	private boolean mLoading = false;

	public static final String CONTENT_MODIFIED = "content-modified";

	public static final Set<String> RECOGNISED_BOOK_EXTENSIONS = new HashSet<>(Arrays.asList(new String[]{"usfm", "sfm",
			"sfc", "ptx", "ptw", "usx", "docx", "html", "htm", "cho", "chordpro", "chopro", "crd", "pro"}));

	public Book()
	{
		mHeaders = null;
		mTitles = null;
		mIntroduction = null;
		mChapters = null;
		mNonEmptyChapters = null;
		mAudio = null;
		mAudioClips = null;
		mAudioSections = null;
		mFeatures = null;
		mSections = null;
		mImages = null;
		mCharacterInventory = null;
		mBookType = BookType.UNDEFINED;
		mMetadata = null;
		mTabTypeId = null;
		mAdditionalNames = null;
		mVersification = null;
		mBookSourceType = null;
		mChapterLookup = new HashMap<>();
		mAudioLookup = new HashMap<>();
		mChapterConfigs = new HashMap<>();
		mEpubSettings = null;
		mAssociatedHtmlFiles = null;
		mStoryBookAudioMode = StoryBookAudioMode.NONE;
		mStylesInfo = new StylesInfo();
		mStylesInfo.setUseDefaults(true);
		mFontChoice = new FontChoice();
		mFontChoice.setType(FontChoiceType.BOOK_COLLECTION_FONTS);
		mChapterCount = -1;
		mIntroCount = -1;
		mRuntimeValues = new Values();
		mCurrentChapterList = null;
	}

	public void clearForReload()
	{
		if (mHeaders != null)
			mHeaders.clear();
		if (mTitles != null)
			mTitles.clear();
		if (mIntroduction != null)
		{
			mIntroduction.clear();
			mIntroduction = null;
		}
		if (mChapters != null)
		{
			// Per-chapter image, motion and published character are copied back into the configs
			// before the chapters are cleared, so they survive the reload.
			updateChapterConfigs();
			mChapters.clear();
		}
		if (mSections != null)
			mSections.clear();
		mSections = null;
		mCharacterInventory = null;
		if (mAssociatedHtmlFiles != null)
			mAssociatedHtmlFiles.clearContents();
		mChapterLookup.clear();
		mRuntimeValues.clear();
		clearNonEmptyChapters();
		clearSongItems();
		if (mQuiz != null)
			mQuiz.clear();
	}

	public void clearStoryBookImageFilenamesFromConfigs()
	{
		for (ChapterConfig chapterConfig : mChapterConfigs.values())
			chapterConfig.setImageFilename(null);
	}

	/**
	 * @return true if the book has chapters or an introduction loaded
	 */
	public boolean isLoaded()
	{
		boolean chaptersLoaded = mChapters != null && !mChapters.isEmpty();
		boolean introLoaded = mIntroduction != null;
		return chaptersLoaded || introLoaded;
	}

	public boolean isLoading()
	{
		return mLoading;
	}

	public void setLoading(boolean value)
	{
		mLoading = value;
	}

	public boolean isUsingBloomPlayer()
	{
		return getBookType() == BookType.BLOOM_PLAYER;
	}

	public boolean isHtml5Module()
	{
		return getBookType() == BookType.HTML5_MODULE;
	}

	public boolean isPlanNotesBook()
	{
		return getBookType() == BookType.PLAN_NOTES;
	}

	public static boolean isPlanNotesBook(Book book)
	{
		return book != null && book.isPlanNotesBook();
	}

	public String getBloomId()
	{
		return mBloomId;
	}

	public boolean hasBloomId()
	{
		return StringUtils.isNotBlank(mBloomId);
	}

	public void setBloomId(String bloomId)
	{
		mBloomId = bloomId;
	}

	public Chapter getOrAddChapter(String num)
	{
		// A string that yields 0 is treated as chapter 1, so content before any chapter number
		// lands in chapter 1.
		int chapterNum = StringUtils.getIntFromString(num);
		if (chapterNum == 0)
			chapterNum = 1;
		return getOrAddChapter(chapterNum);
	}

	public Chapter getOrAddChapter(int chapterNumber)
	{
		Chapter chapter = getChapter(chapterNumber);
		if (chapter == null)
		{
			// The new chapter's index is its position at the end of the list. The index may
			// disagree with order after sortChapters.
			int index = getChapters().size();
			chapter = createNewChapter(chapterNumber, index);
		}
		return chapter;
	}

	private Chapter createNewChapter(int chapterNum, int index)
	{
		Chapter chapter = new Chapter(index, chapterNum);
		mChapters.add(chapter);
		mChapterLookup.put(chapterNum, chapter);
		// Audio and chapter config registered before the chapter existed are copied onto the new
		// chapter here.
		chapter.setAudioInfo(getAudioForChapter(chapterNum));
		ChapterConfig cfg = getChapterConfig(chapterNum);
		if (cfg != null)
		{
			chapter.setPublishedChapterCharacter(cfg.getPublishedCharacter());
			chapter.setImageFilename(cfg.getImageFilename());
			chapter.setImageMotion(cfg.getImageMotion());
		}
		return chapter;
	}

	private void updateChapterConfigs()
	{
		for (Chapter chapter : mChapters)
		{
			ChapterConfig cfg = getChapterConfig(chapter.getChapterNumber());
			if (cfg == null)
			{
				// A config is created only when the chapter has something worth keeping; chapters
				// with none of these get no config.
				if (chapter.hasImage() || chapter.hasImageMotion() || chapter.hasPublishedChapterCharacter())
				{
					cfg = getOrAddChapterConfig(chapter.getChapterNumber());
				}
			}
			if (cfg != null)
			{
				cfg.setPublishedCharacter(chapter.getPublishedChapterCharacter());
				cfg.setImageFilename(chapter.getImageFilename());
				cfg.setImageMotion(chapter.getImageMotion());
			}
		}
	}

	public Chapter getChapter(int chapterNum)
	{
		Chapter result = null;
		// Chapter numbers of 0 or below resolve to the introduction field, which may be null,
		// before the list scan.
		if (chapterNum > 0)
			result = mChapterLookup.get(chapterNum);
		else
			result = mIntroduction;
		// Falling back to a linear scan repopulates the lookup after it has been cleared, for
		// example after setChapters or a reload.
		if (result == null && mChapters != null)
		{
			for (Chapter chapter : mChapters)
			{
				if (chapter.getChapterNumber() == chapterNum)
				{
					mChapterLookup.put(chapterNum, chapter);
					result = chapter;
					break;
				}
			}
		}
		return result;
	}

	public Chapter getChapter(String chapterNum)
	{
		if (StringUtils.startsWithDigit(chapterNum))
		{
			int c = StringUtils.getIntFromString(chapterNum);
			return getChapter(c);
		}
		else
			return null;
	}

	public Chapter getNextChapter(Chapter chapter)
	{
		Chapter result = null;
		if (chapter != null)
		{
			int index = mChapters.indexOf(chapter);
			// If the chapter is not in the list, indexOf returns -1 and the first chapter is
			// returned.
			if (index < mChapters.size() - 1)
				result = mChapters.get(index + 1);
		}
		return result;
	}

	public Chapter getLastChapter()
	{
		return hasChapter() ? mChapters.get(mChapters.size() - 1) : null;
	}

	public boolean hasChapter()
	{
		return mChapters != null && !mChapters.isEmpty();
	}

	public Chapter getPreviousChapter(Chapter chapter)
	{
		int index = mChapters.indexOf(chapter);
		return index > 0 ? mChapters.get(index - 1) : null;
	}

	public Chapter getPreviousChapterOrIntroduction(Chapter chapter)
	{
		Chapter result = getPreviousChapter(chapter);
		if (result == null && chapter != null && !chapter.isIntroduction() && hasIntroduction())
			result = getIntroduction(); // allow navigation to an intro in some books (e.g. psalms)
		return result;
	}

	public void sortChapters()
	{
		if (mChapters != null)
			Collections.sort(mChapters, new ChapterCompare());
	}

	/**
	 * Builds a string of the non-empty chapter numbers as ranges (e.g. "1-3 7").
	 * @return
	 */
	public String getChapterNumbersAsString()
	{
		StringBuilder sb = new StringBuilder();
		int to = 0;
		int from = 0;
		List<Chapter> chapters = getNonEmptyChapters();
		if (chapters != null)
		{
			for (Chapter chapter: chapters)
			{
				// A from/to pair of 0,0 marks "no range started yet". Chapter numbers are expected
				// to start at 1.
				if (from == 0 && to == 0)
				{
					from = chapter.getChapterNumber();
					to = chapter.getChapterNumber();
					continue;
				}
				// Only a run of strictly consecutive numbers extends the range. For 1,2,3,7 the
				// result is "1-3 7".
				if (chapter.getChapterNumber() == to + 1)
				{
					to = chapter.getChapterNumber();
					continue;
				}
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(from);
				if (to > from)
					sb.append("-").append(to);
				from = chapter.getChapterNumber();
				to = chapter.getChapterNumber();
			}
		}
		// The final range is flushed after the loop. With no chapters this still appends "0", so
		// an empty book returns "0".
		if (sb.length() > 0)
			sb.append(" ");
		sb.append(from);
		if (to > from)
			sb.append("-").append(to);
		return sb.toString();
	}

	public void setChapterNumbers(String ranges)
	{
		mChapterNumbers = ranges;
	}

	public void addChaptersFromChapterNumbers()
	{
		if (StringUtils.isNotBlank(mChapterNumbers))
		{
			List<String> ranges = StringUtils.split(mChapterNumbers, ' ');
			for (String range : ranges)
			{
				if (range.contains("-"))
				{
					// For a range, the first and last digit runs are taken as the bounds. "2-4"
					// loads chapters 2, 3 and 4.
					int from = StringUtils.getFirstDigitsAsInt(range);
					int to = StringUtils.getLastDigitsAsInt(range);
					for (int chNum = from; chNum <= to;  chNum++)
					{
						getOrAddChapter(chNum);
					}
				}
				else
				{
					int chNum = StringUtils.getFirstDigitsAsInt(range);
					getOrAddChapter(chNum);
				}
			}
		}
	}

	public String getChapterLabel()
	{
		return mChapterLabel;
	}

	public boolean hasChapterLabel()
	{
		return StringUtils.isNotBlank(mChapterLabel);
	}

	public void setChapterLabel(String label)
	{
		mChapterLabel = label;
	}

	public String getPortions()
	{
		return mPortions;
	}

	public boolean hasPortions()
	{
		return StringUtils.isNotBlank(mPortions);
	}

	public void setPortions(String numbers)
	{
		mPortions = numbers;
	}

	public boolean hasPublishedChapterCharacter()
	{
		boolean result = false;
		if (mChapters != null)
		{
			for (Chapter chapter : mChapters)
			{
				if (chapter.hasPublishedChapterCharacter())
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public int getPageCount()
	{
		int result = 0;
		if (mChapters != null)
			result = mChapters.size();
		if (hasIntroduction())
			result++;
		return result;
	}

	public Element addElement(Chapter chapter, String marker, EnumSet<SfmMarkerType> markerTypes, String content)
	{
		Element element = null;
		// An element with neither marker nor content is dropped and the caller gets null.
		if (marker.isEmpty() && content.isEmpty())
			return null; // don't create an element in this case.
		element = new Element(marker, "", content);
		if (marker.equals("id"))
			setBookIdFromSfm(content);
		else if (markerTypes.contains(SfmMarkerType.COMMENT))
			; // ignore comments
		else if (markerTypes.contains(SfmMarkerType.INTRODUCTION))
		{
			// Once a chapter has started, introduction-type markers are attached to that chapter
			// instead of the book introduction.
			if (hasChapter() && chapter != null)
				chapter.addElement(element);
			else
				getIntroduction().addElement(element);
		}
		else if (markerTypes.contains(SfmMarkerType.BOOK_HEADER))
			getHeaders().add(element);
		else if (markerTypes.contains(SfmMarkerType.MAJOR_TITLE))
		{
			// Before any chapter, a major title goes into the introduction if one already has
			// elements, otherwise into the book titles.
			if (hasChapter() && chapter != null)
				chapter.addElement(element);
			else if (hasIntroduction())
				getIntroduction().addElement(element);
			else
				getTitles().add(element);
		}
		return element;
	}

	private void setBookIdFromSfm(String content)
	{
		// Only the first \id line sets the id; an id already set by any means is kept.
		if (StringUtils.isBlank(mBookId))
		{
			// Only the text before the first space is used, with commas and full stops removed.
			int spPos = content.indexOf(" ");
			if (spPos > 0)
				mBookId = content.substring(0, spPos);
			else
				mBookId = content;
			mBookId = mBookId.replace(",", "").replace(".", "");
		}
	}

	public boolean isAudioOnly()
	{
		return mBookType == BookType.AUDIO_ONLY;
	}

	public static boolean isAudioOnly(Book book)
	{
		return book != null && book.isAudioOnly();
	}

	public AudioInfo addAudio(int chapterNumber)
	{
		return addAudio(chapterNumber, "");
	}

	/**
 	* This adds to the mAudio list keeping it in chapter order.
 	*/
	public AudioInfo addAudio(int chapterNumber, String audioSourceId)
	{
		AudioInfo info = null;
		List<AudioInfo> list = getAudioInfoList();
		int pos = 0;
		boolean inList = false;
		// The list is kept sorted by chapter number. An existing entry is reused; otherwise a new
		// one is inserted before the first higher chapter, or appended.
		for (AudioInfo ai : list)
		{
			if (ai.getChapterNumber() == chapterNumber)
			{
				info = ai;
				inList = true;
				break;
			}
			else if (ai.getChapterNumber() > chapterNumber)
			{
				info = new AudioInfo();
				list.add(pos, info);
				inList = true;
				break;
			}
			pos++;
		}
		if (!inList)
		{
			info = new AudioInfo();
			list.add(info);
		}
		info.setChapterNumber(chapterNumber);
		// The audio source id is overwritten even when an existing entry is reused.
		info.getAudioFile().setAudioSourceId(audioSourceId);
		Chapter chapter = getChapter(chapterNumber);
		if (chapter != null)
			chapter.setAudioInfo(info);

		// The lookup entry is replaced so later getAudioForChapter calls see this info.
		mAudioLookup.put(chapterNumber, info);

		return info;
	}

	public boolean hasAudio()
	{
		boolean result = hasAudioSection();
		if (!result)
		{
			for (Chapter chapter: getChapters())
			{
				if (chapter.hasAudio())
				{
					result = true;
					break;
				}
			}
		}
		if (!result && hasIntroduction())
			result = getIntroduction().hasAudio();
		return result;
	}

	public boolean hasAudioTimings()
	{
		boolean result = false;
		if (mAudio != null)
		{
			for (AudioInfo info : mAudio)
			{
				if (info.hasTimings())
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean hasAudioTimingFilename()
	{
		boolean result = false;
		if (mAudio != null)
		{
			for (AudioInfo info : mAudio)
			{
				if (info.hasTimingFilename())
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public int getAudioFileCount()
	{
		int result = 0;
		if (mAudio != null)
		{
			for (AudioInfo info : mAudio)
			{
				if (info.hasAudioFilename())
					result++;
			}
		}
		if (mAudioSections != null)
		{
			for (AudioSection section: mAudioSections)
			{
				if (section.getAudioFile().hasFilename())
					result++;
			}
		}
		return result;
	}

	public int getAudioFilesFoundCount()
	{
		int foundFiles = 0;
		if (mAudio != null)
		{
			for (AudioInfo audioInfo : mAudio)
			{
				if (audioInfo.getAudioFile().isFound())
					foundFiles++;
			}
		}
		if (mAudioSections != null)
		{
			for (AudioSection section : mAudioSections)
			{
				if (section.getAudioFile().isFound())
					foundFiles++;
			}
		}
		return foundFiles;
	}

	public boolean hasAudioFiles()
	{
		boolean result = false;
		if (mAudio != null)
		{
			for (AudioInfo info : mAudio)
			{
				if (info.hasAudioFilename())
				{
					result = true;
					break;
				}
			}
		}
		if (!result && mAudioSections != null)
		{
			for (AudioSection section: mAudioSections)
			{
				if (section.getAudioFile().hasFilename())
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean hasBackgroundAudioFiles()
	{
		boolean result = false;
		if (mAudio != null)
		{
			for (AudioInfo info : mAudio)
			{
				if (info.hasBackgroundAudioFilename())
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean hasAudioSourceType(AudioSourceType type)
	{
		boolean result = false;
		if (mAudio != null)
		{
			for (AudioInfo info : mAudio)
			{
				if (info.hasAudioSourceType(type))
				{
					result = true;
					break;
				}
			}
		}
		if (!result && mAudioSections != null)
		{
			for (AudioSection section: mAudioSections)
			{
				if (section.getAudioFile().getAudioSourceType() == type)
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public List<AudioInfo> getAudioInfoList()
	{
		if (mAudio == null)
		{
			mAudio = new ArrayList<>();
		}
		return mAudio;
	}

	/**
	 *
	 * @param chapterNum
	 * @return may return null
	 */
	public AudioInfo getAudioForChapter(int chapterNum)
	{
		AudioInfo result = mAudioLookup.get(chapterNum);
		if (result == null)
		{
			Chapter chapter = mChapterLookup.get(chapterNum);
			if (chapter != null)
			{
				result = chapter.getAudioInfo();
			}
		}
		if (result == null && mAudio != null)
		{
			for (AudioInfo info : mAudio)
			{
				if (info.getChapterNumber() == chapterNum)
				{
					result = info;
					break;
				}
			}
		}
		// Audio sections map to chapters by position: chapter n uses section n-1. A fresh
		// AudioInfo is built on each call and is not cached.
		if (result == null && mAudioSections != null
			&& chapterNum > 0 && chapterNum <= mAudioSections.size())
		{
			result = new AudioInfo();
			result.setChapterNumber(chapterNum);
			result.setAudioSection(mAudioSections.get(chapterNum - 1));
		}
		return result;
	}

	/**
	 *
	 * @param chapter
	 * @return may return null
	 */
	public AudioInfo getAudioInfo(Chapter chapter)
	{
		AudioInfo result = null;
		if (chapter != null && chapter.hasAudio())
			result = chapter.getAudioInfo();
		// there is only one big audio file so should have the same one for all chapters.
		// If so it should be added to chapter1, but that might not always
		// be the case so we fall back to returning the first audio file found.
		if (result == null && isSingleAudioFileStoryBook())
			result = getFirstAudioInfo();
		return result;
	}


	/**
	 * Get the audio info to use for the audio file and timings.
	 *
	 * For a single audio file story book this is the first audio info,
	 * for an audio-only book with audio sections it is the audio for the chapter,
	 * otherwise the same as getAudioInfo(Chapter).
	 *
	 * @param chapter
	 * @return
	 */
	public AudioInfo getAudioInfoForAudioFileAndTimings(Chapter chapter)
	{
		AudioInfo audioInfo;
		if (isSingleAudioFileStoryBook())
			audioInfo = getFirstAudioInfo();
		else if (isAudioOnly() && hasAudioSection() && chapter != null)
			audioInfo = getAudioForChapter(chapter.getChapterNumber());
		else
			audioInfo = getAudioInfo(chapter);
		return audioInfo;
	}


	/**
	 * Get the audio file of the chapter, or else of the audio info for the chapter number.
	 * @param chapterNum
	 * @return may return null
	 */
	public AudioFileInfo getAudioFileForChapter(int chapterNum)
	{
		AudioFileInfo result = null;
		Chapter chapter = getChapter(chapterNum);
		if (chapter != null)
			result = chapter.getAudioFile();
		if (result == null)
		{
			AudioInfo audioInfo = getAudioForChapter(chapterNum);
			if (audioInfo != null)
				result = audioInfo.getAudioFile();
		}
		return result;
	}

	public AudioInfo getFirstAudioInfo()
	{
		AudioInfo result = null;
		List<AudioInfo> audioList = getAudioInfoList();
		if (!audioList.isEmpty())
			result = audioList.get(0);
		return result;
	}

	/**
	 * This removes the audio for the relevant chapter as well.
	 * @param info
	 */
	public void removeAudio(AudioInfo info)
	{
		int ch = info.getChapterNumber();
		Chapter chapter = getChapter(ch);
		if (chapter != null)
			chapter.removeAudioInfo();
		getAudioInfoList().remove(info);
		mAudioLookup.remove(ch); // remove from cache
	}

	/**
	 * Removes the audio file with the given filename from each audio info.
	 * Where an audio info has a list of audio files, only the matching files are removed;
	 * where it has a single audio file, its filename is cleared.
	 * @param audioFilename
	 */
	public void removeAudioFileInfoForFilename(String audioFilename)
	{
		if (mAudio != null)
		{
			for (AudioInfo info : mAudio)
			{
				if (info.hasAudioFiles())
				{
					List<AudioFileInfo> toRemove = new ArrayList<>();
					for (AudioFileInfo afi: info.getAudioFiles())
					{
						if (afi.hasFilename() && afi.getFilename().equals(audioFilename))
						{
							toRemove.add(afi);
						}
					}
					for (AudioFileInfo afi: toRemove)
					{
						info.getAudioFiles().remove(afi);
					}
				}
				// handle the case of having a single audio file for a given audioInfo.
				else if (info.hasAudioFile())
				{
					AudioFileInfo afi = info.getAudioFile();
					if (afi.hasFilename() && afi.getFilename().equals(audioFilename))
					{
						afi.setFilename(null);
					}
				}
			}
		}
	}

	/**
	 * This visits all audio files for the book.
	 * If one of the calls to visitor returns anything other than FileVisitResult.CONTINUE,
	 * then further visiting is skipped and the result is returned.
	 * Audio files are checked both in the audio infos and in the audio sections.
	 *
	 * @param visitor
	 * @return
	 */
	public FileVisitResult walkAudioFiles(FileVisitor<AudioFileInfo> visitor, FilePathResolver resolver)
	{
		FileVisitResult result = FileVisitResult.CONTINUE;
		if (mAudio != null)
		{
			for (AudioInfo info : mAudio)
			{
				if (info.hasAudioFiles())
				{
					for (AudioFileInfo afi : info.getAudioFiles())
					{
						if (afi.hasFilename())
						{
							result = afi.visit(visitor, resolver);
						}
						if (result != FileVisitResult.CONTINUE)
							break;
					}
				}
				else if (info.hasAudioFile())
				{
					AudioFileInfo afi = info.getAudioFile();
					if (afi.hasFilename())
					{
						result = afi.visit(visitor, resolver);
					}
				}
				// Inside one audio info, visiting stops at the first non-CONTINUE result, which
				// then also ends the walk over the remaining audio infos.
				if (result != FileVisitResult.CONTINUE)
					break;
			}
		}
		if (result == FileVisitResult.CONTINUE && mAudioSections != null)
		{
			for (AudioSection section: mAudioSections)
			{
				AudioFileInfo afi = section.getAudioFile();
				if (afi.hasFilename())
				{
					result = afi.visit(visitor, resolver);
				}
				if (result != FileVisitResult.CONTINUE)
					break;
			}
		}
		return result;
	}

	public boolean isAudioSourceUsed(String audioSourceId)
	{
		boolean result = false;
		if (mAudio != null)
		{
			for (AudioInfo audioInfo: getAudioInfoList())
			{
				if (audioInfo.isAudioSourceUsed(audioSourceId))
				{
					result = true;
					break;
				}
			}
		}
		if (!result && mAudioSections != null)
		{
			for (AudioSection section: mAudioSections)
			{
				if (audioSourceId.equals(section.getAudioFile().getAudioSourceId()))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public void updateAudioSourceId(String oldId, String newId)
	{
		if (mAudio != null)
		{
			for (AudioInfo audioInfo: getAudioInfoList())
			{
				audioInfo.updateAudioSourceId(oldId, newId);
			}
		}
		if (mAudioSections != null)
		{
			for (AudioSection section: mAudioSections)
			{
				AudioFileInfo audioFile = section.getAudioFile();
				// This assumes every section's audio file has a non-null source id.
				if (audioFile.getAudioSourceId().equals(oldId))
					audioFile.setAudioSourceId(newId);
			}
		}
	}

	public AudioClips getAudioClips()
	{
		if (mAudioClips == null)
			mAudioClips = new AudioClips();
		return mAudioClips;
	}

	public boolean hasAudioClips()
	{
		return mAudioClips != null && !mAudioClips.isEmpty();
	}

	/**
	 * This is in milliseconds.
	 *
	 * For a single audio file story book this is the duration of that file.
	 * Otherwise this adds up the durations of the audio per chapter.
	 * In both cases time is added between pages for a page turn.
	 * The result is cached in the runtime values.
	 * @return
	 */
	public long getTotalAudioDuration()
	{
		String name = "total-duration";
		// Zero means "not cached yet", so a book whose real total is zero recalculates on every
		// call.
		long result = getRuntimeValues().getInteger(name, 0);
		if (result == 0)
		{
			result = calculateTotalAudioDuration();
			// The cache stores an int. The long total is narrowed here, which limits it to about
			// 24.8 days of audio.
			getRuntimeValues().putInteger(name, (int)result);
		}
		return result;
	}

	private long calculateTotalAudioDuration()
	{
		long durationMs = 0;
		if (isSingleAudioFileStoryBook())
		{
			// get the duration of the first audio file
			AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(null);
			if (audioInfo != null)
				durationMs = audioInfo.getAudioFile().getDuration();
		}
		else
		{
			for (Chapter chapter: getChapters())
			{
				AudioInfo audioInfo = chapter.getAudioInfo();
				if (audioInfo != null)
				{
					durationMs = durationMs + audioInfo.getTotalDuration();
				}
			}
		}
		// now add some time between audio clips
		if (durationMs > 0)
		{
			// One second of page-turn time is added between consecutive chapters. For example, 3
			// chapters with 60000 ms of audio give 60000 + 2*1000 = 62000.
			int pageTurns = getChapters().size() - 1; // -1 because won't do this for last one.
			durationMs = durationMs + (pageTurns * 1000);
		}
		return durationMs;
	}

	/**
	 * This is in milliseconds.
	 * The audio position at which the given page starts, including time
	 * for page turning between the previous pages.
	 * The result is cached in the runtime values.
	 * @param pageNumber
	 */
	public int getAudioPagePosition(int pageNumber)
	{
		String name = "page-" + pageNumber;
		// As with the total duration, a cached position of 0 cannot be told apart from "not
		// computed", so page 1 is always recalculated.
		int result = getRuntimeValues().getInteger(name, 0);
		if (result == 0)
		{
			result = calculateAudioPagePosition(pageNumber);
			getRuntimeValues().putInteger(name, result);
		}
		return result;
	}

	private int calculateAudioPagePosition(int pageNumber)
	{
		int durationMs = 0;
		if (isSingleAudioFileStoryBook())
		{
			AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(null);
			if (audioInfo != null)
			{
				// For now we get the first timing for the given pageNumber
				Timing timing = audioInfo.getTimings().getFirstTimingForPageNumber(pageNumber);
				if (timing != null)
					durationMs += timing.getStart();
				// add page turns
				durationMs = durationMs + (1000 * (pageNumber-1));
				// we don't want a negative value.
				durationMs = Math.max(0, durationMs);
			}
		}
		else
		{
			boolean pageFound = false;
			for (Chapter chapter: getChapters())
			{
				// Chapters are walked in list order, so the accumulated position assumes mChapters
				// is sorted by chapter number.
				pageFound = chapter.getChapterNumber() == pageNumber;
				if (pageFound)
					break;
				else
				{
					AudioInfo audioInfo = chapter.getAudioInfo();
					if (audioInfo != null)
					{
						durationMs = (int)(durationMs + audioInfo.getTotalDuration());
					}
					durationMs = durationMs + 1000; // page turning time
				}
			}
			// if we didn't find the page after checking all the chapters then clear the duration
			if (!pageFound)
				durationMs = 0;
		}
		return durationMs;
	}

	public int getPageNumberFromAudioPosition(long positionMs)
	{
		// This iterates through all the pages to find the right one for the given audio position.
		int pageNumber = 0;
		int maxPages = this.getChapters().size();
		// Every page is checked with no early exit. The last page whose start is at or before the
		// position wins, which relies on page positions never decreasing.
		for (int page = 1; page <= maxPages; page++)
		{
			int pagePos = getAudioPagePosition(page);
			if (positionMs >= pagePos)
				pageNumber = page;
		}
		return pageNumber;
	}

	/**
	 * Check if any chapter has image motions.
	 */
	public boolean hasImageMotion()
	{
		boolean result = false;
		for (Chapter chapter : getChapters())
		{
			if (chapter.hasImageMotion())
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Get the first chapter with an image that matches the input.
	 * Any path in the input is ignored.
	 * @param imageFilename path+filename of image
	 * @return
	 */
	public Chapter getChapterFromImageFilename(String imageFilename)
	{
		Chapter result = null;
		String imgFilename = StringUtils.filenameWithoutPath(imageFilename);
		for (Chapter chapter : getChapters())
		{
			if (chapter.hasImage() && chapter.getImageFilename().equalsIgnoreCase(imgFilename))
			{
				result = chapter;
				break;
			}
		}
		return result;
	}

	/**
	 *
	 * @return the PT book code for the book
	 */
	public String getBookId()
	{
		return mBookId;
	}

	public void setBookId(String bookId)
	{
		mBookId = bookId;
	}

	public BookType getBookType()
	{
		return mBookType;
	}

	public void setBookType(BookType bookType)
	{
		mBookType = bookType;
	}

	public boolean isBloomBook()
	{
		return mBloomBook;
	}

	public static boolean isBloomBook(Book book)
	{
		return book != null && book.isBloomBook();
	}

	public boolean isEncryptedBook()
	{
		return mFilename.endsWith(".enc");
	}

	public static boolean isEncryptedBook(Book book)
	{
		return book != null && book.isEncryptedBook();
	}

	public void setBloomBook(boolean bloomBook)
	{
		mBloomBook = bloomBook;
	}

	public static boolean isQuizBook(Book book)
	{
		return book != null && book.isQuizBook();
	}

	public boolean isQuizBook()
	{
		return (mBookType == BookType.QUIZ);
	}

	public boolean isBookTab()
	{
		return mBookTab;
	}

	public void setBookTab(boolean value)
	{
		mBookTab = value;
	}

	public boolean hasTabTypeId()
	{
		return StringUtils.isNotBlank(mTabTypeId);
	}

	public String getTabTypeId()
	{
		return mTabTypeId;
	}

	public void setTabTypeId(String tabTypeId)
	{
		mTabTypeId = tabTypeId;
	}

	public String getFilename()
	{
		return mFilename;
	}

	public String getFilename(boolean obfuscated)
	{
		// Bloom player and HTML5 module books always use the plain filename.
		return obfuscated && !isUsingBloomPlayer() && !isHtml5Module() ? mObfFilename : mFilename;
	}

	public void setFilename(String filename)
	{
		mFilename = filename;
	}

	public void setFilename(String filename, boolean obfuscated)
	{
		if (obfuscated)
			mObfFilename = filename;
		else
			mFilename = filename;
	}

	public Footer getFooter()
	{
		if (mFooter == null)
			addFooter();
		return mFooter;
	}

	public void addFooter()
	{
		mFooter = new Footer();
	}

	public void removeFooter()
	{
		mFooter = null;
	}

	public boolean hasFooter()
	{
		return mFooter != null;
	}

	public String getSourcePath()
	{
		return mSourcePath;
	}

	public void setSourcePath(String sourcePath)
	{
		mSourcePath = sourcePath;
	}

	/**
	 * This is used when a book was copied (e.g. to another language)
	 * in which case we need to maintain the book source type from the original.
	 * @param bookSourceType
	 */
	public void setBookSourceType(BookSourceType bookSourceType)
	{
		mBookSourceType = bookSourceType;
	}

	/**
	 * We can determine this from the filename,
	 * but there are some book types that the derived source type doesn't make sense for,
	 * so will check this first.
	 * If it's NONE then we should use the value derived from the filename.
	 * @return
	 */
	public boolean hasExplicitBookSourceType()
	{
		return mBookSourceType != null && mBookSourceType != BookSourceType.NONE;
	}

	public String getAbbrevName()
	{
		return mAbbrevName;
	}

	public void setAbbrevName(String name)
	{
		mAbbrevName = name;
	}

	public boolean hasAbbrevName()
	{
		return StringUtils.isNotBlank(mAbbrevName);
	}

	public String getGroup()
	{
		return mGroup;
	}

	public void setGroup(String group)
	{
		mGroup = group;
	}

	public boolean hasGroup()
	{
		return StringUtils.isNotBlank(mGroup);
	}

	/**
	 * Get the group stringId, with spaces replaced by underscores.
	 *
	 * @param group
	 * @return
	 */
	public String getBookGroupStringId(String group)
	{
		String result;
		if (StringUtils.isNotBlank(group))
		{
			result = "Book_Group_" + group;
			result = result.replace(" ", "_");
		}
		else
			result = "";
		return result;
	}

	public String getSubGroup()
	{
		return  mSubGroup;
	}

	public void setSubGroup(String group)
	{
		mSubGroup = group;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public boolean hasName()
	{
		return StringUtils.isNotBlank(mName);
	}

	public String getLongName()
	{
		return mLongName;
	}

	public void setLongName(String name)
	{
		mLongName = name;
	}

	public List<String> getAdditionalNames()
	{
		if (mAdditionalNames == null)
			mAdditionalNames = new ArrayList<>();
		return mAdditionalNames;
	}

	public boolean hasAdditionalNames()
	{
		return mAdditionalNames != null && !mAdditionalNames.isEmpty();
	}

	public Elements getHeaders()
	{
		if (mHeaders == null)
			mHeaders = new Elements();
		return mHeaders;
	}

	public Elements getTitles()
	{
		if (mTitles == null)
			mTitles = new Elements();
		return mTitles;
	}

	public Introduction getIntroduction()
	{
		if (mIntroduction == null)
		{
			mIntroduction = new Introduction();
			// The introduction is treated as chapter 0 for audio lookup.
			mIntroduction.setAudioInfo(getAudioForChapter(0));
		}
		return mIntroduction;
	}

	public void removeIntroduction()
	{
		mIntroduction = null;
		mIntroCount = 0;
	}

	public List<Chapter> getChapters()
	{
		if (mChapters == null)
			mChapters = new ArrayList<>();
		return mChapters;
	}

	public void setChapters(List<Chapter> chapters)
	{
		// Both derived caches depend on the list, so they are reset whenever it is replaced.
		mChapters = chapters;
		// the non-empty list was built from the old chapters, so clear it
		mNonEmptyChapters = null;
		// clear the lookup list since we've changed the list
		mChapterLookup.clear();
	}

	public Chapter getFirstChapter()
	{
		if (mChapters == null)
			return null;
		return !mChapters.isEmpty() ? mChapters.get(0) : null;
	}

	public int getFirstChapterNumber()
	{
		Chapter chapter = getFirstChapter();
		return chapter != null ? chapter.getChapterNumber() : 0;
	}

	public Chapter getFirstChapterOrIntroduction()
	{
		Chapter result;
		if (hasIntroduction())
			result = getIntroduction();
		else
			result = getFirstChapter();
		return result;
	}

	public Chapter getFirstNonEmptyChapter()
	{
		List<Chapter> chapters = getNonEmptyChapters();
		if (chapters == null)
			return null;
		return !chapters.isEmpty() ? chapters.get(0) : null;
	}

	public List<Chapter> getNonEmptyChapters()
	{
		if (mNonEmptyChapters == null && mChapters != null)
		{
			if (StringUtils. isNotBlank(mChapterNumbers))
			{
				// When specific chapters were requested, only those were loaded, so the list is
				// shared rather than filtered. Later changes to mChapters show through.
				mNonEmptyChapters = mChapters; // it should already be just the ones loaded.
			}
			else
			{
				mNonEmptyChapters = new ArrayList<>();

				for (Chapter chapter : mChapters)
				{
					if (!isAudioOnly())
					{
						// Bloom player, quiz and HTML5 module chapters are kept even when they
						// have no elements, since their content is not held as elements.
						if (chapter.isEmpty() && !isUsingBloomPlayer() && !isQuizBook() && !isHtml5Module())
							continue;
						mNonEmptyChapters.add(chapter);
					}
					else if (chapter.hasAudio() || chapter.hasAudioSection())
					{
						mNonEmptyChapters.add(chapter);
					}
				}
			}
		}
		return mNonEmptyChapters;
	}

	public void clearNonEmptyChapters()
	{
		mNonEmptyChapters = null;
	}

	public int getNonEmptyChapterCount()
	{
		List<Chapter> chapters = getNonEmptyChapters();
		return chapters != null ? chapters.size() : 0;
	}

	public int getLastChapterNumber()
	{
		Chapter lastChapter = getLastChapter();
		return lastChapter != null ? lastChapter.getChapterNumber() : 0;
	}

	public boolean hasNonEmptyChapterNumber(int chapterNumber)
	{
		boolean result = false;
		List<Chapter> chapters = getNonEmptyChapters();
		if (chapters != null)
		{
			for (Chapter chapter : chapters)
			{
				if (chapter.getChapterNumber() == chapterNumber)
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean hasIntroduction()
	{
		// it is possible for a book to assert that it has an introduction.
		return mIntroCount > 0 || (mIntroduction != null && !mIntroduction.getElements().isEmpty());
	}

	public boolean isGlossary()
	{
		return (mBookType == BookType.GLOSSARY);
	}


	public boolean isSongBook()
	{
		return (mBookType == BookType.SONG_BOOK);
	}

	public static boolean isSongBook(Book book)
	{
		return book != null && book.isSongBook();
	}

	public boolean isStoryBook()
	{
		return (mBookType == BookType.PICTURE_STORY);
	}

	public static boolean isStoryBook(Book book)
	{
		return book != null && book.isStoryBook();
	}

	public boolean isSingleAudioFileStoryBook()
	{
		return isStoryBook() && getStoryBookAudioMode() == StoryBookAudioMode.SINGLE_FILE;
	}

	public static boolean isSingleAudioFileStoryBook(Book book)
	{
		boolean result = false;
		if (book != null)
			result = book.isSingleAudioFileStoryBook();
		return result;
	}

	public Features getFeatures()
	{
		if (mFeatures == null)
			mFeatures = new Features();
		return mFeatures;
	}

	public FontChoice getFontChoice()
	{
		return mFontChoice;
	}

	public StylesInfo getStylesInfo()
	{
		return mStylesInfo;
	}

	/**
	 * Get the sections for the book (so you can do section headings).
	 *
	 * The values are generated on the fly from the chapters' section headings.
	 *
	 * @return sections for the book.
	 */
	public Sections getSections()
	{
		getBookId();
		if (mSections == null)
		{
			mSections = new Sections();
			for (Chapter chapter : getChapters())
			{
				addSectionsFromChapter(mSections, chapter, false);
			}
		}
		return mSections;
	}

	public void addSectionsFromChapter(Sections sections, Chapter chapter, boolean includeStartOfChapterIfNoNewSection)
	{
		int chapterNumber = chapter.getChapterNumber();
		String currentVerse = "";
		Reference reference = null;

		for (Element element : chapter.getElements())
		{
			String marker = element.getMarker();
			// If we have encountered a verse and will need to create a new Reference
			if ( marker.equals("v") )
			{
				// The section reference starts at the first verse after its heading and ends at
				// the last verse before the next heading.
				currentVerse = element.getIndex();
				// optionally create a section at the first verse when no heading comes before it.
				if (sections.isEmpty() && includeStartOfChapterIfNoNewSection)
				{
					reference = new Reference(getBookId(), chapterNumber, ""); // create a reference even without a heading
					sections.add(element.getContent(), reference);
				}
				if (reference != null && !reference.hasFromVerse())
					reference.setFromVerse(currentVerse);
			}
			// if we have encountered a new heading, add it to Sections
			if ( marker.equals( "s") ||  marker.equals("s1"))
			{
				if (reference != null)
					reference.setToVerse(currentVerse);

				//TODO ignore headers for glossary entry notes; change Sections to hold dicitionary entries?
				reference = new Reference(getBookId(), chapterNumber, "");
				sections.add(element.getContent(), reference);
			}
		}
		if (reference != null)
			reference.setToVerse(currentVerse);
	}

	public Changes getChanges()
	{
		if (mChanges == null)
			mChanges = new Changes();
		return mChanges;
	}

	public boolean hasChanges()
	{
		return mChanges != null && !mChanges.isEmpty();
	}


	public CharacterInventory getCharacterInventory()
	{
		// Inline SFM markers such as \+nd or \nd* are removed so their letters are not counted as
		// content characters.
		String SFM_MARKER_REGEX = "\\\\(\\+?)([a-z]+)\\*?";
		if (mCharacterInventory == null)
		{
			mCharacterInventory = new CharacterInventory();
			// TODO check whether inventory needs to be updated with latest content;
			// what if new chapters added
			if (hasIntroduction())
			{
				for (Element element : mIntroduction.getElements() )
				{
					String content = element.getContent();
					content = content.replaceAll(SFM_MARKER_REGEX, "");
					mCharacterInventory.addCharsFromString(content);
				}
			}
			for (Chapter chapter: getChapters())
			{
				for (Element element : chapter.getElements() )
				{
					String content = element.getContent();
					content = content.replaceAll(SFM_MARKER_REGEX, "");
					mCharacterInventory.addCharsFromString(content);
				}
			}
			if (hasQuiz())
				getQuiz().addCharsToCharacterInventory(mCharacterInventory);
		}
		return mCharacterInventory;
	}

	public String getOsisBookCode()
	{
		return BookCodes.getOsisBookCodeFromParatextBookCode(mBookId);
	}

	/**
	 *
	 * @return true if book is one of the Bible books
	 */
	public boolean isBibleBook()
	{
		return BookCodes.isBibleBook(getBookId());
	}

	public static boolean isBibleBook(Book book)
	{
		return book != null && BookCodes.isBibleBook(book.getBookId());
	}

	public boolean hasSingleChapter()
	{
		int numChapters = BookCodes.getNumChaptersFromBookCode(getBookId());
		// If the book code gives no chapter count, use the number of chapters loaded.
		return numChapters == 1 || (numChapters == 0 && getChapters().size() <= 1);
	}

	/**
	 * Indicates whether the book belongs to the given canon.
	 *
	 * @param canon
	 * @return true if the canon contains this book's id
	 */
	public boolean isInCanon(Canon canon)
	{
		return canon.containsBook(getBookId());
	}

	public EpubSettings getEpubSettings()
	{
		if (mEpubSettings == null)
			mEpubSettings = new EpubSettings();
		return mEpubSettings;
	}

	public boolean hasEpubSettings()
	{
		return mEpubSettings != null;
	}

	public Values getRuntimeValues()
	{
		return mRuntimeValues;
	}

	public int getChapterCount()
	{
		return mChapterCount;
	}

	public void setChapterCount(int count)
	{
		mChapterCount = count;
	}

	public int getIntroCount()
	{
		return mIntroCount;
	}

	public void setIntroCount(int count)
	{
		mIntroCount = count;
	}

	public String getAudioOnlyChapters()
	{
	    if (StringUtils.isBlank(mAudioOnlyChapters))
	    {
	    	updateAudioOnlyChapterRange();
		}
		return mAudioOnlyChapters;
	}

	public void updateAudioOnlyChapterRange()
	{
		if (hasPortions())
		{
			setAudioOnlyChapters(getPortions());
		}
		else if (isBibleBook())
		{
			int chapterCount = BookCodes.getNumChaptersFromBookCode(getBookId());
			setAudioOnlyChapters("1-" + chapterCount);
		}
		else
		{
			int audioCount = getAudioInfoList().size();
			// Without portions or a Bible book code, the range is 1 up to the number of audio
			// infos. Their own chapter numbers are ignored.
			if (audioCount > 0)
				setAudioOnlyChapters(audioCount == 1 ? "1" : "1-" + audioCount);
		}
	}

	public void setAudioOnlyChapters(String chapters)
	{
		mAudioOnlyChapters = chapters;
		List<Integer> chs = getAudioOnlyChapterNumbers();
		// The chapter count follows the parsed range. For "1-3 7" it is 4.
		setChapterCount(chs.size());
	}

	public void updateChaptersForAudioOnlyBook()
	{
		if (isAudioOnly())
		{
			if (!hasPortions() && !isBibleBook() && !hasAudioSection())
			{
				int audioCount = getAudioInfoList().size();
				String chapters = "";
				if (audioCount == 1)
					chapters = "1";
				else if (audioCount > 1)
					chapters = "1-" + audioCount;
				setAudioOnlyChapters(chapters);
			}
			loadChaptersForAudioOnlyBook();
		}
	}

	/**
	 * This is called to load the chapters for an AudioOnly book.
	 */
	public void loadChaptersForAudioOnlyBook()
	{
		// The current chapter list may refer to chapters about to be removed, so it is dropped.
		mCurrentChapterList = null;
		if (hasAudioSection())
			loadChaptersForAudioSections();
		else
		{
			List<Integer> chs = getAudioOnlyChapterNumbers();

			if (mChapters != null)
			{
				// collect the chapters that are not needed in a temp list
				// and delete all those after the loop.
				List<Chapter> toRemove = new ArrayList<>();
				for (Chapter chapter : mChapters)
				{
					if (!chs.contains(chapter.getChapterNumber()))
						toRemove.add(chapter);
				}
				mChapters.removeAll(toRemove);
			}
			clearNonEmptyChapters();
			// The lookup is cleared before re-adding so getOrAddChapter does not return removed
			// chapters.
			mChapterLookup.clear();
			for (Integer ch : chs)
			{
				Chapter chapter = getOrAddChapter(ch);
				chapter.setAudioSection(null);
			}
		}
	}

	/**
	 * Loads one chapter per audio section, removing chapters outside the range
	 * of the audio sections.
	 */
	private void loadChaptersForAudioSections()
	{
		// clear loaded chapters
		int sectionCount = getAudioSections().size();
		setChapterCount(sectionCount);
		if (mChapters != null)
		{
			List<Chapter> toRemove = new ArrayList<>();
			for (Chapter chapter: mChapters)
			{
				// Chapter numbers outside 1..sectionCount have no section and are removed.
				if (chapter.getChapterNumber() < 1 || chapter.getChapterNumber() > sectionCount)
					toRemove.add(chapter);
			}
			mChapters.removeAll(toRemove);
		}
		clearNonEmptyChapters();
		mChapterLookup.clear();
		mAudioLookup.clear();
		int chapterNumber = 1;
		for (AudioSection audioSection: getAudioSections())
		{
			Chapter chapter = getOrAddChapter(chapterNumber);
			// Any per-chapter audio is dropped so the audio info comes from the section set next.
			chapter.removeAudioInfo();
			chapter.setAudioSection(audioSection);
			mAudioLookup.put(chapterNumber, chapter.getAudioInfo());
			chapterNumber++;
		}
	}

	/**
	 * Parses mAudioOnlyChapters (e.g. "1-3 7") into a list of chapter numbers.
	 * @return
	 */
	private List<Integer> getAudioOnlyChapterNumbers()
	{
		List<Integer> chs = new ArrayList<>();
		if (StringUtils.isNotBlank(mAudioOnlyChapters))
		{
			// Each match is a number or a "from-to" pair. Separators between matches are ignored,
			// so "1-3 7" and "1-3,7" give the same list.
			Pattern pattern = Pattern.compile("(\\d+)(?:-(\\d+))?");
			Matcher m = pattern.matcher(mAudioOnlyChapters);
			while (m.find())
			{
				String num1 = m.group(1);
				String num2 = m.group(2);
				if (StringUtils.isNotBlank(num2))
				{
					int n1 = StringUtils.getIntFromString(num1);
					int n2 = StringUtils.getIntFromString(num2);
					// A reversed range such as "5-2" adds nothing.
					for (int i = n1; i <= n2; i++)
					{
						chs.add(i);
					}
				}
				else
				{
					int n1 = StringUtils.getIntFromString(num1);
					chs.add(n1);
				}
			}
		}
		return chs;
	}

	public AudioSection addAudioSection(Reference reference)
	{
		return getAudioSections().addAudioSection(reference);
	}

	public AudioSections getAudioSections()
	{
		if (mAudioSections == null)
		{
			mAudioSections = new AudioSections();
		}
		return mAudioSections;
	}

	public boolean hasAudioSection()
	{
		return mAudioSections != null && !mAudioSections.isEmpty();
	}

	public String getAudioOnlyImageFilename()
	{
		return mAudioOnlyImageFilename;
	}

	public void setAudioOnlyImageFilename(String filename)
	{
		mAudioOnlyImageFilename = filename;
	}

	public boolean hasAudioOnlyImage()
	{
		return StringUtils.isNotBlank(mAudioOnlyImageFilename);
	}

	public boolean hasVerseNumbers()
	{
		boolean result = false;
		// Unlike most methods here, this reads mChapters directly and needs chapters to have been
		// created first.
		for (Chapter chapter : mChapters)
		{
			if (chapter.hasVerseNumbers())
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * The format of the book's content (e.g. SFM or HTML).
	 * @return
	 */
	public BookContentFormat getContentFormat()
	{
		return mContentFormat;
	}

	public void setContentFormat(BookContentFormat value)
	{
		mContentFormat = value;
	}

	public boolean isContentFormatSfm()
	{
		return mContentFormat == BookContentFormat.SFM;
	}

	public boolean isContentFormatHtml()
	{
		return mContentFormat == BookContentFormat.HTML;
	}

	public boolean hasAssociatedHtmlFiles()
	{
		return mAssociatedHtmlFiles != null && !mAssociatedHtmlFiles.isEmpty();
	}

	public FileInfoList getAssociatedHtmlFiles()
	{
		if (mAssociatedHtmlFiles == null)
		{
			mAssociatedHtmlFiles = new FileInfoList();
		}
		return mAssociatedHtmlFiles;
	}

	/**
	 * Assigns the contents of the associated html files to chapters.
	 * Bloom books are parsed into chapters using the given audio source, if any.
	 */
	public void assignContentToChapters(AudioSource audioSource)
	{
		// an associated html file may have multiple chapters.
		for (FileInfo fi: getAssociatedHtmlFiles())
		{
			if (fi.hasIndex())
			{
				String contents = fi.getContents();
				if (contents != null)
				{
					// A Bloom book file is split into several chapters by the parser rather than
					// becoming one chapter at its index.
					if (mContentFormat == BookContentFormat.HTML && BloomBookParser.isBloomBook(contents))
					{
						BloomBookParser parser = new BloomBookParser(this);
						parser.addChaptersFromBloomBook(contents, audioSource);
						mBloomBook = true;
					}
					else
					{
						Chapter chapter = getOrAddChapter(fi.getIndex());
						chapter.setContentHtml(contents);
					}
				}
			}
		}
		// make sure that there is a chapter for each chapter config.
		for (ChapterConfig cc: mChapterConfigs.values())
		{
			getOrAddChapter(cc.getChapterNum());
		}
		sortChapters();
	}

	public void assignContentToChapters()
	{
		assignContentToChapters(null);
	}

	public String getDefaultContentsImage()
	{
		String imgFilename = "";
		if (isStoryBook())
		{
			for (Chapter chapter: getChapters())
			{
				if (chapter.hasImage())
				{
					imgFilename = chapter.getImageFilename();
					break;
				}
			}
		}
		else if (isAudioOnly() && hasAudioOnlyImage())
		{
			imgFilename = getAudioOnlyImageFilename();
		}

		if (StringUtils.isBlank(imgFilename) && hasImages())
		{
			// skip the license image if there is another one.
			int i = 0;
			imgFilename = getImages().get(i).getFilename();
			// license.png is skipped only while another image follows; if it is the only image, it
			// is returned.
			while (imgFilename.equalsIgnoreCase("license.png") && getImages().size() > i+1)
			{
				i++;
				imgFilename = getImages().get(i).getFilename();
			}
		}
		return imgFilename;
	}

	/**
	 * Returns the explicit book source type if set, otherwise the one derived from the filename.
	 * @return
	 */
	public BookSourceType getBookSourceType()
	{
		BookSourceType sourceType;
		if (hasExplicitBookSourceType())
			sourceType = mBookSourceType;
		else
			sourceType = BookSourceType.getFromFilename(getFilename());
		return sourceType;
	}

	public boolean isFromUserAddedYouVersion()
	{
		return getBookSourceType() == BookSourceType.YOUVERSION;
	}

	public StoryBookAudioMode getStoryBookAudioMode()
	{
		return mStoryBookAudioMode;
	}

	public void setStoryBookAudioMode(StoryBookAudioMode storyBookAudioMode)
	{
		mStoryBookAudioMode = storyBookAudioMode;
	}

	public ChapterConfig getChapterConfig(int chapterNum)
	{
		return mChapterConfigs.get(chapterNum);
	}

	public Collection<ChapterConfig> getChapterConfigs()
	{
		return mChapterConfigs.values();
	}

	public ChapterConfig getOrAddChapterConfig(int chapterNum)
	{
		ChapterConfig cfg = getChapterConfig(chapterNum);
		if (cfg == null)
		{
			cfg = new ChapterConfig(chapterNum);
			mChapterConfigs.put(chapterNum, cfg);
		}
		return cfg;
	}

	/**
	 * This makes it possible to have chapter lists out of order.
	 * @return
	 */
	public List<Chapter> getCurrentChapterList()
	{
		return mCurrentChapterList;
	}

	public void setCurrentChapterList(List<Chapter> chapters)
	{
		mCurrentChapterList = chapters;
	}

	/**
	 * To help conserve resources, we can flush the cached html content.
	 */
	public void flushCachedHtml()
	{
		if (mChapters != null)
		{
			for (Chapter chapter: mChapters)
				chapter.flushCachedHtml();
		}
		if (mIntroduction != null)
			mIntroduction.flushCachedHtml();
	}

	public Metadata getMetadata()
	{
		if (mMetadata == null)
			mMetadata = new Metadata();
		return mMetadata;
	}

	public boolean hasMetadata()
	{
		return mMetadata != null;
	}

	public String getBookDetailsConfigFilename()
	{
		return mBookDetailsConfigFilename;
	}

	public boolean hasBookDetailsConfigFilename()
	{
		return StringUtils.isNotBlank(mBookDetailsConfigFilename);
	}

	public void setBookDetailsConfigFilename(String filename)
	{
		mBookDetailsConfigFilename = filename;
	}

	public String getSongIndexByNumberFilename()
	{
		return mSongIndexByNumberFilename;
	}

	public String getSongIndexByNumberFilename(boolean obfuscated)
	{
		return obfuscated ? mSongIndexByNumberObfFilename : mSongIndexByNumberFilename;
	}

	public void setSongIndexByNumberFilename(String filename)
	{
		filename = FileUtilsCommon.normalizePath(filename);
		mSongIndexByNumberFilename = filename;
	}

	public void setSongIndexByNumberFilename(String filename, boolean obfuscated)
	{
		if (obfuscated)
			mSongIndexByNumberObfFilename = filename;
		else
			mSongIndexByNumberFilename = filename;
	}

	public String getSongIndexByTitleFilename()
	{
		return mSongIndexByTitleFilename;
	}

	public String getSongIndexByTitleFilename(boolean obfuscated)
	{
		return obfuscated ? mSongIndexByTitleObfFilename : mSongIndexByTitleFilename;
	}


	public void setSongIndexByTitleFilename(String filename)
	{
		filename = FileUtilsCommon.normalizePath(filename);
		mSongIndexByTitleFilename = filename;
	}

	public void setSongIndexByTitleFilename(String filename, boolean obfuscated)
	{
		if (obfuscated)
			mSongIndexByTitleObfFilename = filename;
		else
			mSongIndexByTitleFilename = filename;
	}

	/**
	 * Get a list of the song titles with their numbers.
	 * By default we take the first `\s` found for each chapter.
	 *
	 * @param includeAllTitles will go through whole book to find all the `\s` markers.
	 * @return
	 */
	public SongItems getSongItems(boolean includeAllTitles)
	{
		SongItems items = new SongItems();
		if (mChapters != null)
		{
			for (Chapter chapter: mChapters)
			{
				for (Element el : chapter.getElements())
				{
					// \zs is counted as a title marker for song lists but not for sections.
					if (el.getMarker().equals("s") || el.getMarker().equals("s1") || el.getMarker().equals("zs"))
					{
						String title = el.getContent();
						if (StringUtils.isNotBlank(title))
						{
							SongItem item = new SongItem();
							item.setNumber(chapter.getChapterNumber());
							item.setPublishedCharacter(chapter.getPublishedChapterCharacter());
							// Remove any `\zbr` markers.
							// first remove if preceded by a space;
							title = title.replace(" \\zbr", " ");
							// then remove if not preceded by a space
							title = title.replace("\\zbr", " ");
							item.setTitle(title);
							items.add(item);
						}
						// Without includeAllTitles, only the first heading marker in each chapter
						// is read, even if its content is blank.
						if (includeAllTitles)
							continue;
						else
							break; // so we just get the first `\s` tag.
					}
				}
			}
		}
		return items;
	}

	/**
	 * This is a lazy load function.
	 */
	public SongItems getSongItemsByNumber()
	{
		// An empty result counts as not loaded, so a book with no titles rescans every call.
		if (!hasSongItemsByNumber())
			mSongItemsByNumber = getSongItems(false);
		return mSongItemsByNumber;
	}

	private boolean hasSongItemsByNumber()
	{
		return mSongItemsByNumber != null && !mSongItemsByNumber.isEmpty();
	}

	public void setSongItemsByNumber(SongItems items)
	{
		mSongItemsByNumber = items;
	}

	public SongItems getSongItemsByTitle()
	{
		return mSongItemsByTitle;
	}

	public boolean hasSongItemsByTitle()
	{
		return mSongItemsByTitle != null && !mSongItemsByTitle.isEmpty();
	}

	public void setSongItemsByTitle(SongItems items)
	{
		mSongItemsByTitle = items;
	}

	public void clearSongItems()
	{
		if (mSongItemsByNumber != null)
			mSongItemsByNumber.clear();
		if (mSongItemsByTitle != null)
			mSongItemsByTitle.clear();
	}

	// todo: if we expect to be able to save edits such as in the eBible importer, then
	// shouldn't we have a routine to deal with inserting the title at the proper place
	// rather than just assuming it goes first?
	public List<String> getHeaderTitleAndIntroElementsAsSfm()
	{
		List<String> lines = new ArrayList<>();
		lines.add("\\id " + getBookId());
		if (mHeaders != null)
			mHeaders.addToLinesAsSfm(lines);
		if (mTitles != null)
			mTitles.addToLinesAsSfm(lines);
		// An empty line separates the title block from introduction content.
		lines.add("");
		if (hasIntroduction())
			mIntroduction.getElements().addToLinesAsSfm(lines);
		return lines;
	}

	/**
	 * Get the filename for the given chapter.
	 * For a quiz book this is the book's filename; otherwise the encoded
	 * chapter number is put in front of the book's filename.
	 *
	 * @param chapterNumber
	 * @return
	 */
	public String getFilenameForChapter(int chapterNumber, boolean obfuscated)
	{
		String result = "";
		String filename = getFilename(obfuscated);
		if (StringUtils.isNotBlank(filename))
		{
			// Quiz books keep one file for the whole book, so the chapter number plays no part in
			// the name.
			if (isQuizBook())
			{
				result = filename;
			}
			else
			{
				// Pad to three digits so every chapter prefix is the same length. For example,
				// chapter 7 becomes "007", which shifts to 'D','b','K' and reverses to "KbD" in
				// front of the filename.
				String chNumStr = StringUtils.padWithInitialZeros(chapterNumber, 3);
				// add 20 to all even-numbered characters starting at 0,
				// and add 50 to all odd-numbered characters, then reverse.
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < chNumStr.length(); i++)
				{
					char c = chNumStr.charAt(i);
					if (i % 2 == 0)
						c = (char)(c + 20);
					else
						c = (char)(c + 50);
					sb.append(c);
				}
				// The reversal happens after the shift, so position parity is counted on the
				// unreversed padded string.
				sb.reverse();
				sb.append(filename);

				result = sb.toString();
			}
		}

		return result;
	}

	public String getFilenameForChapter(int chapterNumber)
	{
		return getFilenameForChapter(chapterNumber, false);
	}

	public static class ChapterCompare implements Comparator<Chapter>
	{
		@Override
		public int compare(Chapter chapter1, Chapter chapter2)
		{
			// Orders by chapter number only; equal numbers compare as equal, and Collections.sort
			// keeps their relative order.
			if (chapter1.getChapterNumber() > chapter2.getChapterNumber())
				return 1;
			else if (chapter1.getChapterNumber() < chapter2.getChapterNumber())
				return -1;
			return 0;
		}
	}

	public Images getImages()
	{
		if (mImages == null)
		{
			mImages = new Images("illustration");
		}
		return mImages;
	}

	public boolean hasImages()
	{
		return mImages != null && !mImages.isEmpty();
	}

	public Quiz getQuiz()
	{
		if (mQuiz == null)
			mQuiz = new Quiz();
		return mQuiz;
	}

	public boolean hasQuiz()
	{
		return mQuiz != null && mQuiz.hasQuestion();
	}

	public VersificationBook getVersification()
	{
		if (mVersification == null)
			mVersification = new VersificationBook(getBookId());
		return mVersification;
	}

	public boolean hasVersification()
	{
		return mVersification != null;
	}

	public void setVersification(VersificationBook vb)
	{
		mVersification = vb;
	}
}
