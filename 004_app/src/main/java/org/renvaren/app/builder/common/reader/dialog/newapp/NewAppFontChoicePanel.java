/*
 * Offers extra font families that can display every character found in the first book of the app's
 * first book collection, in addition to the app's first configured font. Each time the wizard asks
 * isPageShown, initChoiceOfFonts rebuilds the candidate list mFontGroups. It uses a fixed list for
 * Latin text, or the settings' groups for the book's main script, and keeps a group only if its
 * first font file loads and has few enough missing characters. The page is shown only when at
 * least one candidate exists. initialise then recreates one checkbox per candidate when
 * mNeedsRebuild is set, and save maps ticked checkboxes back to groups by position and writes them
 * into the config as font2, font3 and so on.
 */
package org.renvaren.app.builder.common.reader.dialog.newapp;

import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.FontGroups;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class NewAppFontChoicePanel extends BaseWizardPage
{
	/**
	 * Kept in the same order as mFontGroups; save relies on checkbox i standing for group i.
	 */
	private final List<JCheckBox> mCheckboxes;
	private final List<FontGroup> mFontGroups;
	/**
	 * Nine checkboxes fill rows 4 to 12, the last row of the layout built in the constructor.
	 */
	private static final int MAX_CHECKBOXES = 9;
	private final JLabel lblInfo;
	/**
	 * The app's first configured font as of the last initChoiceOfFonts; it is never offered as a
	 * candidate.
	 */
	private Font mFont;
	private CharacterInventory mCharacterInventory;
	/**
	 * Starts true so the first initialise builds the checkboxes; later set only when the candidate
	 * list was recomputed.
	 */
	private boolean mNeedsRebuild = true;

	/** Creates new form NewAppFontChoicePanel */
	public NewAppFontChoicePanel(Settings settings)
	{
		super(settings);

		mCheckboxes = new ArrayList<>();
		mFontGroups = new ArrayList<>();

		FormLayout layout = new FormLayout(
			"12dlu, 6dlu, 70dlu, 100dlu, 50dlu:grow, 20dlu", //COLUMNS
			"20dlu, pref, 6dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu"); //ROWS
		setLayout(layout);

		lblInfo = buildMultiLineLabel("");
		add(lblInfo, "2, 2, 4, 1");
	}

	@Override
	public String getPageTitle()
	{
		return getString("App_New_App_Font_Choice_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("App_New_App_Font_Choice_Page_Subtitle");
	}

	@Override
	public void initialise()
	{
		String fontName = (mFont != null) ? mFont.getDisplayName() : "";
		// Non-breaking spaces keep a multi-word font name from wrapping inside the HTML label.
		fontName = fontName.replace(" ", "&nbsp;");

		// set the information text.
		lblInfo.setText("<html>" + StringUtils.format(getString("App_New_App_Font_Choice_Info"), fontName) + "</html>");

		// Skipping the rebuild keeps the user's ticks when they leave this page and come back with
		// the same candidates.
		if (mNeedsRebuild)
		{
			for (JCheckBox checkBox : mCheckboxes)
			{
				remove(checkBox);
			}

			mCheckboxes.clear();

			for (FontGroup fontGroup : mFontGroups)
			{
				JCheckBox checkBox = new JCheckBox(fontGroup.getFamilyName(), false);
				// The first candidate goes on row 4, the first 15dlu row; the third goes on row 6.
				int row = mCheckboxes.size() + 4;
				add(checkBox, "3, " + row + ", 3, 1");
				mCheckboxes.add(checkBox);
			}

			mNeedsRebuild = false;
		}
	}

	private void initChoiceOfFonts()
	{
		// With no fonts in the config, mFont and the candidate list are left exactly as they were.
		if (getLibrary().getConfig().hasFonts())
		{
			BookManager bm = new BookManager(getLibrary(), getSettings());
			BookCollection bc = getLibrary().getFirstBookCollection();

			Font font = getLibrary().getConfig().getFonts().getFirst();

			// A new first font changes which name is excluded, so the candidates must be worked
			// out again.
			if (mFont != null && !mFont.getName().equalsIgnoreCase(font.getName()))
			{
				mNeedsRebuild = true;
			}

			mFont = font;

			CharacterInventory chars = bm.getCharacterInventoryForFirstBook(bc);
			// Candidates are recomputed only on the first run, when the inventory size differs
			// from last time, or when the first font changed. A null inventory leaves the old list
			// in place.
			if (chars != null && (mCharacterInventory == null || chars.size() != mCharacterInventory.size() || mNeedsRebuild))
			{
				mFontGroups.clear();
				mCharacterInventory = chars;
				mNeedsRebuild = true;

				Character.UnicodeScript script = bm.getMainScriptForFirstBook(bc);

				// Latin text uses the fixed list below; any other script uses the settings' font
				// groups registered under the script's name.
				if (script == Character.UnicodeScript.LATIN)
				{
					addFontsForLatinScript(chars);
				}
				else
				{
					addFontsForScript(chars, script);
				}
			}
		}
	}

	private void addFontsForLatinScript(CharacterInventory chars)
	{
		addFontIfDisplaysAllCharacters(chars, "Charis SIL Compact");
		addFontIfDisplaysAllCharacters(chars, "DejaVu Sans Condensed");
		addFontIfDisplaysAllCharacters(chars, "Gentium Plus");
		addFontIfDisplaysAllCharacters(chars, "Noto Sans");
		addFontIfDisplaysAllCharacters(chars, "Noto Serif");
		addFontIfDisplaysAllCharacters(chars, "Nunito Sans");
		addFontIfDisplaysAllCharacters(chars, "Roboto");
		addFontIfDisplaysAllCharacters(chars, "Roboto Serif");
		addFontIfDisplaysAllCharacters(chars, "Source Sans Pro");
	}

	private void addFontsForScript(CharacterInventory chars, Character.UnicodeScript script)
	{
		FontGroups fontGroups = getSettings().getFontGroupsForScript(script.name());

		for (FontGroup group : fontGroups)
		{
			if (!group.getDisplayName().contains("subset"))
			{
				addFontIfDisplaysAllCharacters(chars, group.getDisplayName());
			}
		}

		// The relaxed pass runs only if the strict pass found nothing, so it cannot add a group
		// twice. Groups whose display name contains "subset" are skipped in both passes.
		if (mFontGroups.isEmpty())
		{
			for (FontGroup group : fontGroups)
			{
				if (!group.getDisplayName().contains("subset"))
				{
					// allow up to 2 missing characters
					addFontIfDisplaysAllCharacters(chars, group.getDisplayName(), 2);
				}
			}
		}
	}

	private void addFontIfDisplaysAllCharacters(CharacterInventory chars, String fontName)
	{
		addFontIfDisplaysAllCharacters(chars, fontName, 0);
	}

	/**
	 * Adds the group only if all of these hold: mFont is set, the name differs case-insensitively
	 * from mFont's display name, and fewer than 9 groups are held. The group must also exist and
	 * its first font file must load. Finally, the count from validateFontForCharacterInventory
	 * must not exceed maxMissingChars; with 2 allowed, a count of 3 is rejected.
	 */
	private void addFontIfDisplaysAllCharacters(CharacterInventory chars, String fontName, int maxMissingChars)
	{
		if (mFont != null && !fontName.equalsIgnoreCase(mFont.getDisplayName()) && mFontGroups.size() < MAX_CHECKBOXES)
		{
			FontGroup group = getSettings().getFontGroups().getFromName(fontName);
			if (group != null)
			{
				String fontFilename = group.getFonts().getFirst().getFilename();
				fontFilename = FileUtils.fileSep(getSettings().getFontSourceDir(), fontFilename);
				java.awt.Font font = FileManager.createFontFromFilename(fontFilename);
				if (font != null)
				{
					int missingChars = validateFontForCharacterInventory(chars, font, false);
					if (missingChars <= maxMissingChars)
					{
						mFontGroups.add(group);
					}
				}
			}
		}
	}

	@Override
	public boolean isPageShown()
	{
		// Candidates are refreshed here, so they are current before the wizard calls initialise.
		initChoiceOfFonts();
		return !mFontGroups.isEmpty();
	}

	/**
	 * @return true to go to the next page, false otherwise.
	 */
	@Override
	protected boolean onNextButtonClick()
	{
		save();

		return true;
	}

	@Override
	public void save()
	{
		// we now know which fonts were chosen. make sure they make it into the final config.ini file.
		Fonts fonts = getLibrary().getConfig().getFonts();
		FontFileManager ffMgr = new FontFileManager(getLibrary(), getSettings());

		List<FontGroup> groupsToAdd = new ArrayList<>();
		int index = 0;
		for (JCheckBox checkBox : mCheckboxes)
		{
			if (checkBox.isSelected())
			{
				FontGroup group = mFontGroups.get(index);
				groupsToAdd.add(group);
			}
			index++;
		}

		// If there is more than one font in config.ini file, remove the rest (leaving the first)
		List<Font> fontsToRemove = new ArrayList<>();
		// Every font whose family is not "font1" is dropped. They are first collected and then
		// removed in a second loop, so the collection is not changed while it is being iterated.
		for (Font font : fonts)
		{
			if (!font.getFamily().equals("font1"))
			{
				fontsToRemove.add(font);
			}
		}
		for (Font font : fontsToRemove)
		{
			ffMgr.removeFont(font, fonts);
		}

		// Ticked groups are numbered in checkbox order; ticking the first and fourth boxes gives
		// font2 and font3.
		int familyIndex = 2;
		for (FontGroup fontGroup : groupsToAdd)
		{
			String familyName = "font" + familyIndex;
			ffMgr.addKnownFontGroup(fonts, fontGroup, familyName);
			familyIndex++;
		}
	}

	private AppLibrary getLibrary()
	{
		return (AppLibrary) getAppDefinition();
	}
}
