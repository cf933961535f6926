/*
 * Wizard page that chooses a contents item's background: the default colour, a custom colour, or
 * none. Two swatches show the "Normal" mapping of the default colour and of the item's custom
 * colour. The default colour is the ColorDef named "ContentsItemBlockRefColor" in the library
 * config, and it also stands in when the item has no custom colour. Clicking the custom swatch or
 * the select button opens a ColorDialog. On success the colour is stored and the radio choice
 * saved, then the page is redrawn from the item. save maps the selected radio button to a
 * ContentsItemFormattingType and runs again on Next.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.components.ColorShape;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.ColorDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorMapping;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItemFormattingType;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ContentsItemBackgroundWizardPage extends BaseWizardPage {

	private final AppLibrary mLibrary;
	private final ContentsItem mContentsItem;
	private JRadioButton radBackgroundNone;
	private JRadioButton radBackgroundDefault;
	private JRadioButton radBackgroundCustom;
	private JButton btnCustom;
	private ColorShape customColorShape;
	private ColorShape defaultColorShape;
	private boolean mPauseListeners = false;

	public ContentsItemBackgroundWizardPage(AppLibrary library, Settings settings, ContentsItem contentsItem) {
		super(settings);
		mLibrary = library;
		setAppDefinition(library);
		mContentsItem = contentsItem;
		buildPage();
		if (mContentsItem != null)
			updatePage();
	}

	private void buildPage() {
		setLayout(new BorderLayout());

		// Information and background options panel
		JPanel pnlForm = new JPanel();

		// Rows used are 2 for the info label, 4 and 6 for the default radio and swatch, 8 and 10
		// for the custom radio with its swatch and button, and 12 for None.
		String rows = "12dlu, " +
				"pref, " +
				"8dlu, " +
				"15dlu, " +
				"1dlu, " +
				"15dlu, " +
				"12dlu, " +
				"15dlu, " +
				"1dlu, " +
				"15dlu, " +
				"12dlu, " +
				"15dlu";

		// Swatches sit in the 70dlu column 4 and the select button in the 120dlu column 6; column
		// 7 absorbs extra width.
		String cols = "12dlu, " +
				"12dlu, " +
				"24dlu, " +
				"70dlu, " +
				"6dlu, " +
				"120dlu, " +
				"10dlu:grow, " +
				"16dlu";

		FormLayout layout = new FormLayout(cols, rows);
		pnlForm.setLayout(layout);

		// Changing the radio selection only toggles the select button; the background type is
		// written to the item when save runs.
		ActionListener radActionListener = e -> {
			enableDisableControls();
		};
		ButtonGroup backgroundButtonGroup = new ButtonGroup();

		// Information Label

		JLabel lbl = buildMultiLineLabel(getString("Contents_Item_Background_Info"));

		// Column, row, column span, row span (first = 1)
		pnlForm.add(lbl, "2, 2, 6, 1");

		// Default radio button - background colour

		radBackgroundDefault = new JRadioButton(getString("Contents_Item_Background_Default"), true);
		radBackgroundDefault.addActionListener(radActionListener);
		backgroundButtonGroup.add(radBackgroundDefault);
		pnlForm.add(radBackgroundDefault, "3, 4, 5, 1");

		// Both swatches start white and get their real colours in updatePage.
		defaultColorShape = new ColorShape(Color.WHITE);
		pnlForm.add(defaultColorShape, "4, 6, 1, 1, fill, fill");

		// Custom radio button - background colour

		radBackgroundCustom = new JRadioButton(getString("Contents_Item_Background_Custom"), false);
		radBackgroundCustom.addActionListener(radActionListener);
		backgroundButtonGroup.add(radBackgroundCustom);
		pnlForm.add(radBackgroundCustom, "3, 8, 5, 1");

		customColorShape = new ColorShape(Color.WHITE);
		pnlForm.add(customColorShape, "4, 10, 1, 1, fill, fill");
		customColorShape.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The swatch stays clickable when Custom is not selected, unlike the disabled button, so a
		// click first selects Custom. That makes editColor keep the chosen colour.
		customColorShape.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (!radBackgroundCustom.isSelected()) {
					radBackgroundCustom.setSelected(true);
					enableDisableControls();
				}

				selectCustomColor();
			}
		});

		btnCustom = new JButton(getString("Color_Select_Color_Button"));
		pnlForm.add(btnCustom, "6, 10, 1, 1");
		btnCustom.addActionListener(e -> {
			selectCustomColor();
		});

		// None radio button - background colour

		radBackgroundNone = new JRadioButton(getString("Contents_Item_Background_None"), false);
		radBackgroundNone.addActionListener(radActionListener);
		backgroundButtonGroup.add(radBackgroundNone);
		pnlForm.add(radBackgroundNone, "3, 12, 5, 1");

		add(pnlForm, BorderLayout.PAGE_START);
	}

	private void selectCustomColor() {
		// In case the user hasn't specified a custom color before, pass in a default
		ColorDef color = mContentsItem.getCustomBackgroundColor(getDefaultColorDef());
		String message = getString("Contents_Item_Background_Specify_Color");
		editColor(color, message);
	}

	/**
	 * Both swatches and the custom colour fallback read this same named colour from the library
	 * config.
	 */
	private ColorDef getDefaultColorDef() {
		// Default background color, also used as the fallback for the custom background color
		return mLibrary.getConfig().getColorDefs().getFromName("ContentsItemBlockRefColor");
	}

	private void editColor(ColorDef color, String message) {
		String title = getString("Contents_Item_Background_Change_Background_Color");
		// The dialog is given this ColorDef object, and on success that same object is stored as
		// the item's custom colour.
		ColorDialog dlg = new ColorDialog(getRootWindow(), color, getAppDefinition(), title, message);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			// The button is enabled only while Custom is selected and the swatch selects Custom
			// before calling here, so this check holds for both callers.
			if (radBackgroundCustom.isSelected())
				mContentsItem.setCustomBackgroundColor(color);

			// save must come before updatePage, because updatePage resets the radio buttons from
			// the item's stored background type and would otherwise undo an unsaved selection.
			save();
			updatePage();
		}
	}

	private void enableDisableControls() {
		btnCustom.setEnabled(radBackgroundCustom.isSelected());
	}

	@Override
	public void initialise() {
		updatePage();
	}

	private void updatePage() {
		mPauseListeners = true;
		// - Update the radio buttons
		ContentsItemFormattingType backgroundType = mContentsItem.getBackgroundType();
		// A type outside these three cases leaves the radio buttons as they were.
		switch (backgroundType) {
		case DEFAULT:
			radBackgroundDefault.setSelected(true);
			break;
		case CUSTOM:
			radBackgroundCustom.setSelected(true);
			break;
		case NONE:
			radBackgroundNone.setSelected(true);
			break;
		default:
			break;
		}

		// - Update the color shapes
		ColorDef defaultColor = getDefaultColorDef();
		// Each swatch shows its colour's "Normal" mapping, with Color.WHITE passed as the fallback
		// for the colour string.
		ColorMapping mapping = defaultColor.getMapping("Normal");
		Color col = ColorStringUtils.getColorFromString(mapping.getColorString(), Color.WHITE);
		defaultColorShape.setColor(col);

		// An item without a custom colour shows the default colour in the custom swatch too, since
		// the default is passed as the fallback.
		ColorDef customColor = mContentsItem.getCustomBackgroundColor(getDefaultColorDef());
		mapping = customColor.getMapping("Normal");
		col = ColorStringUtils.getColorFromString(mapping.getColorString(), Color.WHITE);
		customColorShape.setColor(col);
		enableDisableControls();
		mPauseListeners = false;
	}

	@Override
	public void save() {
		/* Save the background type */

		if (radBackgroundDefault.isSelected())
			mContentsItem.setBackgroundType(ContentsItemFormattingType.DEFAULT);
		else if (radBackgroundCustom.isSelected())
			mContentsItem.setBackgroundType(ContentsItemFormattingType.CUSTOM);
		else if (radBackgroundNone.isSelected())
			mContentsItem.setBackgroundType(ContentsItemFormattingType.NONE);
	}

	/**
	 * The radio choice reaches the item here on Next, or earlier when a colour edit succeeds.
	 */
	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Contents_Item_Background_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Contents_Item_Background_Page_Subtitle");
	}
}
