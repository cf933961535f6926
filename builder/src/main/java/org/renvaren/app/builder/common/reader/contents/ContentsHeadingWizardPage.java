/*
 * Wizard page that decides whether a contents item shows a heading and edits the default-language
 * text of its title and subtitle. The constructor builds the form and, when an item is given,
 * fills it from the item; initialise fills it again. The two radio buttons only enable or disable
 * the text fields, and the item changes when save runs on Next. "No" clears both title and
 * subtitle, while "Yes" writes the field text. The translation buttons open a dialog that edits
 * the item's Translations directly, and a snapshot taken first is restored if the dialog is
 * cancelled.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ContentsHeadingWizardPage extends BaseWizardPage {

	private final ContentsItem mContentsItem;
	private JTextField mTxtTitle;
	private JTextField mTxtSubtitle;
	private JRadioButton radYes;
	private JRadioButton radNo;
	private boolean mPauseListeners = false;

	public ContentsHeadingWizardPage(AppLibrary library, Settings settings, ContentsItem contentsItem) {
		super(settings);
		setAppDefinition(library);
		mContentsItem = contentsItem;
		buildPage();
		// updatePage reads mContentsItem, so the form is only filled from the item when one was
		// supplied.
		if (mContentsItem != null)
			updatePage();
	}

	private void buildPage() {
		setLayout(new BorderLayout());

		// Add panel for Heading information
		JPanel pnlForm = new JPanel();

		// Rows used by the constraints below are 2 for the info label, 4 for No, 6 for Yes, 8 for
		// the title and 10 for the subtitle; the rows in between are spacing.
		String rows = "12dlu, " +
				"12dlu, " +
				"6dlu, " +
				"15dlu, " +
				"6dlu, " +
				"15dlu, " +
				"6dlu, " +
				"15dlu, " +
				"3dlu, " +
				"15dlu";

		// Column 8 is the only growing column, so the text fields spanning columns 5 to 8 widen
		// with the window while the Translations buttons keep the fixed 70dlu column 10.
		String cols = "12dlu, " +
				"12dlu, " +
				"20dlu, " +
				"35dlu, " +
				"40dlu, " +
				"50dlu, " +
				"30dlu, " +
				"10dlu:grow, " +
				"6dlu, " +
				"70dlu, " +
				"16dlu";

		FormLayout layout = new FormLayout(cols, rows);
		pnlForm.setLayout(layout);

		ButtonGroup btnGroup = new ButtonGroup();

		// Both radio buttons share this listener, so either click re-evaluates which text fields
		// are enabled.
		ActionListener actionListener = e -> {
			onRadioButtonSelected();
		};

		// Information Label

		JLabel lbl = buildLabel(getString("Contents_Heading_Info"));

		// Column, row, column span, row span (first = 1)
		pnlForm.add(lbl, "2, 2, 9, 1");

		// 1st Radio button (No)
		radNo = new JRadioButton(getString("Contents_Heading_No"), true);
		// Starting at column 3 with a span of 8 reaches column 10, so the radio text can run under
		// the Translations buttons.
		pnlForm.add(radNo, "3, 4, 8, 1");
		btnGroup.add(radNo);
		radNo.addActionListener(actionListener);

		// 2nd Radio button (Yes)
		radYes = new JRadioButton(getString("Contents_Heading_Yes"), false);
		pnlForm.add(radYes, "3, 6, 8, 1");
		btnGroup.add(radYes);
		radYes.addActionListener(actionListener);

		// Title and subtitle

		lbl = buildLabel(getString("Contents_Item_Title"));
		pnlForm.add(lbl, "4, 8, 1, 1");
		mTxtTitle = new JTextField();
		pnlForm.add(mTxtTitle, "5, 8, 4, 1");

		JButton btnTitleTranslations = new JButton(getString("Button_Translations"));
		pnlForm.add(btnTitleTranslations, "10, 8, 1, 1");
		btnTitleTranslations.addActionListener(e -> {
			showTitleTranslations();
		});

		lbl = buildLabel(getString("Contents_Item_Subtitle"));
		pnlForm.add(lbl, "4, 10, 1, 1");
		mTxtSubtitle = new JTextField();
		pnlForm.add(mTxtSubtitle, "5, 10, 4, 1");

		JButton btnSubtitleTranslations = new JButton(getString("Button_Translations"));
		pnlForm.add(btnSubtitleTranslations, "10, 10, 1, 1");
		btnSubtitleTranslations.addActionListener(e -> {
			showSubtitleTranslations();
		});

		add(pnlForm, BorderLayout.PAGE_START);
	}

	private void onRadioButtonSelected() {
		enableDisableControls();
	}

	private void showTitleTranslations() {
		showTranslations(mContentsItem.getTitle(), "Contents_Item_Title");
	}

	private void showSubtitleTranslations() {
		showTranslations(mContentsItem.getSubtitle(), "Contents_Item_Subtitle");
	}

	/**
	 * The dialog is given the item's own Translations object, so it is copied before editing and
	 * copied back on cancel. On success updatePage reloads both text fields from the item, which
	 * replaces any text typed in them but not yet saved.
	 */
	private void showTranslations(Translations translations, String stringIdPrefix) {
		Translations saved = new Translations(translations);
		TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), translations, stringIdPrefix, getSettings());
		dlg.setVisible(true);

		if (dlg.isSuccessful()) {
			updatePage();
		} else {
			translations.copyFrom(saved);
		}
	}

	private void enableDisableControls() {
		mTxtTitle.setEnabled(radYes.isSelected());
		mTxtSubtitle.setEnabled(radYes.isSelected());
	}

	@Override
	public void initialise() {
		updatePage();
	}

	private void updatePage() {
		mPauseListeners = true;
		String title = mContentsItem.getTitle().getFirstText();
		// A blank first title on a Verse Of The Day item is shown as the localized default heading
		// instead of an empty field.
		if (title.trim().isEmpty()) {
			if (mContentsItem.getItemType().isVerseOfTheDay()) {
				title = getString("App_Summary_Engagement_Verse_Of_The_Day");
			}
		}
		mTxtTitle.setText(title); // Will be "Verse Of The Day" if empty and Verse Of The Day, otherwise "" if empty
		mTxtSubtitle.setText(mContentsItem.getSubtitle().getFirstText());
		// Yes is selected when the item already has a title or subtitle.
		radYes.setSelected(mContentsItem.hasTitle() || mContentsItem.hasSubtitle());

		enableDisableControls();
		mPauseListeners = false;
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Contents_Heading_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Contents_Heading_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		// The page appears only for item types with multiple items per row, feeds, or Verse Of The
		// Day.
		return (mContentsItem.getItemType().isMultipleItemsPerRow() || mContentsItem.getItemType().isFeed()
				|| mContentsItem.getItemType().isVerseOfTheDay());
	}

	@Override
	public void save() {
		// Exactly one of the grouped radio buttons is selected, so either both texts are cleared
		// or both field values are stored under Translations.DEFAULT.
		if (radNo.isSelected()) {
			// Title and subtitle - remove
			mContentsItem.getTitle().clear();
			mContentsItem.getSubtitle().clear();
		} else {
			mContentsItem.getTitle().addOrModify(Translations.DEFAULT, mTxtTitle.getText());
			mContentsItem.getSubtitle().addOrModify(Translations.DEFAULT, mTxtSubtitle.getText());
		}
	}
}
