/*
 * Windowed front end of the reading builder. It builds settings, a core flagged as having a user
 * interface and this frame, then links the core back to the frame. The overridden factory methods
 * supply the reading-specific navigation, notification and drawer panels, plus the shared
 * collection panels. The remaining overrides add the window icons, the help documents and the
 * community link.
 */
package org.renvaren.app.builder.reading;

import java.awt.EventQueue;
import java.awt.Image;
import java.util.ArrayList;

import javax.swing.JMenu;

import org.renvaren.app.builder.common.panel.BaseNavigationDrawerPanel;
import org.renvaren.app.builder.common.reader.CommonReaderAppBuilderFrame;
import org.renvaren.app.builder.common.reader.panel.BaseBookNavigationPanel;
import org.renvaren.app.builder.common.reader.panel.BookCollectionPanel;
import org.renvaren.app.builder.common.reader.panel.BookCollectionsPanel;
import org.renvaren.app.builder.common.reader.panel.CommonReaderNotificationsPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.reading.panel.RabBookNavigationPanel;
import org.renvaren.app.builder.reading.panel.RabNavigationDrawerPanel;
import org.renvaren.app.builder.reading.panel.RabNotificationsPanel;
import org.renvaren.app.builder.reading.settings.RabSettings;

public class ReadingAppBuilderFrame extends CommonReaderAppBuilderFrame {
	/**
	 * Create the frame.
	 */
	public ReadingAppBuilderFrame(ReadingAppBuilderCore core) {
		super(core);
	}
	
	/**
	 * Launch the application.
	 */
	static void launchProgramWindow() {
		// Swing components are created and shown on the event dispatch thread rather than on the
		// thread that ran main.
		EventQueue.invokeLater(() -> {
           try {
              ReadingAppBuilderFrame appBuilder = createAppBuilder();
              // The interface is built before the frame is shown, and the tree is focused only
              // after the frame is visible.
              appBuilder.initialiseUserInterface();
              appBuilder.setVisible(true);
              appBuilder.focusTree();
           } catch (Exception e) {
              // Any failure while building the window is only printed, so the window may never
              // appear.
              e.printStackTrace();
           }
		});
	}
	
	private static ReadingAppBuilderFrame createAppBuilder() {
		RabSettings settings = new RabSettings();
		// Passing true here sets the core up for a window, unlike the command-line path, which
		// passes false.
		ReadingAppBuilderCore core = new ReadingAppBuilderCore(settings, true);
		ReadingAppBuilderFrame frame = new ReadingAppBuilderFrame(core);
		// The callback can only be set after the frame exists, because the frame takes the core in
		// its constructor.
		core.setCallBack(frame);
		return frame;
	}

	/**
	 * Only the book navigation, notifications and drawer panels have reading-specific classes;
	 * both collection panels use the shared types.
	 */
	@Override
	protected BaseBookNavigationPanel createBookNavigationPanel(CommonReaderSettings settings) {
		return new RabBookNavigationPanel(settings);
	}

	@Override
	protected BookCollectionPanel createBookCollectionPanel(CommonReaderSettings settings) {
		return new BookCollectionPanel(settings);
	}

	@Override
	protected BookCollectionsPanel createBookCollectionsPanel(CommonReaderSettings settings) {
		return new BookCollectionsPanel(settings);
	}

	@Override
	protected CommonReaderNotificationsPanel createNotificationsPanel(CommonReaderSettings settings) {
		return new RabNotificationsPanel(settings);
	}

	@Override
	protected BaseNavigationDrawerPanel createNavigationDrawerPanel(Settings settings) {
		return new RabNavigationDrawerPanel(settings);
	}
	
	@Override
	protected void addIcons() {
		// The same icon is given in five sizes from 16 to 128 pixels, so the platform can choose
		// the best fit for each place it shows one.
		ArrayList<Image> imageList = new ArrayList<Image>();
        imageList.add(getImageFromResources("RAB_16.png"));
        imageList.add(getImageFromResources("RAB_32.png"));
        imageList.add(getImageFromResources("RAB_48.png"));
        imageList.add(getImageFromResources("RAB_64.png"));
        imageList.add(getImageFromResources("RAB_128.png"));
        setIconImages(imageList);
	}

	
	@Override
	protected void addHelpMenuItems(JMenu mniHelp) {
		// The help documents are listed in a fixed numbered order, with each title paired with the
		// resource file it opens.
		addDocumentToHelpMenu(mniHelp, "1. Installation Instructions", "Reading-App-Builder-01-Installation-Instructions.pdf");
		addDocumentToHelpMenu(mniHelp, "2. Building Apps", "Reading-App-Builder-02-Building-Apps.pdf");
		addDocumentToHelpMenu(mniHelp, "3. Installing and Building Apps on Mac", "Reading-App-Builder-03-Installing-and-Building-on-Mac.pdf");
		addDocumentToHelpMenu(mniHelp, "4. App Publishing Checklist", "Reading-App-Builder-04-App-Publishing-Checklist.pdf");
		addDocumentToHelpMenu(mniHelp, "5. Distributing Apps", "Reading-App-Builder-05-Distributing-Apps.pdf");
		addDocumentToHelpMenu(mniHelp, "6. Using Audacity for Audio-Text Synchronization", "Reading-App-Builder-06-Using-Audacity-for-Audio-Text-Synchronization.pdf");
		addDocumentToHelpMenu(mniHelp, "7. Using aeneas for Audio-Text Synchronization", "Reading-App-Builder-07-Using-aeneas-for-Audio-Text-Synchronization.pdf");
		addDocumentToHelpMenu(mniHelp, "8. Running Workshops", "Reading-App-Builder-08-Running-Workshops.pdf");
		// Only a French interface gets the French quiz guide; every other language, such as
		// English, gets the English one.
		if (getSettings().getInterfaceLanguage().equals("fr"))
			addDocumentToHelpMenu(mniHelp, "9. Créer des applications avec des quiz", "Reading-App-Builder-09-Creating-Quizzes-FR.pdf");
		else
			addDocumentToHelpMenu(mniHelp, "9. Creating Apps with Quizzes", "Reading-App-Builder-09-Creating-Quizzes.pdf");
	}

	@Override
	protected String getCommunitySiteUrl() {
		return "https://community.software.renvaren.org/c/rab";
	}
}
