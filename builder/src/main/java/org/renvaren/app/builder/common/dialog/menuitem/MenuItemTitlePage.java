/*
 * Wizard page where the user types the new menu item's title in one interface language and, when
 * several languages are enabled, opens a dialog to edit the other translations. Each edit of the
 * text field is written at once into the item's title, under the language code chosen by
 * getLanguageCode. update does the reverse and reloads the field and the examples label from the
 * item. The mPauseListeners flag stops that reload from feeding back into savePage.
 */
package org.renvaren.app.builder.common.dialog.menuitem;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * Titles the menu item
 */
public class MenuItemTitlePage extends BaseWizardPage
{
	public MenuItemTitlePage(Settings settings, AppDefinition app, NavigationMenuItem menuItem, boolean drawer)
	{
		super(settings);
		setAppDefinition(app);
		mMenuItem = menuItem;
		mDrawer = drawer;
		// Every document change, whether typed or made by setText, goes through savePage, so the
		// mPauseListeners guard applies to both.
		SimpleDocumentListener listener = (e) -> savePage();
		// Translations are offered only when more than one interface language is enabled; with
		// exactly one, this is false and the extra label and button are never built.
		boolean needsTitleTranslations = getAppConfig().getInterfaceLanguages().getEnabledCount() > 1;
		if (needsTitleTranslations)
		{
			FormLayout layout = new FormLayout("12dlu, 6dlu, 60dlu, 100dlu:grow, 6dlu, 70dlu, 20dlu",
				"18dlu, pref, 4dlu, pref, 8dlu, 15dlu, 16dlu, pref");
			setLayout(layout);
		}
		else
		{
			// Rows 3 and 4 are 0dlu, so the space for the second info label collapses while rows 6
			// and 8 keep the same cell coordinates used by the add calls below.
			FormLayout layout = new FormLayout("12dlu, 6dlu, 60dlu, 100dlu:grow, 6dlu, 70dlu, 20dlu",
				"18dlu, pref, 0dlu, 0dlu, 8dlu, 15dlu, 16dlu, pref");
			setLayout(layout);
		}

		JLabel lbl = buildMultiLineLabel(getString(drawer ? "Menu_Item_Title_Info_1" : "Bottom_Navigation_Button_Text_Info"));
		add(lbl, "2, 2, 5, 1");

		if (needsTitleTranslations)
		{
			lbl = buildMultiLineLabel(getString("Menu_Item_Title_Info_2"));
			add(lbl, "2, 4, 5, 1");
		}

		txtTitle = new JTextField();
		add(txtTitle, "3, 6, 2, 1");
		txtTitle.getDocument().addDocumentListener(listener);

		if (needsTitleTranslations)
		{
			JButton btnTranslations = new JButton(getString("Button_Translations"));
			add(btnTranslations, "6, 6, 1, 1");
			btnTranslations.addActionListener((e) -> showTranslations());
		}

		mExamplesLabel = buildMultiLineLabel("");
		add(mExamplesLabel, "3, 8, 4, 1");

		// Must run last, because update touches mExamplesLabel and txtTitle, which are only
		// assigned above.
		update();
	}

	//<editor-fold desc="BaseWizardPage members">

	@Override
	public String getPageTitle()
	{
		return getString(mDrawer ? "Menu_Item_Title_Page_Title" : "Bottom_Navigation_Button_Text_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString(mDrawer ? "Menu_Item_Title_Page_Subtitle" : "Bottom_Navigation_Button_Text_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick()
	{
		savePage();
		return true;
	}

	@Override
	public boolean isNextButtonDefault()
	{
		return true;
	}

	private void showTranslations()
	{
		// The dialog is given the item's own title object, so a copy is taken here; the cancel
		// branch clears that live object and refills it from this copy.
		final Translations saved = new Translations(mMenuItem.getTitle());
		TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), mMenuItem.getTitle(),
			"Menu_Item_Title", getSettings());
		dlg.setVisible(true);
		// Reloading refreshes the text field, since the dialog may have changed the entry for the
		// current language.
		if (dlg.isSuccessful())
			update();
		else
		{
			mMenuItem.getTitle().clear();
			mMenuItem.getTitle().copyFrom(saved);
		}
	}

	public void savePage()
	{
		if (!mPauseListeners)
		{
			// Surrounding spaces are dropped, and an empty field is still stored as an empty title
			// for the language.
			String title = txtTitle.getText().trim();
			mMenuItem.getTitle().addOrModify(getLanguageCode(), title);
		}
	}

	/**
	 * Uses the builder's interface language if the app has it enabled, otherwise the first enabled
	 * language in iteration order, otherwise Translations.DEFAULT; e.g. an interface language not
	 * enabled in the app with only one other language enabled yields that other language's code.
	 */
	private String getLanguageCode()
	{
		String lang = Translations.DEFAULT;
		String interfaceLang = getSettings().getInterfaceLanguage();
		WritingSystem ws = getAppConfig().getInterfaceLanguages().getWritingSystem(interfaceLang);
		if (ws == null || !ws.isEnabled())
		{
			for (WritingSystem ws2 : getAppConfig().getInterfaceLanguages())
			{
				if (ws2.isEnabled())
				{
					lang = ws2.getCode();
					break;
				}
			}
		}
		else
			lang = ws.getCode();
		return lang;
	}

	@Override
	public void update()
	{
		if (mMenuItem != null)
		{
			// setText raises document events; without the flag savePage would write the field back
			// into the title while it is being loaded.
			mPauseListeners = true;
			mExamplesLabel.setText(getExamplesString());
			txtTitle.setText(mMenuItem.getTitle(getLanguageCode()));
			mPauseListeners = false;
		}
	}

	private String getExamplesString()
	{
		String typeStr = mMenuItem.getType().getText();
		// Hyphens become underscores, so a type text "a-b" looks up "Menu_Item_Title_Info_a_b"; a
		// type with no such string gets an empty label.
		String stringId = "Menu_Item_Title_Info_" + typeStr.replace('-', '_');
		return hasString(stringId) ? "<html>" + getString(stringId) + "</html>" : "";
	}

	//</editor-fold>

	public void focusTextField()
	{
		txtTitle.requestFocus();
	}

	//<editor-fold desc="data members">

	private final JLabel mExamplesLabel;
	private final NavigationMenuItem mMenuItem;
	private final JTextField txtTitle;
	private final boolean mDrawer;
	//</editor-fold>

	//<editor-fold desc="init members">
	private boolean mPauseListeners = false;
	//</editor-fold>
}
