/*
 * Runs a three-step wizard (name, style, image) that builds a new tab type and adds it to the
 * library's configuration. One TabType, created with an empty name, is shared by all three pages,
 * so each page edits the same object in place. Nothing reaches the library until goNext runs on
 * the final page.
 */
package org.renvaren.app.builder.common.reader.dialog.booktab.addtype;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AddTabTypeWizard extends BaseWizardDialog {
	private final TabType mTabType;

	private static final String PAGE_NAME = "Page-Tab-Name";
	private static final String PAGE_STYLE = "Page-Tab-Style";
	private static final String PAGE_IMAGE = "Page-Tab-Image";

	private final AppLibrary mLibrary;

	public AddTabTypeWizard(final Window owner, final AppLibrary library, final Settings settings) {
		super(owner, StringManager.INSTANCE.getString("Add_Tab_Type_Wizard_Title"), settings);

		setSettings(settings);

		// This empty-named TabType is the object every page writes into; it stays out of the
		// library until the wizard finishes.
		mTabType = new TabType("");
		mLibrary = library;

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Each size is the larger of a fixed pixel floor and a dialog-unit size. For example, if
		// 290 vertical dialog units convert to 380px, the height is 400.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(290, this));
		int width = Math.max(650, unitConverter.dialogUnitXAsPixel(380, this));
		setSize(width, height);
		setLocationRelativeTo(owner);

		// Pages must be registered before showFirstPage, or there is no first page to show.
		addPages();
		showFirstPage();
	}

	private void addPages() {
		TabTypeNamePage pageName = new TabTypeNamePage(getSettings(), mTabType);
		addPage(pageName, PAGE_NAME);

		TabTypeStylePage pageStyle = new TabTypeStylePage(getSettings(), mTabType);
		addPage(pageStyle, PAGE_STYLE);

		TabTypeImagePage pageImage = new TabTypeImagePage(getSettings(), mLibrary, mTabType);
		addPage(pageImage, PAGE_IMAGE);
	}

	@Override
	protected void goNext() {
		if (isFinalPage()) {
			// The new tab type is added to the list before the list's default flag is cleared.
			mLibrary.getConfig().getTabTypes().add(mTabType);
			mLibrary.getConfig().getTabTypes().setDefault(false);
			// Success is recorded before the dialog is hidden, so a caller that checks it after
			// the dialog closes sees true.
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}
}
