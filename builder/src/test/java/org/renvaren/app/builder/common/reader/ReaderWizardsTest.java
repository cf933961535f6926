/*
 * Drives two reader-builder wizards page by page against a project that setUp creates with -new
 * inside a temporary home folder. Each step reads the wizard's current page by passing
 * "getCurrentPage" to the shared onEdt helper, then finds controls on it by type, so every action
 * works on whatever page is showing at that moment. Swing actions run through
 * EventQueue.invokeAndWait, so each one finishes before the next check. tearDown disposes every
 * window and puts back the real home folder.
 */
package org.renvaren.app.builder.common.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.renvaren.app.builder.common.reader.ReaderAudioJobsTest.find;
import static org.renvaren.app.builder.common.reader.ReaderAudioJobsTest.next;
import static org.renvaren.app.builder.common.reader.ReaderAudioJobsTest.onEdt;
import static org.renvaren.app.builder.common.reader.ReaderAudioJobsTest.open;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.renvaren.app.builder.common.reader.dialog.books.AddBooksWizard;
import org.renvaren.app.builder.common.reader.dialog.books.audio.AddAudioBooksSelectBibleBooksPage;
import org.renvaren.app.builder.common.reader.dialog.booktab.addtype.AddTabTypeWizard;
import org.renvaren.app.builder.common.reader.dialog.booktab.addtype.TabTypeImagePage;
import org.renvaren.app.builder.common.reader.table.BibleBooksTablePane;
import org.renvaren.app.builder.scripture.ScriptureAppBuilder;
import org.renvaren.app.builder.scripture.ScriptureAppBuilderCore;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;

/**
 * Wizards of the reader builder's book and navigation jobs, clicked through as a user does: add
 * audio-only Bible books, going back a page and on again; add a tab type that shows an image and
 * text.
 */
public class ReaderWizardsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;
	private ScriptureAppBuilderCore mCore;
	private AppLibrary mLibrary;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		// The project that main makes and the appDef path loaded below both resolve under this
		// temporary home, so the project lands in the test's own folder.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		ScriptureAppBuilder.main(new String[] { "-new", "-n", "Wizard App", "-p", "org.test.wizard" });
		mCore = new ScriptureAppBuilderCore(new SabSettings(), false);
		mLibrary = (AppLibrary) mCore.loadApp(new File(System.getProperty("user.home"),
				"App Builder/Scripture Apps/App Projects/Wizard App/Wizard App.appDef").getPath());
	}

	@After
	public void tearDown() throws Exception {
		// Windows are disposed on the event thread, and the test waits for that before the home
		// folder is restored.
		EventQueue.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
		System.setProperty("user.home", mUserHome);
	}

	@Test
	public void audioOnlyBibleBooksAreAddedOnceAfterGoingBack() throws Exception {
		AddBooksWizard wizard = open(() -> new AddBooksWizard(null, mLibrary, mLibrary.getBookCollections().get(0),
				mCore.getCommonReaderSettings()).setVisible(true), AddBooksWizard.class);
		click(wizard, "Audio-only books");
		next(wizard);
		// Audio files of the user's own, not from Bible Brain.
		next(wizard);
		click(wizard, "Selected books");
		next(wizard);
		assertTrue(page(wizard) instanceof AddAudioBooksSelectBibleBooksPage);
		BibleBooksTablePane books = find(page(wizard), BibleBooksTablePane.class).get(0);
		EventQueue.invokeAndWait(() -> books.setNewTestamentBooksSelected(true));
		next(wizard);
		// Going back from the page after book selection and pressing next again must not add the
		// selected books a second time.
		onEdt(wizard, "onBackClick");
		next(wizard);

		int audioBooks = 0;
		for (Book book : mLibrary.getBookCollections().get(0).getBooks())
			audioBooks += book.isAudioOnly() ? 1 : 0;
		// Selecting the New Testament gives 27 books, so a second add after going back would make
		// the count 54.
		assertEquals(27, audioBooks);
	}

	@Test
	public void tabTypeWithImageAndTextGoesOnToItsImages() throws Exception {
		AddTabTypeWizard wizard = open(() -> new AddTabTypeWizard(null, mLibrary, mCore.getCommonReaderSettings())
				.setVisible(true), AddTabTypeWizard.class);
		JTextField name = find(page(wizard), JTextField.class).get(0);
		EventQueue.invokeAndWait(() -> name.setText("Pictures"));
		next(wizard);
		click(wizard, "Image and text");
		next(wizard);

		// Choosing Image and text must lead on to the image page rather than end the wizard, so
		// the wizard is still showing.
		assertTrue(wizard.isShowing());
		assertTrue(page(wizard) instanceof TabTypeImagePage);
	}

	/**
	 * Wraps any checked failure from onEdt in a RuntimeException, so callers need not handle it.
	 */
	private static Container page(Window wizard) {
		try {
			return (Container) onEdt(wizard, "getCurrentPage");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Clicks the first radio button on the current page whose text equals option exactly; if none
	 * matches, get() throws inside invokeAndWait and the test fails.
	 */
	private static void click(Window wizard, String option) throws Exception {
		Container page = page(wizard);
		EventQueue.invokeAndWait(() -> find(page, JRadioButton.class).stream()
				.filter(b -> b.getText().equals(option)).findFirst().get().doClick());
	}
}
