/*
 * Runs each builder's main method inside the test JVM, once for each program listed in programs().
 * user.home points at a fresh temporary folder, so nothing under the real home folder is touched.
 * One test polls the AWT frames until an AppBuilderFrame shows, then inspects its menu bar,
 * toolbar and tree on the event thread. The other test captures System.out while main handles -?.
 * tearDown disposes every window and restores System.out, System.err and user.home, so each
 * parameter's run starts from the same state.
 */
package org.renvaren.app.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.renvaren.app.builder.common.AppBuilderFrame;
import org.renvaren.app.builder.dictionary.DictionaryAppBuilder;
import org.renvaren.app.builder.keyboard.KeyboardAppBuilder;
import org.renvaren.app.builder.reading.ReadingAppBuilder;
import org.renvaren.app.builder.scripture.ScriptureAppBuilder;

/**
 * The four desktop builders started through their main classes: with no argument the main window
 * opens (menus, toolbar, app tree), with -? the command-line help is printed.
 */
@RunWith(Parameterized.class)
public class AppBuilderStartTest {
	/**
	 * The name {0} labels each run with the program abbreviation. helpIsPrinted also expects that
	 * abbreviation in the help text.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> programs() {
		return Arrays.asList(new Object[][] {
				{ "rab", (Consumer<String[]>) ReadingAppBuilder::main },
				{ "sab", (Consumer<String[]>) ScriptureAppBuilder::main },
				{ "dab", (Consumer<String[]>) DictionaryAppBuilder::main },
				{ "kab", (Consumer<String[]>) KeyboardAppBuilder::main } });
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String mProgram;
	private final Consumer<String[]> mMain;
	private String mUserHome;
	/**
	 * Holds the streams in place when the test object is made, so both the tests and tearDown can
	 * put them back.
	 */
	private final PrintStream mOut = System.out;
	private final PrintStream mErr = System.err;

	public AppBuilderStartTest(String program, Consumer<String[]> main) {
		mProgram = program;
		mMain = main;
	}

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		// Set before main runs, so anything the program writes under the home folder lands in the
		// temporary folder.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
	}

	@After
	public void tearDown() throws Exception {
		// Waiting for the disposal on the event thread lets window cleanup finish before the
		// streams and properties are restored.
		EventQueue.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
		// The window sends the output to log files in its settings folder; it is put back.
		System.setOut(mOut);
		System.setErr(mErr);
		System.setProperty("user.home", mUserHome);
	}

	/**
	 * Depth-first search of the component tree. It returns the first component of the given type
	 * in child order, or null when there is none.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component))
				return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void windowOpensWithMenusToolbarAndAppTree() throws Exception {
		mMain.accept(new String[0]);
		// main builds and shows the frame in a task on the event thread; wait until it shows.
		final JFrame[] frame = new JFrame[1];
		// Polls every 100 ms for at most 600 tries, about a minute. The frames are read on the
		// event thread, where main's task creates them.
		for (int i = 0; i < 600 && frame[0] == null; i++) {
			Thread.sleep(100);
			EventQueue.invokeAndWait(() -> {
				for (Frame f : Frame.getFrames())
					if (f instanceof AppBuilderFrame && f.isShowing())
						frame[0] = (JFrame) f;
			});
		}
		assertNotNull("no main window", frame[0]);
		final List<String> menus = new ArrayList<>();
		// One-slot and two-slot arrays let the event-thread lambdas hand results back, since
		// lambdas can only capture effectively final variables.
		final Object[] found = new Object[2];
		EventQueue.invokeAndWait(() -> {
			JMenuBar menuBar = frame[0].getJMenuBar();
			for (int i = 0; i < menuBar.getMenuCount(); i++)
				menus.add(menuBar.getMenu(i).getText());
			found[0] = find(frame[0].getContentPane(), JToolBar.class);
			found[1] = find(frame[0].getContentPane(), JTree.class);
		});
		// Other menus may also exist; only these four are required.
		assertTrue(menus.toString(), menus.containsAll(Arrays.asList("File", "Build", "Tools", "Help")));
		assertNotNull("no toolbar", found[0]);
		assertNotNull("no app tree", found[1]);
		assertEquals("Apps", ((JTree) found[1]).getModel().getRoot().toString());
	}

	@Test
	public void helpIsPrinted() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		mMain.accept(new String[] { "-?" });
		// Restored before the assertions, so only main's output is captured.
		System.setOut(mOut);
		String help = out.toString();
		assertTrue(help, help.contains(" " + mProgram + " <params>"));
		assertTrue(help, help.contains("-build              Build app project"));
	}
}
