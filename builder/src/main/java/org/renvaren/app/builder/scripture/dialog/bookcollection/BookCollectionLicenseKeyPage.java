package org.renvaren.app.builder.scripture.dialog.bookcollection;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.IPCheckerInfo;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.scripture.SabIPChecker;
import org.renvaren.app.lib.common.utils.StringUtils;

public class BookCollectionLicenseKeyPage extends BaseWizardPage
{
	private final JLabel lblTextName;
	private final JLabel lblCopyright;
	private final JTextField txtLicenseKey;
	/**
	 * Shared with the other wizard pages; supplies the licensed text's details and expected key.
	 */
	private final AddBooksInfo mAddBooksInfo;


	/**
	 * Create the panel.
	 */
	public BookCollectionLicenseKeyPage(Settings settings, AddBooksInfo addBooksInfo)
	{
		super(settings);

		mAddBooksInfo = addBooksInfo;

		FormLayout layout = new FormLayout("12dlu, 12dlu, 80dlu, 100dlu:grow, 20dlu",
			"20dlu, pref, 8dlu, 12dlu, 3dlu, 12dlu, 20dlu, pref, 6dlu, 15dlu");

		setLayout(layout);
		
		// Each edit to the key field tells the wizard the contents changed so canNext is checked
		// again.
		SimpleDocumentListener listener = e -> notifyPageContentsChanged();

		JLabel lbl = buildMultiLineLabel(getString("Book_Collection_License_Key_Page_Info"));
		add(lbl, "2, 2, 3, 1");
		
		lbl = buildLabel(getString("Book_Collection_License_Key_Page_Name"));
		add(lbl, "3, 4, 1, 1");

		lblTextName = buildLabel("");
		add(lblTextName, "4, 4, 1, 1");

		lbl = buildLabel(getString("Book_Collection_License_Key_Page_Copyright"));
		add(lbl, "3, 6, 1, 1");

		lblCopyright = buildLabel("");
		add(lblCopyright, "4, 6, 1, 1");
		
		lbl = buildMultiLineLabel(getString("Book_Collection_License_Key_Page_Enter_Key"));
		add(lbl, "2, 8, 3, 1");

		lbl = buildLabel(getString("Book_Collection_License_Key"));
		add(lbl, "3, 10, 1, 1");

		txtLicenseKey = new JTextField();
		add(txtLicenseKey, "4, 10, 1, 1");
		txtLicenseKey.getDocument().addDocumentListener(listener);
	}

	@Override
	public String getPageTitle()
	{
		return getString("Book_Collection_License_Key_Page_Title");
	}
	
	@Override
	public String getPageSubtitle()
	{
		return getString("Book_Collection_License_Key_Page_Subtitle");
	}
	
	@Override
	public boolean isPageShown()
	{
		return mAddBooksInfo.hasLicensedText();
	}
	
	@Override
	public void update()
	{
		// Labels are filled only when an app definition is present and licensed text info exists;
		// otherwise they keep their current text.
		if (getAppDefinition() != null)
		{
			IPCheckerInfo textInfo = mAddBooksInfo.getLicensedTextInfo();
			if (textInfo != null)
			{
				lblTextName.setText(textInfo.getName());
				lblCopyright.setText(textInfo.getCopyright());
			}
		}
	}
	
	@Override
	public boolean canNext()
	{
		// Whitespace-only input counts as empty, so Next stays disabled until a visible character
		// is typed.
		return StringUtils.isNotBlank(txtLicenseKey.getText().trim());
	}

	@Override
	protected boolean onNextButtonClick()
	{
		// Returning false on a wrong key keeps the wizard on this page.
		return checkEnteredLicenseKey();
	}

	/**
	 * Compares the trimmed input with the expected key exactly, including case. Returns false with
	 * no message when there is no licensed text info.
	 */
	public boolean checkEnteredLicenseKey()
	{
		boolean success = false;
		IPCheckerInfo textInfo = mAddBooksInfo.getLicensedTextInfo();
		if (textInfo != null)
		{
			String keyEntered = txtLicenseKey.getText().trim();
			if (keyEntered.equals(textInfo.getKey()))
			{
				addKeyToAppData(textInfo.getKey());
				success = true;
			}
			else
			{
				String msg = getString("Book_Collection_License_Key_Incorrect");
				JOptionPane.showMessageDialog(this, msg,
						getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
				success = false;
			}
		}
		return success;
	}
	
	private void addKeyToAppData(String key)
	{
		// The matched key is saved into the app definition through the IP checker for the current
		// settings.
		SabIPChecker checker = new SabIPChecker(getAppDefinition(), getSettings());
		checker.addKeyToAppData(key);
	}
}
