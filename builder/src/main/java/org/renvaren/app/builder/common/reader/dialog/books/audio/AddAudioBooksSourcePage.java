package org.renvaren.app.builder.common.reader.dialog.books.audio;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;

/** The page within the Add Books wizard where the user chooses where the audio files are found. */
@SuppressWarnings("serial")
public class AddAudioBooksSourcePage extends BaseWizardPage {
	private final AddBooksInfo mInfo;
	private final JRadioButton radLocal;
	private final JRadioButton radFcbh;

	private static final String PREF_ADD_AUDIO_SOURCE = "add-audio-source";
	private static final String SOURCE_FCBH = "fcbh";
	private static final String SOURCE_LOCAL = "local";

	/**
	 * Initializes a new instance of the {@link AddAudioBooksSourcePage} class.
	 * @param settings the settings
	 * @param info the Add Books info
	 */
	public AddAudioBooksSourcePage(Settings settings, AddBooksInfo info) {
		super(settings);
		mInfo = info;

		// Build the page
		FormLayout layout = new FormLayout("12dlu, 12dlu, 18dlu, 40dlu:grow, 12dlu", // columns
			"20dlu, 12dlu, 6dlu, 15dlu, 0dlu, pref, 9dlu, 15dlu, 0dlu, pref"); // rows
		setLayout(layout);

		// -- local file source
		JLabel lbl = buildLabel(getString("Add_Books_Wizard_Audio_Source_Info"));
		add(lbl, "2, 2, 3, 1");

		ButtonGroup btnGroup = new ButtonGroup();

		radLocal = new JRadioButton(getString("Add_Books_Wizard_Audio_Source_Local"), true);
		radLocal.setFont(radLocal.getFont().deriveFont(Font.BOLD));
		btnGroup.add(radLocal);
		add(radLocal, "3, 4, 2, 1");

		add(buildOptionInfoLabel(getString("Add_Books_Wizard_Audio_Source_Local_Info")),
				"4, 6, 1, 1");

		// -- FCBH download source
		radFcbh = new JRadioButton(getString("Add_Books_Wizard_Audio_Source_FCBH"), false);
		radFcbh.setFont(radFcbh.getFont().deriveFont(Font.BOLD));
		btnGroup.add(radFcbh);
		add(radFcbh, "3, 8, 2, 1");

		add(buildOptionInfoLabel(getString("Add_Books_Wizard_Audio_Source_FCBH_Info")),
				"4, 10, 1, 1");
	}

	private JTextComponent buildOptionInfoLabel(String text) {
		JTextComponent label = buildTextAreaLabel(text);
		Font font = label.getFont();
		if (font != null) {
			// Info text is drawn at 90% of the label's font size; for a 12pt font that gives
			// 10.8pt.
			label.setFont(font.deriveFont(font.getSize2D() * 0.9f));
		}
		return label;
	}

	/** Initializes the page. */
	@Override
	public void initialise() {
		// Preferences only ever switch FCBH on; a stored "local" leaves the current info value
		// unchanged.
		loadPreferences();

		// Both buttons are set explicitly so exactly one matches the info value.
		radFcbh.setSelected(mInfo.isDownloadFromFcbh());
		radLocal.setSelected(!mInfo.isDownloadFromFcbh());
	}

	/**
	 * Checks whether this page should be shown within the wizard.
	 * @return <c>true</c> if the page should be shown; otherwise <c>false</c>
	 */
	@Override
	public boolean isPageShown() {
		// Shown for Bible book types only; the single "other" audio book always comes from local
		// files.
		return (mInfo.getType() == AddBooksType.AUDIO_ONLY &&
			mInfo.getAudioBookType() != AudioBookType.OTHER_AUDIO_BOOK);
	}

	/**
	 * Gets the page title.
	 * @return the page title
	 */
	@Override
    public String getPageTitle() {
		return getString("Add_Books_Wizard_Audio_Source_Page_Title");
	}

	/**
	 * Gets the page sub-title.
	 * @return the page sub-title
	 */
	@Override
    public String getPageSubtitle() {
		return getString("Add_Books_Wizard_Audio_Source_Page_Subtitle");
	}

	/** Saves updates. */
	@Override
	protected boolean onNextButtonClick() {
		save();
		savePreferences();
		return true;
	}

	/** Saves the selected audio source. */
	@Override
	public void save() {
		mInfo.setDownloadFromFcbh(radFcbh.isSelected());
	}

	private void savePreferences() {
		// Stores "fcbh" or "local" so loadPreferences can restore the choice next time.
		getSettings().setPreference(PREF_ADD_AUDIO_SOURCE, (radFcbh.isSelected() ?
			SOURCE_FCBH : SOURCE_LOCAL));
	}

	private void loadPreferences() {
		String source = getSettings().getPreference(PREF_ADD_AUDIO_SOURCE);
		if (SOURCE_FCBH.equals(source)) {
			mInfo.setDownloadFromFcbh(true);
		}
	}
}
