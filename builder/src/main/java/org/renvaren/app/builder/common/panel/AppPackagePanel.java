/*
 * Lets the user edit the app's package name and writes each edit into the current AppDefinition,
 * following the same listener, pause and save pattern as the app name page. The field's document
 * is replaced by a TextFieldFilter built from lowercase letters, digits and the dot. saveAppInfo
 * is public here and sets the modified flag only when the text differs. update loads the package
 * name with listeners paused, then fills a blank field with the default package start from the
 * settings.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.TextFieldFilter;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AppPackagePanel extends BaseWizardPage
{
	private final JTextField txtPackage;
	private boolean mPauseListeners = false;
	public AppPackagePanel(Settings settings, boolean isWizardPage)
	{
		super(settings);

		FormLayout layout = new FormLayout(
				"12dlu, " +		// L -- margin
				"6dlu, " +		// C -- space
				"50dlu, " +		// col 3, size 50
				"20dlu:grow, " +	// col 4, grows when wider
				"6dlu, " +		// C -- space	
				"70dlu, " +		// col 6, size 70
				"20dlu",		// R -- margin
				
				"20dlu, " +		// T -- margin
				"0dlu, " +		// C -- row spacer at top (adjusted if not a wizard page)
				"pref, " +		// row 3, heading
				"6dlu, " +		// C
				"15dlu, " +		// row 5, prompt and package name entry
				"15dlu, " +		// C
				"12dlu, " +		// row 7, tips intro
				"1dlu, " +		// C -- row spacer
				"pref, " +	// row 9, Tips lines
				"6dlu" 			// B -- margin
				);
		// Outside the wizard, the margins shrink and row 2 grows to 12dlu so that the bold heading
		// added below fits.
		if (!isWizardPage)
		{
			layout.setColumnSpec(1, ColumnSpec.decode("6dlu")); // margin
			layout.setRowSpec(1, RowSpec.decode("12dlu")); // margin
			layout.setRowSpec(2, RowSpec.decode("12dlu")); // space
		}
		setLayout(layout);

		SimpleDocumentListener listener = (e) -> {
			saveAppInfo();
		};
		
		if (!isWizardPage)
		{
			JLabel lblPackageLabel = buildBoldLabel(getString("App_Package_Name"));
			add(lblPackageLabel, "2, 2, 4, 1");
		}
			
		JTextComponent lblInfo2 = buildTextAreaLabel(getString("App_Package_Name_Info"));
		add(lblInfo2, "2, 3, 5, 1");  

		JLabel lblPackage = buildLabel(getString("App_Package"));
		add(lblPackage, "3, 5, 1, 1");
		
		txtPackage = new JTextField();
		txtPackage.setName("packageNameField");
		txtPackage.getAccessibleContext().setAccessibleName(getString("App_Package"));
		lblPackage.setLabelFor(txtPackage);
		add(txtPackage, "4, 5, 3, 1");	
		// The filter document must be installed before the listener is added. Adding the listener
		// first would attach it to the field's old document, which the field no longer uses after
		// setDocument.
		TextFieldFilter jtff = new TextFieldFilter("abcdefghijklmnopqrstuvwxyz0123456789.");
	       
	    txtPackage.setDocument(jtff);
		txtPackage.getDocument().addDocumentListener(listener);
		
		JLabel lbl = buildLabel(getString("App_Package_Tips_Intro"));
		add(lbl, "2, 7, 5, 1");
		
		lbl = buildMultiLineLabel(getProgramSpecificString("App_Package_Tips"));
		add(lbl, "2, 9, 5, 1");
		
	}
	
	@Override
	public String getPageTitle()
	{
		return getString("App_Package");
	}
	@Override
	public String getPageSubtitle()
	{
		return getString("App_New_App_Package_Page_Subtitle");
	}
	/**
	 * Saves again before leaving and always returns true, so the page never stops the wizard.
	 */
	@Override
	protected boolean onNextButtonClick()
	{
		saveAppInfo();
		return true;
	}
	@Override
	public boolean isNextButtonDefault()
	{
		return true;
	}

	public void saveAppInfo()
	{
		AppDefinition app = getAppDefinition();
		if (app != null && !mPauseListeners)
		{
			String packageName = txtPackage.getText(); 
			// The modified flag is set only on a real difference and is never cleared here.
			if (!app.getPackageName().equals(packageName))
				app.setModified(true);
			app.setPackageName(txtPackage.getText());
		}	
	}

	@Override
	public void update()
	{
		if (getAppDefinition() != null)
		{
			// Pausing keeps the load from being saved straight back into the definition.
			mPauseListeners = true;
			txtPackage.setText(getAppDefinition().getPackageName());
			mPauseListeners = false;
		}
		// This setText runs after the pause is lifted. The default prefix therefore passes through
		// the listener into the definition, and marks it modified when the stored name differed.
		if (StringUtils.isBlank(txtPackage.getText()))
		{
			txtPackage.setText(getSettings().getDefaultStartOfPackageName());
		}
	}

	public void focusTextField()
	{
		txtPackage.requestFocus();
	}
}
