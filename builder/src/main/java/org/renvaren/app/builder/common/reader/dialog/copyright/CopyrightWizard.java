package org.renvaren.app.builder.common.reader.dialog.copyright;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class CopyrightWizard extends BaseWizardDialog {
	private static final String PANEL_COPYRIGHT = "Copyright";
	private static final String PANEL_LICENSE = "License";
	private final AppDefinition mApp;
	private final CopyrightBuilderInfo mCopyrightBuilderInfo;
	private final BookCollection mBookCollection;

	public CopyrightWizard(Window window, AppLibrary library, BookCollection bc, String metadataName, Settings settings) {
		super(window, StringManager.INSTANCE.getString("Copyright_Wizard_Title"), settings);
		setSettings(settings);
		// The library is kept as the app definition passed to every page.
		mApp = library;
		mBookCollection = bc;
		mCopyrightBuilderInfo = new CopyrightBuilderInfo();
		mCopyrightBuilderInfo.setMetadataName(metadataName);

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// The window is at least 650 by 400 pixels. It grows when the dialog unit conversion gives
		// more.
		final int height = Math.max(400, unitConverter.dialogUnitYAsPixel(290, this));
		final int width = Math.max(650, unitConverter.dialogUnitXAsPixel(500, this));
		setSize(width, height);
		setLocationRelativeTo(window);

		addPages();
		showFirstPage();
	}
	private void addPages() {
		CopyrightBuilderCopyrightPage pageCopyright = new CopyrightBuilderCopyrightPage(getSettings(), mCopyrightBuilderInfo);
		addPage(pageCopyright, PANEL_COPYRIGHT);
		CopyrightBuilderLicensePage pageLicense = new CopyrightBuilderLicensePage(getSettings(), mCopyrightBuilderInfo);
		addPage(pageLicense, PANEL_LICENSE);
	}

	@Override
	public void addPage(BaseWizardPage page, String pageName) {
		super.addPage(page, pageName);
		// This gives the page the library as soon as it is registered, so its fields and preview
		// are loaded before it is first shown.
		page.update(mApp);
	}

	@Override
	protected void goNext() {
		if (isFinalPage()) {
			String statement = mCopyrightBuilderInfo.getCopyrightStatement();
			mBookCollection.getMetadata().addOrModifyItem(mCopyrightBuilderInfo.getMetadataName(), statement);
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}
	@Override
	protected void cancel() {
		// Cancelling only delegates to the base dialog. Nothing is written to the metadata.
		super.cancel();
	}
}
