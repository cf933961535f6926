/*
 * Collects the tab type's name. The text field edits the default-language entry of the name's
 * Translations, and a translations dialog edits the other languages. Typing notifies the page's
 * owner so it can recheck canNext, which requires a non-blank trimmed name. The field's text
 * reaches the TabType only through save, which runs when next is pressed and from the edit
 * dialog's confirm.
 */
package org.renvaren.app.builder.common.reader.dialog.booktab.addtype;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.TabType;

public class TabTypeNamePage extends BaseWizardPage {
	private final TabType mTabType;

	private final JTextField txtName;

	public TabTypeNamePage(final Settings settings, final TabType tabType) {
		super(settings);
		mTabType = tabType;

		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 6dlu, " +
				"100dlu, 6dlu, 80dlu, " +
				"10dlu:grow, 12dlu", // columns
				"18dlu, " + // padding
				"pref, 4dlu, " + // a line of text
				"pref, 8dlu, " + // second line of text
				"15dlu"); // bottom line with name field and translations button

		setLayout(layout);
		// Every insert or removal in the name field fires notifyPageContentsChanged, letting the
		// wizard re-query canNext as the user types.
		SimpleDocumentListener listener = e -> notifyPageContentsChanged();

		JLabel lbl = buildMultiLineLabel(getString("Tab_Type_Name_Info_1"));
		add(lbl, "2, 2, 6, 1");

		lbl = buildMultiLineLabel(getString("Tab_Type_Name_Info_2"));
		add(lbl, "2, 4, 6, 1");

		txtName = new JTextField();
		add(txtName, "4, 6, 1, 1");
		// One column keeps the field's preferred width minimal, so the fixed 100dlu form column
		// sets its width.
		txtName.setColumns(1);
		txtName.getDocument().addDocumentListener(listener);

		JButton btnTranslations = new JButton(getString("Button_Translations"));
		add(btnTranslations, "6, 6, 1, 1");
		btnTranslations.addActionListener(e -> showTranslations());

		update();
	}

	private void showTranslations() {
		// A snapshot of the name is taken before the dialog opens, because the dialog is handed
		// the tab type's own Translations object. On cancel, the name is cleared and refilled from
		// the snapshot to undo the dialog's edits.
		Translations saved = new Translations(mTabType.getName());
		final TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), mTabType.getName(),
				"Tab_Type_Name", getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			// After a confirmed dialog, the field is reloaded so any change to the
			// default-language entry made there shows up.
			update();
		} else {
			mTabType.getName().clear();
			mTabType.getName().copyFrom(saved);
		}
	}

	@Override
	public void save() {
		// The text is trimmed, so "  Psalms " is stored as "Psalms" under the default language,
		// adding that entry or replacing it.
		mTabType.getName().addOrModify(Translations.DEFAULT, txtName.getText().trim());
	}

	@Override
	public void initialise() {
		if (mTabType != null)
			txtName.setText(mTabType.getName().getString(Translations.DEFAULT));
	}

	@Override
	public String getPageTitle() {
		return getString("Tab_Type_Name_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Tab_Type_Name_Page_Subtitle");
	}

	@Override
	public boolean canNext() {
		String name = txtName.getText().trim();
		// Whitespace-only input such as "   " trims to empty, so next stays disabled.
		return StringUtils.isNotBlank(name);
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		return true; // don't prevent the advance to the next page.
	}

	@Override
	public void update() {
		initialise();
	}
}
