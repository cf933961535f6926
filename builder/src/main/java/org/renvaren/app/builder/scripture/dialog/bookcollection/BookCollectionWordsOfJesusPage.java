/*
 * Wizard page that lets the user turn on words-of-Jesus marking for the app and choose whether red
 * letters are shown by default. It appears only when one of the books just added has the
 * "wj-marked" feature. update loads the check boxes from the app config's features, and save
 * writes three feature flags back when the user moves on with Next. The second check box and its
 * explanation are visible only while the first box is ticked.
 */
package org.renvaren.app.builder.scripture.dialog.bookcollection;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.library.Book;

public class BookCollectionWordsOfJesusPage extends BaseWizardPage
{
	private final AddBooksInfo mAddBooksInfo;
	private final JCheckBox chkWordsOfJesusEnabled;
	private final JCheckBox chkRedLetterSettingOn;
	private final JLabel lblSettingInfo;


	/**
	 * Create the panel.
	 */
	public BookCollectionWordsOfJesusPage(Settings settings, AddBooksInfo addBooksInfo)
	{
		super(settings);

		mAddBooksInfo = addBooksInfo;

		FormLayout layout = new FormLayout("12dlu, 12dlu, 80dlu, 100dlu:grow, 20dlu",
			"20dlu, pref, 6dlu, 15dlu, 18dlu, pref, 6dlu, 15dlu");

		setLayout(layout);
		
		JLabel lbl = buildMultiLineLabel(getString("Book_Collection_Words_of_Jesus_Page_Info"));
		add(lbl, "2, 2, 3, 1");
		
		chkWordsOfJesusEnabled = new JCheckBox(getString("Book_Collection_Words_of_Jesus_Enabled"));
		add(chkWordsOfJesusEnabled, "3, 4, 3, 1");
		// Ticking or clearing the main box shows or hides the red-letter option at once.
		chkWordsOfJesusEnabled.addActionListener(e -> enableDisableControls());
		
		lblSettingInfo = buildMultiLineLabel(getString("Book_Collection_Words_of_Jesus_Setting_Info"));
		add(lblSettingInfo, "2, 6, 3, 1");

		chkRedLetterSettingOn = new JCheckBox(getString("Book_Collection_Words_of_Jesus_Setting_On"));
		add(chkRedLetterSettingOn, "3, 8, 3, 1");
	}

	@Override
	public String getPageTitle()
	{
		return getString("Book_Collection_Words_of_Jesus_Page_Title");
	}
	
	@Override
	public String getPageSubtitle()
	{
		return getString("Book_Collection_Words_of_Jesus_Page_Subtitle");
	}
	
	@Override
	public boolean isPageShown()
	{
		// The loop stops at the first added book that has words-of-Jesus markup; with no books
		// added, the page is skipped.
		boolean wjMarked = false;
		for (Book book : mAddBooksInfo.getBooksAdded())
		{
			if (book.getFeatures().hasFeature("wj-marked"))
			{
				wjMarked = true;
				break;
			}
		}
		return wjMarked;
	}
	
	private void enableDisableControls()
	{
		lblSettingInfo.setVisible(chkWordsOfJesusEnabled.isSelected());
		chkRedLetterSettingOn.setVisible(chkWordsOfJesusEnabled.isSelected());
	}
	
	@Override
	public void save()
	{
		// When enabled, the red-letters setting is offered to the user and its default follows the
		// second box. When disabled, all three flags are set to false.
		Features features = mAddBooksInfo.getLibrary().getAppConfig().getFeatures();
		if (chkWordsOfJesusEnabled.isSelected())
		{
			features.setBooleanValue("wj-enabled", true);
			features.setBooleanValue("show-red-letters", chkRedLetterSettingOn.isSelected());
			features.setBooleanValue("settings-red-letters", true);
		}
		else
		{
			features.setBooleanValue("wj-enabled", false);
			features.setBooleanValue("show-red-letters", false);
			features.setBooleanValue("settings-red-letters", false);
		}
	}
	
	@Override
	public void update()
	{
		// The red-letter box can be ticked only if words of Jesus is also enabled, so a stale
		// "show-red-letters" flag alone does not tick it.
		if (mAddBooksInfo != null && mAddBooksInfo.getLibrary() != null)
		{
			Features features = mAddBooksInfo.getLibrary().getAppConfig().getFeatures();
			chkWordsOfJesusEnabled.setSelected(features.hasFeature("wj-enabled"));
			chkRedLetterSettingOn.setSelected(chkWordsOfJesusEnabled.isSelected() && features.hasFeature("show-red-letters"));
		}
		// Runs even without a library, so control visibility always matches the main check box.
		enableDisableControls();
	}
	
	@Override
	protected boolean onNextButtonClick()
	{
		// Saving here means the flags are written when the user moves past the page.
		save();
		return true;
	}
}
