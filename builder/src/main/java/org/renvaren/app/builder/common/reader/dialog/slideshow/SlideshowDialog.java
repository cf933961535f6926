package org.renvaren.app.builder.common.reader.dialog.slideshow;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.WizardPageChangeListener;
import org.renvaren.app.builder.common.reader.audio.extract.ExtractAudioScriptWriter;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.dialog.subtitles.SubtitlesFileWriter;
import org.renvaren.app.builder.common.reader.dialog.subtitles.SubtitlesFormat;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.media.MediaProcessingTask;
import org.renvaren.app.lib.common.media.MediaProcessingTasks;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.library.VerseRange;
import org.renvaren.app.lib.scripture.parser.slideshow.PhotoStageFieldItem;
import org.renvaren.app.lib.scripture.parser.slideshow.PhotoStageProject;
import org.renvaren.app.lib.scripture.parser.slideshow.Slide;
import org.renvaren.app.lib.scripture.parser.slideshow.Slideshow;
import org.renvaren.app.lib.scripture.parser.slideshow.SlideshowParser;
import org.renvaren.app.lib.scripture.parser.slideshow.SlideshowWriter;

public class SlideshowDialog extends BaseWizardDialog implements WizardPageChangeListener {
	
	private static final String PAGE_PROJECTS = "Projects";
	private static final String PAGE_TITLES = "Titles";
	private static final String PAGE_CREDITS = "Credits";
	private static final String PAGE_OUTPUT = "Output";
	
	private final AppLibrary mApp;
	private final BookCollection mBookCollection;
	private final SlideshowWizardInfo mInfo;
	private final List<Book> mSelectedBooks;
	
	private Book mCurrentBook = null;
	private Chapter mCurrentChapter = null;
	private AudioInfo mCurrentAudioInfo = null;
	private boolean mSlideshowTemplatesFound = false;
	private SubtitlesFileWriter mSubtitlesFileWriter;

	public SlideshowDialog(Window parent, Settings settings, AppLibrary app, BookCollection bc, List<Book> selectedBooks) {
		super(parent, getDialogTitle(), settings);
		
		mApp = app;
		mBookCollection = bc;
		mSelectedBooks = selectedBooks;
		
		mInfo = new SlideshowWizardInfo();
		initSlideshowWizardInfo();
		buildListOfSlideshows();
		
		// With no matching slideshows, the pages are not built. setVisible then shows the reason
		// instead of the dialog.
		if (!mInfo.getSlideshows().isEmpty()) {
			initCopyrightInfo();
			loadPreferences();
	
			DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
			// Dialog units are converted to pixels, with 600×400 as a minimum size.
			int height = Math.max(400, unitConverter.dialogUnitYAsPixel(260, this));
			int width = Math.max(600, unitConverter.dialogUnitXAsPixel(320, this));
			
			setSize(width, height);
			setLocationRelativeTo(parent);
			
			addPages();
			showFirstPage();
		}
	}
	
	private void initSlideshowWizardInfo() {
		BookCollection bc = mBookCollection;

		// Get lang code metadata
		if (bc.getWritingSystem().hasLanguageTag()) {
			String langCode = bc.getWritingSystem().getLanguageTag().getFullTag();
			// Map.replace changes a value only if the key is already present. These placeholders
			// therefore only take effect if SlideshowWizardInfo defines them.
			mInfo.getVariables().replace("%lang-code%", langCode);
		}
		
		// Get language from metadata
		if (bc.getWritingSystem().hasDisplayNames()) {
			String interfaceLang = this.getSettings().getInterfaceLanguage();
			String langName = bc.getWritingSystem().getNames().getStringForLanguageOrDefaultOrFirst(interfaceLang);
			mInfo.getVariables().replace("%language%", langName);
		}
	}
	
	public boolean checkReadyToUseWizard() {
		boolean result = true;
		String msg = null;
		
		String libreOfficeFolder = this.getLibreOfficeProgramsFolder();
		String ffmpegPath = getSettings().getBuildEnv().getFfmpegCommandPath("ffmpeg");
		String ffprobePath = getSettings().getBuildEnv().getFfmpegCommandPath("ffprobe");

		// Only the first failing condition is reported, in this order: templates, book selection,
		// ffmpeg/ffprobe, LibreOffice.
		if (!mSlideshowTemplatesFound) {
			msg = this.getString("Slideshow_Wizard_No_Slideshows_Found");
			result = false;
		}
		else if (mInfo.getSlideshows().isEmpty()) {
			msg = this.getString("Slideshow_Wizard_No_Slideshows_For_Selected_Books");
			result = false;
		}
		else if (!FileUtils.fileExists(ffmpegPath) || !FileUtils.fileExists(ffprobePath)) {
			msg = this.getString("Slideshow_Wizard_Cannot_Find_FFmpeg");
			result = false;
		}
		else if (!FileUtils.directoryExists(libreOfficeFolder)) {
			msg = this.getString("Slideshow_Wizard_Cannot_Find_Libre_Office");
			result = false;
		}
		
		if (msg != null) {
			JOptionPane.showMessageDialog(this.getParent(), msg, getDialogTitle(), JOptionPane.INFORMATION_MESSAGE);
		}
		
		return result;
	}
	
	/**
	 * The readiness check runs on every call, whether showing or hiding, and the superclass is
	 * called only when it passes.
	 */
	@Override
	public void setVisible(boolean b) {
		boolean ready = checkReadyToUseWizard();
		if (ready) {
			super.setVisible(b);
		}
	}

	private void buildListOfSlideshows() {
		SlideshowParser parser = new SlideshowParser();
		String dir = this.getSettings().getDefaultFolder("slideshows");
		// The folder setting may hold several roots separated by ';'. Each root is searched
		// recursively.
		List<String> parentFolders = StringUtils.split(dir, ';');
		
		mInfo.getSlideshows().clear();
		for (String parentFolder : parentFolders) {
			addSlideshowsFromFolder(parentFolder, parser);
		}
		// Sorting happens once, after all folders have been scanned.
		mInfo.getSlideshows().sortByReference();
	}

	private void addSlideshowsFromFolder(String parentFolder, SlideshowParser parser) {
		List<String> filenames = FileUtils.getFilenameList(parentFolder);
		
		if (filenames != null) {
			for (String filename: filenames) {
				String ext = FileUtils.getFilenameExt(filename);
				if (ext.equalsIgnoreCase("slideshow")) {
					Slideshow slideshow = new Slideshow();
					parser.setSlideshow(slideshow);
					String fullFilename = FileUtils.fileSep(parentFolder, filename);
					FileManager.parseFile(parser, fullFilename);
					// A slideshow counts as a template if any slide has no duration. Fully timed
					// slideshows are ignored.
					if (isSlideshowTemplate(slideshow)) {
						// This flag is set even when the book filter then excludes the slideshow,
						// so the two "not found" messages can be told apart.
						mSlideshowTemplatesFound = true;
						if (isSlideshowIncluded(slideshow)) {
							mInfo.getSlideshows().add(slideshow);
							slideshow.setFilename(fullFilename);
						}
					}
				}
			}
		}
		
		// Get subfolders
		List<String> folders = FileUtils.getSubDirectoryList(parentFolder);
		if (folders != null) {
			for (String folder : folders) {
				addSlideshowsFromFolder(FileUtils.fileSep(parentFolder, folder), parser);
			}
		}
	}
	
	private boolean isSlideshowTemplate(Slideshow slideshow) {
		for (Slide slide : slideshow.getSlides()) {
			if (!slide.hasDuration()) {
				return true;
			}
		}
		return false;
	}

	private boolean isSlideshowIncluded(Slideshow slideshow) {
		boolean result = true;
		// A null book list includes every template. An empty list includes none.
		if (mSelectedBooks != null) {
			result = false;
			Reference refRange = slideshow.getReferenceRange();
			String bookId = refRange.getBookId();
			for (Book book : mSelectedBooks) {
				if (book.getBookId().equals(bookId)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	private void initCopyrightInfo() {
		String copyrightText = mBookCollection.getMetadata().getItemContent("copyright-text");
		if (StringUtils.isNotBlank(copyrightText)) {
			mInfo.getVariables().replace("%copyright-text%", copyrightText);
		}
		
		String copyrightAudio = mBookCollection.getMetadata().getItemContent("copyright-audio");
		if (StringUtils.isNotBlank(copyrightAudio)) {
			mInfo.getVariables().replace("%copyright-audio%", copyrightAudio);
		}
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Slideshow_Wizard");
	}

	protected void addPages() {
		SlideshowProjectsPage pageProjects = new SlideshowProjectsPage(this.getSettings(), mInfo);
		this.addPage(pageProjects, PAGE_PROJECTS);
		
		SlideshowTitlesPage pageTitles = new SlideshowTitlesPage(this.getSettings(), mInfo);
		this.addPage(pageTitles, PAGE_TITLES);
		
		SlideshowCreditsPage pageCredits = new SlideshowCreditsPage(this.getSettings(), mInfo);
		this.addPage(pageCredits, PAGE_CREDITS);

		SlideshowOutputPage pageOutput = new SlideshowOutputPage(this.getSettings(), mInfo);
		this.addPage(pageOutput, PAGE_OUTPUT);
	}

	@Override
	protected void goNext() {
		// On the final page the build runs before the success flag is set and the dialog is
		// hidden.
		if (this.isFinalPage()) {
			buildSlideshows();
			savePreferences();
			setSuccessful(true);
			setVisible(false);
		}
		else {
			showNextPage();
		}
	}

	private void buildSlideshows() {
		// Build list of commands
		String storyBuilderPath = getSettings().getBuildEnv().getStoryBuilderLocation();
		ExtractAudioScriptWriter extractWriter = new ExtractAudioScriptWriter(getSettings());
		ScriptWriter s = AppWriter.createScriptWriter();
		s.beginScript();
		
		// This must be created before any getAudioInfo call, because loading a new chapter adds
		// phrase text to its timings through this writer.
		mSubtitlesFileWriter = new SubtitlesFileWriter(getLibrary());

		for (Slideshow slideshow : mInfo.getSlideshows()) {
			if (slideshow.isSelected()) {
				
				List<String> log = new ArrayList<>();
				
				s.addHeaderMessage("Building Slideshow");
				s.addHeaderMessage(FileUtils.filenameWithoutPathAndExt(slideshow.getFilename()));
				s.add("");
				
				// Write slideshow path to log file
				log.add("Slideshow: " + slideshow.getFilename());
				log.add("");
				
				// Get source folder name and source folder path
				String sourceFolder = FileUtils.filePath(slideshow.getFilename());
				String sourceFolderName = FileUtils.getDirectoryName(sourceFolder);
				
				// Create destination folder path
				String langFolderName = mInfo.getOutputFolderName();
				// The output goes next to the folder that holds the story folder. For example,
				// /root/stories/story1/a.slideshow goes to /root/<output folder>/story1.
				String langDir = FileUtils.fileSep(FileUtils.getParentDir(FileUtils.getParentDir(FileUtils.filePath(slideshow.getFilename()))), langFolderName);
				String destFolder = FileUtils.fileSep(langDir, sourceFolderName);
				FileUtils.makeDirectories(destFolder);

				// Load the PhotoStage project if one is specified
				// If PhotoStage not found, log the error and don't process this slideshow
				PhotoStageProject psProject = null;
				String psProjectFilename = null;
				// If the project named in the slideshow is missing, only the log is written and
				// this slideshow is skipped. The remaining slideshows are still built.
				if (StringUtils.isNotBlank(slideshow.getPhotostageProjectFilename())) {
					psProjectFilename = FileUtils.fileSep(FileUtils.filePath(slideshow.getFilename()), slideshow.getPhotostageProjectFilename());
					if (!FileUtils.fileExists(psProjectFilename)) {
						log.add("Photostage project not found: " + psProjectFilename);
						log.add("");
						s.addBlankMessage();
						s.add("");
						writeLogFile(log, destFolder);
						continue;
					}
					List<String> psProjectLines = FileUtils.readFileToStringList(psProjectFilename);
					psProject = new PhotoStageProject();
					psProject.readFromStringList(psProjectLines);
					log.add("Photostage: " + psProjectFilename);
				}
				else {
					log.add("Using new Slideshow format without PhotoStage!");
				}
				
				Timing startTiming = null;
				Timings startTimings = null;

				// Set timingStart, timingEnd, and sourceAudioFilename for each slide given the RefStart and RefEnd
				for (Slide slide : slideshow.getSlides()) {
					if (slide.hasLocalizedImage()) {
						continue; // skip localized background images
					}
					
					// This resets any start left from an earlier build of the same slideshow, so a
					// verse with no timing does not keep an old value.
					slide.setTimingStart(-1);
					
					// Find timing information (timingStart) for the slide's start verse
					if (slide.hasRefStart()) {
						Reference refStart = slide.getRefStart();
						AudioInfo audioInfo = getAudioInfo(refStart);
						
						if (audioInfo != null && audioInfo.hasTimings()) {
							String verse = Integer.toString(refStart.getFromVerse());
							Timing timing = audioInfo.getTimings().getFirstTimingForVerse(verse);
							if (timing != null) {
								// Save the first start timing in case the start and end are in different timings
								if (startTiming == null) {
									startTiming = timing;
									startTimings = audioInfo.getTimings();
								}
								int start;
								if (timing.isVerseRange()) {
									VerseRange vr = timing.getVerseRange();
									if (vr.getFromAsInt() == refStart.getFromVerse()) {
										start = timing.getStart();
									}
									else {
										int numVersesInRange = vr.getToAsInt() - vr.getFromAsInt() + 1;
										int endOfVerseRange;
										if (timing.hasPhraseIndex()) {
											// With phrase indexes, the first timing of a verse
											// covers only its first phrase. The end of the range
											// is therefore taken from the last timing that carries
											// the same verse label, falling back to this timing's
											// own end.
											Timing lastTiming = audioInfo.getTimings().getLastTimingForVerse(timing.getVerse());
											endOfVerseRange = lastTiming != null? lastTiming.getEnd() : timing.getEnd();
										}
										else {
											endOfVerseRange = timing.getEnd();
										}
										// Integer division spreads the timing's span evenly over
										// its verses. For example, a timing of 10000–22000 ms
										// covering verses 3–5 gives 4000 ms per verse, so a start
										// at verse 4 begins at 10000 + 1 × 4000 = 14000 ms. Any
										// remainder is dropped.
										int timePerVerse = (endOfVerseRange - timing.getStart()) / numVersesInRange;
										int numVersesOffset = refStart.getFromVerse() - vr.getFromAsInt();
										start = timing.getStart() + numVersesOffset * timePerVerse;
									}
								}
								else {
									start = timing.getStart();
								}

								slide.setTimingStart(start);
								String audioFilename = FileManager.getFullAudioFilename(audioInfo.getAudioFile(), getLibrary().getDataDir());
								slide.setSourceAudioFilename(audioFilename);
							}
						}
					}
					
					// Find timing information (timingEnd) for the slide's end verse
					if (slide.hasRefEnd()) {
						Reference refEnd = slide.getRefEnd();
						AudioInfo audioInfo = getAudioInfo(refEnd);

						if (audioInfo != null && audioInfo.hasTimings()) {
							String verse = Integer.toString(refEnd.getFromVerse());
							Timing timing = audioInfo.getTimings().getLastTimingForVerse(verse);
							if (timing != null) {
								// If start and end timings are in different files, it's possible they come before or after other slides in this slideshow
								// We need to add the audio timings into the slideshow's list of audio timings so that the timings get processed
								// in the same order as the slides in the slideshow
								// However, if the start and end for this slideshow are in the same timing, we can skip this step
								if (startTiming != null) {
									// Find list of timings in audioInfo where this slideshow's timings fall
									int startIndex = audioInfo.getTimings().indexOf(startTiming);
									int endIndex = audioInfo.getTimings().indexOf(timing);
									
									// Update these timings and add them to the slideshow's timings list
									// Calculate offset given current slideshow timings list
									int offset = -startTiming.getStart();
									// An empty list means no narration has been copied yet. The
									// first slide, taken to be the title, supplies the lead-in:
									// from the PhotoStage project when there is one, otherwise
									// from the slide itself.
									if (slideshow.getTimings().isEmpty()) {
										// If no previous timings, then this slideshow starts with a title slide that has no timings
										// We need to find a duration for the title slide
										if (psProject != null) {
											offset += psProject.getSlideDuration(0);
										}
										else {
											offset += slideshow.getSlides().get(0).getDuration();
										}
									}
									else {
										offset += slideshow.getTimings().getLastTiming().getEnd();
									}
									// Both ends are inclusive. Every audio timing from the saved
									// start through this end timing is copied, so the subtitles
									// follow the slides in order.
									if (startIndex < 0 && startTimings != null) {
										// The start lies in an earlier chapter's timings: copy the rest of that list first,
										// then continue from the beginning of this chapter's list.
										int lastStartIndex = startTimings.indexOf(startTimings.getLastTiming());
										for (int i = startTimings.indexOf(startTiming); i <= lastStartIndex; i++) {
											Timing copyTiming = new Timing(startTimings.get(i));
											copyTiming.shiftByOffset(offset);
											slideshow.getTimings().add(copyTiming);
										}
										startIndex = 0;
										offset = slideshow.getTimings().getLastTiming().getEnd() - audioInfo.getTimings().get(0).getStart();
									}
									for (int i = startIndex; i <= endIndex; i++) {
										Timing copyTiming = new Timing(audioInfo.getTimings().get(i));
										copyTiming.shiftByOffset(offset);
										slideshow.getTimings().add(copyTiming);
									}
									
									// Clearing the saved start means the next start verse opens a
									// new block of timings to copy.
									startTiming = null;
								}
								
								// Set the timingEnd for the slide
								int end;
								if (timing.isVerseRange()) {
									VerseRange vr = timing.getVerseRange();
									if (vr.getToAsInt() == refEnd.getFromVerse()) {
										end = timing.getEnd();
									}
									else {
										end = timing.getEnd();
									}
								}
								else {
									end = timing.getEnd();
								}
								slide.setTimingEnd(end);
							}
						}
					}
					
				}

				// Assign timings for slides that need to be estimated (slides that don't have a corresponding timing but are in the middle of a slideshow)
				boolean isInNarration = false;
				for (int i = 0; i < slideshow.getSlides().size(); i++) {
					Slide slide = slideshow.getSlides().get(i);
					Slide nextSlide = i < slideshow.getSlides().size() - 1? slideshow.getSlides().get(i+1) : null;
					
					if (slide.hasLocalizedImage()) {
						continue; // skip localized background images
					}
					
					// Narration runs from a slide with a start reference up to and including a
					// slide with an end reference. Only slides inside that span get estimated
					// starts.
					if (slide.hasRefStart()) {
						isInNarration = true;
					}
					if (slide.hasRefEnd()) {
						isInNarration = false;
					}
					
					if (isInNarration) {
						if (nextSlide != null && !nextSlide.hasTimingStart()) {
							if (!nextSlide.hasTimingEnd()) {
								// Look ahead until we find an end timing or a slide with a start timing
								// If we find a slide with a start timing, then we can look at that slide's timing and estimate this slide's timing
								for (int j = i+2; j < slideshow.getSlides().size(); j++) {
									Slide testSlide = slideshow.getSlides().get(j);
									if (testSlide.hasTimingStart()) {
										// The span up to the next known start is shared equally.
										// For example, if slide i starts at 10000 and slide i+3
										// starts at 19000, then i+1, i+2 and i+3 get 13000, 16000
										// and 19000. Slide j's own start is rewritten with the
										// same value, apart from rounding.
										int slideCount = j-i;
										int duration = (testSlide.getTimingStart() - slide.getTimingStart()) / slideCount;
										int offset = duration;
										for (int n = i+1; n <= j; n++) {
											Slide thisSlide = slideshow.getSlides().get(n);
											thisSlide.setTimingStart(slide.getTimingStart() + offset);
											offset += duration;
										}
										break;
									}
									else if (testSlide.hasTimingEnd()) {
										// When the span ends at an end timing, the count includes
										// one more share, so the last slide keeps time before the
										// end. For example, a start of 10000 with slide i+2 ending
										// at 19000 gives three shares of 3000: slide i+1 starts at
										// 13000 and slide i+2 at 16000.
										int slideCount = j-i+1;
										int duration = (testSlide.getTimingEnd() - slide.getTimingStart()) / slideCount;
										int offset = duration;
										for (int n = i+1; n <= j; n++) {
											Slide thisSlide = slideshow.getSlides().get(n);
											thisSlide.setTimingStart(slide.getTimingStart() + offset);
											offset += duration;
										}
										break;
									}
								}
							}
							else {
								// This is the middle of a slideshow.
								// Split the duration between this slide and the next to get timing information for the next slide.
								int duration = (nextSlide.getTimingEnd() - slide.getTimingStart()) / 2;
								nextSlide.setTimingStart(slide.getTimingStart() + duration);
							}
							
						}
					}
				}
				
				// Calculate slide durations and audio clips to clip
				int clipStartSlideIndex = 0;
				MediaProcessingTasks tasks = new MediaProcessingTasks();
				MediaProcessingTask task = null;
				for (int slideIndex = 0; slideIndex < slideshow.getSlides().size(); slideIndex++) {
					Slide slide = slideshow.getSlides().get(slideIndex);
					Slide nextSlide = slideIndex < slideshow.getSlides().size() - 1? slideshow.getSlides().get(slideIndex+1) : null;
					if (slide.hasLocalizedImage()) {
						continue; // skip localized background images
					}
					
					// Find slide duration based on timing information
					if (slide.hasTimingStart() && !slide.hasTimingEnd() && nextSlide != null && nextSlide.hasTimingStart()) {
						// Use the next start time to determine duration
						int duration = (nextSlide.getTimingStart() - slide.getTimingStart());
						slide.setDuration(duration);
					}
					else if (slide.hasTimingStart() && slide.hasTimingEnd()){
						int duration = (slide.getTimingEnd() - slide.getTimingStart());
						slide.setDuration(duration);
					}
					
					// Write the slide duration to the photoStage project
					if (slide.hasDuration() && psProject != null) {
						psProject.setSlideDuration(slideIndex, slide.getDuration());
					}
					
					// Build list of audio clip tasks for extracting audio from source file
					if (slide.hasTimingStart()) {
						if (task == null) {
							task = new MediaProcessingTask();
							task.setStartTimeMs(slide.getTimingStart());
							task.setInputFilename(slide.getSourceAudioFilename());
							// The task is added only when it closes, so size()+1 numbers the clip
							// being built: narration-001.mp3, narration-002.mp3 and so on.
							task.setOutputFilename("narration-" + StringUtils.padWithInitialZeros(tasks.size()+1, 3) + ".mp3");
							clipStartSlideIndex = slideIndex;
						}
						
						// Point to the audio clip from the slide
						slide.setClipAudioFilename(task.getOutputFilename());
					}
					if (slide.hasTimingEnd() && task != null) {
						task.setEndTimeMs(slide.getTimingEnd());
						tasks.add(task);
						slide.setClipAudioFilename(task.getOutputFilename());
						
						// Write the audio file data to the Photostage project.
						if (psProject != null) {
							int clipDuration = task.getEndTimeMs() - task.getStartTimeMs();
							// The clip is placed at the position of the slide that opened the
							// task, not the slide that closed it.
							int position = psProject.getSlidePosition(clipStartSlideIndex);
							psProject.addAudioFile(task.getOutputFilename(), clipDuration, 0, position);
							psProject.getField("soundclips").setRelativePath(true);
						}
						task = null;
					}
				}
				
				// Log the slideshow file data
				writeSlidesToLog(slideshow, log);
				
				// Extract audio snippets from source video
				String extractFilename = s.getScriptFileName("extract-audio");
				extractWriter.writeScript(tasks, extractFilename, destFolder, getDialogTitle());
				// The following commands run from destFolder, where the extract and convert
				// scripts are written and the clips and images are produced.
				s.add(s.chdir(destFolder));
				s.add(s.callCommandInCurrentDir(extractFilename));
				
				s.addBlankMessage();
				
				// Create commands to convert images
				String convertFilename = convertImages(slideshow, psProject, sourceFolder, destFolder);
				// The convert script was written into destFolder, so it is called by bare name
				// after the chdir above.
				s.add(s.callCommandInCurrentDir(convertFilename));
	
				s.addBlankMessage();
				s.add("");

				// Write the photostage project or slideshow file
				String langCode = mInfo.getVariableValue("%lang-code%");
				if (psProject != null) {
					List<String> psProjectLines = psProject.writeToStringList();
					// A non-blank language code is put in front of the output name, separated by a
					// space. For example, "en story.pssproj" is written for an "en" code.
					String destProjectFilename = FileUtils.filenameWithoutPath(psProjectFilename);
					if (StringUtils.isNotBlank(langCode)) {
						destProjectFilename = langCode + " " + destProjectFilename;
					}
					String destProjectFilenameWithPath = FileUtils.fileSep(destFolder, destProjectFilename);
					FileUtils.writeToFile(psProjectLines, destProjectFilenameWithPath);
					
					// Create the subtitles files from the slideshow timings
					writeSubtitles(slideshow, destProjectFilenameWithPath, SubtitlesFormat.SRT);
					writeSubtitles(slideshow, destProjectFilenameWithPath, SubtitlesFormat.WEBVTT);
				}
				else {
					// Write the slideshow to the destination folder
					
					// Update bgAudio src paths to be relative to the slideshow file
					// Update foreground image paths to be relative to the slideshow file
					updateSlideshowPathsForDest(slideshow, sourceFolder, destFolder);
					

					// Instead of copying the bgaudio folder and the image folder, just keep them where they are and
					// write the slideshow file with relative paths
					

					SlideshowWriter slideshowWriter = new SlideshowWriter(slideshow);
					slideshowWriter.write();
					String destSlideshowFilename = FileUtils.filenameWithoutPath(slideshow.getFilename());
					if (StringUtils.isNotBlank(langCode)) {
						destSlideshowFilename = langCode + " " + destSlideshowFilename;
					}
					String destSlideshowFilenameWithPath = FileUtils.fileSep(destFolder, destSlideshowFilename);
					
					String slideshowXml = slideshowWriter.getXmlString();
					FileUtils.writeToFile(slideshowXml, destSlideshowFilenameWithPath);
					
					// Create the subtitles file
					writeSubtitles(slideshow, destSlideshowFilenameWithPath, SubtitlesFormat.SRT);
					writeSubtitles(slideshow, destSlideshowFilenameWithPath, SubtitlesFormat.WEBVTT);


					if (StringUtils.isNotBlank(storyBuilderPath)) {
						// Set path to include ffmpeg folder
						if (OsUtils.isMac() || OsUtils.isWindows()) {
							String ffmpegPath = getSettings().getBuildEnv().getFfmpegCommandPath("ffmpeg");
							String ffmpegParentDir = FileUtils.getParentDirOfFile(ffmpegPath);
							s.add(s.prependEnvironment("PATH", s.quote(ffmpegParentDir)));
						}
						
						// Create video using Story Builder
						s.addBlankMessage();
						s.addMessage("Compile video using Story Builder...");
						String storyBuilderCommand = s.quote(storyBuilderPath) + " -t " + s.quote(destSlideshowFilenameWithPath);
						if (getSettings().hasKey("5D89-EA1B-4EB2-AFD3")) {
							storyBuilderCommand += " -v";
						}
						if (getSettings().hasKey("165F-9866-46BA-98A0")) {
							storyBuilderCommand += " -s";
						}
						// The comparison video is looked for first in the destination folder, then
						// in the language folder. The option is added only if the file exists at
						// one of them.
						String photoStageVideoComparisonFile = FileUtils.fileSep(destFolder, FileUtils.filenameWithoutExt(destSlideshowFilename)) + "-PhotoStage.mp4";
						if (!FileUtils.fileExists(photoStageVideoComparisonFile)) {
							photoStageVideoComparisonFile = FileUtils.fileSep(langDir, FileUtils.filenameWithoutExt(destSlideshowFilename)) + "-PhotoStage.mp4";
						}
						if (FileUtils.fileExists(photoStageVideoComparisonFile)) {
							storyBuilderCommand += " -ov " + s.quote(photoStageVideoComparisonFile);
						}
						s.add(storyBuilderCommand);
						
						// Delete files
						if (!getSettings().hasKey("B4B2-FA48-4FB3-9C6D")) {
							s.addBlankMessage();
							s.addMessage("Deleting files used in video creation...");
							// Delete Story Builder script file
							if (OsUtils.isWindows()) {
								s.add(s.rm(FileUtils.fileSep(destFolder, "*.bat")));
							}
							else {
								s.add(s.rm(FileUtils.fileSep(destFolder, "*.sh")));
							}
							s.add(s.rm(FileUtils.fileSep(destFolder, "*.jpg")));
							s.add(s.rm(FileUtils.fileSep(destFolder, "*.mp3")));
							s.add(s.rm(FileUtils.fileSep(destFolder, "*.odg")));
							s.add(s.rm(FileUtils.fileSep(destFolder, "*.slideshow")));
						}
						
						s.addBlankMessage();
						s.addMessage("-----------------------------------");
						s.addMessage("Video file created:");
						s.addBlankMessage();
						s.addMessage("Folder: " + destFolder);
						s.addBlankMessage();
						s.add(s.dir(destFolder));
						s.addBlankMessage();
					}

				}

				writeLogFile(log, destFolder);
			}
		}
		
		s.endScript(true);
		
		// Write script to file
		String tempDir = FileManager.getTempAppBuilderDir();
		String scriptFilename = s.getScriptFileName("create-slideshows");
		String fullScriptFilename = FileUtils.fileSep(tempDir, scriptFilename);
		s.writeToFile(fullScriptFilename, "UTF-8");
		
		// The generated script is written to and run from the temporary app builder folder.
		extractWriter.runScript(scriptFilename, tempDir);
	}
	
	/**
	 * Each format gets a file with the project's base name and that format's extension. Whether a
	 * BOM is written depends on the format.
	 */
	private void writeSubtitles(Slideshow slideshow, String fullProjectFilename, SubtitlesFormat stFormat) {
		// Create the subtitles file from the slideshow timings
		SubtitlesFileWriter sfWriter = new SubtitlesFileWriter(getLibrary());
		List<String> lines = new ArrayList<>();
		sfWriter.writeSubtitlesToStringList(slideshow.getTimings(), lines, stFormat);
		String filename = FileUtils.filenameWithoutExt(fullProjectFilename) + sfWriter.getFilenameExt(stFormat);
		FileUtils.writeToFileWithEncoding(lines, filename, "UTF-8", sfWriter.isBomNeeded(stFormat));
	}

	private void writeLogFile(List<String> log, String destFolder) {
		// Each destination folder has a single sab.log, which is overwritten on every build.
		String logFilename = FileUtils.fileSep(destFolder, "sab.log");
		FileUtils.writeToFile(log, logFilename);
	}

	private void updateSlideshowPathsForDest(Slideshow slideshow, String sourceFolder, String destFolder) {
		for (Slide slide : slideshow.getSlides()) {

			// Update bgaudio paths
			if (slide.hasBackgroundAudioFilename()) {
				String bgPath = slide.getBackgroundAudioFilename();
				// Only update if path contains directory separators (folder path provided)
				if (bgPath.contains("/") || bgPath.contains("\\")) {
					slide.setBackgroundAudioFilename(computeRelativePath(sourceFolder, bgPath, destFolder));
				}
			}

			if (!slide.hasLocalizedImage() && slide.hasImage()) {
				// Get foreground image
				Translation defaultImage = slide.getImage().getTranslation(Translations.DEFAULT);
				if (defaultImage != null) {
					String imagePath = defaultImage.getText();
					// Only update if path doesn't contain directory separators (just filename)
					if (!imagePath.contains("/") && !imagePath.contains("\\")) {
						defaultImage.setText(computeRelativePath(sourceFolder, imagePath, destFolder));
					}
				}
			}
		}
	}

	private String computeRelativePath(String sourceFolder, String relativeFilename, String destFolder) {
		try {
			// The file is resolved against the source folder and then made relative to the
			// destination, using forward slashes. For example, ../audio/bg.mp3 from /a/s/story1,
			// seen from /a/out/story1, becomes ../../s/audio/bg.mp3.
			Path absoluteTarget = Paths.get(sourceFolder).resolve(relativeFilename).normalize();
			Path destPath = Paths.get(destFolder).normalize();
			return destPath.relativize(absoluteTarget).toString().replace('\\', '/');
		} catch (Exception e) {
			// If path computation fails, return the original path
			return relativeFilename;
		}
	}

	private void writeSlidesToLog(Slideshow slideshow, List<String> log) {
		int slideIndex = 1;
		log.add("");
		for (Slide slide : slideshow.getSlides()) {
			log.add("Slide " + slideIndex);
			if (slide.hasRefStart()) {
				log.add("  Start Ref:   " + slide.getRefStart().getUsfmReferenceString());
			}
			if (slide.hasTimingStart()) {
				log.add("  Start Time:  " + formatAsSeconds(slide.getTimingStart()));
			}
			if (slide.hasRefEnd()) {
				log.add("  End Ref:     " + slide.getRefEnd().getUsfmReferenceString());
			}
			if (slide.hasTimingEnd()) {
				log.add("  End Time:    " + formatAsSeconds(slide.getTimingEnd()));
			}
			if (slide.getDuration() > 0) {
				log.add("  Duration:    " + formatAsSeconds(slide.getDuration()));
			}

			log.add("");
			slideIndex++;
		}
	}

	private String formatAsSeconds(int milliseconds) {
		return Timings.formatAsSeconds(milliseconds);
	}
	
	private String convertImages(Slideshow slideshow, PhotoStageProject psProject, String sourceFolder, String destFolder) {
		ScriptWriter s = AppWriter.createScriptWriter();
		String convertFilename = s.getScriptFileName("convert-images");
		s.beginScript();
		s.addHeaderMessage("Prepare Images for Titles and Credits");
		
		int slideIndex = 0;
		for (Slide slide : slideshow.getSlides()) {
			if (slide.hasImage()) {
				String jpgFilename = "";
				String imgFilename = getImageFilenameForSlide(slide);
				String ext = FileUtils.getFilenameExt(imgFilename);
				if (ext.equalsIgnoreCase("odg")) {
					s.addBlankMessage();
					s.addMessage("Converting image: " + imgFilename);
					String fullImgFilename = FileUtils.fileSep(sourceFolder, imgFilename);
					
					if (FileUtils.fileExists(fullImgFilename)) {
						String unzipDir = getUnzipDirForOdg(fullImgFilename);
						boolean unzipped = ZipUtils.unZipFileToDir(fullImgFilename, unzipDir);
						if (unzipped) {
							// Modify content.xml for markdown variables
							String contentFilename = FileUtils.fileSep(unzipDir, "content.xml");
							String contents = FileUtils.readFileToString(contentFilename);
							if (contents != null) {
								// Add variable substitutions
								for (Map.Entry<String,String> variable : mInfo.getVariables().entrySet()) {
									String key = variable.getKey();
									String value = StringUtils.encodeForXml(variable.getValue());
									contents = contents.replace(key, value);
								}
								
								// Write the changes to the content.xml file, then zip into the destination .odg
								try {
									// From here on, imgFilename is the bare name of the
									// substituted copy in destFolder. The soffice command below
									// runs in that folder on that copy, not on the source file.
									imgFilename = FileUtils.filenameWithoutPath(fullImgFilename);
									String destOdgFilename = FileUtils.fileSep(destFolder, imgFilename);
									FileUtils.writeToFile(contents, contentFilename);
									ZipUtils.zip(unzipDir, destOdgFilename);
								} catch (IOException e) {
									e.printStackTrace();
								}
								
							}
							
							// Create command to convert the imgFilename from .odg to .jpg
							String libreOfficeProgramFolder = getLibreOfficeProgramsFolder();
							if (FileUtils.directoryExists(libreOfficeProgramFolder)) {
								// Call soffice command to convert the source .odg file
								// For example: "C:\Program Files\Libre Office\App\bin\soffice" --headless --convert-to jpg "bck.odg"
								s.add("\"" + FileUtils.fileSep(this.getLibreOfficeProgramsFolder(), "soffice") + "\" --headless --convert-to jpg \"" + imgFilename + "\"");
								jpgFilename = FileUtils.filenameWithoutExt(imgFilename) + ".jpg";
							}
						}
					}
				}
				
				// Rename the JPG file to match the slide.image filename
				// For example: mv "bck.jpg" "slide1.jpg"
				if (StringUtils.isNotBlank(jpgFilename)) {
					// Get clip image filename
					String slideImgFilename;
					if (psProject != null) {
						// slideIndex counts every slide, including those without images, so that
						// it stays aligned with the project's sequence clips.
						slideImgFilename = psProject.getSequenceClips().get(slideIndex).getFeatures().getValue("name");
					}
					else {
						slideImgFilename = slide.getImage().getString(Translations.DEFAULT);
					}
					s.add(s.mv(jpgFilename, slideImgFilename));
					s.add("");
					
					// If this is a photostage project, update the image path in the project file
					if (psProject != null) {
						// Set image path
						int fileH = psProject.getSequenceClips().get(slideIndex).getFeatures().getIntegerValue("hfile");
						PhotoStageFieldItem fileItem = psProject.getFiles().getItem(fileH);
						if (fileItem != null) {
							fileItem.getFeatures().addOrModify("path", slideImgFilename);
						}
					}
				}
			}
			// This counter advances for every slide, with or without an image, to keep that
			// alignment.
			slideIndex++;
		}
		
		s.endScript(true);
		
		// Write script to file
		String fullScriptFilename = FileUtils.fileSep(destFolder, convertFilename);
		s.writeToFile(fullScriptFilename);
		
		return convertFilename;
	}

	private String getImageFilenameForSlide(Slide slide) {
		String imgFilename = slide.getImage().getString(mInfo.getLanguage());
		if (StringUtils.isBlank(imgFilename)) {
			imgFilename = slide.getImage().getFirstText();
		}
		return imgFilename;
	}
	
	private String getUnzipDirForOdg(String srcFilename) {
		String tempUnzipDir = getTempUnzipDir();
		String unzipDir = FileUtils.fileSep(tempUnzipDir, FileUtils.filenameWithoutPathAndExt(srcFilename));
		// The path is trimmed before the folder is created, so the folder that is cleaned and
		// returned is the same one that was created.
		unzipDir = unzipDir.trim();
		FileUtils.makeDirectories(unzipDir);
		// Clean folder
		FileUtils.cleanDirectory(unzipDir);
		return unzipDir;
	}

	private String getTempUnzipDir() {
		return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "unzip");
	}
	
	private String getLibreOfficeProgramsFolder() {
		return getSettings().getDefaultFolder("libreoffice");
	}
	
	private AudioInfo getAudioInfo(Reference ref) {
		// Don't get audio info again if it's the same chapter
		if (mCurrentBook == null || !mCurrentBook.getBookId().equals(ref.getBookId())) {
			mCurrentBook = mBookCollection.getBook(ref.getBookId());
			mCurrentChapter = null;
			mCurrentAudioInfo = null;
		}
		if (mCurrentBook != null) {
			if (!mCurrentBook.isLoaded()) {
				BookManager bm = new BookManager(getLibrary(), getSettings());
				bm.loadBookIfNotAlready(mBookCollection, mCurrentBook);
			}
			if (mCurrentChapter == null || mCurrentChapter.getChapterNumber() != ref.getChapterNumber()) {
				mCurrentChapter = mCurrentBook.getChapter(ref.getChapterNumber());
				if (mCurrentChapter != null) {
					mCurrentAudioInfo = mCurrentBook.getAudioInfoForAudioFileAndTimings(mCurrentChapter);
					BookManager.loadAudioTimingsForChapter(getLibrary(), mCurrentChapter, mCurrentAudioInfo);
					mSubtitlesFileWriter.addPhraseTextToTimings(mBookCollection, mCurrentBook, mCurrentChapter);
				}
			}
		}
		return mCurrentAudioInfo;
	}

	private AppLibrary getLibrary() {
		return mApp;
	}
	
	protected CommonReaderSettings getSabSettings() {
		return (CommonReaderSettings)this.getSettings();
	}
	
	private void savePreferences() {
	}

	private void loadPreferences() {
	}

}
