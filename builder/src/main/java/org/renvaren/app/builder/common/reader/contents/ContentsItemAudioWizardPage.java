/*
 * Wizard page where the user attaches audio files to a contents item, with the listing and file
 * picking done by a ContentsAudioTablePane. The page itself lays out two explanatory labels and an
 * add button above the table. updatePage hands the library and item to the table and asks it to
 * refresh, and it runs at construction when an item is given and again on initialise. The page is
 * shown only for item types with a single item per row.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ContentsItemAudioWizardPage extends BaseWizardPage {

	private final AppLibrary mLibrary;
	private final ContentsItem mContentsItem;
	private ContentsAudioTablePane mAudioTable;

	public ContentsItemAudioWizardPage(AppLibrary library, Settings settings, ContentsItem contentsItem) {
		super(settings);
		mLibrary = library;
		setAppDefinition(library);
		mContentsItem = contentsItem;
		// buildPage must run first because updatePage uses mAudioTable, which buildPage creates.
		buildPage();
		if (mContentsItem != null)
			updatePage();
	}

	private void buildPage() {
		setLayout(new BorderLayout());

		// Panel for Content information
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		// Information panel
		JPanel pnlForm = new JPanel();

		String rows = "12dlu, " +
				"pref, " +
				"6dlu, " +
				"pref, " +
				"6dlu";

		String cols = "12dlu, " +
				"12dlu, " +
				"10dlu:grow, " +
				"16dlu";

		FormLayout layout = new FormLayout(cols, rows);
		pnlForm.setLayout(layout);

		// Information Label 1

		JLabel lbl = buildMultiLineLabel(getString("Contents_Item_Audio_Info_1"));

		// Column, row, column span, row span (first = 1)
		pnlForm.add(lbl, "2, 2, 2, 1");

		// Information Label 2

		lbl = buildMultiLineLabel(getString("Contents_Item_Audio_Info_2"));

		pnlForm.add(lbl, "2, 4, 2, 1");

		// Bottom buttons - Add audio file

		JPanel buttonsPanel = new JPanel();
		// Padding is given in dialog units converted to pixels, so it scales with the font: 6
		// units left and right, 2 below.
		buttonsPanel.setBorder(new EmptyBorder(0, dialogUnitXToPixels(6), dialogUnitYToPixels(2), dialogUnitXToPixels(6)));
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));

		JButton btnAdd = new JButton();
		btnAdd.setText(getString("Contents_Item_Add_Audio_File"));
		buttonsPanel.add(btnAdd, BorderLayout.SOUTH);
		// mAudioTable is read when the button is clicked, not when the listener is created, so the
		// table being assigned later in buildPage is fine.
		btnAdd.addActionListener(e -> {
			mAudioTable.selectAudioFilesToAdd();
		});

		topPanel.add(pnlForm, BorderLayout.CENTER);
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		add(topPanel, BorderLayout.PAGE_START);

		// Add panel for Audio files list

		mAudioTable = new ContentsAudioTablePane((CommonReaderSettings) getSettings());
		// With no constraint the table goes in the BorderLayout centre and takes all height left
		// below the top panel.
		add(mAudioTable);
	}

	@Override
	public void initialise() {
		updatePage();
	}

	/**
	 * setLibrary and setContentsItem come before updateTable so the refresh works on the current
	 * library and item.
	 */
	private void updatePage() {
		mAudioTable.setLibrary(mLibrary);
		mAudioTable.setContentsItem(mContentsItem);
		mAudioTable.updateTable();
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Contents_Item_Audio_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Contents_Item_Audio_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		return (mContentsItem.getItemType().isSingleItemPerRow());
	}
}
