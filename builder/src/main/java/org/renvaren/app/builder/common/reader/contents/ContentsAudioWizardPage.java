/*
 * Builds a wizard page with two info labels and an add button at the top and an audio table pane
 * filling the rest. The table pane does the editing. The constructor builds the widgets and, when
 * given a contents item, passes the library and item to the table and refreshes it. initialise
 * repeats that step, and Next always proceeds because save has no work to do.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * Page to allow audio reference(s) to be specified (edited).
 *
 */
public class ContentsAudioWizardPage extends BaseWizardPage {
	private final AppLibrary mLibrary;
	private final ContentsItem mContentsItem;
	private ContentsAudioTablePane mAudioTable;

	/**
	 * Constructor.
	 * 
	 * @param library Library
	 * @param settings Application settings
	 * @param item Contents Item
	 */
	public ContentsAudioWizardPage(AppLibrary library, Settings settings, ContentsItem item) {
		super(settings);
		mLibrary = library;
		super.setAppDefinition(library);
		mContentsItem = item;
		
		// buildPage must run before updatePage, because updatePage uses mAudioTable, which is
		// created at the end of buildPage.
		buildPage();
		
		// With a null item the table is left unfilled here; initialise still calls updatePage
		// later.
		if (item != null) {
			updatePage();
		}
	}

	private void buildPage() {
		setLayout(new BorderLayout());
		
		// ----------------------------------------
		// North Panel: Add Button
		// ----------------------------------------
		JPanel pnlTop = new JPanel();
		pnlTop.setLayout(new BorderLayout());
		
		JPanel pnlForm = new JPanel();
		// Columns 1 and 4 are fixed margins. Each label spans columns 2–3, so it widens with the
		// growing column 3.
		FormLayout layout = new FormLayout("12dlu, 12dlu, 10dlu:grow, 16dlu", "12dlu, pref, 6dlu, pref, 6dlu");
		pnlForm.setLayout(layout);
		JLabel lbl = buildMultiLineLabel(getString("Contents_Item_Audio_Info_1"));
		pnlForm.add(lbl, "2, 2, 2, 1");
		lbl = buildMultiLineLabel(getString("Contents_Item_Audio_Info_2"));
		pnlForm.add(lbl, "2, 4, 2, 1");
		
		JPanel pnlButtons = new JPanel();
		pnlButtons.setBorder(new EmptyBorder(0, dialogUnitXToPixels(6), dialogUnitYToPixels(2), dialogUnitXToPixels(6)));
		pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton btnAdd = new JButton();
		btnAdd.setText(getString("Contents_Item_Add_Audio_File"));
		pnlButtons.add(btnAdd, BorderLayout.SOUTH);
		// The lambda reads mAudioTable only when clicked, so it works even though the table is
		// created further down this method.
		btnAdd.addActionListener((ActionEvent ae) -> {
			mAudioTable.selectAudioFilesToAdd();
		});
		
		pnlTop.add(pnlForm, BorderLayout.CENTER);
		pnlTop.add(pnlButtons, BorderLayout.SOUTH);
		
		add(pnlTop, BorderLayout.NORTH);
		
		// ----------------------------------------
		// Center Panel: Audio Table
		// ----------------------------------------
		mAudioTable = new ContentsAudioTablePane((CommonReaderSettings)getSettings());
		add(mAudioTable);
	}
	
	private void enableDisableControls() {
	}

	@Override
	public void initialise() {
		updatePage();
	}
	
	/**
	 * The table gets the library and the item before it is asked to refresh.
	 */
	private void updatePage() {
		mAudioTable.setLibrary(mLibrary);
		mAudioTable.setContentsItem(mContentsItem);
		mAudioTable.updateTable();
		enableDisableControls();
	}

	@Override
	protected boolean onNextButtonClick() {
		// No validation here, so Next always proceeds.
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
	public void save() {
		// Nothing to do; changes to audio files happen "automatically"
	}

}
