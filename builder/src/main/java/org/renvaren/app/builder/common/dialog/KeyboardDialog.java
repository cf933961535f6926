/*
 * Builds the dialog that adds a new keyboard to an app definition or edits an existing one, using
 * details read from a keyboard package (.kmp) the user picks. The constructor lays out three tabs
 * and loads the current keyboard into the form through updateKeyboardPage. It leaves the help and
 * preview viewers unbuilt until their tab is first selected. Browsing reads the package through
 * one lazily created KeyboardPackageManager, and refreshPreview, enableOrDisableKeyboardControls
 * and confirm later use what that manager remembers (unzip folder, welcome docs, on-screen font).
 * Edits stay in the form and in pending fields until confirm writes them into the Keyboard, copies
 * package, docs and font files, and marks the app modified.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.KeyboardPackageManager;
import org.renvaren.app.builder.common.components.FontComboBox;
import org.renvaren.app.builder.common.components.KeyboardSpaceBarTextComboBox;
import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.KeyboardSpaceBarType;
import org.renvaren.app.lib.common.langcodes.LangCodeInfo;
import org.renvaren.app.lib.common.langcodes.LangCodes;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class represents a dialog to add or edit a keyboard.
 */
public class KeyboardDialog extends BaseDialog {
	
	private final AppDefinition mApp;
	/**
	 * Never null: a fresh Keyboard is created when adding, and confirm writes the form into this
	 * same object.
	 */
	private final Keyboard mKeyboard;
	/**
	 * True when the caller passed no keyboard; it decides the title, whether confirm adds
	 * mKeyboard to the app's list, and whether the form starts blank.
	 */
	private final boolean mNewKeyboard;
	
	/**
	 * Full path of the package chosen with Browse in this dialog; it stays null until then, which
	 * lets refreshPreview tell a fresh choice from a stored package name.
	 */
	private String mPackageFilename;
	/**
	 * After browsing this is the package's unzip folder joined with the JavaScript file name,
	 * while editing it starts as the stored name only.
	 */
	private String mJsFilename;
	/**
	 * Language codes from the last browsed package; null until then, so the two language listeners
	 * do nothing before a package is chosen.
	 */
	private LangCodes mLangCodes;
	/**
	 * Pending font choice: choosing a .ttf file clears mFontGroup and choosing a known group
	 * clears this, so after either path at most one of the two is non-null.
	 */
	private String mFontFilename;
	private FontGroup mFontGroup;
	/**
	 * Set while code changes combo boxes itself, so item listeners skip events the user did not
	 * cause; each setter restores the earlier value or resets it to false.
	 */
	private boolean mPauseListeners = false;
	
	private JTextField txtKeymanPackage;
	private JTextField txtKeyboardId;
	private JTextField txtKeyboardName;
	private JTextField txtKeyboardVersion;
	private JTextField txtKeyboardDisplayName;
	private JComboBox<String> cbxKeyboardLanguageId;
	private JComboBox<String> cbxKeyboardLanguageName;
	private KeyboardSpaceBarTextComboBox cbxKeyboardSpacebarDisplay;
	private FontComboBox cbxKeyboardFont;
	private JButton btnKeyboardFont;
	private JCheckBox chkShowHelpNavItem;
    /**
     * Created on first use by getKeymanPackageManager and then reused, so state from the last
     * package it read carries over to later calls.
     */
    private KeyboardPackageManager mKeymanPackageManager;

	/**
	 * Null until its tab is first selected; null checks on these two panels decide whether a
	 * viewer still needs building or can be refreshed.
	 */
	private ViewerPanel mInfoPanel;
	private ViewerPanel mLivePreviewPanel;
	/**
	 * HTML file names handed to the viewers by their listeners; null makes the listener fall back
	 * to a stub page.
	 */
	private String mWelcomeHtmlFilename;
	private String mLivePreviewHtmlFilename;

	/**
	 * Builds the whole UI before updateKeyboardPage runs, because that method writes into the
	 * controls created by buildFormPanel.
	 */
	public KeyboardDialog(Window owner, AppDefinition app, Keyboard keyboard, Settings settings) {
		// getTitle is static because no instance field can be used before super returns.
		super(owner, getTitle(keyboard));
		mApp = app;
		mNewKeyboard = (keyboard == null);
		mKeyboard = (keyboard != null) ? keyboard : new Keyboard();
		setSettings(settings);
		
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);
        
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(getString("Keyboard_Tab_Keyboard"), buildFormPanel());
		tabs.addTab(getString("Keyboard_Tab_Help"), new JPanel()); // expensive info panel — deferred until tab is selected
		tabs.addTab(getString("Keyboard_Tab_Preview"), new JPanel());
		// Each tab change checks whether the newly selected viewer still needs building.
		tabs.addChangeListener(e -> initViewerTab(tabs));
		mainPanel.add(tabs, BorderLayout.CENTER);

		// Compute dialog size, limited to 90% of the available screen area.
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Height is 320 dialog units plus 50 more, width is 400 units, both converted to pixels
		// for this window's font.
		int usedHeight = unitConverter.dialogUnitYAsPixel(320, this) + unitConverter.dialogUnitYAsPixel(50, this);
		int usedWidth = unitConverter.dialogUnitXAsPixel(400, this);

		// getMaximumWindowBounds leaves out areas such as task bars, so the cap keeps the dialog
		// within usable screen space.
		Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Example: if the units give 700 pixels but the usable height is 600, the height becomes
		// min(700, 540) = 540.
		usedHeight = Math.min(usedHeight, (int)(screenBounds.height * 0.90));
		usedWidth = Math.min(usedWidth, (int)(screenBounds.width * 0.90));
		setSize(usedWidth, usedHeight);
		setResizable(true);
		setLocationRelativeTo(owner); // center dialog on the owning window
		// Fills the form with listeners paused, then sets which controls and the OK button are
		// enabled.
		updateKeyboardPage();
	}

	/**
	 * Swaps the placeholder for the real viewer the first time tab 1 (help) or tab 2 (preview) is
	 * selected; the build method assigns the field, so the null check allows one build per tab.
	 * The new viewer is refreshed at once to show the file names refreshPreview last stored.
	 */
	private void initViewerTab(JTabbedPane tabs) {
		int index = tabs.getSelectedIndex();
		if (index == 1 && mInfoPanel == null) {
			tabs.setComponentAt(1, buildInfoPanel());
			mInfoPanel.refreshViewer();
		} else if (index == 2 && mLivePreviewPanel == null) {
			tabs.setComponentAt(2, buildLivePreviewPanel());
			mLivePreviewPanel.refreshViewer();
		}
	}

	/**
	 * Picks the add or edit title string depending on whether a keyboard was given.
	 */
	private static String getTitle(Keyboard keyboard) {
		String stringId = (keyboard == null) ? "Keyboards_Add_Keyboard" : "Keyboards_Edit_Keyboard";
		return StringManager.INSTANCE.getString(stringId);
	}
	
	/**
	 * Lays out a grid of 9 columns and 28 rows, where the odd rows from 7 on act as spacing; a
	 * constraint such as "2, 4, 7, 1" places a component at column 2, row 4, spanning 7 columns
	 * and 1 row. It creates every form control, so it must run before any method that reads them.
	 */
	private JPanel buildFormPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 120dlu, 6dlu, 150dlu, 6dlu, 60dlu, 10dlu:grow, 20dlu",
				"16dlu, 0dlu, 1dlu, pref, 4dlu, pref, 10dlu, 15dlu, 16dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, "
				+ "3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 16dlu, pref, 4dlu, 15dlu, 10dlu, 15dlu");
		panel.setLayout(layout);
		JLabel lbl;

		// Any text change in the package field re-checks which controls and the OK button are
		// enabled.
		SimpleDocumentListener docListener = e -> enableOrDisableKeyboardControls();
		// Only user selections of a font are recorded; deselect events and events fired while
		// mPauseListeners is set are ignored.
		ItemListener itemListener = e -> {
			if (!mPauseListeners && e.getStateChange() == ItemEvent.SELECTED)
			{
				String fontName = cbxKeyboardFont.getSelectedFontName();
				saveFontSelectedInComboBox(fontName);
			}
		};

		// The link text decides which website opens; any link other than the developer one opens
		// the main site.
		LinkClickListener linkClickListener = link -> {
			if (link.equals("Keyman Developer"))
				FileUtils.viewWebsite("https://keyman.com/developer/");
			else
				FileUtils.viewWebsite("https://keyman.com");
		};

		// Row 4: Instruction 1 (with clickable link)
		LinkLabel lblInfo1 = new LinkLabel(getString("Keyboard_Info_1"));
		lblInfo1.setListener(linkClickListener);
		panel.add(lblInfo1, "2, 4, 7, 1");

		// Row 6: Instruction 2 (with clickable link)
		LinkLabel lblInfo2 = new LinkLabel(getString("Keyboard_Info_2"));
		lblInfo2.setListener(linkClickListener);
		panel.add(lblInfo2, "2, 6, 7, 1");

		// Row 8: Keyman package .kmp file
		lbl = buildLabel(getString("Keyboard_Keyman_Package_File"));
		panel.add(lbl, "3, 8, 2, 1");
		txtKeymanPackage = new JTextField();
		panel.add(txtKeymanPackage, "5, 8, 1, 1");
		txtKeymanPackage.getDocument().addDocumentListener(docListener);
		
		JButton btnBrowse = new JButton(getString("Button_Browse"));
		panel.add(btnBrowse, "7, 8, 1, 1");
		// Browse reads the chosen package and refreshes the form and preview; see
		// browseForKeyboardPackage.
		btnBrowse.addActionListener(e -> browseForKeyboardPackage());
		
		// Row 10: "Parameters" header
		lbl = buildLabel(getString("Keyboard_Parameters"));
		panel.add(lbl, "2, 10, 7, 1");
		
		// Row 12: Keyboard ID
		lbl = buildLabel(getString("Keyboard_ID"));
		panel.add(lbl, "3, 12, 2, 1");
		txtKeyboardId = new JTextField();
		panel.add(txtKeyboardId, "5, 12, 1, 1");

		// Row 14: Keyboard Name
		lbl = buildLabel(getString("Keyboard_Name"));
		panel.add(lbl, "3, 14, 2, 1");
		txtKeyboardName = new JTextField();
		panel.add(txtKeyboardName, "5, 14, 1, 1");

		// Row 16: Keyboard Version
		lbl = buildLabel(getString("Keyboard_Version"));
		panel.add(lbl, "3, 16, 2, 1");
		txtKeyboardVersion = new JTextField();
		panel.add(txtKeyboardVersion, "5, 16, 1, 1");
		
		// Row 18: Language Name
		lbl = buildLabel(getString("Keyboard_Language_Name"));
		panel.add(lbl, "3, 18, 2, 1");
		cbxKeyboardLanguageName = new JComboBox<>();
		cbxKeyboardLanguageName.setEditable(true);
		panel.add(cbxKeyboardLanguageName, "5, 18, 1, 1");
		// Selecting a language name looks up its code in mLangCodes and selects it in the ID box;
		// listeners pause during that set so the ID listener does not fire back into this one.
		ItemListener langNameListener = e -> {
			if (!mPauseListeners && e.getStateChange() == ItemEvent.SELECTED)
			{
				String langName = (String)cbxKeyboardLanguageName.getSelectedItem();
				if (mLangCodes != null) {
					LangCodeInfo lci = mLangCodes.getLangCodeInfoFromName(langName);
					if (lci != null) {
						mPauseListeners = true;
						cbxKeyboardLanguageId.setSelectedItem(lci.getLangCode());
						mPauseListeners = false;
					}
				}
			}
		};
		cbxKeyboardLanguageName.addItemListener(langNameListener);

		// Row 20: Language ID
		lbl = buildLabel(getString("Keyboard_Language_ID"));
		panel.add(lbl, "3, 20, 2, 1");
		cbxKeyboardLanguageId = new JComboBox<>();
		cbxKeyboardLanguageId.setEditable(true);
		panel.add(cbxKeyboardLanguageId, "5, 20, 1, 1");
		// Works the same way as the name listener: a code selects its name, and only when the
		// lookup gives a non-blank name.
		ItemListener langIdListener = e -> {
			if (!mPauseListeners && e.getStateChange() == ItemEvent.SELECTED)
			{
				String langId = (String)cbxKeyboardLanguageId.getSelectedItem();
				if (mLangCodes != null) {
					String langName = mLangCodes.getLangNameFromCode(langId);
					if (StringUtils.isNotBlank(langName)) {
						mPauseListeners = true;
						cbxKeyboardLanguageName.setSelectedItem(langName);
						mPauseListeners = false;
					}
				}
			}
		};
		cbxKeyboardLanguageId.addItemListener(langIdListener);

		// Row 22: Keyboard Font
		lbl = buildLabel(getString("Keyboard_Font"));
		panel.add(lbl, "3, 22, 2, 1");
		cbxKeyboardFont = new FontComboBox(getSettings(), true);
		panel.add(cbxKeyboardFont, "5, 22, 1, 1");
		cbxKeyboardFont.addItemListener(itemListener);
		
		// Opens a file chooser for a font file outside the known font list; see
		// selectKeyboardFontFile.
		btnKeyboardFont = new JButton("Other...");
		panel.add(btnKeyboardFont, "7, 22, 1, 1");
		btnKeyboardFont.addActionListener(e -> selectKeyboardFontFile());

		// Row 24: Keyboard display name instructions (spans 2 visual lines)
		lbl = buildMultiLineLabel(getString("Keyboard_Space_Bar_Display"));
		panel.add(lbl, "2, 24, 7, 1");

		// Row 26: Keyboard display dropdown or text line
		cbxKeyboardSpacebarDisplay = new KeyboardSpaceBarTextComboBox();
		panel.add(cbxKeyboardSpacebarDisplay, "3, 26, 1, 1");
		// A new spacebar choice shows or hides the custom text field and rebuilds the preview,
		// which reads the spacebar mode.
		ItemListener spaceBarListener = e -> {
			if (!mPauseListeners && e.getStateChange() == ItemEvent.SELECTED)
			{
				enableOrDisableKeyboardControls();
				refreshPreview();
			}
		};
		cbxKeyboardSpacebarDisplay.addItemListener(spaceBarListener);

		txtKeyboardDisplayName = new JTextField();
		panel.add(txtKeyboardDisplayName, "5, 26, 1, 1");
		// Typing custom spacebar text rebuilds the preview on each change, since the text is
		// passed into the preview HTML.
		SimpleDocumentListener displayNameListener = e -> refreshPreview();
		txtKeyboardDisplayName.getDocument().addDocumentListener(displayNameListener);

		// Row 28: Show Help menu item checkbox
		chkShowHelpNavItem = new JCheckBox(getString("Keyboard_Show_Help_Nav_Item"));
		// Starts checked; updateKeyboardPage and enableOrDisableKeyboardControls then set its real
		// state.
		chkShowHelpNavItem.setSelected(true);
		panel.add(chkShowHelpNavItem, "3, 28, 5, 1");

		return panel;
	}

	/**
	 * A blank result leaves the form as it was; otherwise the package is read first, because the
	 * enable check and the preview depend on the manager state that reading leaves.
	 */
	private void browseForKeyboardPackage() {
		String currentFilename = txtKeymanPackage.getText();
		String selectedFilename = getKeymanPackageManager().selectKeymanPackageFile(currentFilename, this);
		if (StringUtils.isNotBlank(selectedFilename)) {
			initKeyboardInfo(selectedFilename);
			enableOrDisableKeyboardControls();
			refreshPreview();
		}
	}

	private JComponent buildInfoPanel() {
		// The viewer asks this listener for a file name on each refresh, so it always gets the
		// current mWelcomeHtmlFilename or a cached stub page.
		ViewerPanel.ViewerPanelListener listener = new ViewerPanel.ViewerPanelListener() {
			@Override
			public String onWriteHtmlFilesForViewer() {
				return StringUtils.isNotBlank(mWelcomeHtmlFilename) ? mWelcomeHtmlFilename :
					getNoContentHtmlFilename("no-help.html", "Keyboard_No_Help_Available");
			}
		};
		mInfoPanel = new ViewerPanel(getSettings(), listener);
		mInfoPanel.setAppDefinition(getAppDefinition());
		return mInfoPanel;
	}

	private JComponent buildLivePreviewPanel() {
		// Same pattern as the help viewer, returning the current live preview file or its stub
		// page.
		ViewerPanel.ViewerPanelListener listener = new ViewerPanel.ViewerPanelListener() {
			@Override
			public String onWriteHtmlFilesForViewer() {
				return StringUtils.isNotBlank(mLivePreviewHtmlFilename) ? mLivePreviewHtmlFilename :
					getNoContentHtmlFilename("no-preview.html", "Keyboard_No_Preview_Available");
			}
		};
		mLivePreviewPanel = new ViewerPanel(getSettings(), listener);
		mLivePreviewPanel.setAppDefinition(getAppDefinition());
		return mLivePreviewPanel;
	}

	/**
	 * Rebuild the help and live preview content from the selected keyboard package
	 * (.kmp) or keyboard JavaScript file (.js) and refresh any viewers already shown.
	 */
	private void refreshPreview() {
		// Chooses the source in order: a package browsed in this dialog, else a stored .kmp name
		// found in the keyboard data folder, else a stored .js name there; if none applies, both
		// file names stay null and the viewers show stubs.
		KeyboardPackageManager kbMgr = getKeymanPackageManager();
		String keymanPackage = txtKeymanPackage.getText().trim();

		String welcomeHtmlFilename = null;
		String compiledJsFilename = null;
		// Language defaults to the stored keyboard's values and is replaced by the combo
		// selections only for a freshly browsed package.
		String languageId = mKeyboard.getLanguageId();
		String languageName = mKeyboard.getLanguageName();

		if (StringUtils.isNotBlank(mPackageFilename) && FileUtils.fileExists(mPackageFilename)) {
			// Newly selected .kmp
			welcomeHtmlFilename = kbMgr.getWelcomeHtmlFilename();
			compiledJsFilename = mJsFilename;
			languageId = (String)cbxKeyboardLanguageId.getSelectedItem();
			languageName = (String)cbxKeyboardLanguageName.getSelectedItem();
		} else if (StringUtils.hasFilenameExt(keymanPackage, "kmp")) {
			String fullPackageFilename = FileUtils.fileSep(kbMgr.getKeyboardDataFolder(), keymanPackage);
			if (FileUtils.fileExists(fullPackageFilename)) {
				// A separate Keyboard receives the package details so mKeyboard is not changed;
				// the welcome file and unzip folder are then taken from the manager that just read
				// it.
				Keyboard previewKeyboard = new Keyboard();
				kbMgr.readKeyboardInfo(fullPackageFilename, previewKeyboard);
				welcomeHtmlFilename = kbMgr.getWelcomeHtmlFilename();
				String jsFilename = previewKeyboard.getJsFilename();
				// Example: a JavaScript name k.js becomes the unzip folder joined with k.js; a
				// blank name gives no preview.
				compiledJsFilename = StringUtils.isNotBlank(jsFilename) ?
					FileUtils.fileSep(kbMgr.getUnzipDir(), jsFilename) : null;
			}
		} else if (StringUtils.hasFilenameExt(keymanPackage, "js")) {
			// A keyboard JavaScript file in the data folder can be used directly.
			String fullJsFilename = FileUtils.fileSep(kbMgr.getKeyboardDataFolder(), keymanPackage);
			// A .js name is used only when that file exists in the data folder.
			compiledJsFilename = FileUtils.fileExists(fullJsFilename) ? fullJsFilename : null;
		}

		String spacebarMode = getSpacebarModeForPreview(cbxKeyboardSpacebarDisplay.getSelectedType());
		String spacebarCustomText = txtKeyboardDisplayName.getText();

		mWelcomeHtmlFilename = welcomeHtmlFilename;
		// The preview HTML is built only from a non-blank JavaScript path, together with the
		// language, the on-screen font and the spacebar settings.
		mLivePreviewHtmlFilename = StringUtils.isNotBlank(compiledJsFilename) ?
			KeyboardPackageManager.getKeyboardLivePreviewHtmlFilename(compiledJsFilename, languageId,
				languageName, kbMgr.getOskFontFilename(), spacebarMode, spacebarCustomText) : null;
		// Only viewers already built are refreshed; unbuilt ones read these fields when their tab
		// is first selected.
		if (mInfoPanel != null)
			mInfoPanel.refreshViewer();
		if (mLivePreviewPanel != null)
			mLivePreviewPanel.refreshViewer();
	}

	/**
	 * Map the keyboard spacebar type enum to the spacebar mode value used by the live preview.
	 */
	private static String getSpacebarModeForPreview(KeyboardSpaceBarType type) {
		// Null and KEYBOARD_NAME both map to "keyboard", as does any type not listed.
		if (type == null)
			return "keyboard";
		switch (type) {
			case LANGUAGE_NAME:
				return "language";
			case CUSTOM_TEXT:
				return "custom";
			case BLANK:
				return "blank";
			case KEYBOARD_NAME:
			default:
				return "keyboard";
		}
	}

	/**
	 * Return a stub HTML file (cached in the temporary App Builder folder) for tabs whose
	 * content isn't available.
	 */
	private String getNoContentHtmlFilename(String cacheFilename, String messageStringId) {
		// Example: a cache name of no-help.html gives the temporary builder folder joined with
		// keyboard-preview and no-help.html.
		String filename = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "keyboard-preview", cacheFilename);
		// The stub is written only when it is absent, so later calls reuse the existing file
		// without rewriting it.
		if (!FileUtils.fileExists(filename)) {
			FileUtils.makeDirectories(FileUtils.getParentDirOfFile(filename));
			String html = "<html><body style=\"font-family:sans-serif;color:#888;padding:24px;\">" +
				getString(messageStringId) + "</body></html>";
			FileUtils.writeToFile(html, filename);
		}
		return filename;
	}
	
    private KeyboardPackageManager getKeymanPackageManager() {
    	if (mKeymanPackageManager == null)
    		mKeymanPackageManager = new KeyboardPackageManager(getAppDefinition(), getSettings());
    	return mKeymanPackageManager;
    }

    /**
     * Recomputes enabled states from the current form: each keyboard detail control needs a
     * non-blank package name, and OK needs both a package name and a keyboard ID.
     */
    private void enableOrDisableKeyboardControls() {
		boolean hasKeyboardJsFile = StringUtils.isNotBlank(txtKeymanPackage.getText().trim());
		boolean hasKeyboardId = StringUtils.isNotBlank(txtKeyboardId.getText().trim());
		txtKeyboardId.setEnabled(hasKeyboardJsFile);
		txtKeyboardName.setEnabled(hasKeyboardJsFile);
		txtKeyboardVersion.setEnabled(hasKeyboardJsFile);
		cbxKeyboardLanguageId.setEnabled(hasKeyboardJsFile);
		cbxKeyboardLanguageName.setEnabled(hasKeyboardJsFile);
		cbxKeyboardFont.setEnabled(hasKeyboardJsFile);
		btnKeyboardFont.setEnabled(hasKeyboardJsFile);
		// Show the custom text field only when CUSTOM_TEXT is selected.
		txtKeyboardDisplayName.setVisible(cbxKeyboardSpacebarDisplay.getSelectedType() == KeyboardSpaceBarType.CUSTOM_TEXT);
		// Help menu item: enabled only if the selected package has welcome docs or a custom help link.
		boolean hasHelpDocs = getKeymanPackageManager().hasWelcomeDocs() || mKeyboard.hasCustomHelpLink();
		// The earlier state is captured so the stored setting is applied only when the box goes
		// from disabled to enabled, leaving the user's ticks alone on later calls.
		boolean wasEnabled = chkShowHelpNavItem.isEnabled();
		chkShowHelpNavItem.setEnabled(hasHelpDocs);
		// Without docs the box is unchecked as well as disabled; saveKeyboardPage then keeps the
		// keyboard's earlier setting instead of reading the box.
		if (!hasHelpDocs) {
			chkShowHelpNavItem.setSelected(false);
		} else if (!wasEnabled) {
			// Checkbox just became enabled: initialize its checked state from the keyboard's stored value.
			chkShowHelpNavItem.setSelected(mKeyboard.isShowHelpNavItem());
		}
		getOkButton().setEnabled(hasKeyboardJsFile && hasKeyboardId);
	}

	/**
	 * Reads package details into a fresh Keyboard, records the package path and extracted
	 * JavaScript path for confirm, then fills the form from them.
	 */
	private void initKeyboardInfo(String filename) {
		Keyboard keyboard = new Keyboard();
		KeyboardPackageManager kbMgr = getKeymanPackageManager();
		kbMgr.readKeyboardInfo(filename, keyboard);

		// Store the information internally until the dialog is confirmed.
		mPackageFilename = filename;
		mJsFilename = FileUtils.fileSep(kbMgr.getUnzipDir(), keyboard.getJsFilename());
		
		// Only the bare file name goes in the field, while the full path stays in
		// mPackageFilename; this set also fires the package field's document listener.
		txtKeymanPackage.setText(FileUtils.filenameWithoutPath(filename));
		txtKeyboardVersion.setText(keyboard.getKeyboardVersion());
		txtKeyboardId.setText(keyboard.getKeyboardId());
		txtKeyboardName.setText(keyboard.getKeyboardName());

		// Both language lists are rebuilt from this package's codes in the same loop, so names and
		// codes line up index for index.
		mLangCodes = keyboard.getLangCodes();
		cbxKeyboardLanguageId.removeAllItems();
		cbxKeyboardLanguageName.removeAllItems();
		for (LangCodeInfo lci : keyboard.getLangCodes()) {
			cbxKeyboardLanguageName.addItem(lci.getLangName());
			cbxKeyboardLanguageId.addItem(lci.getLangCode());
		}
		// The package's default language is selected after the lists are filled; the name and ID
		// listeners may sync the other box during these sets.
		cbxKeyboardLanguageId.setSelectedItem(keyboard.getLanguageId());
		cbxKeyboardLanguageName.setSelectedItem(keyboard.getLanguageName());

		cbxKeyboardSpacebarDisplay.setSelectedType(keyboard.getSpaceBarType());
		txtKeyboardDisplayName.setText(keyboard.getDisplayName());
	}

	/**
	 * Looks the display name up among the known font groups; an unknown name leaves the pending
	 * choice unchanged. A found group is copied and cut to its first font, and any pending .ttf
	 * file is dropped.
	 */
	private void saveFontSelectedInComboBox(String fontName) {
		FontGroup family = getSettings().getFontGroups().getFromDisplayName(fontName);
		if (family != null) {
			FontGroup fontGroup = new FontGroup(family); // copy existing font entries
			fontGroup.getFonts().removeAllExeceptFirst(); // only save first entry for now
			mFontGroup = fontGroup;
			mFontFilename = null;
		}
	}
	
	private void selectKeyboardFontFile() {
		FontFileManager ffMgr = new FontFileManager(getAppDefinition(), getSettings());
		JFileChooser fileChooser = ffMgr.createFontFileChooser();
		fileChooser.setMultiSelectionEnabled(false);
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// The chooser's folder is remembered in settings under the fonts key for the next
			// time.
			getSettings().setDefaultFolder("fonts", fileChooser.getCurrentDirectory().getPath());
			
			// Store the information internally until the dialog is confirmed.
			mFontFilename = fileChooser.getSelectedFile().getPath();
			mFontGroup = null;

			// Listeners pause while the combo is set to the file's font name; otherwise the item
			// listener could call saveFontSelectedInComboBox and drop the file just chosen.
			mPauseListeners = true;
			String fontName = FontUtils.getFontNameFromTtfFile(mFontFilename);
			cbxKeyboardFont.setSelectedFontName(fontName);
			mPauseListeners = false;
		}
    }

	/**
	 * Order matters: a new keyboard is added to the app list first, saveKeyboardPage then fills
	 * that same object, and its ID must be set before docs are copied under it and the help menu
	 * item and font family name are derived from it.
	 */
	@Override
	protected void confirm() {
		mSuccess = true;
		if (isNewKeyboard())
			mApp.getAppConfig().getKeyboards().add(mKeyboard);
		
		saveKeyboardPage();
		
		// copy the keyman package file & extracted js file to the data folder
		getKeymanPackageManager().copyKeymanFilesToAppDataDir(mPackageFilename, mJsFilename);
		if (getKeymanPackageManager().hasWelcomeDocs())
			getKeymanPackageManager().copyKeyboardDocsToAppDataDir(mKeyboard.getKeyboardId());
		syncKeyboardHelpMenuItem();

		// Example: a keyboard ID of abc gives the family font-kb-abc, which both font branches
		// below use.
		String internalFamilyName = getKeyboardFontFamily();
		Fonts fonts = getAppDefinition().getAppConfig().getFonts();
		// Choosing a group clears a chosen file and the reverse, so normally one branch runs; each
		// first removes any entry under the family name.
		if (mFontGroup != null) {
			fonts.remove(internalFamilyName); // make sure it isn't repeated
			FontFileManager ffMgr = new FontFileManager(getAppDefinition(), getSettings());
			ffMgr.addKnownFontGroup(fonts, mFontGroup, internalFamilyName);
			ffMgr.copyFontFilesIntoDataFolder(fonts);
			fonts.sort();
		}
		if (StringUtils.isNotBlank(mFontFilename)) {
			fonts.remove(internalFamilyName); // make sure it isn't repeated
			FontFileManager ffMgr = new FontFileManager(getAppDefinition(), getSettings());
			ffMgr.addFontFile(fonts, mFontFilename, internalFamilyName);
			ffMgr.copyFontFilesIntoDataFolder(fonts);
		}

		getAppDefinition().setModified(true);
			
		setVisible(false);
	}

	/**
	 * Writes the form into mKeyboard only when a package name is present; otherwise the keyboard
	 * keeps its earlier values.
	 */
	private void saveKeyboardPage() {
		String keymanPackage = txtKeymanPackage.getText().trim();
		if (StringUtils.isNotBlank(keymanPackage))
		{
			Keyboard keyboard = mKeyboard; // keep some settings which aren't edited...
			keyboard.setPackageFilename(keymanPackage);
			// The help link and the help menu flag are saved before clear removes the other
			// values, so they can be restored below.
			String existingHelpLink = keyboard.getCustomHelpLink();
			boolean existingShowHelp = keyboard.isShowHelpNavItem();
			keyboard.clear(); // get rid of the rest...
		
			keyboard.put("kbId", txtKeyboardId.getText().trim());
			keyboard.put("kbName", txtKeyboardName.getText().trim());
			keyboard.put("version", txtKeyboardVersion.getText().trim());
			// Only the file name of the JavaScript path is stored; the folder part is dropped.
			keyboard.put("jsFileName", FileUtils.filenameWithoutPath(mJsFilename));
			String langName = (String)cbxKeyboardLanguageName.getSelectedItem();
			if (langName != null)
				keyboard.put("langName", langName.trim());
			String langId = (String)cbxKeyboardLanguageId.getSelectedItem();
			if (langId != null)
				keyboard.put("langId", langId.trim());
			// The font key is set only when a font is selected, and it holds the per-keyboard
			// family name, not the display name.
			if (StringUtils.isNotBlank(cbxKeyboardFont.getSelectedFontName()))
				keyboard.put("font", getKeyboardFontFamily());

			keyboard.setSpacebarType(cbxKeyboardSpacebarDisplay.getSelectedType());
			// Custom text is kept only for CUSTOM_TEXT; every other spacebar type stores an empty
			// display name.
			keyboard.setDisplayName((keyboard.getSpaceBarType() == KeyboardSpaceBarType.CUSTOM_TEXT) ?
					txtKeyboardDisplayName.getText().trim() : "");
			// A disabled checkbox was forced off by enableOrDisableKeyboardControls, so its state
			// is ignored and the earlier setting is kept.
			if (chkShowHelpNavItem.isEnabled())
				keyboard.setShowHelpNavItem(chkShowHelpNavItem.isSelected());
			else
				keyboard.setShowHelpNavItem(existingShowHelp);

			// Package docs take priority, and the link is rebuilt from the new keyboard ID;
			// without docs an earlier non-blank link is restored, and otherwise none is written.
			if (getKeymanPackageManager().hasWelcomeDocs())
				keyboard.put("CustomHelpLink", KeyboardPackageManager.getKeyboardDocsLink(txtKeyboardId.getText().trim()));
			else if (StringUtils.isNotBlank(existingHelpLink))
				keyboard.put("CustomHelpLink", existingHelpLink);
		}
	}
	
	/**
	 * Loads mKeyboard into the form, or blanks it for a new keyboard, with listeners paused so
	 * setting values neither records font choices nor syncs the language boxes; the earlier pause
	 * state is restored at the end, so a caller that had paused stays paused.
	 */
	private void updateKeyboardPage() {
		boolean savedPauseListeners = mPauseListeners;
		mPauseListeners = true;
		if (!isNewKeyboard()) {
			// Show existing keyboard information
			
			Keyboard keyboard = mKeyboard;
			txtKeymanPackage.setText(keyboard.getPackageFilename());
			txtKeyboardId.setText(keyboard.getKeyboardId());
			txtKeyboardName.setText(keyboard.getKeyboardName());
			txtKeyboardVersion.setText(keyboard.getKeyboardVersion());
			cbxKeyboardLanguageId.setSelectedItem(keyboard.getLanguageId());
			cbxKeyboardLanguageName.setSelectedItem(keyboard.getLanguageName());
			mJsFilename = keyboard.getJsFilename();
			txtKeyboardDisplayName.setText(keyboard.getDisplayName());
			
			// The font box is cleared first, so a stored family that is not among the app's fonts
			// leaves no selection.
			cbxKeyboardFont.setSelectedFontName("");
			String fontName = keyboard.getKeyboardFontName();
			if (StringUtils.isNotBlank(fontName)) {
				// The keyboard stores a family name, but the box needs the name of that family's
				// first font variant.
				Font font = getAppDefinition().getAppConfig().getFonts().getFirstFontVariantForFamily(fontName);
				if (font != null)
					cbxKeyboardFont.setSelectedFontName(font.getName());
			}
			
			cbxKeyboardSpacebarDisplay.setSelectedType(keyboard.getSpaceBarType());
			txtKeyboardDisplayName.setText(keyboard.getDisplayName());
			chkShowHelpNavItem.setSelected(keyboard.isShowHelpNavItem());
		} else {
			// Blank out the page
			txtKeymanPackage.setText("");
			txtKeyboardId.setText("");
			txtKeyboardName.setText("");
			txtKeyboardVersion.setText("");
			// Index -1 leaves both language boxes with no selection.
			cbxKeyboardLanguageId.setSelectedIndex(-1);
			cbxKeyboardLanguageName.setSelectedIndex(-1);
			cbxKeyboardFont.setSelectedFontName("");
			cbxKeyboardSpacebarDisplay.setSelectedType(KeyboardSpaceBarType.KEYBOARD_NAME);
			txtKeyboardDisplayName.setText("");
			chkShowHelpNavItem.setSelected(true);
		}
		// Runs while listeners are still paused, setting the enabled states and the help checkbox
		// for the values just loaded.
		enableOrDisableKeyboardControls();
		mPauseListeners = savedPauseListeners;
	}

	private boolean isNewKeyboard() {
		return mNewKeyboard;
	}

	/**
	 * The family name comes from the keyboard ID, so it changes whenever the ID is edited.
	 */
	private String getKeyboardFontFamily() {
		return "font-kb-" + mKeyboard.getKeyboardId();
	}
	
	public AppDefinition getAppDefinition() {
		return mApp;
	}

	/**
	 * Updates the app's help menu entry for this keyboard with the PRESERVE_EDITS policy and
	 * whether the last read package had welcome docs.
	 */
	private void syncKeyboardHelpMenuItem() {
		KeyboardPackageManager.syncHelpMenuItem(getAppDefinition(), mKeyboard,
			KeyboardPackageManager.HelpMenuItemPolicy.PRESERVE_EDITS,
			getKeymanPackageManager().hasWelcomeDocs());
	}
}
