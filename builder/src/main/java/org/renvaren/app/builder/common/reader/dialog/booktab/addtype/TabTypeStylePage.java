/*
 * Chooses how a tab type is shown: image only, text only, or both, with an inline or stacked
 * layout offered only when both is picked. The radio buttons are set from the TabType at
 * construction and written back by save, which runs when next is pressed and from the edit
 * dialog's confirm. Pressing next also stores the chosen style as a preference. initialise loads
 * that preference into the TabType before refreshing the radio buttons, so a later wizard can
 * start from the last style used.
 */
package org.renvaren.app.builder.common.reader.dialog.booktab.addtype;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.IconTextLayout;
import org.renvaren.app.lib.scripture.config.TabStyle;
import org.renvaren.app.lib.scripture.config.TabType;

public class TabTypeStylePage extends BaseWizardPage {

	private final TabType mTabType;

	/**
	 * Preference key holding the last chosen style's text, shared by savePreferences and
	 * loadPreferences.
	 */
	private static final String PREF_ADD_TAB_STYLE = "add-tab-style";

	private final JRadioButton radImage;
	private final JRadioButton radText;
	private final JRadioButton radBoth;
	private final JRadioButton radLayoutInline;
	private final JRadioButton radLayoutStacked;

	public TabTypeStylePage(final Settings settings, final TabType tabType) {
		super(settings);
		mTabType = tabType;

		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 18dlu, " +
				"30dlu:grow, 12dlu", // columns
				"18dlu, " + // padding
				"pref, 8dlu, " + // a line of text
				"15dlu, 4dlu, " + // first line radio button
				"15dlu, 4dlu, " + // second line radio button
				"15dlu, 3dlu, " + // third line radio button
				"15dlu, 2dlu, " + // sub-panel radio button 1
				"15dlu"); // sub-panel radio button 2

		setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Tab_Type_Style_Info"));
		add(lbl, "2, 2, 3, 1");

		// The three style buttons share one group and the two layout buttons another, so exactly
		// one choice is selected in each group independently.
		ButtonGroup btnGroup = new ButtonGroup();
		// Each style click reruns enableDisableControls, so the layout buttons are visible only
		// while both is selected.
		ActionListener actionListener = e -> enableDisableControls();

		radImage = new JRadioButton(getString("Tab_Type_Style_Image"), true);
		add(radImage, "3, 4, 2, 1");
		btnGroup.add(radImage);
		radImage.addActionListener(actionListener);

		radText = new JRadioButton(getString("Tab_Type_Style_Text"), false);
		add(radText, "3, 6, 2, 1");
		btnGroup.add(radText);
		radText.addActionListener(actionListener);

		radBoth = new JRadioButton(getString("Tab_Type_Style_Both"), false);
		add(radBoth, "3, 8, 2, 1");
		btnGroup.add(radBoth);
		radBoth.addActionListener(actionListener);

		// layout of the icon's image and text: inline or stacked
		ButtonGroup btnGroupLayout = new ButtonGroup();
		radLayoutInline = new JRadioButton(getString("Tab_Type_Layout_Inline"), true);
		add(radLayoutInline, "4, 10, 1, 1");
		btnGroupLayout.add(radLayoutInline);

		radLayoutStacked = new JRadioButton(getString("Tab_Type_Layout_Stacked"), false);
		add(radLayoutStacked, "4, 12, 1, 1");
		btnGroupLayout.add(radLayoutStacked);

		// updatePage runs before enableDisableControls, so visibility matches the style loaded
		// from the TabType. For example, a BOTH tab type opens with the layout buttons showing.
		updatePage();

		enableDisableControls();
	}

	private void enableDisableControls() {
		radLayoutStacked.setVisible(radBoth.isSelected());
		radLayoutInline.setVisible(radBoth.isSelected());
	}

	@Override
	public void save() {
		if (radImage.isSelected()) {
			mTabType.setStyle(TabStyle.IMAGE);
		} else if (radBoth.isSelected()) {
			mTabType.setStyle(TabStyle.BOTH);
			// The layout is written only for BOTH; choosing image or text leaves the tab type's
			// existing layout as it was.
			IconTextLayout layout = (radLayoutStacked.isSelected()) ? IconTextLayout.STACKED : IconTextLayout.INLINE;
			mTabType.setLayout(layout);
		} else {
			mTabType.setStyle(TabStyle.TEXT);
		}
	}

	@Override
	public void initialise() {
		// Order matters: the stored preference overwrites mTabType's style first, and updatePage
		// then reflects it in the radio buttons.
		loadPreferences();
		updatePage();
	}

	private void updatePage() {
		// Any style other than TEXT or BOTH, IMAGE included, selects the image button. For BOTH,
		// the two layout buttons follow the layout's inline and stacked flags.
		switch (mTabType.getStyle()) {
		case TEXT:
			radText.setSelected(true);
			break;
		case BOTH:
			radBoth.setSelected(true);
			radLayoutInline.setSelected(mTabType.getLayout().isInline());
			radLayoutStacked.setSelected(mTabType.getLayout().isStacked());
			break;
		default:
			radImage.setSelected(true);
		}
	}

	@Override
	public String getPageTitle() {
		return getString("Tab_Type_Style_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Tab_Type_Style_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		save();

		savePreferences();
		return true; // don't prevent the advance to the next page.
	}

	private void savePreferences() {
		// Called after save, so this records the style just chosen.
		getSettings().setPreference(PREF_ADD_TAB_STYLE, mTabType.getStyle().getText());
	}

	private void loadPreferences() {
		String stylePref = getSettings().getPreference(PREF_ADD_TAB_STYLE);
		// With no stored preference, the tab type keeps its current style.
		if (stylePref != null) {
			TabStyle style = TabStyle.fromString(stylePref);
			mTabType.setStyle(style);
		}
	}
}
