/*
 * Wraps BookCollectionLicenseKeyPage in a standalone OK/Cancel dialog so a license key can be
 * entered outside the wizard. The page gets an AddBooksInfo that holds only the licensed text's
 * details, and the dialog closes only when the entered key matches.
 */
package org.renvaren.app.builder.scripture.dialog.bookcollection;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JPanel;

import org.renvaren.app.builder.common.IPCheckerInfo;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class BookCollectionLicenseKeyDialog extends BaseDialog
{
    /**
     * Page that shows the licensed text's details and checks the entered key.
     */
    private final BookCollectionLicenseKeyPage mLicenseKeyPage;

	/**
	 * Create the dialog.
	 */
	public BookCollectionLicenseKeyDialog(Window owner, Settings settings, AppLibrary library, IPCheckerInfo textInfo)
	{
		super(owner, getString("Book_Collection_License_Key_Page_Title"));
		setSettings(settings);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		
		// The size is computed in dialog units so it scales with the font: 300 wide, and 150 for
		// the page plus 50 for the buttons.
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int usedWidth = unitConverter.dialogUnitXAsPixel(300, this);
		int usedHeight = unitConverter.dialogUnitYAsPixel(150, this)
				+ unitConverter.dialogUnitYAsPixel(50, this);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(owner);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		// Main contents
		AddBooksInfo addBooksInfo = new AddBooksInfo();
		addBooksInfo.setLicensedTextInfo(textInfo);
		mLicenseKeyPage = new BookCollectionLicenseKeyPage(settings, addBooksInfo);
		// Fills the page's labels before it is shown.
		mLicenseKeyPage.update(library);
		mainPanel.add(mLicenseKeyPage, BorderLayout.CENTER);
	}

	@Override
	protected void confirm()
	{
		// A wrong key leaves the dialog open with success false; the page has already shown the
		// warning.
		boolean success = mLicenseKeyPage.checkEnteredLicenseKey();
		setSuccessful(success);
		if (success == true)
			setVisible(false);
	}
}
