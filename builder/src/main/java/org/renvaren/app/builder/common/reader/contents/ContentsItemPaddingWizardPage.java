/*
 * Edits a contents item's padding with three radio buttons for default, custom or none, plus four
 * spinners for top, left, bottom and right that are enabled only while custom is chosen.
 * updatePage copies the item's padding type and its four values into the controls. save copies
 * them back, writing the four values only when custom is selected. The constructor loads the item
 * when one is given, initialise loads it again, and the Next button saves before returning true.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItemFormattingType;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/** 
 * Defines the padding of a contents item: default, custom (top, left, bottom, right) or none.
 */
public class ContentsItemPaddingWizardPage extends BaseWizardPage {
	private final AppLibrary mLibrary;
	private final ContentsItem mContentsItem;
	private JRadioButton radPaddingDefault;
	private JRadioButton radPaddingCustom;
	private JRadioButton radPaddingNone;
	private JSpinner spnTop;
	private JSpinner spnLeft;
	private JSpinner spnBottom;
	private JSpinner spnRight;

	public ContentsItemPaddingWizardPage(AppLibrary library, Settings settings, ContentsItem item) {
		super(settings);

		mLibrary = library;
		setAppDefinition(library);
		mContentsItem = item;
		buildPage();
		// Without an item there is nothing to load, so the controls keep the defaults set in
		// buildPage.
		if (item != null) {
			updatePage();
		}
	}

	private void buildPage() {
		JLabel lbl;

		setLayout(new BorderLayout());

		JPanel pnlForm = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 24dlu, 40dlu, 30dlu, 30dlu, 40dlu, 30dlu, 10dlu:grow, 16dlu", //$NON-NLS-1$
				"12dlu, pref, 8dlu, 15dlu, 6dlu, 15dlu, 4dlu, 15dlu, 6dlu, 15dlu, 12dlu, 15dlu"); //$NON-NLS-1$
		pnlForm.setLayout(layout);

		// Shared by all three radio buttons; each click re-runs enableDisableControls against the
		// new selection.
		ActionListener radActionListener = e -> enableDisableControls();

		lbl = buildMultiLineLabel(getString("Contents_Item_Padding_Info")); //$NON-NLS-1$
		pnlForm.add(lbl, "2, 2, 8, 1"); //$NON-NLS-1$

		// Padding

		ButtonGroup paddingdButtonGroup = new ButtonGroup();

		// Default starts selected, so one radio in the group is on before any item is loaded.
		radPaddingDefault = new JRadioButton(getString("Contents_Item_Padding_Default"), true); //$NON-NLS-1$
		radPaddingDefault.addActionListener(radActionListener);
		paddingdButtonGroup.add(radPaddingDefault);
		pnlForm.add(radPaddingDefault, "3, 4, 7, 1"); //$NON-NLS-1$

		radPaddingCustom = new JRadioButton(getString("Contents_Item_Padding_Custom"), false); //$NON-NLS-1$
		radPaddingCustom.addActionListener(radActionListener);
		paddingdButtonGroup.add(radPaddingCustom);
		pnlForm.add(radPaddingCustom, "3, 6, 7, 1"); //$NON-NLS-1$

		// Each side starts at 0 and steps by 1 between 0 and 200; the int arguments make the
		// values Integer, which the casts in save rely on.
		SpinnerNumberModel modelTop = new SpinnerNumberModel(0, 0, 200, 1);
		SpinnerNumberModel modelLeft = new SpinnerNumberModel(0, 0, 200, 1);
		SpinnerNumberModel modelBottom = new SpinnerNumberModel(0, 0, 200, 1);
		SpinnerNumberModel modelRight = new SpinnerNumberModel(0, 0, 200, 1);

		// Top and Right share row 8 and Left and Bottom share row 10, each label in column 4 or 7
		// with its spinner in the next column.
		lbl = buildLabel(getString("Padding_Top")); //$NON-NLS-1$
		pnlForm.add(lbl, "4, 8, 1, 1"); //$NON-NLS-1$

		spnTop = new JSpinner(modelTop);
		pnlForm.add(spnTop, "5, 8, 1, 1"); //$NON-NLS-1$

		lbl = buildLabel(getString("Padding_Right")); //$NON-NLS-1$
		pnlForm.add(lbl, "7, 8, 1, 1"); //$NON-NLS-1$

		spnRight = new JSpinner(modelRight);
		pnlForm.add(spnRight, "8, 8, 1, 1"); //$NON-NLS-1$

		lbl = buildLabel(getString("Padding_Left")); //$NON-NLS-1$
		pnlForm.add(lbl, "4, 10, 1, 1"); //$NON-NLS-1$

		spnLeft = new JSpinner(modelLeft);
		pnlForm.add(spnLeft, "5, 10, 1, 1"); //$NON-NLS-1$

		lbl = buildLabel(getString("Padding_Bottom")); //$NON-NLS-1$
		pnlForm.add(lbl, "7, 10, 1, 1"); //$NON-NLS-1$

		spnBottom = new JSpinner(modelBottom);
		pnlForm.add(spnBottom, "8, 10, 1, 1"); //$NON-NLS-1$

		radPaddingNone = new JRadioButton(getString("Contents_Item_Padding_None"), false); //$NON-NLS-1$
		radPaddingNone.addActionListener(radActionListener);
		paddingdButtonGroup.add(radPaddingNone);
		pnlForm.add(radPaddingNone, "3, 12, 7, 1"); //$NON-NLS-1$

		// PAGE_START keeps the form at its preferred height at the top of the page instead of
		// stretching it to fill the page.
		add(pnlForm, BorderLayout.PAGE_START);
	}

	private void enableDisableControls() {
		// Spinners follow the custom radio only; with default or none they are disabled but keep
		// their values.
		boolean custom = radPaddingCustom.isSelected();
		spnTop.setEnabled(custom);
		spnLeft.setEnabled(custom);
		spnBottom.setEnabled(custom);
		spnRight.setEnabled(custom);
	}

	@Override
	public void initialise() {
		updatePage();
	}

	private void updatePage() {
		ContentsItemFormattingType paddingType = mContentsItem.getPaddingType();
		switch (paddingType) {
			case DEFAULT:
				radPaddingDefault.setSelected(true);
				break;
			case CUSTOM:
				radPaddingCustom.setSelected(true);
				break;
			case NONE:
				radPaddingNone.setSelected(true);
				break;
		}

		// The four values are loaded whatever the type, so switching to custom shows the item's
		// last stored numbers.
		spnTop.setValue(mContentsItem.getPaddingTop());
		spnLeft.setValue(mContentsItem.getPaddingLeft());
		spnBottom.setValue(mContentsItem.getPaddingBottom());
		spnRight.setValue(mContentsItem.getPaddingRight());

		// setSelected on a radio does not fire its action listener, so the spinner state has to be
		// updated here by hand.
		enableDisableControls();
	}

	@Override
	public void save() {
		// With default or none only the type changes, so the item's four stored values stay as
		// they were.
		if (radPaddingDefault.isSelected()) {
			mContentsItem.setPaddingType(ContentsItemFormattingType.DEFAULT);
		} else if (radPaddingCustom.isSelected()) {
			mContentsItem.setPaddingType(ContentsItemFormattingType.CUSTOM);
			mContentsItem.setPaddingTop(((Integer)spnTop.getValue()).intValue());
			mContentsItem.setPaddingLeft(((Integer)spnLeft.getValue()).intValue());
			mContentsItem.setPaddingBottom(((Integer)spnBottom.getValue()).intValue());
			mContentsItem.setPaddingRight(((Integer)spnRight.getValue()).intValue());
		} else if (radPaddingNone.isSelected()) {
			mContentsItem.setPaddingType(ContentsItemFormattingType.NONE);
		}
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Contents_Item_Padding_Page_Title"); //$NON-NLS-1$
	}

	@Override
	public String getPageSubtitle() {
		return getString("Contents_Item_Padding_Page_Subtitle"); //$NON-NLS-1$
	}

}
