/*
 * Lets the user supply the settings that control how a Toolbox file is interpreted. On each
 * initialise with a new source filename, it looks for a Lexique Pro configuration and for type and
 * language files next to the source. It then shows either the configuration path or the type and
 * language file pickers, never both. On Next it reads the applicable files into the shared
 * ToolboxImportOptions. A configuration is re-read only when its path or modification time
 * changes, and the optional callback is notified when that happens. Otherwise it builds
 * ToolboxSettings from the type file, the source folder's language files and an explicit language
 * file, and clears any Lexique Pro settings. Read errors show a warning and keep Next from
 * succeeding.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.parser.toolbox.LexiqueProSettings;
import org.renvaren.app.lib.dictionary.parser.toolbox.LexiqueProSettingsReader;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxSettings;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxSettingsReader;

public class NewAppToolboxSettingsPanel extends BaseWizardPage {
	private final BooleanSupplier mIsToolboxSourceSelected;
	private final Supplier<String> mSourceFilename;
	private final ToolboxImportOptions mOptions;
	/**
	 * May be null when the four-argument constructor is used; it is invoked only when a
	 * configuration is actually re-read.
	 */
	private final Consumer<LexiqueProSettings> mLexiqueProSettingsLoaded;
	private final JLabel mLblLexiqueProConfig;
	private final JTextField mTxtLexiqueProConfig = new JTextField();
	private final JLabel mLblTypeFile;
	private final JTextField mTxtTypeFile = new JTextField();
	private final JButton mBtnTypeFile;
	private final JLabel mLblLanguageFile;
	private final JTextField mTxtLanguageFile = new JTextField();
	private final JButton mBtnLanguageFile;
	/**
	 * Starts empty, so a first initialise with an empty source filename performs no detection and
	 * leaves all fields blank.
	 */
	private String mLastSourceFilename = "";
	/**
	 * Holds the "path|modified" signature of the last configuration loaded. It is emptied whenever
	 * the Toolbox-file branch runs, so switching back to a configuration forces a fresh read.
	 */
	private String mAppliedLexiqueProConfig = "";

	public NewAppToolboxSettingsPanel(Settings settings, BooleanSupplier isToolboxSourceSelected,
			Supplier<String> sourceFilename, ToolboxImportOptions options) {
		this(settings, isToolboxSourceSelected, sourceFilename, options, null);
	}

	public NewAppToolboxSettingsPanel(Settings settings, BooleanSupplier isToolboxSourceSelected,
			Supplier<String> sourceFilename, ToolboxImportOptions options,
			Consumer<LexiqueProSettings> lexiqueProSettingsLoaded) {
		super(settings);
		mIsToolboxSourceSelected = isToolboxSourceSelected;
		mSourceFilename = sourceFilename;
		mOptions = options;
		mLexiqueProSettingsLoaded = lexiqueProSettingsLoaded;

		// Columns: margin, right-aligned labels, a growing field column, a browse-button column,
		// margin. Rows: the info text and three setting rows, separated by gaps.
		setLayout(new FormLayout("12dlu, right:pref, 6dlu, fill:pref:grow, 6dlu, pref, 12dlu",
				"16dlu, pref, 10dlu, pref, 6dlu, pref, 6dlu, pref, 12dlu"));

		add(buildMultiLineLabel(getString("New_App_Toolbox_Settings_Info")), "2, 2, 5, 1");

		mLblLexiqueProConfig = buildLabel(getString("New_App_Toolbox_Lexique_Pro_Config"));
		mTxtLexiqueProConfig.setEditable(false);
		add(mLblLexiqueProConfig, "2, 4");
		// Spans the field and button columns because the configuration has no browse button. The
		// field is read-only and is filled only by detection.
		add(mTxtLexiqueProConfig, "4, 4, 3, 1");

		mLblTypeFile = buildLabel(getString("New_App_Toolbox_Type_File"));
		mBtnTypeFile = buildBrowseButton(mTxtTypeFile, "typ");
		add(mLblTypeFile, "2, 6");
		add(mTxtTypeFile, "4, 6");
		add(mBtnTypeFile, "6, 6");

		mLblLanguageFile = buildLabel(getString("New_App_Toolbox_Language_File"));
		mBtnLanguageFile = buildBrowseButton(mTxtLanguageFile, "lng");
		add(mLblLanguageFile, "2, 8");
		add(mTxtLanguageFile, "4, 8");
		add(mBtnLanguageFile, "6, 8");

		// Edits or browse selections in either file field notify the page of changes. The
		// configuration field needs no listener because only code sets it.
		SimpleDocumentListener listener = (de) -> notifyPageContentsChanged();
		mTxtTypeFile.getDocument().addDocumentListener(listener);
		mTxtLanguageFile.getDocument().addDocumentListener(listener);
	}

	@Override
	public String getPageTitle() {
		return getString("New_App_Toolbox_Settings_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("New_App_Toolbox_Settings_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		return mIsToolboxSourceSelected.getAsBoolean();
	}

	@Override
	public void initialise() {
		String sourceFilename = mSourceFilename.get();
		// Detection reruns only when the source file differs from the last one seen, so manual
		// edits to the type and language fields survive moving back and forth with the same
		// source.
		if (!sourceFilename.equals(mLastSourceFilename)) {
			mLastSourceFilename = sourceFilename;
			mTxtTypeFile.setText(findCompanionFile(sourceFilename, "typ"));
			mTxtLanguageFile.setText(findCompanionFile(sourceFilename, "lng"));
			File configFile = findLexiqueProConfiguration(sourceFilename);
			mTxtLexiqueProConfig.setText(configFile != null ? configFile.getPath() : "");
			// A detected configuration hides the type and language controls and shows the
			// configuration field; no configuration does the reverse.
			setToolboxSettingsFileControlsVisible(configFile == null);
		}
	}

	@Override
	protected boolean onNextButtonClick() {
		boolean result = true;
		try {
			// A non-blank configuration path, which exists only after detection found one, selects
			// the Lexique Pro branch.
			if (StringUtils.isNotBlank(mTxtLexiqueProConfig.getText())) {
				applyLexiqueProConfigIfChanged(new File(mTxtLexiqueProConfig.getText()));
			} else {
				mAppliedLexiqueProConfig = "";
				ToolboxSettingsReader reader = new ToolboxSettingsReader();
				// If no type file is given, the language files are read into empty default
				// settings.
				ToolboxSettings toolboxSettings = new ToolboxSettings();
				if (StringUtils.isNotBlank(mTxtTypeFile.getText())) {
					toolboxSettings = reader.readTypeFile(new File(mTxtTypeFile.getText().trim()),
							mOptions.getCharset());
				}
				// Language files found in the source folder are applied first. An explicitly
				// chosen language file is applied afterwards to the returned settings.
				reader.readLanguageFiles(getSourceFolder(), toolboxSettings);
				if (StringUtils.isNotBlank(mTxtLanguageFile.getText())) {
					toolboxSettings = reader.readLanguageFile(new File(mTxtLanguageFile.getText().trim()),
							toolboxSettings);
				}
				mOptions.setToolboxSettings(toolboxSettings);
				// Cleared so the options never carry settings from both sources at once.
				mOptions.setLexiqueProSettings(null);
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, getString("New_App_Toolbox_Settings_Error") + "\n" + e.getMessage(),
					getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
			result = false;
		}
		return result;
	}

	// Reloads the configuration only when its path or modification time has changed
	private void applyLexiqueProConfigIfChanged(File configFile) throws IOException {
		// For example "/data/lex.cfg|12345" pairs the path with File.lastModified, which is 0 when
		// the file does not exist.
		String signature = configFile.getPath() + "|" + configFile.lastModified();
		if (!signature.equals(mAppliedLexiqueProConfig)) {
			LexiqueProSettings settings = new LexiqueProSettingsReader().read(configFile);
			mOptions.setLexiqueProSettings(settings);
			if (mLexiqueProSettingsLoaded != null) {
				mLexiqueProSettingsLoaded.accept(settings);
			}
			// Stored only after the read and the callback succeed, so a failed read is retried on
			// the next click.
			mAppliedLexiqueProConfig = signature;
		}
	}

	private JButton buildBrowseButton(JTextField textField, String extension) {
		JButton button = new JButton(getString("Button_Browse"));
		button.addActionListener((e) -> selectFile(textField, extension));
		return button;
	}

	private void selectFile(JTextField textField, String extension) {
		// The chooser opens in the source file's folder, or the current directory when that is
		// unknown.
		JFileChooser chooser = new JFileChooser(getSourceFolder());
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(
				new FileNameExtensionFilter(getString("Toolbox_Files") + " (*." + extension + ")", extension));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			textField.setText(chooser.getSelectedFile().getPath());
		}
	}

	private String findCompanionFile(String sourceFilename, String extension) {
		// Returns an empty string, not null, for a blank source or when no companion is found, so
		// it can go straight into a text field.
		String result = "";
		if (StringUtils.isNotBlank(sourceFilename)) {
			File companionFile = LexiqueProSettingsReader.findCompanionFile(new File(sourceFilename), extension, true);
			if (companionFile != null) {
				result = companionFile.getPath();
			}
		}
		return result;
	}

	private File findLexiqueProConfiguration(String sourceFilename) {
		File result = null;
		if (StringUtils.isNotBlank(sourceFilename)) {
			result = LexiqueProSettingsReader.findCompanionConfiguration(new File(sourceFilename));
		}
		return result;
	}

	private void setToolboxSettingsFileControlsVisible(boolean visible) {
		mLblLexiqueProConfig.setVisible(!visible);
		mTxtLexiqueProConfig.setVisible(!visible);
		mLblTypeFile.setVisible(visible);
		mTxtTypeFile.setVisible(visible);
		mBtnTypeFile.setVisible(visible);
		mLblLanguageFile.setVisible(visible);
		mTxtLanguageFile.setVisible(visible);
		mBtnLanguageFile.setVisible(visible);
	}

	private File getSourceFolder() {
		File result = new File(".");
		// Falls back to "." when the source is blank or has no parent, for example a bare name
		// like "dict.txt".
		if (StringUtils.isNotBlank(mSourceFilename.get())) {
			File source = new File(mSourceFilename.get());
			if (source.getParentFile() != null) {
				result = source.getParentFile();
			}
		}
		return result;
	}
}
