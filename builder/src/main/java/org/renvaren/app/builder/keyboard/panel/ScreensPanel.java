/*
 * Provides the settings panel where the keyboard app's home screen and setup screen texts are
 * edited for each interface language, along with the home screen image. The language combo box
 * chooses which translation the text fields show and edit. Every edit runs save(), which writes
 * every field back into the translation mappings under that language's code. Choosing a language
 * or calling update() loads the fields again, with listeners paused so that loading does not write
 * anything back. When the viewer is enabled, a phone preview beside the tabs renders the home or
 * setup screen and is refreshed after edits, image changes and tab switches.
 */
package org.renvaren.app.builder.keyboard.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.components.WritingSystemComboBox;
import org.renvaren.app.builder.common.panel.PhonePreviewPanel;
import org.renvaren.app.builder.common.panel.PreviewBesideSettings;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.builder.keyboard.writer.KeyboardScreensPreview;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystems;

public class ScreensPanel extends BaseKabPanel implements ViewerPanel.ViewerPanelListener
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Reused across update() calls; rebuildSetupScreen empties and refills this same panel, so the
	 * tab pane keeps the same component.
	 */
	private JPanel mSetupScreen;
	/**
	 * Stays null unless isSetupForIOSShown() was true at construction, and every use of it is
	 * behind that same check.
	 */
	private JPanel mIOSSetupScreen;
	private DocumentListener mDocumentListener;
	/**
	 * Its selection gives the language code used by every save and load of the text fields.
	 */
	private WritingSystemComboBox cbxLanguages;
	private JTextField txtHomeTitle;
	private JTextArea txtHomeAboveButton;
	private JTextArea txtHomeBelowButton;
	private ImagePanel mImagePicture;
	private JTextField txtSetupChoose;
	private JTextField txtSetupEnable;
	private JTextField txtSetupChange;
	private JTextField txtSetupIntroduction;
	private JTextArea txtSetupEnableNote;
	private JTextArea txtSetupConclusion;
	private JTextField txtIOSSetupIntroduction;
	private JTextField txtIOSSetupChoose;
	private JTextField txtIOSSetupEnable;
	private JTextField txtIOSSetupEnableStep1;
	private JTextField txtIOSSetupEnableStep2;
	private JTextField txtIOSSetupEnableStep3;
	private JTextArea txtIOSSetupEnableNote;
	private JTextField txtIOSSetupUse;
	private JTextArea txtIOSSetupConclusion;
	/**
	 * While true, save() does nothing; it is set during updateTextForSelectedLanguage so that
	 * setText calls, which fire document events, do not write half-loaded field contents back to
	 * the translations.
	 */
	private boolean mPauseListeners = false;
	private JTabbedPane mTabs;
	private JPanel mHomeScreen;
	/**
	 * mViewer, mPhonePreview, mScreensPreview and mPreview are only created when the settings
	 * enable the viewer; otherwise they stay null and the code that uses them either checks for
	 * null or is never reached.
	 */
	private ViewerPanel mViewer;
	private PhonePreviewPanel mPhonePreview;
	private PreviewBesideSettings mPreview;
	private KeyboardScreensPreview mScreensPreview;

	public ScreensPanel(KabSettings settings)
	{
		super(settings);

		setLayout (new BorderLayout ());
		JPanel formPanel = new JPanel ();

		// Six columns: two 6dlu indents, the label column, the combo column, a growing filler and
		// a right margin; "2, 2, 5, 1" below spans columns 2 to 6.
		String cols = "6dlu, 6dlu, 60dlu, 90dlu, 20dlu:grow, 18dlu";
		String rows = "12dlu, pref, 5dlu, 15dlu, 6dlu";

		FormLayout layout = new FormLayout (cols, rows);
		formPanel.setLayout (layout);

		// Changing the selected language reloads every field from the translations for the new
		// language instead of saving.
		ActionListener actionListener = (ActionEvent actionEvent) -> { updateTextForSelectedLanguage(); };
		// Created before any tab is built because the tab builders attach this same listener to
		// each text component.
		mDocumentListener = (SimpleDocumentListener) e -> { save(); };

		JLabel lbl = buildMultiLineLabel (getString("Screens_Info"));
		formPanel.add (lbl, "2, 2, 5, 1");

		lbl = buildMultiLineLabel (getString("Language"));
		formPanel.add (lbl, "3, 4, 1, 1");
		
		cbxLanguages = new WritingSystemComboBox ();
		cbxLanguages.addActionListener (actionListener);
		formPanel.add (cbxLanguages, "4, 4, 1, 1");

		add (formPanel, BorderLayout.PAGE_START);

		JTabbedPane tabs = new JTabbedPane ();
		tabs.setBorder (new EmptyBorder (3, 0, 0, 0));
		add (tabs, BorderLayout.CENTER);

		JPanel pageHome = buildHomeScreenTab ();
		// Kept so onTabChanged can tell the home tab apart from the setup tabs by identity.
		mHomeScreen = pageHome;
		tabs.addTab (getString("Screens_Home"),  pageHome);

		mSetupScreen = buildSetupScreenTab();
		// On a Mac there are separate Android and iOS setup tabs; elsewhere a single tab holds
		// only the Android setup fields.
		if (isSetupForIOSShown()) {
			tabs.addTab (getString("Screens_Setup_Android"),  mSetupScreen);
			mIOSSetupScreen = buildIOSSetupScreenTab();
			tabs.addTab (getString("Screens_Setup_iOS"),  mIOSSetupScreen);
		}
		else {
			tabs.addTab (getString("Screens_Setup"),  mSetupScreen);
		}
		mTabs = tabs;

		// The preview and the tab change listener exist only with the viewer enabled, which is why
		// onTabChanged can use mScreensPreview and mPreview without null checks.
		if (settings.isViewerEnabled()) {
			// Arguments are evaluated left to right, so buildPreviewTab() runs first and assigns
			// mViewer before mViewer is read for the next argument.
			mPreview = new PreviewBesideSettings(this, tabs, buildPreviewTab(), mViewer, 
				() -> updateViewer(),
				(shown) -> {});
			tabs.addChangeListener((e) -> { onTabChanged(); });
		}
	}

	/**
	 * Creates the viewer, the phone frame around it and the screens preview writer; the writer
	 * reads the app definition, the preview language and the phone content width and height
	 * through suppliers, so each render uses current values.
	 */
	private JPanel buildPreviewTab()
	{
		JPanel panel = new JPanel(new BorderLayout());

		mViewer = new ViewerPanel(getSettings(), this);
		mPhonePreview = new PhonePreviewPanel(getSettings(), mViewer);
		mScreensPreview = new KeyboardScreensPreview(getSettings(), mViewer, 
			() -> getKeyboardAppDefinition(), () -> getPreviewLanguage(), 
			() -> mPhonePreview.getContentMaxWidth(), () -> mPhonePreview.getScreenHeight());

		mPhonePreview.addToButtons(mPhonePreview.buildRefreshButton(() -> updateViewer()));

		panel.add(mPhonePreview, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Selecting the iOS setup tab matches neither branch and leaves the preview as it was; the
	 * home tab sets setScreen(false) and the Android setup tab setScreen(true).
	 */
	private void onTabChanged()
	{
		Component selected = mTabs.getSelectedComponent();
		boolean setupScreen = (selected == mSetupScreen);
		
		if (selected == mHomeScreen || setupScreen) {
			mScreensPreview.setScreen(setupScreen);
			// The viewer is refreshed at once only when the preview is shown beside the settings.
			if (mPreview.isBeside()) {
				updateViewer();
			}
		}
	}

	private void updateViewer()
	{
		// Does nothing until both the viewer and an app definition exist.
		if (mViewer != null && getAppDefinition() != null) {
			mViewer.update(getAppDefinition());
		}
	}

	/**
	 * Returns null when no language is selected, unlike getCurrentLanguage, which returns an empty
	 * string.
	 */
	private String getPreviewLanguage()
	{
		WritingSystem ws = cbxLanguages.getSelectedWritingSystem();
		return (ws != null) ? ws.getCode() : null;
	}

	/**
	 * Called by the viewer to obtain the page to show; the screens preview writes the currently
	 * chosen screen.
	 */
	@Override
	public String onWriteHtmlFilesForViewer()
	{
		return mScreensPreview.writeScreen();
	}

	@Override
	public void onAppLinkInViewer(String link)
	{
		mScreensPreview.onAppLink(link);
	}

	/**
	 * Build the home screen tab
	 */
	private JPanel buildHomeScreenTab()
	{
		JPanel panel = new JPanel (new BorderLayout ());

		JPanel imagePanel = buildImagePanel();
		panel.add(imagePanel, BorderLayout.PAGE_START);

		JPanel formPanel = new JPanel();

		// Rows: title info (2) and field (4); above-button info (6) and a text area over rows 8
		// and 9 (30dlu); below-button info (11) and a text area over rows 13 and 14, the last of
		// which grows with the panel.
		String cols = "12dlu, 6dlu, 70dlu, 70dlu, 20dlu:grow, 20dlu, 18dlu";
		String rows = "12dlu, pref, 2dlu, 15dlu, 8dlu,"
				+ " pref, 2dlu, 15dlu, 15dlu, 8dlu,"
				+ " pref, 2dlu, 12dlu, 12dlu:grow, 4dlu";

		FormLayout layout = new FormLayout(cols, rows);
		formPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Screens_Home_Title_Info"));
		formPanel.add(lbl, "2, 2, 5, 1");

		txtHomeTitle = new JTextField ();
		formPanel.add (txtHomeTitle, "3, 4, 4, 1");
		txtHomeTitle.getDocument().addDocumentListener (mDocumentListener);

		lbl = buildMultiLineLabel (getString("Screens_Home_Text_Above_Button_Info"));
		formPanel.add (lbl, "2, 6, 5, 1");

		txtHomeAboveButton = buildTextArea (mDocumentListener);
		JScrollPane scrollPane = new JScrollPane (txtHomeAboveButton);
		formPanel.add (scrollPane, "3, 8, 4, 2");

		lbl = buildMultiLineLabel (getString("Screens_Home_Text_Below_Button_Info"));
		formPanel.add (lbl, "2, 11, 5, 1");

		txtHomeBelowButton = buildTextArea (mDocumentListener);
		scrollPane = new JScrollPane (txtHomeBelowButton);
		formPanel.add (scrollPane, "3, 13, 4, 2");

		panel.add(formPanel, BorderLayout.CENTER);
		
		return panel;
	}

	/**
	 * Lays out an info label across the top, the picture on the left and the select and clear
	 * buttons to its right.
	 */
	private JPanel buildImagePanel()
	{
		JPanel panel = new JPanel ();
		panel.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel();

		String cols = "12dlu, 10dlu:grow, 12dlu";
		String rows = "12dlu, pref, 6dlu";

		FormLayout layout = new FormLayout (cols, rows);
		topPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Screens_Home_Image_Info"));
		topPanel.add(lbl, "2, 2, 1, 1");

		panel.add(topPanel, BorderLayout.PAGE_START);

		JPanel bottomPanel = new JPanel ();
		bottomPanel.setLayout(new BorderLayout());

		Box leftPanel = Box.createVerticalBox ();
		// A 48 pixel left inset and 12 pixel right inset set the picture apart from the buttons.
		leftPanel.setBorder (new EmptyBorder (0, 48, 0, 12));

		mImagePicture = new ImagePanel (getSettings());
		mImagePicture.setUsingCache(false);
		mImagePicture.setFixedBorders(true);
		// 100 vertical dialog units converted to pixels are used for the default width, default
		// height and maximum height, giving a square picture area whose size follows the font.
		mImagePicture.setDefaultImageWidth(dialogUnitYToPixels(100));
		mImagePicture.setDefaultImageHeight(dialogUnitYToPixels(100));
		mImagePicture.setMaxHeight(dialogUnitYToPixels(100));
		// Left alignment keeps the picture against the left edge inside the vertical box.
		mImagePicture.setAlignmentX((float) 0.0);

		leftPanel.add(mImagePicture);
		bottomPanel.add(leftPanel, BorderLayout.WEST);

		JPanel rightPanel = new JPanel ();
		rightPanel.setLayout(new BorderLayout());

		JPanel formPanel = new JPanel ();

		cols = "6dlu, 90dlu, 10dlu:grow, 6dlu";
		rows = "6dlu, 15dlu, 6dlu, 15dlu";

		layout = new FormLayout(cols, rows);
		formPanel.setLayout(layout);

		JButton selectButton = new JButton ();
		selectButton.setText (getString("Button_Select_Image"));
		selectButton.addActionListener ((ActionEvent actionEvent) -> { selectImage(); });
		formPanel.add(selectButton, "2, 2, 1, 1");

		JButton clearButton = new JButton ();
		clearButton.setText (getString("Button_Clear_Image"));
		clearButton.addActionListener ((ActionEvent actionEvent) -> { clearImage(); });
		formPanel.add(clearButton, "2, 4, 1, 1");

		rightPanel.add(formPanel, BorderLayout.PAGE_START);
		bottomPanel.add(rightPanel, BorderLayout.CENTER);

		panel.add(bottomPanel, BorderLayout.CENTER);
		
		return panel;
	}

	/**
	* Only show these fields when Mac is detected.
	*/
	private boolean isSetupForIOSShown()
	{
		return OsUtils.isMac();
	}

	/**
	 * Build the setup screen tab for Android devices
	 */
	private JPanel buildSetupScreenTab()
	{
		JPanel panel = new JPanel ();
		rebuildSetupScreen(panel);
		return panel;
	}
	
	/**
	 * Rebuilds the Android setup form from scratch because whether the choose-keyboard step
	 * appears depends on the keyboard count, which can change between update() calls.
	 */
	private void rebuildSetupScreen(JPanel panel)
	{
		panel.removeAll();

		// False when there is no app definition, so no keyboard list is read in that case.
		boolean hasMultipleKeyboards = hasAppDefinition() &&
				(getAppConfig().getKeyboards().size() > 1);
		// Rows 6 to 11 hold the choose-keyboard step; with a single keyboard they all become 0dlu,
		// so later components keep their row numbers and the gap simply collapses.
		String chooseKeyboardRows = (hasMultipleKeyboards) ? "12dlu, 0dlu, pref, 2dlu, 15dlu, 10dlu, " : "0dlu, 0dlu, 0dlu, 0dlu, 0dlu, 0dlu, ";

		String cols = "12dlu, 6dlu, 70dlu, 70dlu, 20dlu:grow, 20dlu, 18dlu";
		// Row indices with the choose rows in place: intro info 2, field 4; choose step 6, info 8,
		// field 10; enable step 12, info 14, field 16; note label 18, area 20 to 21; change step
		// 23, info 25, field 27; conclusion info 29, area 31 to 32.
		String rows = "12dlu, pref, 2dlu, 15dlu, 10dlu, "
				+ chooseKeyboardRows
				+ "12dlu, 0dlu, pref, 2dlu, 15dlu, 6dlu,"
				+ " pref, 2dlu, 12dlu, 12dlu, 10dlu,"
				+ " 12dlu, 0dlu, pref, 2dlu, 15dlu, 6dlu,"
				+ " pref, 2dlu, 12dlu, 12dlu:grow, 4dlu";

		FormLayout layout = new FormLayout(cols, rows);
		panel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Screens_Setup_Introduction_Info"));
		panel.add(lbl, "2, 2, 5, 1");

		txtSetupIntroduction = new JTextField();
		panel.add(txtSetupIntroduction, "3, 4, 4, 1");
		txtSetupIntroduction.getDocument().addDocumentListener(mDocumentListener);

		// The choose field is only created here when there is more than one keyboard; the save and
		// load helpers skip a null field.
		if (hasMultipleKeyboards) {
			lbl = buildBoldLabel(getString("Screens_Setup_Step_1"));
			panel.add(lbl, "2, 6, 5, 1");

			lbl = buildMultiLineLabel(getString("Screens_Setup_Choose_Info"));
			panel.add(lbl, "2, 8, 5, 1");

			txtSetupChoose = new JTextField();
			panel.add(txtSetupChoose, "3, 10, 4, 1");
			txtSetupChoose.getDocument().addDocumentListener(mDocumentListener);
		}

		// Step numbers shift down by one when the choose step is hidden, for example enabling
		// becomes step 1 with a single keyboard.
		lbl = buildBoldLabel(getString((hasMultipleKeyboards) ? "Screens_Setup_Step_2" : "Screens_Setup_Step_1"));
		panel.add(lbl, "2, 12, 5, 1");
		
		lbl = buildMultiLineLabel(getString("Screens_Setup_Enable_Info"));
		panel.add(lbl, "2, 14, 5, 1");

		txtSetupEnable = new JTextField();
		panel.add(txtSetupEnable, "3, 16, 4, 1");
		txtSetupEnable.getDocument().addDocumentListener(mDocumentListener);

		lbl = buildMultiLineLabel(getString("Screens_Setup_Enable_Note"));
		panel.add(lbl, "2, 18, 5, 1");

		txtSetupEnableNote = buildTextArea(mDocumentListener);
		JScrollPane scrollPane = new JScrollPane(txtSetupEnableNote);
		panel.add(scrollPane, "3, 20, 4, 2");

		lbl = buildBoldLabel(getString((hasMultipleKeyboards) ? "Screens_Setup_Step_3" : "Screens_Setup_Step_2"));
		panel.add(lbl, "2, 23, 5, 1");

		lbl = buildMultiLineLabel(getString("Screens_Setup_Change_Info"));
		panel.add(lbl, "2, 25, 5, 1");

		txtSetupChange = new JTextField();
		panel.add(txtSetupChange, "3, 27, 4, 1");
		txtSetupChange.getDocument().addDocumentListener(mDocumentListener);

		lbl = buildMultiLineLabel(getString("Screens_Setup_Conclusion_Info"));
		panel.add(lbl, "2, 29, 5, 1");

		txtSetupConclusion = buildTextArea(mDocumentListener);
		scrollPane = new JScrollPane(txtSetupConclusion);
		panel.add(scrollPane, "3, 31, 4, 2");
	}
	
	/**
	 * Build the setup screen tab for iOS devices
	 */
	private JPanel buildIOSSetupScreenTab()
	{
		JPanel panel = new JPanel ();
		rebuildIOSSetupScreen(panel);
		return panel;
	}
	
	/**
	 * Build the setup screen tab for iOS devices
	 */
	private void rebuildIOSSetupScreen(JPanel panel)
	{
		panel.removeAll();

		boolean hasMultipleKeyboards = hasAppDefinition() &&
				(getAppConfig().getKeyboards().size() > 1);
		// As on the Android tab, the six choose rows collapse to 0dlu with one keyboard so the
		// fixed row numbers below still line up.
		String chooseKeyboardRows = (hasMultipleKeyboards) ? "12dlu, 0dlu, pref, 2dlu, 15dlu, 10dlu, " : "0dlu, 0dlu, 0dlu, 0dlu, 0dlu, 0dlu, ";

		String cols = "12dlu, 6dlu, 70dlu, 70dlu, 20dlu:grow, 20dlu, 18dlu";
		String rows = "12dlu, pref, 2dlu, 15dlu, 10dlu, "
				+ chooseKeyboardRows
				+ "12dlu, 0dlu, pref, 2dlu, 15dlu, 6dlu,   "
				+ " pref, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 12dlu, 12dlu, 10dlu,"
				+ " 12dlu, 0dlu, pref, 2dlu, 15dlu, "
				+ " 2dlu, 12dlu, 12dlu:grow, 4dlu";

		FormLayout layout = new FormLayout(cols, rows);
		panel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Screens_Setup_Introduction_Info"));
		panel.add(lbl, "2, 2, 5, 1");

		txtIOSSetupIntroduction = new JTextField();
		panel.add(txtIOSSetupIntroduction, "3, 4, 4, 1");
		txtIOSSetupIntroduction.getDocument().addDocumentListener(mDocumentListener);

		if (hasMultipleKeyboards) {
			lbl = buildBoldLabel(getString("Screens_Setup_Step_1"));
			panel.add(lbl, "2, 6, 5, 1");

			lbl = buildMultiLineLabel(getString("Screens_Setup_Choose_Info"));
			panel.add(lbl, "2, 8, 5, 1");

			txtIOSSetupChoose = new JTextField();
			panel.add(txtIOSSetupChoose, "3, 10, 4, 1");
			txtIOSSetupChoose.getDocument().addDocumentListener(mDocumentListener);
		}

		lbl = buildBoldLabel(getString((hasMultipleKeyboards) ? "Screens_Setup_Step_2" : "Screens_Setup_Step_1"));
		panel.add(lbl, "2, 12, 5, 1");

		lbl = buildMultiLineLabel(getString("Screens_Setup_Enable_Info"));
		panel.add(lbl, "2, 14, 5, 1");

		txtIOSSetupEnable = new JTextField();
		panel.add(txtIOSSetupEnable, "3, 16, 4, 1");
		txtIOSSetupEnable.getDocument().addDocumentListener(mDocumentListener);

		lbl = buildMultiLineLabel(getString("Screens_Setup_Enable_Note"));
		panel.add(lbl, "2, 18, 5, 1");

		txtIOSSetupEnableStep1 = new JTextField();
		panel.add(txtIOSSetupEnableStep1, "3, 20, 4, 1");
		txtIOSSetupEnableStep1.getDocument().addDocumentListener(mDocumentListener);

		txtIOSSetupEnableStep2 = new JTextField();
		panel.add(txtIOSSetupEnableStep2, "3, 22, 4, 1");
		txtIOSSetupEnableStep2.getDocument().addDocumentListener(mDocumentListener);

		txtIOSSetupEnableStep3 = new JTextField();
		panel.add(txtIOSSetupEnableStep3, "3, 24, 4, 1");
		txtIOSSetupEnableStep3.getDocument().addDocumentListener(mDocumentListener);

		txtIOSSetupEnableNote = buildTextArea(mDocumentListener);
		JScrollPane scrollPane = new JScrollPane(txtIOSSetupEnableNote);
		panel.add(scrollPane, "3, 26, 4, 2");

		lbl = buildBoldLabel(getString((hasMultipleKeyboards) ? "Screens_Setup_Step_3" : "Screens_Setup_Step_2"));
		panel.add(lbl, "2, 29, 5, 1");

		lbl = buildMultiLineLabel(getString("Screens_Setup_Conclusion_Info"));
		// The conclusion label sits in row 31, the use field in row 33 and the conclusion
		// area in rows 35 to 36.
		panel.add(lbl, "2, 31, 5, 1");

		txtIOSSetupUse = new JTextField();
		panel.add(txtIOSSetupUse, "3, 33, 4, 1");
		txtIOSSetupUse.getDocument().addDocumentListener(mDocumentListener);

		txtIOSSetupConclusion = buildTextArea(mDocumentListener);
		scrollPane = new JScrollPane(txtIOSSetupConclusion);
		panel.add(scrollPane, "3, 35, 4, 2");
	}

	/**
	 * Prompt user for image
	 */
	private void selectImage()
	{
		String startDir = getSettings().getDefaultFolder("images");
		// A remembered folder that no longer exists is replaced by an empty path before the
		// chooser is opened.
		if (! FileUtils.directoryExists(startDir))
			startDir = "";
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setDialogTitle(getString("Images_Select_Image"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);

		FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Images") + " (*.jpg, *.png)", "jpg", "jpeg", "png");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		// Removing the accept-all filter leaves jpg, jpeg and png as the only choices.
		fileChooser.setAcceptAllFileFilterUsed(false);

		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			// Remembers the folder of the chosen file as the starting folder for the next
			// selection.
			getSettings().setDefaultFolder("images", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));
			String imgFilename = fileChooser.getSelectedFile().getPath();
			ImageManager imgManager = new ImageManager(getAppDefinition());
			Images images = getAppDefinition().getAppConfig().getIllustrations();
			boolean success = imgManager.addImage(images, imgFilename);
			getAppConfig().getFeatures().setValue("home-screen-image", FileUtils.filenameWithoutPath(imgFilename));
			// A warning appears only when the add fails and the image manager has a message to
			// show.
			if (! success && imgManager.hasErrorMessage()) {
				JOptionPane.showMessageDialog(this, imgManager.getErrorMessage(), getSettings().getProgramName(),
					JOptionPane.WARNING_MESSAGE);
			}
			updateImage();
		}
	}

	/**
	 * Remove the current image file and any reference in the config
	 */
	private void clearImage()
	{
		// The full path must be read before the feature is cleared, since it is built from that
		// feature.
		String imgFilename = getFullImageFilename();
		if (StringUtils.isNotBlank(imgFilename)) {
			getAppDefinition().getAppConfig().getIllustrations().removeByFilename(FileUtils.filenameWithoutPath(imgFilename));
			// The file is handed to FileManager to be marked for deletion rather than removed
			// here.
			FileManager.markFileForDeletion(imgFilename);
		}
		getAppConfig().getFeatures().setValue("home-screen-image", "");
		mImagePicture.blankImage();
	}

	/**
	 * Set the image to whatever has been specified
	 */
	private void updateImage()
	{
		String imgFilename = getFullImageFilename();
		// The preview update is scheduled whether or not an image is set, so clearing the feature
		// is also reflected.
		if (mPreview != null) {
			mPreview.scheduleUpdate();
		}
		if (StringUtils.isNotBlank(imgFilename)) {
			mImagePicture.updateImage(imgFilename, getAppDefinition());
		}
		else
			mImagePicture.blankImage();
	}

	/**
	 * Return the full filename to the image currently specified or blank if none
	 */
	private String getFullImageFilename()
	{
		String filename = "";
		String imgFilename = getAppConfig().getFeatures().getValue("home-screen-image");
		if (StringUtils.isNotBlank(imgFilename)) {
			filename = FileUtils.fileSep(FileManager.getIllustrationsFolder(getAppDefinition().getDataDir()), imgFilename);
		}
		return filename;
	}

	/**
	 * Save the text fields to the translations for the current language
	 */
	private void save()
	{
		if (! mPauseListeners) {
			if (mPreview != null) {
				mPreview.scheduleUpdate();
			}
			saveTextFromField(txtHomeTitle, "Keyboard_Home_Title");
			saveTextFromTextArea(txtHomeAboveButton, "Keyboard_Home_Introduction");
			saveTextFromTextArea(txtHomeBelowButton, "Keyboard_Home_Conclusion");
			saveTextFromField(txtSetupIntroduction, "Keyboard_Setup_Introduction");
			// Writes nothing when the choose field was never built, because saveTextFromField
			// checks for null.
			saveTextFromField(txtSetupChoose, "Keyboard_Setup_Choose_Info");
			saveTextFromField(txtSetupEnable, "Keyboard_Setup_Enable_Info");
			saveTextFromTextArea(txtSetupEnableNote, "Keyboard_Setup_Enable_Note");
			saveTextFromField(txtSetupChange, "Keyboard_Setup_Change_Info");
			saveTextFromTextArea(txtSetupConclusion, "Keyboard_Setup_Conclusion");
			// The iOS fields only exist on a Mac, so their translations are only written there.
			if (isSetupForIOSShown()) {
				saveTextFromField(txtIOSSetupIntroduction, "Keyboard_IOS_Setup_Introduction");
				saveTextFromField(txtIOSSetupChoose, "Keyboard_IOS_Setup_Choose_Info");
				saveTextFromField(txtIOSSetupEnable, "Keyboard_IOS_Setup_Enable_Info");
				saveTextFromField(txtIOSSetupEnableStep1, "Keyboard_IOS_Setup_Enable_Step_1");
				saveTextFromField(txtIOSSetupEnableStep2, "Keyboard_IOS_Setup_Enable_Step_2");
				saveTextFromField(txtIOSSetupEnableStep3, "Keyboard_IOS_Setup_Enable_Step_3");
				saveTextFromTextArea(txtIOSSetupEnableNote, "Keyboard_IOS_Setup_Enable_Note");
				// Stored under a key without an IOS part, unlike the other iOS fields.
				saveTextFromField(txtIOSSetupUse, "Keyboard_Setup_Use_Info");
				saveTextFromTextArea(txtIOSSetupConclusion, "Keyboard_IOS_Setup_Conclusion");
			}
		}
	}

	@Override
	public void update()
	{
		// super.update() runs first, ahead of the language list, layouts and texts below that read
		// the app config.
		super.update();

		WritingSystems writingSystems = new WritingSystems();
		// Only enabled interface languages are offered in the combo box.
		for (WritingSystem ws : getAppConfig().getInterfaceLanguages()) {
			if (ws.isEnabled())
				writingSystems.add (ws);
		}
		cbxLanguages.setWritingSystems (writingSystems);

		// Both setup forms are rebuilt before their texts are loaded, so newly created fields
		// receive the current translations.
		rebuildSetupScreen(mSetupScreen);
		if (isSetupForIOSShown()) {
			rebuildIOSSetupScreen(mIOSSetupScreen);
		}
		updateImage();
		updateTextForSelectedLanguage();
		// The viewer is refreshed immediately only while the preview is shown.
		if (mPreview != null && mPreview.isPreviewShown()) {
			updateViewer();
		}
	}

	/**
	 * Loads every field from the translations for the selected language; the pause flag stays set
	 * until all fields are filled so the document events raised along the way cannot trigger
	 * save().
	 */
	private void updateTextForSelectedLanguage()
	{
		mPauseListeners = true;
		updateTextField(txtHomeTitle, "Keyboard_Home_Title");
		updateTextArea(txtHomeAboveButton, "Keyboard_Home_Introduction");
		updateTextArea(txtHomeBelowButton, "Keyboard_Home_Conclusion");
		updateTextField(txtSetupIntroduction, "Keyboard_Setup_Introduction");
		updateTextField(txtSetupChoose, "Keyboard_Setup_Choose_Info");
		updateTextField(txtSetupEnable, "Keyboard_Setup_Enable_Info");
		updateTextArea(txtSetupEnableNote, "Keyboard_Setup_Enable_Note");
		updateTextField(txtSetupChange, "Keyboard_Setup_Change_Info");
		updateTextArea(txtSetupConclusion, "Keyboard_Setup_Conclusion");
		if (isSetupForIOSShown()) {
			updateTextField(txtIOSSetupIntroduction, "Keyboard_IOS_Setup_Introduction");
			updateTextField(txtIOSSetupChoose, "Keyboard_IOS_Setup_Choose_Info");
			updateTextField(txtIOSSetupEnable, "Keyboard_IOS_Setup_Enable_Info");
			updateTextField(txtIOSSetupEnableStep1, "Keyboard_IOS_Setup_Enable_Step_1");
			updateTextField(txtIOSSetupEnableStep2, "Keyboard_IOS_Setup_Enable_Step_2");
			updateTextField(txtIOSSetupEnableStep3, "Keyboard_IOS_Setup_Enable_Step_3");
			updateTextArea(txtIOSSetupEnableNote, "Keyboard_IOS_Setup_Enable_Note");
			updateTextField(txtIOSSetupUse, "Keyboard_Setup_Use_Info");
			updateTextArea(txtIOSSetupConclusion, "Keyboard_IOS_Setup_Conclusion");
		}
		mPauseListeners = false;
		// One preview update is scheduled after loading instead of one per field.
		if (mPreview != null) {
			mPreview.scheduleUpdate();
		}
	}
	
	private void saveTextFromField(JTextField textField, String stringId)
	{
		if (textField != null) {
			Translations tr = getAppConfig().getTranslationMappings().getTranslations(stringId);
			// Single-line text is trimmed before saving, so a field holding "  Hello " is stored
			// as "Hello".
			String text = textField.getText().trim();
			// Adds a translation for the language when none exists or replaces the existing one.
			tr.addOrModify(getCurrentLanguage(), text);
		}
	}

	private void saveTextFromTextArea(JTextArea textArea, String stringId)
	{
		if (textArea != null) {
			Translations tr = getAppConfig().getTranslationMappings().getTranslations(stringId);
			String text = getTextFromTextArea(textArea);
			tr.addOrModify(getCurrentLanguage(), text);
		}
	}
	
	private void updateTextField(JTextField textField, String stringId)
	{
		if (textField != null) {
			Translations tr = getAppConfig().getTranslationMappings().getTranslations(stringId);
			// A missing translation yields null, which is shown as an empty field.
			String text = tr.getString(getCurrentLanguage());
			// Stored text is passed through StringUtils.convertLtGtToAngleBrackets before it is
			// shown.
			text = (text != null) ? StringUtils.convertLtGtToAngleBrackets(text) : "";
			textField.setText (text);
		}
	}

	private void updateTextArea(JTextArea textArea, String stringId)
	{
		if (textArea != null) {
			Translations tr = getAppConfig().getTranslationMappings().getTranslations(stringId);
			String text = tr.getString(getCurrentLanguage());
			text = (text != null) ? StringUtils.convertLtGtToAngleBrackets(text) : "";
			setTextInTextArea(textArea, text);
		}
	}
	
	/**
	 * Returns an empty code rather than null when nothing is selected, so the save and load
	 * helpers always receive a string.
	 */
	private String getCurrentLanguage()
	{
		WritingSystem ws = cbxLanguages.getSelectedWritingSystem();
		return (ws != null) ? ws.getCode() : "";
	}
}
