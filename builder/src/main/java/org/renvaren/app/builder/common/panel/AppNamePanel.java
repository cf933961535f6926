/*
 * Lets the user edit the app name, either as a wizard page or as a standalone panel, and writes
 * each edit into the current AppDefinition. A document listener on the name field calls
 * saveAppInfo on every change. That method copies the text into the definition and sets the
 * modified flag only when the text differs. update goes the other way, copying the definition's
 * name into the field while mPauseListeners is raised so that this setText is not written back. An
 * optional button opens a translations dialog on the app's names and puts back a snapshot if the
 * dialog is not successful.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Translations;

public class AppNamePanel extends BaseWizardPage
{
	private final JTextField txtAppName;
	private final boolean mTranslationsButtonShown;
	/**
	 * Raised only around the setText in update, so that the listener's call to saveAppInfo does
	 * nothing during that write, and lowered right after.
	 */
	private boolean mPauseListeners = false;
	public AppNamePanel(Settings settings, boolean isWizardPage,
			boolean isTranslationsButtonShown)
	{
		super(settings);
		mTranslationsButtonShown = isTranslationsButtonShown;
		FormLayout layout = new FormLayout(
				"12dlu, " +		// L -- margin
				"6dlu, " +		// C -- space
				"60dlu, " +		// col 3, size 60
				"150dlu, " +	// col 4, size 150
				"6dlu, " +		// C -- space	
				"70dlu, " +		// col 6, size 70
				"10dlu:grow, " + // grow
				"20dlu",		// R -- margin
				
				"20dlu, " +		// T -- margin
				"0dlu, " +		// C -- row spacer at top (adjusted if not a wizard page)
				"pref, " +		// row 3, heading
				"6dlu, " +		// C
				"15dlu, " +		// row 5, prompt and app name entry
				"15dlu, " +		// C
				"12dlu, " +		// row 7, tips intro
				"1dlu, " +		// C -- row spacer
				"pref, " +	// row 9, Tips lines
				"6dlu" 			// B -- margin
				);
		// Outside the wizard, the left margin narrows from 12dlu to 6dlu and rows 1 and 2 become
		// 12dlu each, which gives the bold heading placed in row 2 below some height. FormLayout
		// indices here are 1-based.
		if (!isWizardPage)
		{
			layout.setColumnSpec(1, ColumnSpec.decode("6dlu")); // margin
			layout.setRowSpec(1, RowSpec.decode("12dlu")); // margin
			layout.setRowSpec(2, RowSpec.decode("12dlu")); // space
		}
		setLayout(layout);

		// Routes text changes to saveAppInfo, so the definition follows the field while the user
		// types rather than only when Next is pressed.
		SimpleDocumentListener listener = (e) -> {
			saveAppInfo();
		};

		if (!isWizardPage)
		{
			JLabel lblAppLabel = buildBoldLabel(getString("App_Name"));
			add(lblAppLabel, "2, 2, 4, 1");  
		}

		JTextComponent lblInfo1 = buildTextAreaLabel(getString("App_Name_Info"));
		add(lblInfo1, "2, 3, 5, 1");  

		JLabel lblAppName = buildLabel(getString("App_Name_Short"));
		add(lblAppName, "3, 5, 1, 1");	
		
		txtAppName = new JTextField();
		txtAppName.setName("appNameField");
		txtAppName.getAccessibleContext().setAccessibleName(getString("App_Name_Short"));
		lblAppName.setLabelFor(txtAppName);
		add(txtAppName, "4, 5, 1, 1");	
		txtAppName.getDocument().addDocumentListener(listener);

		if (isTranslationsButtonShown())
		{
			JButton btnTranslations = new JButton(getString("Button_Translations"));
			btnTranslations.setName("translationsButton");
			add(btnTranslations, "6, 5, 1, 1");	
			
		    btnTranslations.addActionListener((e) -> { showTranslations();});
		}

		JLabel lbl = buildLabel(getString("App_Name_Tips_Intro"));
		add(lbl, "2, 7, 6, 1");
		
		lbl = buildMultiLineLabel(getProgramSpecificString("App_Name_Tips"));
		add(lbl, "2, 9, 6, 1");
	}
	
	@Override
	public String getPageTitle()
	{
		return getString("App_Name");
	}
	@Override
	public String getPageSubtitle()
	{
		return getString("App_New_App_Name_Page_Subtitle");
	}
	/**
	 * Saves once more before leaving the page and returns true unconditionally, so this page never
	 * blocks Next.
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

	
	private void showTranslations()
	{
		// Taken before the dialog, which works on the definition's names object. If the dialog
		// does not report success, this snapshot is put back through setAppNames.
		Translations saved = new Translations(getAppDefinition().getAppNames());
		
		TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), 
				getAppDefinition().getAppNames(), "App_Name", getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			// On success the field is reloaded from the definition, with listeners paused.
			update();
		}
		else
		{
			getAppDefinition().setAppNames(saved);
		}	
	}

	/**
	 * @return the translationsButtonShown
	 */
	private boolean isTranslationsButtonShown()
	{
		return mTranslationsButtonShown;
	}

	private void saveAppInfo()
	{
		AppDefinition app = getAppDefinition();
		// Does nothing when there is no definition, or while update is writing the field.
		if (app != null && !mPauseListeners)
		{
			String appName = txtAppName.getText(); 
			// The flag is only ever set here, never cleared. Editing "Demo" to "Demo2" and back to
			// "Demo" therefore leaves the definition marked modified.
			if (!app.getAppName().equals(appName))
				app.setModified(true);
			app.setAppName(txtAppName.getText());
		}	
	}

	@Override
	public void update()
	{
		if (getAppDefinition() != null)
		{
			// Without the pause, setText would fire the listener and save the text that was just
			// read back, which could mark the definition modified.
			mPauseListeners = true;
			txtAppName.setText(getAppDefinition().getAppName());
			mPauseListeners = false;
		}
	}

	public void focusTextField()
	{
		txtAppName.requestFocus();
	}
}
