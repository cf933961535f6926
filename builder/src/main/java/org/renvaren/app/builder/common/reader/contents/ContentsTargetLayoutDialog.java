/*
 * A dialog that lets the user pick a layout mode and up to three book collections for a contents
 * target, editing a LayoutConfig the dialog holds itself. The constructor builds that config from
 * the given one or, for null, a single-pane one. It then lays out the form, loads the combos with
 * initCombos and applies updateControls. Changes to the layout combo rerun updateControls, which
 * enables the second and third collection combos by mode. Only confirm writes selections back, so
 * until it runs getTargetLayout returns the starting values.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.components.BookCollectionComboBox;
import org.renvaren.app.builder.common.reader.components.LayoutComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class ContentsTargetLayoutDialog extends BaseDialog {
	private final LayoutComboBox cbxLayout;
	private final BookCollectionComboBox cbxBc1;
	private final BookCollectionComboBox cbxBc2;
	private final BookCollectionComboBox cbxBc3;
	private final JLabel lblBc2;
	private final JLabel lblBc3;
	
	/**
	 * Created in the constructor and changed only by confirm; callers read it through
	 * getTargetLayout.
	 */
	private final LayoutConfig mTargetLayout;
	public ContentsTargetLayoutDialog(Window window, AppLibrary library, LayoutConfig targetLayout, Settings settings) {
		super(window, getDialogTitle());
		
		setSettings(settings);
		if (targetLayout == null) {
			mTargetLayout = new LayoutConfig(LayoutMode.SINGLE_PANE);
		} else {
			mTargetLayout = new LayoutConfig(targetLayout);
		}
		JPanel mainPanel = new JPanel();		
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		setOkButtonAsDefault(true);
		
		JPanel formPanel = new JPanel();
		// Column and row specs for the cell constraints below, which read as column, row, column
		// span, row span; for example "2, 2, 5, 1" puts the info label across columns 2 to 6.
		FormLayout layout = new FormLayout(
				// columns
				"12dlu, 6dlu, 0dlu, 60dlu, 140dlu, 20dlu:grow, 12dlu", 
				// rows
				"12dlu, pref, 8dlu, 15dlu, 10dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu" 
				);
		formPanel.setLayout(layout);
		
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Height is 170 dialog units (120 + 50) and width 250, converted to pixels using this
		// dialog's font.
		int usedHeight = unitConverter.dialogUnitYAsPixel(120, this) + unitConverter.dialogUnitYAsPixel(50, this);
		int usedWidth = unitConverter.dialogUnitXAsPixel(250, this);
		//Set the frame size
        setSize(usedWidth, usedHeight);
        setLocationRelativeTo(window);
        
        // Enable or disable the collection combos when the layout mode changes
		ActionListener actionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateControls();
			}
		};
		JLabel lbl1 = buildMultiLineLabel(
				getString("Contents_Target_Layout_Dialog_Info"));
		formPanel.add(lbl1, "2, 2, 5, 1"); 
		
		JLabel lbl = buildMultiLineLabel(
				getString("Book_Collections_Layouts_Default_Layout"));
		formPanel.add(lbl, "4, 4, 1, 1"); 
		
		cbxLayout = new LayoutComboBox();
		// The first mode is selected before the listener is attached; the collection combos that
		// updateControls uses do not exist yet at this point.
		cbxLayout.setSelectedIndex(0);
		cbxLayout.addActionListener(actionListener);
		formPanel.add(cbxLayout, "5, 4, 1, 1");
		
		JLabel lblBc1 = buildMultiLineLabel(
				getString("Book_Collections_Layouts_Verse_By_Verse_Bc1"));
		formPanel.add(lblBc1, "4, 6, 4, 1");
		
		cbxBc1 = new BookCollectionComboBox();
		cbxBc1.setLibrary(library);
		formPanel.add(cbxBc1, "5, 6, 1, 1");

		lblBc2 = buildMultiLineLabel(
				getString("Book_Collections_Layouts_Verse_By_Verse_Bc2"));
		formPanel.add(lblBc2, "4, 8, 4, 1");
		
		cbxBc2 = new BookCollectionComboBox(BookCollectionComboBox.INCLUDE_BLANK);
		cbxBc2.setLibrary(library);
		formPanel.add(cbxBc2, "5, 8, 1, 1");

		lblBc3 = buildMultiLineLabel(
				getString("Book_Collections_Layouts_Verse_By_Verse_Bc3"));
		formPanel.add(lblBc3, "4, 10, 4, 1");
		
		cbxBc3 = new BookCollectionComboBox(BookCollectionComboBox.INCLUDE_BLANK);
		cbxBc3.setLibrary(library);
		formPanel.add(cbxBc3, "5, 10, 1, 1");

		mainPanel.add(formPanel, BorderLayout.CENTER);
		
		// initCombos sets the layout mode and collections from mTargetLayout; updateControls
		// follows so the enabled state and resets match the loaded mode.
		initCombos();
		updateControls();		

	}
	/**
	 * Single-pane resets and disables the second and third combos, two-pane enables the second and
	 * resets and disables the third, and verse-by-verse enables both. Resetting means selecting
	 * index 0; switching to two-pane keeps whatever the second combo held.
	 */
	private void updateControls() {
		LayoutMode mode = cbxLayout.getSelectedLayoutMode();
		switch (mode) {
		case SINGLE_PANE:
			cbxBc2.setSelectedIndex(0);
			lblBc2.setEnabled(false);
			cbxBc2.setEnabled(false);
			cbxBc3.setSelectedIndex(0);
			lblBc3.setEnabled(false);
			cbxBc3.setEnabled(false);
			break;
		case TWO_PANE:
			lblBc2.setEnabled(true);
			cbxBc2.setEnabled(true);
			cbxBc3.setSelectedIndex(0);
			lblBc3.setEnabled(false);
			cbxBc3.setEnabled(false);
			break;
		case VERSE_BY_VERSE:
			lblBc2.setEnabled(true);
			cbxBc2.setEnabled(true);
			lblBc3.setEnabled(true);
			cbxBc3.setEnabled(true);
			break;
		default:
			break;
		
		}
		
	}
	/**
	 * Static because the title is needed in the super call, before the instance exists.
	 */
	private static String getDialogTitle() {
		String stringId  = "Contents_Target_Layout_Dialog_Title";
		return StringManager.INSTANCE.getString(stringId);
	}
	/**
	 * Items 0, 1 and 2 of the config go to the first, second and third collection combos; with two
	 * items the third combo keeps its current selection, and items past the third are ignored.
	 */
	protected void initCombos() {
		cbxLayout.setSelectedLayoutMode(mTargetLayout.getLayoutMode());
		if (mTargetLayout.getItems().size() >= 1) {
			String bcId1 = mTargetLayout.getItems().get(0).getBookCollectionId();
			cbxBc1.setSelectedBookCollection(bcId1);
		}
		if (mTargetLayout.getItems().size() >= 2) {
			String bcId2 = mTargetLayout.getItems().get(1).getBookCollectionId();
			cbxBc2.setSelectedBookCollection(bcId2);
		}
		if (mTargetLayout.getItems().size() >= 3) {
			String bcId3 = mTargetLayout.getItems().get(2).getBookCollectionId();
			cbxBc3.setSelectedBookCollection(bcId3);
		}

	}
	/**
	 * Rebuilds the item list from the combos, skipping blank ids, so order is kept but gaps close:
	 * first A, second blank, third C gives items [A, C].
	 */
	@Override
	protected void confirm() {
		mTargetLayout.setLayoutMode(cbxLayout.getSelectedLayoutMode());
		mTargetLayout.getItems().clear();
		String bc1 = cbxBc1.getSelectedBookCollectionId();
		String bc2 = cbxBc2.getSelectedBookCollectionId();
		String bc3 = cbxBc3.getSelectedBookCollectionId();
		if (StringUtils.isNotBlank(bc1)) {
			mTargetLayout.getItems().add(bc1);
		}
		if (StringUtils.isNotBlank(bc2)) {
			mTargetLayout.getItems().add(bc2);
		}
		if (StringUtils.isNotBlank(bc3)) {
			mTargetLayout.getItems().add(bc3);
		}
		setVisible(false);
		mSuccess = true;	
		
	}
	
	public LayoutConfig getTargetLayout() {
		return mTargetLayout;
	}
}
