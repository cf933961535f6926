/*
 * Wizard page that collects the certificate issuer's name, organisational unit, organisation,
 * city, state and country code into the caller's KeyStoreInfo. Each edit in any of the six text
 * fields calls save, which copies all six trimmed values and notifies the wizard. The wizard's
 * canNext accepts the page as soon as any one field is non-blank. The country field can be typed
 * or filled from a country-code dialog, and Next saves once more and always returns true.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.CountryCodeDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.KeyStoreInfo;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.country.Country;
import org.renvaren.app.lib.common.utils.StringUtils;

public class KeyStoreCertificateIssuerPanel extends BaseWizardPage
{
	// Controls
	private final JTextField txtFirstLastName;
	private final JTextField txtOrgUnit;
	private final JTextField txtState;
	private final JTextField txtCity;
	private final JTextField txtOrg;
	private final JTextField txtCountry;
	private final KeyStoreInfo mKsInfo;
	
	/**
	 * True only while the country field is being filled from the dialog, so the document events
	 * raised by that setText do not each call save.
	 */
	private boolean mPauseListeners = false;

	
	// ------------------------------------------------
	//  Main GUI User Interface for the panel
	// ------------------------------------------------
	
	public KeyStoreCertificateIssuerPanel(Settings settings, KeyStoreInfo ksInfo) 
	{
		super(settings);
		
		mKsInfo = ksInfo;

		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 80dlu, 50dlu:grow, 6dlu, 70dlu, 50dlu:grow, 10dlu",
				"18dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 12dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu");
		this.setLayout(layout);

		// Define listeners
		SimpleDocumentListener listener = e -> save();
		
		// Label 2, line 1
		JLabel lblInfo2 = buildMultiLineLabel(getString("Keystore_Certificate_Issuer_Details"));
		add(lblInfo2, "2, 2, 6, 1");

		// Text box: first last name
		JLabel lblFirstLastName = buildLabel(getString("Keystore_Certificate_Issuer_First_Last_Name"));
		add(lblFirstLastName, "3, 4, 1, 1");

		txtFirstLastName = new JTextField();
		add(txtFirstLastName, "4, 4, 1, 1");
		txtFirstLastName.getDocument().addDocumentListener(listener);
		
		// Text box: organisation unit
		JLabel lblOrgUnit = buildLabel(getString("Keystore_Certificate_Issuer_Organisational_Unit"));
		add(lblOrgUnit, "3, 6, 1, 1");

		txtOrgUnit = new JTextField();
		add(txtOrgUnit, "4, 6, 1, 1");
		txtOrgUnit.getDocument().addDocumentListener(listener);
		
		// Text box: organisation
		JLabel lblOrg = buildLabel(getString("Keystore_Certificate_Issuer_Organisation"));
		add(lblOrg, "3, 8, 1, 1");

		txtOrg = new JTextField();
		add(txtOrg, "4, 8, 1, 1");
		txtOrg.getDocument().addDocumentListener(listener);
		
		// Text box: city
		JLabel lblCity = buildLabel(getString("Keystore_Certificate_Issuer_City"));
		add(lblCity, "3, 10, 1, 1");

		txtCity = new JTextField();
		add(txtCity, "4, 10, 1, 1");
		txtCity.getDocument().addDocumentListener(listener);

		// Text box: state
		JLabel lblState = buildLabel(getString("Keystore_Certificate_Issuer_State"));
		add(lblState, "3, 12, 1, 1");

		txtState = new JTextField();
		add(txtState, "4, 12, 1, 1");
		txtState.getDocument().addDocumentListener(listener);

		// Text box: country
		JLabel lblCountry = buildLabel(getString("Keystore_Certificate_Issuer_Country"));
		add(lblCountry, "3, 14, 1, 1");

		txtCountry = new JTextField();
		add(txtCountry, "4, 14, 1, 1");
		txtCountry.getDocument().addDocumentListener(listener);
		
		// Button: country code
		JButton btnSelect = new JButton(getString("Button_Select"));
		add(btnSelect, "6, 14, 1, 1");
		btnSelect.addActionListener(e -> selectCountryCode());
	}
	

	// ------------------------------------------------
	//  Other GUI methods
	// ------------------------------------------------
	
	private void selectCountryCode()
	{
		CountryCodeDialog dlg = new CountryCodeDialog(getRootWindow(), getSettings());
		dlg.setVisible(true);
		
		// Get result values
		if (dlg.isSuccessful())
		{
			Country country = dlg.getSelectedCountry();
			// setText replaces the document content, which can raise both a removal and an
			// insertion event; pausing skips the saves those would trigger, and the single save
			// below records the final code.
			mPauseListeners = true;
			txtCountry.setText(country.getIsoCode());
			mPauseListeners = false;
			save();
		}
	}

	
	@Override
	public void save()
	{
		// Every field is written on each call, so after it the object holds the latest trimmed
		// text of all six fields and the wizard is told to recheck the page.
		if (!mPauseListeners)
		{
			mKsInfo.setFirstLastName(txtFirstLastName.getText().trim());
			mKsInfo.setOrgUnit(txtOrgUnit.getText().trim());
			mKsInfo.setOrganisation(txtOrg.getText().trim());
			mKsInfo.setCity(txtCity.getText().trim());
			mKsInfo.setState(txtState.getText().trim());
			mKsInfo.setCountry(txtCountry.getText().trim());
			notifyPageContentsChanged();
		}
	}
	
	
	private boolean hasAtLeastOneCertField()
	{
		// Tests the fields in order and stops assigning once one is non-blank; for example, if
		// only the city is filled, the first three checks fail and the city check sets the result
		// to true.
		boolean result = StringUtils.isNotBlank(txtFirstLastName.getText().trim());
		if (!result)
			result = StringUtils.isNotBlank(txtOrgUnit.getText().trim());
		if (!result)
			result = StringUtils.isNotBlank(txtOrg.getText().trim());
		if (!result)
			result = StringUtils.isNotBlank(txtCity.getText().trim());
		if (!result)
			result = StringUtils.isNotBlank(txtState.getText().trim());
		if (!result)
			result = StringUtils.isNotBlank(txtCountry.getText().trim());
		
		return result;
	}

	
	// ------------------------------------------------
	//  Wizard Page methods (overrides and implementation)
	// ------------------------------------------------

	@Override
	public String getPageTitle()
	{
		return getString("Keystore_Certificate_Issuer_Title");
	}

	
	@Override
	public String getPageSubtitle()
	{
		return getString("Keystore_Certificate_Issuer_Subtitle");
	}

	
	@Override
	public boolean canNext()
	{
		// At least one of the certificate fields are required
		boolean result = hasAtLeastOneCertField();

		return result;
	}


	@Override
	protected boolean onNextButtonClick()
	{
		// Returns true without checking the fields; whether Next could be pressed at all is
		// decided by canNext.
		save();

		return true;
	}
}
