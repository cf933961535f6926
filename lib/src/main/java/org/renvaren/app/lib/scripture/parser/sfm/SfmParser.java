package org.renvaren.app.lib.scripture.parser.sfm;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.ImageMotion;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookType;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Sidebar;
import org.renvaren.app.lib.scripture.library.VerseRange;
import org.renvaren.app.lib.scripture.quiz.Quiz;
import org.renvaren.app.lib.scripture.quiz.QuizAnswer;
import org.renvaren.app.lib.scripture.quiz.QuizQuestion;

public class SfmParser
{
    /**
     * Captures a marker name after a backslash, with an optional trailing '*' for closing markers,
     * so "\\v" gives group(1) "v" and "\\f*" gives "f*"; uppercase letters and the digit 0 do not
     * match.
     */
    private static final Pattern MARKER_PATTERN = Pattern.compile("\\\\([a-z1-9]+\\*?)");

	private final AppLibrary mLibrary;
	private Chapter mCurrentChapter;
	private QuizQuestion mCurrentQuestion = null;
	private QuizAnswer mCurrentAnswer = null;
	private Element mCurrentElement = null;
    private Sidebar mCurrentSidebar = null;

	public SfmParser(AppLibrary library)
	{
		mLibrary = library;
	}

	public void loadBookFromStringList(List<String> strings, Book book)
	{
		book.clearForReload();
		parseSfmLines(strings, book, null);
		
		// If no chapters were found, add them from the chapter numbers
		if(!book.hasChapter())
		{
			book.addChaptersFromChapterNumbers();
		}
	}

	public void loadChapterFromStringList(List<String> strings, Book book, Chapter currentChapter)
	{
		if(currentChapter != null)
		{
			currentChapter.clear();
		}
		parseSfmLines(strings, book, currentChapter);
	}
	
	public void loadIntroductionFromStringList(List<String> strings, Book book)
	{
		book.getIntroduction().clear();
		
		parseSfmLines(strings, book, null);
	}

	private void parseSfmLines(List<String> strings, Book book, Chapter currentChapter)
	{
		String marker;
		String index = "";
		String content;
		boolean firstLine = true;
        boolean hasIntroMarker = false;
		List<Element> elements = new ArrayList<Element>();
		
		// Get Markers
		Markers markers = getMarkers();
		
		resetStateForNewParsing(book, currentChapter);

		// Read each of the SFM lines
        for(String s : strings)
        {
            if(firstLine)
            {
                s = StringUtils.removeUTF8BOM(s);
                firstLine = false;
            }
            if(s.startsWith("\\"))
    		{
            	int spacePosition = s.indexOf(" ");
    			if(spacePosition > 0)
    			{
                    marker = s.substring(1, spacePosition);
                    // Content starts after the backslash, the marker and one space, e.g. "\\v 3
                    // text" gives marker "v" and startingIndex 3, pointing at "3 text".
                    int startingIndex = marker.length() + 2;
                    int sLength = s.length();
                    
                    Marker markerDef;
                    
                    // strip out the index token
                    if(isMarkerTakesIndex(marker, book))
                    {
                        // Skips any run of spaces, then reads one token as the index and skips
                        // spaces again, so "\\c   12   A" gives index "12" and content "A"; a line
                        // ending after the marker gives an empty index and content.
                        while(startingIndex < sLength && s.charAt(startingIndex) == ' ')
                        {
                            startingIndex++;
                        }
                        int startOfIndexToken = startingIndex;
                        while(startingIndex < sLength && s.charAt(startingIndex) != ' ')
                        {
                            startingIndex++;
                        }
                        index = s.substring(startOfIndexToken,startingIndex);
                        while(startingIndex < sLength && s.charAt(startingIndex) == ' ')
                        {
                            startingIndex++;
                        }
                        content = s.substring(startingIndex);
                    } else
                    {
                        index = "";
                        // A line like "\\p " has startingIndex equal to its length, which yields
                        // empty content rather than an out-of-range substring.
                        if(startingIndex <= sLength)
                        {
                            content = s.substring(startingIndex);
                        } else
                        {
                            content = "";
                        }
                        markerDef = markers.getFromName(marker);
                        // Inline markers and closing markers do not start a new element: the
                        // marker is folded back into the content and cleared, so the line is
                        // appended to the current element like plain text.
                        if(Marker.isInline(markerDef) ||
                            marker.contains("*"))
                        {
                            content = "\\" + marker + " " + content;
                            marker = "";
                        }
                    }
    			}
    			else
    			{
    				// A marker with no space, such as "\\p", takes the whole rest of the line as
    				// its name and has no index or content.
    				marker = s.substring(1);
    				index = "";
    				content = "";
    				
    			}
    		}
    		else
    		{
    		    marker = "";
    			content = s;
    		}
            if(StringUtils.isNotBlank(marker))
            {
                // Add element with SfmMarker and content
                Marker markerDef = markers.getFromName(marker);
                EnumSet<SfmMarkerType> markerTypes = Marker.getMarkerTypes(markerDef);
                
                // intro markers like imt are intro, imte is not
                boolean isIntroMarker = marker.charAt(0) == 'i' && 
                                        markerTypes.contains(SfmMarkerType.INTRODUCTION);
                if(isIntroMarker)
                {
                    hasIntroMarker = true;
                }

				// implicitly declare a chapter 1 if the book has text content after an introduction
                if(hasIntroMarker &&
					mCurrentChapter == null &&
					!book.hasChapter() &&
					!isIntroMarker &&
					isTextContentMarker(markerTypes))
                {
					startImplicitChapter(book);
                }
                
                // Elements buffered before the chapter (such as section headings) are flushed into
                // the chapter before the \\c element itself is added, so they come ahead of it.
                if(marker.equals("c"))
                {
                    // Chapter marker case. This is where the content element will be added.			
					mCurrentChapter = book.getOrAddChapter(index);
					mCurrentChapter.setLoaded(true);
					
                    // Add elements to this new chapter
					addElementsFromBuffer(mCurrentChapter, elements);
					mCurrentElement = mCurrentChapter.addElement(marker, index, content);
			    }
                else if(marker.equals("cp"))
                {
                    // publish chapter character is assigned to the chapter
                    if(mCurrentChapter != null)
                    {
                        mCurrentChapter.setPublishedChapterCharacter(content);
					}
                }
                else if(marker.equals("cl") && 
                        mCurrentChapter == null)
				{
					// this is the chapter label for the book
                    book.setChapterLabel(content);
                }
                else if(isIntroMarker ||
						(hasIntroMarker && !book.hasChapter()))
				{
					if(book.hasChapter())
					{
						addElementsFromBuffer(mCurrentChapter, elements);
						mCurrentElement = book.addElement(mCurrentChapter, marker, markerTypes, content);
					}
					else
					{
						mCurrentElement = book.getIntroduction().addElement(marker, index, content);
					}
                }
                else if(markerTypes.contains(SfmMarkerType.PARAGRAPH) &&
                        mCurrentSidebar == null)
                {
					processTextContent(book, markerTypes, elements, marker, index, content);
                }
                else if(markerTypes.contains(SfmMarkerType.SIDEBAR) ||
                        mCurrentSidebar != null)
                {
                    processSidebarMarker(marker, content, index);
                }
                else if(markerTypes.contains(SfmMarkerType.STORY))
                {
                    processStoryBookMarker(book, marker, index, content);
                }
                else if(markerTypes.contains(SfmMarkerType.SECTION_HEADING))
                {
                    mCurrentElement = new Element(marker, index, content);
                    elements.add(mCurrentElement);
                }
                else if(markerTypes.contains(SfmMarkerType.COMMENT))
                {
                    // Comment markers are skipped
                    continue;
                }
                else if(markerTypes.contains(SfmMarkerType.MAJOR_TITLE) && 
                        markerTypes.contains(SfmMarkerType.ENDING))
                {
                    mCurrentElement = new Element(marker, "", content);
                    elements.add(mCurrentElement);
                }
                else if(markerTypes.contains(SfmMarkerType.ID) ||
                        markerTypes.contains(SfmMarkerType.BOOK_HEADER) ||
						markerTypes.contains(SfmMarkerType.MAJOR_TITLE))
                {
                    // id, headers and titles are added to the book
					mCurrentElement = book.addElement(mCurrentChapter, marker, markerTypes, content);
                }
				else if(markerTypes.contains(SfmMarkerType.QUIZ) ||
						book.isQuizBook())
				{
					// this is where the quiz data from an sfm file is added to a Quiz object
					processQuizMarker(book, marker, content, index);
                }
                else
                {
                    processTextContent(book, markerTypes, elements, marker, index, content);
                }
            }
            else
            {
                // The marker is missing (set to ""), so add the content to the current element
                if(mCurrentElement != null && StringUtils.isNotBlank(content))
                {
                    mCurrentElement.appendContent(content);
                    if(mCurrentChapter != null)
                    {
						mCurrentChapter.setEmpty(false);
                    }
                }
            }
        }
		// Add leftover elements to this last chapter
		addElementsFromBuffer(mCurrentChapter, elements);
	}

	/**
	 * Must run before each parse so state from a previous book or chapter cannot leak into this
	 * one.
	 */
	private void resetStateForNewParsing(Book book, Chapter currentChapter)
	{
		mCurrentChapter = currentChapter;
		mCurrentQuestion = null;
		mCurrentAnswer = null;
		mCurrentElement = null;
		mCurrentSidebar = null;
		
		book.clearNonEmptyChapters();
	}

	private void processTextContent(Book book, EnumSet<SfmMarkerType> markerTypes, 
									List<Element> elements, String marker, String index, String content)
	{
		// Text before any \\c opens chapter 1 implicitly.
		if(mCurrentChapter == null)
		{
			startImplicitChapter(book);
		}

		if(mLibrary.isAppBuilder() && markerTypes.contains(SfmMarkerType.VERSE_NUMBER))
		{
			// in app-builder, record that there are verse numbers
			mLibrary.getConfig().setTrait("has-verse-numbers", true);
		}

		addElementsFromBuffer(mCurrentChapter, elements);					
		mCurrentElement = mCurrentChapter.addElement(marker, index, content);
	}

	/**
	 * Reuses chapter "1" if present; a "c 1" element is only added when that chapter has no
	 * number, so an existing number is never duplicated.
	 */
	private void startImplicitChapter(Book book)
	{
		mCurrentChapter = book.getOrAddChapter("1");
		mCurrentChapter.setLoaded(true);
		// add an implicit chapter marker if the chapter has no number
		if(!mCurrentChapter.hasNumber())
		{
			mCurrentChapter.addElement("c", "1", "");
		}
	}

	private boolean isTextContentMarker(EnumSet<SfmMarkerType> markerTypes)
	{
		return markerTypes.contains(SfmMarkerType.PARAGRAPH) ||
				markerTypes.contains(SfmMarkerType.SECTION_HEADING) ||
				markerTypes.contains(SfmMarkerType.VERSE_NUMBER) ||
				markerTypes.contains(SfmMarkerType.POETRY) ||
				markerTypes.contains(SfmMarkerType.LIST);
	}

	private void processSidebarMarker(String marker, String content, String index)
    {
        // A sidebar is only opened inside a chapter; \\esb before any chapter leaves
        // mCurrentSidebar null and its contents are ignored.
        if(marker.equalsIgnoreCase("esb"))
        {
            if(mCurrentChapter != null)
            {
                mCurrentSidebar = new Sidebar(content);
                mCurrentChapter.getElements().add(mCurrentSidebar);
            }
        } else if(marker.equalsIgnoreCase("esbe"))
        {
            mCurrentSidebar = null;
        } else
        {
            if(mCurrentSidebar != null)
            {
                if(marker.equalsIgnoreCase("ms"))
                {
                    mCurrentSidebar.setTitle(content);
                } else
                {
                    mCurrentElement = mCurrentSidebar.addElement(marker, index, content);
                }
            }
        }
    }
    
    /**
     * Any story marker marks the book as a picture story. Within a page, the first \\img, \\imgms
     * and \\imgme win; later ones are ignored.
     */
    private void processStoryBookMarker(Book book, String marker, String index, String content)
    {
        book.setBookType(BookType.PICTURE_STORY);
        if(marker.equals("page"))
        {
            mCurrentChapter = book.getOrAddChapter(index);
			mCurrentChapter.setLoaded(true);
        } else if(marker.equals("img") && mCurrentChapter != null)
		{
			if(!mCurrentChapter.hasImage())
			{
				mCurrentChapter.setImageFilename(content.trim());
			}
        } else if(marker.equals("imgms") && mCurrentChapter != null)
        {
        	if(!mCurrentChapter.hasImageMotion())
        	{
        		mCurrentChapter.setImageMotion(new ImageMotion());
        	}
        	if(!mCurrentChapter.getImageMotion().hasStartRect())
        	{
        		mCurrentChapter.getImageMotion().setStartRect(content.trim());
        	}
        } else if(marker.equals("imgme") && mCurrentChapter != null)
        {
        	if(!mCurrentChapter.hasImageMotion())
        	{
        		mCurrentChapter.setImageMotion(new ImageMotion());
        	}
        	if(!mCurrentChapter.getImageMotion().hasEndRect())
        	{
        		mCurrentChapter.getImageMotion().setEndRect(content.trim());
        	}
        }
    }
    
	private void processQuizMarker(Book book, String marker, String content, String index)
	{
		QuizQuestion newQuestion;
		
		Quiz quiz = book.getQuiz();
		VerseRange vRange;
		int from, to;

		// implicitly declare a chapter if none has been declared yet
		if(mCurrentChapter == null)
		{
			mCurrentChapter = book.getOrAddChapter("");
			mCurrentChapter.setLoaded(true);
		}
		
        if(marker.equalsIgnoreCase("quiz"))
        {
            book.setBookType(BookType.QUIZ);
        } else if(marker.equalsIgnoreCase("qn"))
        {
            book.setName(content);
        } else if(marker.equalsIgnoreCase("qs"))
		{
			book.setAbbrevName(content);
        } else if(marker.equalsIgnoreCase("qu"))
        {
        	// start a new question, unless the current one has no answers yet
            if(mCurrentQuestion != null && !mCurrentQuestion.hasAnswer())
            {
                mCurrentQuestion.setQuestionContent(content);
            } else
            {
                newQuestion = quiz.addQuestion(content);
                mCurrentQuestion = newQuestion;
            }
            mCurrentAnswer = null;
        } else if(marker.equalsIgnoreCase("ac"))
		{
			if(mCurrentQuestion != null)
			{
				// add a column count number to the question
				mCurrentQuestion.setColumnCount(StringUtils.getIntFromString(content));
			}
		} else if(marker.equalsIgnoreCase("ar"))
        {
        	// Clearing mCurrentAnswer at \\qu makes the next \\ar or \\aw always start a fresh
        	// answer.
        	mCurrentAnswer = addAnswerContent(mCurrentQuestion, mCurrentAnswer, content, true);
        } else if(marker.equalsIgnoreCase("aw"))
        {
        	mCurrentAnswer = addAnswerContent(mCurrentQuestion, mCurrentAnswer, content, false);
        } else if(marker.equalsIgnoreCase("ae"))
        {
            if(mCurrentQuestion != null)
            {
				// An explanation can belong to the question or to an answer.
				// Decide by examining what has been set up previously.
				boolean isAudio = FileType.isAudio(content);
           		if(mCurrentAnswer != null)
            	{
            		int countOfAnswers = mCurrentQuestion.getAnswers().size();
           			boolean hasExplanationInAnswers = (isAudio) ?
							mCurrentQuestion.getAnswers().hasExplanationAudio() :
							mCurrentQuestion.getAnswers().hasExplanation();
            		// When only one answer, or answers already have explanations,
           			// associate the explanation with the current answer.
            		if(countOfAnswers == 1 || hasExplanationInAnswers)
					{
						mCurrentAnswer.setExplanation(content);
					}
					else
					{
						mCurrentQuestion.setExplanation(content);
					}
            	}
            	else
            	{
            		// no answers yet, so associate the explanation with the question
            		mCurrentQuestion.setExplanation(content);
            	}
            }
		} else if(marker.equalsIgnoreCase("sb"))
		{
			quiz.getFeatures().setValue("score-page-message-before", content);
		} else if(marker.equalsIgnoreCase("sa"))
		{
			quiz.getFeatures().setValue("score-page-message-after", content);
		}
		else if(marker.equalsIgnoreCase("sc"))
		{
			// \\sc takes a verse range as its index; a single number gives from equal to to, and a
			// negative from skips the entry.
			vRange = new VerseRange(index);
			from = vRange.getFromAsInt();
			if(from >= 0)
			{
				to = (vRange.isRange()) ? vRange.getToAsInt() : vRange.getFromAsInt();
				quiz.getCommentaries().add(content, from, to);
			}
        } else if(marker.equalsIgnoreCase("ra"))
        {
        	quiz.getRightAnswerAudioFilenames().add(content);
        } else if(marker.equalsIgnoreCase("wa"))
        {
        	quiz.getWrongAnswerAudioFilenames().add(content);
        } else if(marker.equalsIgnoreCase("pm") && !quiz.hasPassMark())
        {
            quiz.setPassMark(content);
        }
    }

	/**
	 * An audio file after an answer without audio becomes that answer's audio; otherwise a new
	 * answer is created. With no current question nothing is added and the current answer is
	 * returned unchanged.
	 */
	private QuizAnswer addAnswerContent(QuizQuestion currentQuestion, QuizAnswer currentAnswer,
										String content, boolean isRightAnswer)
	{
		QuizAnswer result = currentAnswer;
		if(currentQuestion != null)
		{
			boolean isAudio = FileType.isAudio(content);
			if(isAudio && result != null && !result.hasAudio())
			{
				// if there is a current answer, and it doesn't have audio yet,
				// associate the audio with the current answer
				result.setAudioFilename(content);
			}
			else
			{
				// If no "current answer", or the current answer has audio,
				// then add a new answer
				result = currentQuestion.addAnswer(content, isRightAnswer);
			}
		}
		return result;
	}
    
	private boolean isMarkerTakesIndex(String marker, Book book)
	{
		// In quiz books only \\sc takes an index, whatever the marker table says.
		return (Book.isQuizBook(book)) ? marker.equalsIgnoreCase("sc") : Markers.markerTakesIndex(marker);
	}

	/**
	 * Elements stay buffered while there is no chapter, keeping their order until one exists.
	 */
	private void addElementsFromBuffer(Chapter currentChapter, List<Element> elements)
	{
		if(currentChapter != null)
		{
			for(Element e : elements)
			{
				currentChapter.addElement(e);
			}
			elements.clear();
		}
	}
	
	// static utilities
	
	public static String getMarkerContentFromUsfmStringList(String marker, List<String> strings)
	{
    	String result = null;
    	String content, s, mrkr;
    	int spPos;
        
		int start, end;
		// skip the UTF8 Byte Order Mark if it is there
		// this allows this algorithm to work for files with or without the marker
		boolean firstLine = true;
        for(int line = 0; line < strings.size(); line++)
        {
        	s = strings.get(line);
        	if(firstLine)
        	{
        		s = StringUtils.removeUTF8BOM(s);
        		firstLine = false;
        	}
        	if(s.startsWith("\\"))
        	{
        		spPos = s.indexOf(" ");
        		if(spPos > 0)
        		{
        			start = 1;
        			end = spPos;
        			mrkr = s.substring(start, end);
        			start = mrkr.length() + 2;
        			
        			// If this is the desired marker
        			if(mrkr.equalsIgnoreCase(marker))
        			{
        				// Get content that follows marker
        				if(start <= s.length())
                		{
                			content = s.substring(start);
                		} else
                		{
                			content = "";
                		}
        				
						// \id only takes the first word as the id e.g., MAT but other markers can have multiple words
						int spPosInContent = content.indexOf(" ");
        				// For \\id only the first word is kept, with commas and full stops
        				// removed, e.g. "MAT, Matthew" gives "MAT".
        				if(marker.equalsIgnoreCase("id") && spPosInContent > 0)
        				{
            				result = content.substring(0, spPosInContent);
                    		result = result.replace(",", "").replace(".", "");
        				}
        				else
        				{
	                		result = content;
	                	}
        				break;
    				}
        		}
        	}
        }
        if(result != null)
        {
        	result = result.trim();
        }
		
		return result;
	}
	
	/**
	 * Unlike the content lookup, a bare marker line such as "\\p" also counts as found.
	 */
	public static boolean hasMarkerInUsfmStringList(String marker, List<String> strings)
	{
		String s, mrkr;
		int spPos;
        boolean result = false;
        
		int start, end;
		// skip the UTF8 Byte Order Mark if it is there
		// this allows this algorithm to work for files with or without the marker
		boolean firstLine = true;
        for(int line = 0; line < strings.size(); line++)
        {
        	s = strings.get(line);
        	if(firstLine)
        	{
        		s = StringUtils.removeUTF8BOM(s);
        		firstLine = false;
        	}
        	if(s.startsWith("\\"))
        	{
        		spPos = s.indexOf(" ");
        		if(spPos > 0)
        		{
        			start = 1;
        			end = spPos;
        		}
        		else
        		{
	    			start = 1;
	    			end = s.length();
        		}
    			mrkr = s.substring(start, end);
    			
    			// If the marker is found
    			if(mrkr.equalsIgnoreCase(marker))
    			{
    				result = true;
    				break;
				}
        	}
        }
		
		return result;
	}
	
	public static boolean isPictureStoryBook(List<String> strings)
	{
		boolean result = false;
		String pageNum = getMarkerContentFromUsfmStringList("page", strings);
		if(StringUtils.isNotBlank(pageNum))
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns ":" or "." from the first \\r line, preferring ":", or an empty string when neither
	 * appears.
	 */
	public static String getChapterVerseSeparator(List<String> strings)
	{
		String result = "";
		String refLine = getMarkerContentFromUsfmStringList("r", strings);
		// Detect the separator from the first reference line
		if(StringUtils.isNotBlank(refLine))
		{
			if(refLine.contains(":"))
			{
				result = ":";
			}
			else if(refLine.contains("."))
			{
				result = ".";
			}
		}
		return result;
	}

	/**
	 * Name priority: toc1, replaced by a shorter toc2; then h or mt replace it only if more than 2
	 * characters shorter and containing lower case; the book id is the last resort. For quiz books
	 * a non-blank \\qn overrides all of these.
	 */
	public static void updateBookNameFromSfmFile(List<String> strings, Book book)
	{
		// Get the different possible book names
		String toc1Name = getMarkerContentFromUsfmStringList("toc1", strings);
		String toc2Name = getMarkerContentFromUsfmStringList("toc2", strings);
		String hName = getMarkerContentFromUsfmStringList("h", strings);
		String mtName = getMarkerContentFromUsfmStringList("mt", strings);
		
		// Set the most likely long name
		String name;
		name = toc1Name;
		if(StringUtils.isBlank(name))
		{
			// If toc1 was not selected, then toc2 might be the same as the bookname
			name = toc2Name;
		}
		else
		{
			// if toc1 is used, and toc2 is different (and shorter) than toc1, then use toc2
			if(StringUtils.isNotBlank(toc2Name) && toc2Name.length() < name.length())
			{
				name = toc2Name;
			}
		}
		
		if(StringUtils.isBlank(name))
		{
			name = hName;
		}
		else
		{
			// if h is shorter than the current name and it contains lower case,
			// then use h as likely to be bookname
			if(StringUtils.isNotBlank(hName) && hName.length() < (name.length() - 2) && StringUtils.containsLowerCase(hName))
			{
				name = hName;
			}
		}

		if(StringUtils.isBlank(name))
		{
			name = mtName;
		}
		else
		{
			// if mt is shorter than the current name and it contains lower case,
			// then use mt as likely to be bookname
			if(StringUtils.isNotBlank(mtName) && mtName.length() < (name.length() - 2) && StringUtils.containsLowerCase(mtName))
			{
				name = mtName;
			}
		}

		// see if none of the above have worked, and in that case use the book id
		if(StringUtils.isBlank(name))
		{
			name = book.getBookId();
		}

		// Update book name
		if(StringUtils.isNotBlank(name))
		{
			book.setName(name);
		}

		if(book.isQuizBook())
		{
			// Set all names to the value in the file
			String quizName = getMarkerContentFromUsfmStringList("qn", strings);
			if(StringUtils.isNotBlank(quizName))
			{
				book.setName(quizName);
			}
		}
	}
	
	public static void updateBookAbbrevFromSfmFile(List<String> strings, Book book)
	{
		String toc3Name = getMarkerContentFromUsfmStringList("toc3", strings);
		
		if(StringUtils.isNotBlank(toc3Name))
		{
			book.setAbbrevName(toc3Name);
		}
		
		if(book.isQuizBook())
		{
			// Set all names to the value in the file
			String quizAbbrev = getMarkerContentFromUsfmStringList("qs", strings);
			if(StringUtils.isNotBlank(quizAbbrev))
			{
				book.setAbbrevName(quizAbbrev);
			}
		}
	}

	/**
	 * Splits each input line so that every known block marker not at the start begins its own
	 * line; inline and closing markers stay put, and unknown markers are kept in place.
	 */
	public static List<String> reformatWithLineBreaks(List<String> strings, Markers markers)
	{
		List<String> output = new ArrayList<String>();

		StringBuilder sb = new StringBuilder();

		Matcher m;
		boolean inTable = false;
		boolean lineStartsWithVerseNumberInTable = false;
		boolean appendThisLineToPrevious = false;

		for(String input : strings)
		{
			m = MARKER_PATTERN.matcher(input);
			sb.setLength(0);
			lineStartsWithVerseNumberInTable = false;
			while(m.find())
			{
				// A known non-inline, non-closing marker that is not at the start of the line
				// begins a new line.
				String marker = m.group(1);
				boolean moveToNextLine = false;

				Marker markerDef = markers.getFromName(marker);
				if(markerDef != null) {
					boolean isInlineMarker = Marker.isInline(markerDef);
					boolean isStartOfLine = (m.start() == 0);
					// A marker at position 0 already starts a line, so it never causes a split.
					if(!isStartOfLine && !isInlineMarker && !marker.endsWith("*")) {
						moveToNextLine = true;
					}

					// Inside a table, verse numbers stay on the cell line; a line that begins with
					// a verse number is remembered so the next inline table cell is joined back
					// onto it.
					if(inTable && markerDef.hasMarkerType(SfmMarkerType.VERSE_NUMBER)) {
						// keep verse numbers in a table on the current line
						moveToNextLine = false;
						if(sb.length() == 0) {
							// The verse number is in the first column
							lineStartsWithVerseNumberInTable = true;
						}
					} else {
						// after verse number marker in a table, subsequent table cell markers should be on the same line
						// as the verse number marker
						inTable = markerDef.hasMarkerType(SfmMarkerType.TABLE);
						if(inTable && isInlineMarker && lineStartsWithVerseNumberInTable) {
							appendThisLineToPrevious = true;
						}
					}
				}

				if(moveToNextLine)
				{
					// Text before this marker closes the current output line, and the marker
					// starts the next one.
					m.appendReplacement(sb, "");
					if(appendThisLineToPrevious)
					{
						// Joining onto the previous line assumes output already has a line; it is
						// only set after a verse number opened a line in a table.
						int lastIndex = output.size()-1;
						String prevLine = output.get(lastIndex);
						output.set(lastIndex, prevLine + " " + sb);
						appendThisLineToPrevious = false;
					}
					else
					{
						output.add(sb.toString());
					}
					sb.setLength(0);
					sb.append(m.group(0));
				}
				else
				{
					// quoteReplacement keeps backslashes in the marker from being read as group
					// references by appendReplacement.
					m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
				}
			}
			m.appendTail(sb);
			if(appendThisLineToPrevious)
			{
				int lastIndex = output.size()-1;
				String prevLine = output.get(lastIndex);
				output.set(lastIndex, prevLine + " " + sb);
				appendThisLineToPrevious = false;
			}
			else
			{
				output.add(sb.toString());
			}
		}

		return output;
	}

	/**
	 * Rebuilds USFM as \\id followed by headers, titles, introduction and chapters in that order,
	 * one line per element.
	 */
	public List<String> getUsfmForBook(Book book)
	{
		List<String> strs = new ArrayList<String>();
		strs.add("\\id " + book.getBookId());
		addElements(book.getHeaders(), strs);
		addElements(book.getTitles(), strs);
		addElements(book.getIntroduction().getElements(), strs);
		for(Chapter chapter : book.getChapters())
		{
			addElements(chapter.getElements(), strs);
		}
		return strs;
	}

	private void addElements(List<Element> elements, List<String> strs)
	{
		StringBuilder sb = new StringBuilder();
		for(Element el : elements)
		{
			sb.setLength(0);
			sb.append("\\").append(el.getMarker());
			// Empty index and content are left out so no trailing spaces are written, e.g. "\\p"
			// rather than "\\p  ".
			if(!el.getIndex().isEmpty())
			{
				sb.append(" ").append(el.getIndex());
			}
			if(!el.getContent().isEmpty())
			{
				sb.append(" ").append(el.getContent());
			}
			strs.add(sb.toString());
		}
	}

	private Markers getMarkers() {
		return mLibrary.getConfig().getMarkers();
	}

	/**
	 * Joins content of up to four marker lines other than \\id whose content is at least 8
	 * characters, separated by single spaces.
	 */
	public static String getSampleTextFromFile(List<String> strings) {
		StringBuilder sb = new StringBuilder();
		String content, s, mrkr;
		int spPos;
		int start, end;
		boolean firstLine = true;
		int sampleCount = 0;
		for(int line = 0; line < strings.size(); line++)
		{
			s = strings.get(line);
			if(firstLine)
			{
				s = StringUtils.removeUTF8BOM(s);
				firstLine = false;
			}
			if(s.startsWith("\\"))
			{
				spPos = s.indexOf(" ");
				if(spPos > 0)
				{
					start = 1;
					end = spPos;
					mrkr = s.substring(start, end);
					start = mrkr.length() + 2;

					// get the content following the marker, if any
					if(start <= s.length())
					{
						content = s.substring(start);
					} else
					{
						content = "";
					}

					if(!mrkr.equals("id") && content.length() >= 8)
					{
						if(sb.length() > 0)
						{
							sb.append(" ");
						}
						sb.append(content);
						sampleCount++;
						if(sampleCount > 3)
							break; // only need a few lines for sample output - not whole file
					}
				}
			}
		}
		return sb.toString().trim();
	}
}
