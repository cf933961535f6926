package org.renvaren.app.builder.common.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.audio.convert.AudioNumChannelsComboBox;
import org.renvaren.app.builder.common.audio.convert.BitrateComboBox;
import org.renvaren.app.builder.common.audio.convert.ConvertAudioDialog;
import org.renvaren.app.builder.common.audio.convert.ConvertAudioInfo;
import org.renvaren.app.builder.common.audio.convert.ConvertAudioResult;
import org.renvaren.app.builder.common.audio.enhance.EnhanceAudioDialog;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.dialog.AudioSourceDialog;
import org.renvaren.app.builder.common.dialog.ExecuteCommandDialog;
import org.renvaren.app.builder.common.reader.audio.extract.ExtractAudioDialog;
import org.renvaren.app.builder.common.reader.dialog.phrases.PhraseListsDialog;
import org.renvaren.app.builder.common.reader.dialog.phrases.SyncAudioWizard;
import org.renvaren.app.builder.common.reader.dialog.slideshow.SlideshowDialog;
import org.renvaren.app.builder.common.reader.dialog.subtitles.SubtitlesDialog;
import org.renvaren.app.builder.common.reader.panel.AudioSynchronizationPanel;
import org.renvaren.app.builder.common.reader.panel.SyncListener;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.AudioTablePane;
import org.renvaren.app.builder.common.reader.table.SlideshowProjectsTablePane;
import org.renvaren.app.builder.common.table.AudioSourceTablePane;
import org.renvaren.app.builder.common.reader.table.BookChangeListener;
import org.renvaren.app.builder.scripture.ScriptureAppBuilder;
import org.renvaren.app.builder.scripture.ScriptureAppBuilderCore;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.MediaAccessMethod;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.phrases.SyncTasks;

/**
 * The reader builders' audio jobs on a two-chapter book with generated audio (ffmpeg's sine
 * source), run through the audio table's popup actions and the dialogs they open, the way the
 * main window joins them: attach, convert, enhance, extract, phrase lists and synchronisation,
 * timing validation, fine tuning, subtitles, slideshow video.
 */
public class ReaderAudioJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;
	private File mInputs;
	private ScriptureAppBuilderCore mCore;
	private AppLibrary mLibrary;
	private BookCollection mCollection;
	private Book mBook;
	private AudioTablePane mPane;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		mInputs = tmp.newFolder("inputs");
		File book = new File(mInputs, "jhn.usfm");
		Files.write(book.toPath(), ("\\id JHN\n\\h John\n\\mt John\n\\c 1\n\\p\n"
				+ "\\v 1 In the beginning was the Word, and the Word was with God.\n"
				+ "\\v 2 He was with God in the beginning.\n\\v 3 Through him all things were made.\n"
				+ "\\c 2\n\\p\n\\v 1 On the third day a wedding took place at Cana.\n"
				+ "\\v 2 Jesus and his disciples had also been invited.\n").getBytes(StandardCharsets.UTF_8));
		ScriptureAppBuilder.main(new String[] { "-new", "-n", "Audio App", "-p", "org.test.audio",
				"-b", book.getPath(), "-f", "DejaVu Sans Condensed" });
		mCore = new ScriptureAppBuilderCore(new SabSettings(), false);
		mLibrary = (AppLibrary) mCore.loadApp(new File(System.getProperty("user.home"),
				"App Builder/Scripture Apps/App Projects/Audio App/Audio App.appDef").getPath());
		mCollection = mLibrary.getBookCollections().get(0);
		mBook = mCollection.getBook("JHN");
		EventQueue.invokeAndWait(() -> {
			mPane = new AudioTablePane(mCore.getCommonReaderSettings(), null);
			mPane.setLibrary(mLibrary);
			mPane.setBookCollection(mCollection);
			mPane.setBook(mBook);
			// The book panel listens to the table in the window; here the calls are only taken.
			mPane.setBookChangeListener((BookChangeListener) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { BookChangeListener.class }, (proxy, method, args) -> null));
		});
	}

	@After
	public void tearDown() throws Exception {
		EventQueue.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
		System.setProperty("user.home", mUserHome);
	}

	/** A few seconds of tone made with ffmpeg, named as a Bible Brain chapter file. */
	private File makeAudio(int chapter, int seconds) throws Exception {
		File file = new File(mInputs, String.format("B04___%02d_John________ENGESVN1DA.mp3", chapter));
		// Stereo, a second of silence, then the tone.
		run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
				"-af", "adelay=1s:all=1", "-ac", "2", "-ar", "22050", file.getPath());
		return file;
	}

	static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out.trim();
	}

	private File audioFile(int chapter) {
		return new File(CommonReaderFileManager.getFullAudioFilename(
				mBook.getAudioForChapter(chapter).getAudioFile().getFilename(), mLibrary.getDataDir()));
	}

	private File timingFile(int chapter) {
		return new File(CommonReaderFileManager.getFullTimingFilename(mBook.getAudioForChapter(chapter), mLibrary.getDataDir()));
	}

	private static String probe(File file, String entries) throws Exception {
		return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1", file.getPath());
	}

	static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component))
				found.add(type.cast(component));
			if (component instanceof Container)
				found.addAll(find((Container) component, type));
		}
		return found;
	}

	static Object callUnchecked(Object target, String name, Object... args) {
		try {
			return call(target, name, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static double duration(File file) throws Exception {
		return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
				"-of", "default=nw=1:nk=1", file.getPath()));
	}

	/** Calls a (possibly private) method by name, as the button or popup item that runs it does. */
	static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object onEdt(Object target, String name, Object... args) throws Exception {
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		EventQueue.invokeAndWait(() -> {
			try {
				result[0] = call(target, name, args);
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
		return result[0];
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(what, condition.getAsBoolean());
	}

	/** Runs a popup action on the event thread and gives the dialog it opens. */
	static <T extends Window> T open(Object pane, String action, Class<T> type, Object... args) throws Exception {
		return open(() -> callUnchecked(pane, action, args), type);
	}

	/** Runs what opens a (modal) dialog on the event thread and gives the dialog once it shows. */
	static <T extends Window> T open(Runnable opener, Class<T> type) throws Exception {
		EventQueue.invokeLater(opener);
		Object[] found = new Object[1];
		waitFor(type.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					found[0] = w;
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/** Clicks Next once the wizard's page allows it, as the Next button does. */
	static void next(Window wizard) throws Exception {
		waitFor("Next on " + onEdt(wizard, "getCurrentPageName"), () -> {
			try {
				return wizard.isShowing() && (Boolean) onEdt(onEdt(wizard, "getCurrentPage"), "canNext");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		onEdt(wizard, "onNextClick");
	}

	/** Clicks Next through a wizard until it closes. */
	static void finish(Window wizard) throws Exception {
		while (wizard.isShowing())
			next(wizard);
	}

	private void attachAudio() throws Exception {
		List<File> files = Arrays.asList(makeAudio(1, 4), makeAudio(2, 3));
		onEdt(mPane, "addAudioFiles", files);
		onEdt(mPane, "updateTable");
	}

	/** A timing file for chapter 1 added in the table: verses 1, 2 and 3 end at 2.0, 3.5 and 5.0 s. */
	private void attachTimings() throws Exception {
		attachTimings("0.000\t2.000\t1\n2.000\t3.500\t2\n3.500\t5.000\t3\n");
	}

	private void attachTimings(String labels) throws Exception {
		File timing = new File(mInputs, "B04___01_John________ENGESVN1DA.txt");
		Files.write(timing.toPath(), labels.getBytes(StandardCharsets.UTF_8));
		onEdt(mPane, "addAudioFiles", Arrays.asList(timing));
		onEdt(mPane, "updateTable");
	}

	/**
	 * Waits for the script a dialog ran in the command window to end. The window starts its worker
	 * as it is shown and lets it go once it is done, so a shown window without one has ended.
	 */
	static void waitForScript() throws Exception {
		waitFor("script", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof ExecuteCommandDialog && w.isDisplayable()) {
					ExecuteCommandDialog.ExecuteCommandWorker worker = ((ExecuteCommandDialog) w).getWorker();
					if (worker == null || worker.isDone())
						return true;
				}
			return false;
		});
	}

	private void selectAllRows() throws Exception {
		EventQueue.invokeAndWait(() -> ((JTable) mPane.getViewport().getView()).selectAll());
	}

	@Test
	public void audioIsAttachedToTwoChapters() throws Exception {
		attachAudio();
		for (int chapter = 1; chapter <= 2; chapter++) {
			AudioInfo info = mBook.getAudioForChapter(chapter);
			assertNotNull(info);
			File copied = new File(CommonReaderFileManager.getFullAudioFilename(info.getAudioFile().getFilename(),
					mLibrary.getDataDir()));
			assertTrue(copied.getPath(), copied.isFile());
		}
		assertEquals(2, ((JTable) mPane.getViewport().getView()).getRowCount());
	}

	/** A WebM chapter file is attached; the checks that read it leave no handle open on it. */
	@Test
	public void webmAudioIsAttachedWithItsFileClosed() throws Exception {
		File webm = new File(mInputs, "B04___01_John________ENGESVN1DA.webm");
		run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-c:a", "libopus",
				webm.getPath());
		onEdt(mPane, "addAudioFiles", Arrays.asList(webm));
		assertNotNull(mBook.getAudioForChapter(1));
		for (File fd : new File("/proc/self/fd").listFiles()) {
			String target = fd.exists() ? fd.getCanonicalPath() : "";
			assertTrue(target, !target.endsWith(".webm"));
		}
	}

	@Test
	public void audioSourceAccessChangeMarksTheAppChanged() throws Exception {
		AudioSource source = mLibrary.getAppConfig().getAudioSources().add(AudioSourceType.DOWNLOAD);
		source.setName("Web");
		source.setDefault(true);
		source.setHttpAddress("https://audio.example/");
		source.setFolderName("audio");
		source.getAccessMethods().addAll(EnumSet.of(MediaAccessMethod.DOWNLOAD, MediaAccessMethod.STREAM));
		mLibrary.setModified(false);
		AudioSourceTablePane pane = new AudioSourceTablePane(mCore.getCommonReaderSettings());
		pane.setAppDefinition(mLibrary);

		AudioSourceDialog dialog = open(pane, "editAudioSource", AudioSourceDialog.class, source);
		java.lang.reflect.Field access = AudioSourceDialog.class.getDeclaredField("cbxAccessMethod");
		access.setAccessible(true);
		JComboBox<?> accessMethods = (JComboBox<?>) access.get(dialog);
		// Stream only.
		EventQueue.invokeAndWait(() -> accessMethods.setSelectedIndex(2));
		onEdt(dialog, "confirm");

		waitFor("app changed", mLibrary::isModified);
		assertEquals(EnumSet.of(MediaAccessMethod.STREAM), source.getAccessMethods());
	}

	@Test
	public void audioIsConverted() throws Exception {
		attachAudio();
		selectAllRows();
		ConvertAudioDialog dialog = open(mPane, "convertAudioFiles", ConvertAudioDialog.class);
		// Options page: mono, 32 kbps.
		EventQueue.invokeAndWait(() -> {
			Container page = (Container) callUnchecked(dialog, "getCurrentPage");
			find(page, AudioNumChannelsComboBox.class).get(0).setSelectedValue(1);
			find(page, BitrateComboBox.class).get(0).setSelectedValue(32000);
		});
		finish(dialog);
		ConvertAudioInfo info = (ConvertAudioInfo) call(dialog, "getInfo");
		assertEquals(2, info.getResults().size());
		for (ConvertAudioResult result : info.getResults())
			assertTrue(result.getMessage(), result.isSuccess());
		// The converted files replace the attached ones (the originals are kept in the backup folder).
		for (int chapter = 1; chapter <= 2; chapter++) {
			File file = audioFile(chapter);
			assertEquals("1\n32000", probe(file, "stream=channels,bit_rate"));
			assertTrue(new File(info.getBackupFolder(), file.getName()).isFile());
		}
	}

	@Test
	public void audioIsEnhanced() throws Exception {
		attachAudio();
		selectAllRows();
		double before = duration(audioFile(1));
		EnhanceAudioDialog dialog = open(mPane, "enhanceAudioFiles", EnhanceAudioDialog.class);
		// Every option of the option pages is ticked: trim silence, mono, noise reduction (RNNoise
		// model absent: ffmpeg's afftdn), fades, peak amplitude, compression.
		while (dialog.isShowing()) {
			EventQueue.invokeAndWait(() -> {
				for (JCheckBox box : find((Container) callUnchecked(dialog, "getCurrentPage"), JCheckBox.class))
					if (box.isEnabled() && !box.isSelected())
						box.doClick();
			});
			next(dialog);
		}
		for (ConvertAudioResult result : ((ConvertAudioInfo) call(dialog, "getInfo")).getResults())
			assertTrue(result.getMessage(), result.isSuccess());
		assertEquals("1", probe(audioFile(1), "stream=channels"));
		// The second of silence before the tone is trimmed.
		assertTrue(duration(audioFile(1)) < before - 0.5);
	}

	@Test
	public void timingsAreMadeFromPhraseListsAndValidated() throws Exception {
		attachAudio();
		CommonReaderSettings settings = mCore.getCommonReaderSettings();
		// The aligner: the stand-in aeneas-cli in stubs/aeneas, as Settings > Aeneas folder.
		settings.setDefaultFolder("aeneas", new File("../stubs/aeneas").getCanonicalPath());
		AudioSynchronizationPanel[] panel = new AudioSynchronizationPanel[1];
		EventQueue.invokeAndWait(() -> {
			// The book's Audio Synchronization tab; a sync started there has its timing files
			// watched for by the audio table, as the book panel and main window join them.
			panel[0] = new AudioSynchronizationPanel(settings, new SyncListener() {
				@Override
				public void onSyncStarted(AppLibrary library, BookCollection bc, Book book, SyncTasks tasks) {
					mPane.watchForTimingFiles(library, bc, book, tasks);
				}

				@Override
				public void onMoveToAudioFilesPage() {
				}
			});
			panel[0].setLibrary(mLibrary);
			panel[0].setBook(mCollection, mBook);
		});
		// Phrase Lists: one help sheet a chapter.
		finish(open(panel[0], "launchPhraseListsWizard", PhraseListsDialog.class));
		File phrases = new File(System.getProperty("user.home"), "App Builder/Scripture Apps/Phrases/org.test.audio");
		assertTrue(new File(phrases, "01 JHN 01.docx").isFile());
		assertTrue(new File(phrases, "01 JHN 02.docx").isFile());

		// Synchronize Audio and Text: the phrase files for the aligner, its script run in the
		// command window, the timing files attached to the chapters' audio as they appear.
		finish(open(panel[0], "launchSyncAudioWizard", SyncAudioWizard.class, mLibrary, mCollection, mBook, null));
		waitFor("timing files", () -> mBook.getAudioForChapter(1).hasTimingFilename()
				&& mBook.getAudioForChapter(2).hasTimingFilename());
		List<String> labels = new ArrayList<>();
		double end = 0;
		for (String line : Files.readAllLines(timingFile(1).toPath())) {
			String[] cols = line.split("\t");
			labels.add(cols[2]);
			end = Double.parseDouble(cols[1]);
		}
		// Verse 1 has two phrases; the phrases fill the audio.
		assertEquals(Arrays.asList("1a", "1b", "2", "3"), labels);
		assertEquals(duration(audioFile(1)), end, 0.01);

		onEdt(panel[0], "validateTimingFiles");
		String report = new String(Files.readAllBytes(new File(FileManager.getTempAppBuilderDir(),
				"validate/org.test.audio-validate-timings.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(report, report.matches("(?s).*Files with warnings +0\\s.*Total files +2\\s.*"));
	}

	@Test
	public void verseClipIsExtracted() throws Exception {
		attachAudio();
		attachTimings();
		EventQueue.invokeAndWait(() -> ((JTable) mPane.getViewport().getView()).setRowSelectionInterval(0, 0));
		ExtractAudioDialog dialog = open(mPane, "extractAudioFiles", ExtractAudioDialog.class);
		EventQueue.invokeAndWait(() -> find((Container) callUnchecked(dialog, "getCurrentPage"), JTextField.class)
				.get(0).setText("2-3"));
		finish(dialog);
		waitForScript();
		File clip = new File(System.getProperty("user.home"), "App Builder/Scripture Apps/Audio/C01-JHN-001_2-3.mp3");
		assertEquals(3.0, duration(clip), 0.1);
	}

	@Test
	public void slideshowIsRenderedAsVideo() throws Exception {
		attachAudio();
		attachTimings();
		// A slideshow template (as StoryBuilder's templates are) in the slideshows folder: a title
		// slide, then John 1:1-3 narrated over two pictures.
		File story = new File(tmp.newFolder("slideshows"), "word");
		story.mkdirs();
		for (String image : new String[] { "title", "one", "two" })
			run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=blue:s=320x240", "-frames:v", "1",
					new File(story, image + ".jpg").getPath());
		Files.write(new File(story, "word.slideshow").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<slideshow>\n  <title lang=\"en\">The Word</title>\n"
				+ "  <slide>\n    <image>title.jpg</image>\n    <timing duration=\"2000\"/>\n  </slide>\n"
				+ "  <slide>\n    <image>one.jpg</image>\n    <narration start=\"JHN 1:1\"/>\n  </slide>\n"
				+ "  <slide>\n    <image>two.jpg</image>\n    <narration end=\"JHN 1:3\"/>\n  </slide>\n"
				+ "</slideshow>\n").getBytes(StandardCharsets.UTF_8));
		CommonReaderSettings settings = mCore.getCommonReaderSettings();
		settings.setDefaultFolder("slideshows", story.getParent());
		// Only .odg title images go through LibreOffice; the wizard asks for its folder all the same.
		settings.setDefaultFolder("libreoffice", tmp.newFolder("libreoffice").getPath());
		// Book > Slideshow: the wizard, then its script (clips cut with ffmpeg, the video made by
		// StoryBuilder, here the stand-in in stubs/storybuilder found on the PATH).
		SlideshowDialog dialog = open(() -> new SlideshowDialog(null, settings, mLibrary, mCollection,
				Arrays.asList(mBook)).setVisible(true), SlideshowDialog.class);
		// Projects page: Select All.
		EventQueue.invokeAndWait(() -> find((Container) callUnchecked(dialog, "getCurrentPage"),
				SlideshowProjectsTablePane.class).get(0).selectAll());
		finish(dialog);
		waitForScript();
		List<File> found = new ArrayList<>();
		Files.walk(tmp.getRoot().toPath()).filter(p -> p.toString().endsWith(".mp4")).forEach(p -> found.add(p.toFile()));
		assertEquals(found.toString(), 1, found.size());
		// Title (2 s) and narration (verses 1-3: 5 s).
		assertEquals(7.0, duration(found.get(0)), 0.2);
		assertEquals("video\naudio", probe(found.get(0), "stream=codec_type"));
	}

	@Test
	public void subtitlesAreExported() throws Exception {
		attachAudio();
		attachTimings();
		EventQueue.invokeAndWait(() -> ((JTable) mPane.getViewport().getView()).setRowSelectionInterval(0, 0));
		// Export Subtitles twice: SRT (the first format), then WebVTT.
		finish(open(mPane, "exportSubtitles", SubtitlesDialog.class));
		SubtitlesDialog dialog = open(mPane, "exportSubtitles", SubtitlesDialog.class);
		EventQueue.invokeAndWait(() -> {
			for (JRadioButton button : find((Container) callUnchecked(dialog, "getCurrentPage"), JRadioButton.class))
				if (button.getText().toLowerCase().contains("vtt"))
					button.doClick();
		});
		finish(dialog);
		List<File> files = new ArrayList<>();
		Files.walk(tmp.getRoot().toPath()).filter(p -> p.toString().matches(".*\\.(srt|vtt)$")).forEach(p -> files.add(p.toFile()));
		files.sort(null);
		assertEquals(files.toString(), 2, files.size());
		String srt = new String(Files.readAllBytes(files.get(0).toPath()), StandardCharsets.UTF_8);
		String vtt = new String(Files.readAllBytes(files.get(1).toPath()), StandardCharsets.UTF_8);
		// Beside the audio file, one cue a verse with the verse's text.
		assertTrue(srt, srt.contains("2\n00:00:02,000 --> 00:00:03,500\nHe was with God in the beginning.\n"));
		assertTrue(vtt, vtt.startsWith("WEBVTT\n")
				&& vtt.contains("\n00:00:03.500 --> 00:00:05.000\nThrough him all things were made.\n"));
	}

	/** Word timings in verse 2 (labels 2_1, 2_3 and 2_5): each cue holds the words from its own word on. */
	@Test
	public void wordTimingsSplitAVerseIntoCues() throws Exception {
		attachAudio();
		attachTimings("0.000\t2.000\t1\n2.000\t2.500\t2_1\n2.500\t3.000\t2_3\n3.000\t3.500\t2_5\n3.500\t5.000\t3\n");
		EventQueue.invokeAndWait(() -> ((JTable) mPane.getViewport().getView()).setRowSelectionInterval(0, 0));
		finish(open(mPane, "exportSubtitles", SubtitlesDialog.class));
		List<File> files = new ArrayList<>();
		Files.walk(tmp.getRoot().toPath()).filter(p -> p.toString().endsWith(".srt")).forEach(p -> files.add(p.toFile()));
		assertEquals(files.toString(), 1, files.size());
		String srt = new String(Files.readAllBytes(files.get(0).toPath()), StandardCharsets.UTF_8);
		assertTrue(srt, srt.contains("00:00:02,000 --> 00:00:02,500\nHe was\n")
				&& srt.contains("00:00:02,500 --> 00:00:03,000\nwith God\n")
				&& srt.contains("00:00:03,000 --> 00:00:03,500\nin the beginning.\n"));
	}

	@Test
	public void fineTuningPageIsWritten() throws Exception {
		attachAudio();
		attachTimings();
		EventQueue.invokeAndWait(() -> ((JTable) mPane.getViewport().getView()).setRowSelectionInterval(0, 0));
		// Fine Tune Timings (without the file manager): the page is written and opened.
		onEdt(mPane, "fineTuneTimingsWithoutFileManager");
		File folder = new File(System.getProperty("user.home"), "App Builder/Scripture Apps/HTML Output/fine-tuning/org.test.audio");
		String page = new String(Files.readAllBytes(new File(folder, "C01-01-JHN-001.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("{ label: \"2\", start: 2, end: 3.5, phrase: \"He was with God in the beginning.\" }"));
		assertTrue(page, page.contains("B04___01_John________ENGESVN1DA.mp3"));
		assertTrue(new File(folder, "css/stylesheet.css").isFile());
		// the scripts the page loads, from the program folder's html/js
		for (String js : new String[] { "FileSaver.js", "jquery-1.11.3.min.js", "popcorn-complete.min.js",
				"app-builder-menus.js", "app-builder-timings.js", "mousetrap.min.js" }) {
			assertTrue(js, new File(folder, "js/" + js).isFile());
		}
	}
}
