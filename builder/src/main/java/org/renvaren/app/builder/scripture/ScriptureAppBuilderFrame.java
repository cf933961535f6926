/*
 * Swing main window of the scripture app builder, built on the common reader frame.
 * launchProgramWindow creates it on the event dispatch thread from fresh SabSettings and a core
 * that is told it has a user interface, and registers the frame as the core's callback. The
 * overrides supply scripture-specific panels, icons and a new-app dialog. They also build the help
 * menu, using French documents where they exist when the interface language is French, and answer
 * a failed IP check with a license key dialog.
 */
package org.renvaren.app.builder.scripture;

import java.awt.EventQueue;
import java.awt.Image;
import java.util.ArrayList;

import javax.swing.JMenu;

import org.renvaren.app.builder.common.IPCheckerInfo;
import org.renvaren.app.builder.common.panel.BaseFormattingPanel;
import org.renvaren.app.builder.common.panel.BaseNavigationDrawerPanel;
import org.renvaren.app.builder.common.reader.CommonReaderAppBuilderFrame;
import org.renvaren.app.builder.common.reader.dialog.newapp.NewAppDialog;
import org.renvaren.app.builder.common.reader.panel.BaseBookNavigationPanel;
import org.renvaren.app.builder.common.reader.panel.BookCollectionPanel;
import org.renvaren.app.builder.common.reader.panel.BookCollectionsPanel;
import org.renvaren.app.builder.common.reader.panel.CommonReaderNotificationsPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.scripture.dialog.bookcollection.BookCollectionLicenseKeyDialog;
import org.renvaren.app.builder.scripture.dialog.newapp.SabNewAppDialog;
import org.renvaren.app.builder.scripture.panel.SabBookCollectionPanel;
import org.renvaren.app.builder.scripture.panel.SabBookCollectionsPanel;
import org.renvaren.app.builder.scripture.panel.SabBookNavigationPanel;
import org.renvaren.app.builder.scripture.panel.SabFormattingPanel;
import org.renvaren.app.builder.scripture.panel.SabNavigationDrawerPanel;
import org.renvaren.app.builder.scripture.panel.SabNotificationsPanel;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * This is the main user interface for the Scripture App Builder.
 * Once initialised, the full UI will be displayed.
 */
public class ScriptureAppBuilderFrame extends CommonReaderAppBuilderFrame
{
	/**
	 * Constructor
	 */
	private ScriptureAppBuilderFrame(ScriptureAppBuilderCore core)
	{
		// The constructor is private, so a frame can only come from createAppBuilder, which also
		// wires the core back to the frame.
		super(core);
	}

	/**
	 * Main function. This kicks of the Scripture App Builder application.
	 */
	static void launchProgramWindow()
	{
		// The window is built and shown on the event dispatch thread, as Swing requires. Any
		// exception during setup is only printed.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					// Steps run in this order: the interface is built, then the frame is shown,
					// then the tree receives focus.
					ScriptureAppBuilderFrame appBuilder = createAppBuilder();
					appBuilder.initialiseUserInterface();
					appBuilder.setVisible(true);
					appBuilder.focusTree();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Creates an instance of the Scripture App Builder and initializes it.
	 */
	private static ScriptureAppBuilderFrame createAppBuilder()
	{
		SabSettings settings = new SabSettings();
		// The core is created with hasUserInterface set to true and shares the same SabSettings
		// object.
		ScriptureAppBuilderCore core = new ScriptureAppBuilderCore(settings, true);
		ScriptureAppBuilderFrame frame = new ScriptureAppBuilderFrame(core);
		// The callback can only be set after the frame exists, and the frame's constructor needs
		// the core.
		core.setCallBack(frame);
		return frame;
	}

	/**
	 * Each create method hands the parent a scripture-specific panel built on the settings it is
	 * given.
	 */
	@Override
	protected BaseBookNavigationPanel createBookNavigationPanel(
			CommonReaderSettings settings)
	{
		return new SabBookNavigationPanel(settings);
	}

	@Override
	protected BookCollectionPanel createBookCollectionPanel(
			CommonReaderSettings settings)
	{
		return new SabBookCollectionPanel(settings);
	}

	@Override
	protected BookCollectionsPanel createBookCollectionsPanel(
			CommonReaderSettings settings)
	{
		return new SabBookCollectionsPanel(settings);
	}

	@Override
	protected CommonReaderNotificationsPanel createNotificationsPanel(
			CommonReaderSettings settings)
	{
		return new SabNotificationsPanel(settings);
	}

	@Override
	protected BaseFormattingPanel createFormattingPanel(Settings settings)
	{
		return new SabFormattingPanel(settings);
	}

	@Override
	protected BaseNavigationDrawerPanel createNavigationDrawerPanel(Settings settings)
	{
		return new SabNavigationDrawerPanel(settings);
	}

	@Override
	protected void addIcons()
	{
		// Several icon sizes let the platform pick the best match for each place where the
		// window's icon is drawn.
		ArrayList<Image> imageList = new ArrayList<Image>();
		imageList.add(getImageFromResources("SAB_16.png"));
		imageList.add(getImageFromResources("SAB_32.png"));
		imageList.add(getImageFromResources("SAB_48.png"));
		imageList.add(getImageFromResources("SAB_64.png"));
		imageList.add(getImageFromResources("SAB_128.png"));
		setIconImages(imageList);
	}

	@Override
	protected void addHelpMenuItems(JMenu mniHelp)
	{
		String lang = getSettings().getInterfaceLanguage();
		// Only the exact code "fr" selects French. Any other value, including null, gives English.
		boolean isFrench = "fr".equals(lang);
		if (isFrench)
		{
			addDocumentToHelpMenu(mniHelp, "1. Instructions d'installation", "Scripture-App-Builder-01-Installation-Instructions-FR.pdf");
			addDocumentToHelpMenu(mniHelp, "2. Création d'applications", "Scripture-App-Builder-02-Building-Apps-FR.pdf");
		}
		else
		{
			addDocumentToHelpMenu(mniHelp, "1. Installation Instructions", "Scripture-App-Builder-01-Installation-Instructions.pdf");
			addDocumentToHelpMenu(mniHelp, "2. Building Apps", "Scripture-App-Builder-02-Building-Apps.pdf");
		}
		// Items 3, 5, 6, 8, 9, 10 and 12 have only English documents, so they are added in both
		// languages and the numbering stays in sequence.
		addDocumentToHelpMenu(mniHelp, "3. Installing and Building Apps on a Mac", "Scripture-App-Builder-03-Installing-and-Building-on-Mac.pdf");
		if (isFrench)
			addDocumentToHelpMenu(mniHelp, "4. Check-list pour la publication d'une application", "Scripture-App-Builder-04-App-Publishing-Checklist-FR.pdf");
		else
			addDocumentToHelpMenu(mniHelp, "4. App Publishing Checklist", "Scripture-App-Builder-04-App-Publishing-Checklist.pdf");
		addDocumentToHelpMenu(mniHelp, "5. Distributing Apps", "Scripture-App-Builder-05-Distributing-Apps.pdf");
		addDocumentToHelpMenu(mniHelp, "6. Using Audacity for Audio-Text Synchronization", "Scripture-App-Builder-06-Using-Audacity-for-Audio-Text-Synchronization.pdf");
		if (isFrench)
			addDocumentToHelpMenu(mniHelp, "7. Utilisation d'aeneas pour la synchronisation audio-texte", "Scripture-App-Builder-07-Using-aeneas-for-Audio-Text-Synchronization-FR.pdf");
		else
			addDocumentToHelpMenu(mniHelp, "7. Using aeneas for Audio-Text Synchronization", "Scripture-App-Builder-07-Using-aeneas-for-Audio-Text-Synchronization.pdf");
		addDocumentToHelpMenu(mniHelp, "8. Using HearThis for Audio Recording", "Scripture-App-Builder-08-Using-HearThis-for-Audio-Recording.pdf");
		addDocumentToHelpMenu(mniHelp, "9. Running Workshops", "Scripture-App-Builder-09-Running-Workshops.pdf");
		addDocumentToHelpMenu(mniHelp, "10. App Store Optimization (ASO)", "Scripture-App-Builder-10-App-Store-Optimization.pdf");
		if (isFrench)
			addDocumentToHelpMenu(mniHelp, "11. Créer des applications avec des quiz", "Scripture-App-Builder-11-Creating-Quizzes-FR.pdf");
		else
			addDocumentToHelpMenu(mniHelp, "11. Creating Apps with Quizzes", "Scripture-App-Builder-11-Creating-Quizzes.pdf");
		addDocumentToHelpMenu(mniHelp, "12. Creating Slideshow Videos", "Scripture-App-Builder-12-Creating-Slideshow-Videos.pdf");
	}

	@Override
	protected NewAppDialog createNewAppDialog(String projectGroup)
	{
		// The dialog gets this frame as its parent, along with the current apps, the settings and
		// the project group for the new app.
		return new SabNewAppDialog(this, getApps(), getSettings(), projectGroup);
	}

	@Override
	protected String getCommunitySiteUrl()
	{
		return "https://community.scripture.software.renvaren.org/c/sab";
	}

	@Override
	public boolean onIPCheckFailure(AppDefinition app, IPCheckerInfo info)
	{
		// Returns true only when the license key dialog reports success. The result is read once
		// setVisible returns, which for a modal dialog is after the user closes it.
		boolean success = false;
		BookCollectionLicenseKeyDialog dlg = new BookCollectionLicenseKeyDialog(
				getRootWindow(), getSettings(), (AppLibrary)app, info);
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			success = true;
		}
		return success;
	}
}
