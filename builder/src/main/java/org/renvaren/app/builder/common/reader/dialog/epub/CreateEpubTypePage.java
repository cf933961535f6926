package org.renvaren.app.builder.common.reader.dialog.epub;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * Wizard page class to allow the user to choose the type of eBook document(s)
 * that are to be created.
 */
class CreateEpubTypePage extends BaseWizardPage {
	private final CreateEpubInfo mInfo;
	private final JRadioButton radCombined;
	private final JRadioButton radSeparateBooks;

	/**
	 * Creates the page.
	 * @param settings The settings
	 * @param info Information being obtained
	 */
	CreateEpubTypePage(Settings settings, CreateEpubInfo info) {
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout(
				"12dlu, " +
				"12dlu, " +
				"12dlu, " +
				"10dlu:grow, " +
				"12dlu",
				"18dlu, " +
				"pref, " +
				"6dlu, " +
				"15dlu, " +
				"2dlu, " +
				"pref, " +
				"10dlu, " +
				"15dlu, " +
				"2dlu, " +
				"pref, " +
				"12dlu");
		setLayout(layout);

		add(buildMultiLineLabel(getString("Epub_Wizard_Type_Info")), "2, 2, 3, 1");

		ButtonGroup typeGroup = new ButtonGroup();
		// Every radio change refreshes the wizard buttons, though the choice is only stored on
		// Next.
		ActionListener actionListener = e -> notifyPageContentsChanged();

		radCombined = new JRadioButton(getString("Epub_Combined"), true);
		radCombined.addActionListener(actionListener);
		typeGroup.add(radCombined);
		add(radCombined, "3, 4, 2, 1");

		JLabel lblCombinedInfo = buildLabel(getString("Epub_Combined_Info"));
		add(lblCombinedInfo, "4, 6, 1, 1");

		radSeparateBooks = new JRadioButton(getString("Epub_Separate"), false);
		radSeparateBooks.addActionListener(actionListener);
		typeGroup.add(radSeparateBooks);
		add(radSeparateBooks, "3, 8, 2, 1");

		JLabel lblSeparateInfo = buildLabel(getString("Epub_Separate_Info"));
		add(lblSeparateInfo, "4, 10, 1, 1");
	}

	/**
	 * Initialises the page before it is displayed.
	 */
	@Override
	public void initialise() {
		// Both buttons are set from the stored value so the page shows the earlier choice when
		// revisited; new info objects start as combined.
		radSeparateBooks.setSelected(mInfo.isSeparateBooks());
		radCombined.setSelected(!mInfo.isSeparateBooks());

		// Enables Back and Next buttons based on current settings
		notifyPageContentsChanged();
	}

	@Override
	public String getPageTitle() {
		return getString("Epub_Wizard_Type_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Epub_Wizard_Type_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		// Skipped for a single book, whose separate mode is already set by CreateEpubBooksPage.
		return !mInfo.hasOneBook();
	}

	@Override
	public String getNextCaption() {
		return getString("Epub_Wizard_Create_Button");
	}

	@Override
	public boolean isNextButtonDefault() {
		return true;
	}

	/**
	 * Records the configuration selections when the Next button is clicked.
	 * @return <code>true</code> if navigation should continue to the next page;
	 * <code>false</code> if the page should remain displayed
	 */
	@Override
	protected boolean onNextButtonClick() {
		// Only written on Next, so going Back leaves the previous stored choice in place.
		mInfo.setSeparateBooks(radSeparateBooks.isSelected());

		return true;
	}
}
