/*
 * Drives the Add Books wizard through its YouVersion Platform branch against a local StandInServer
 * that reads TSV and HTML files written under a temporary folder. setUp points user.home and
 * youversion.api.url at the temporary data. tearDown disposes every window, stops the server and
 * restores both properties. The test creates and loads a project, opens the wizard and clicks
 * through the language, Bible, app key and download pages. The helpers imported from
 * ReaderAudioJobsTest find components, advance pages, wait on conditions and read page state on
 * the event thread, and closeMessage reads and dismisses each message box the wizard raises.
 */
package org.renvaren.app.builder.common.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.renvaren.app.builder.common.reader.ReaderAudioJobsTest.find;
import static org.renvaren.app.builder.common.reader.ReaderAudioJobsTest.next;
import static org.renvaren.app.builder.common.reader.ReaderAudioJobsTest.onEdt;
import static org.renvaren.app.builder.common.reader.ReaderAudioJobsTest.open;
import static org.renvaren.app.builder.common.reader.ReaderAudioJobsTest.waitFor;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksWizard;
import org.renvaren.app.builder.scripture.ScriptureAppBuilder;
import org.renvaren.app.builder.scripture.ScriptureAppBuilderCore;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.scripture.library.AppLibrary;

import com.sun.net.httpserver.HttpServer;

import standin.server.StandInServer;

/**
 * Add Books > YouVersion Platform, against the YouVersion Platform stand-in
 * (youversion.api.url): the language page lists the stand-in's languages, the Bible page the
 * chosen language's Bible; the app key page refuses a key the platform does not know with the
 * code's message and takes a known one, and the download page connects the app.
 */
public class YouVersionPlatformStandInTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;
	private HttpServer mServer;

	@Before
	public void setUp() throws Exception {
		// The real home is saved so tearDown can restore it; meanwhile the new project and the
		// program's settings land under the temporary home.
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		File youVersion = new File(tmp.newFolder("standin"), "youversion");
		// Two language rows, in the column order the header line gives; the test later waits for
		// exactly these two rows in the languages table.
		write(new File(youVersion, "languages.tsv"), "# id\tEnglish name\town name\tcountries\tdirection\tspeakers\n"
				+ "en\tEnglish\tEnglish\tUS,GB\tltr\t380000000\nfr\tFrench\tFrançais\tFR,CA\tltr\t80000000\n");
		// One Bible per language, so choosing English (row 0) leaves only Bible 111 on the Bible
		// page, which the test expects to hold exactly one item.
		write(new File(youVersion, "bibles.tsv"), "111\ten\tWEBT\tWorld English Bible (test)\t\tPublic domain.\torg1\n"
				+ "222\tfr\tLSGT\tLouis Segond (test)\t\tDomaine public.\torg1\n");
		write(new File(youVersion, "organizations.tsv"), "org1\tTest Bible Society\n");
		// The only key the server knows; "wrong-key" is absent from this file, so the app key page
		// must refuse it.
		write(new File(youVersion, "keys.txt"), "good-key\n");
		write(new File(youVersion, "bibles/111/books.tsv"), "MRK\tMark\tThe Gospel according to Mark\tMk\tnt\n"
				+ "JHN\tJohn\tThe Gospel according to John\tJn\tnt\n");
		// One HTML passage for each of the first two chapters of Mark and John in Bible 111, each
		// holding a single verse marked with a verse span and label.
		for (String passage : new String[] { "MRK.1", "MRK.2", "JHN.1", "JHN.2" }) {
			write(new File(youVersion, "bibles/111/" + passage + ".html"), "<div><div class=\"p\"><span class=\"yv-v\" v=\"1\">"
					+ "</span><span class=\"yv-vlbl\">1</span>Verse one of " + passage + ".</div></div>");
		}
		// Port 0 lets the system choose a free port, and the URL is then built from the port the
		// server actually bound; the server is given the standin folder, and the URL's path starts
		// with the youversion folder's name.
		mServer = StandInServer.start(0, youVersion.getParentFile(), false);
		System.setProperty("youversion.api.url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/youversion/v1/");
	}

	@After
	public void tearDown() throws Exception {
		// Windows are disposed on the event thread and invokeAndWait blocks until that is done, so
		// no wizard or message box outlives the test.
		EventQueue.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
		mServer.stop(0);
		System.clearProperty("youversion.api.url");
		System.setProperty("user.home", mUserHome);
	}

	@Test
	public void platformPagesListLanguagesAndBibleAndCheckTheAppKey() throws Exception {
		// -new creates the project "YV App" under the temporary home, and loadApp then reads its
		// appDef from the path the builder writes it to.
		ScriptureAppBuilder.main(new String[] { "-new", "-n", "YV App", "-p", "org.test.yv" });
		ScriptureAppBuilderCore core = new ScriptureAppBuilderCore(new SabSettings(), false);
		AppLibrary library = (AppLibrary) core.loadApp(new File(System.getProperty("user.home"),
				"App Builder/Scripture Apps/App Projects/YV App/YV App.appDef").getPath());
		// The wizard targets the project's first book collection; open shows it and hands back the
		// AddBooksWizard instance once it exists.
		AddBooksWizard wizard = open(() -> new AddBooksWizard(null, library, library.getBookCollections().get(0),
				core.getCommonReaderSettings()).setVisible(true), AddBooksWizard.class);
		// The radio button is found by its label and clicked on the event thread, as every Swing
		// call in this test is made.
		EventQueue.invokeAndWait(() -> find(wizard, JRadioButton.class).stream()
				.filter(b -> b.getText().equals("YouVersion Platform")).findFirst().get().doClick());
		next(wizard);

		// The languages table fills asynchronously, so the test waits for both rows before reading
		// column 1, the English names.
		JTable languages = find(page(wizard), JTable.class).get(0);
		waitFor("languages", () -> languages.getRowCount() == 2);
		// A one-element array lets the lambda run on the event thread hand its result back to the
		// test thread.
		String[] names = new String[1];
		EventQueue.invokeAndWait(() -> names[0] = languages.getValueAt(0, 1) + ", " + languages.getValueAt(1, 1));
		assertEquals("English, French", names[0]);
		EventQueue.invokeAndWait(() -> languages.setRowSelectionInterval(0, 0));
		next(wizard);
		// Page changes are checked by the name of the wizard's current page, polled until the
		// Bible page appears.
		waitFor("Bible page", () -> onEdtName(wizard).equals("Books-YouVersion-Bible"));
		JComboBox<?> bibles = find(page(wizard), JComboBox.class).get(0);
		waitFor("Bibles", () -> bibles.getItemCount() == 1);
		// Each combo item shows the Bible's title followed by its abbreviation in brackets.
		assertEquals("World English Bible (test) [WEBT]", bibles.getItemAt(0));
		next(wizard);

		JTextField appKey = find(page(wizard), JTextField.class).get(0);
		// A key the server rejects: next must raise the key error and leave the wizard on the app
		// key page.
		EventQueue.invokeAndWait(() -> appKey.setText("wrong-key"));
		next(wizard);
		String message = closeMessage();
		assertTrue(message, message.contains("The app key is not valid."));
		assertEquals("Books-YouVersion-App-Key", onEdtName(wizard));
		EventQueue.invokeAndWait(() -> appKey.setText("good-key"));
		next(wizard);
		waitFor("download page", () -> onEdtName(wizard).equals("Books-YouVersion-Progress"));
		// The accepted key is stored in the library's YouVersion config by the time the download
		// page shows.
		assertEquals("good-key", library.getYouVersionConfig().getAppKey());
		// The download connects the app first (YouVersionPlatformManager.requestBooks with the
		// package): the program's admin key and secret, kept encrypted, are blank in this build, so
		// the manager stops before the token request with its own error.
		message = closeMessage();
		assertTrue(message, message.contains("Auth Token Error: Missing admin app key or client secret."));
	}

	/**
	 * Asks onEdt for the wizard's current page by method name and casts it to a Container so its
	 * components can be searched.
	 */
	private static Container page(Window wizard) throws Exception {
		return (Container) onEdt(wizard, "getCurrentPage");
	}

	/**
	 * Checked exceptions are wrapped in RuntimeException so this can be called inside lambdas and
	 * assertions with no throws clause.
	 */
	private static String onEdtName(Window wizard) {
		try {
			return String.valueOf(onEdt(wizard, "getCurrentPageName"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The text of the message box the wizard shows, closed as its OK button does. */
	private static String closeMessage() throws Exception {
		JDialog[] box = new JDialog[1];
		// Polls every window for a showing JDialog that contains a JOptionPane; when several
		// match, the last one in getWindows order is taken.
		waitFor("message", () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && !find((JDialog) w, JOptionPane.class).isEmpty())
					box[0] = (JDialog) w;
			return box[0] != null;
		});
		String[] text = new String[1];
		EventQueue.invokeAndWait(() -> {
			Object message = find(box[0], JOptionPane.class).get(0).getMessage();
			// A message shown in a JEditorPane yields its text, markup included, which still
			// allows the contains checks; any other message is turned into a string.
			text[0] = message instanceof JEditorPane ? ((JEditorPane) message).getText() : String.valueOf(message);
			box[0].dispose();
		});
		return text[0];
	}

	private static void write(File file, String text) throws Exception {
		// Parent folders such as bibles/111 are created first; UTF-8 keeps the accented language
		// name intact.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
