/*
 * Lets the user pick or type a book group name in an editable combo box, which is filled with the
 * groups already used by the first book collection. The entry matching the current group is
 * pre-selected. Each change to the combo's text runs groupChanged, which rebuilds the info label
 * from the typed name. OK only flags success and hides the dialog, and the caller reads the result
 * through getSelectedBookGroup.
 */
package org.renvaren.app.builder.common.reader.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class BookGroupDialog extends BaseDialog {
	private final JComboBox<String> cbxBookGroup;
	private final JLabel mInfoLabel;

	/**
	 * Constructor.
	 * @param parent Parent window.
	 * @param library AppLibrary
	 * @param settings Settings
	 * @param currentGroup Book group to select initially
	 */
	public BookGroupDialog(Window parent, AppLibrary library, Settings settings, String currentGroup) {
		super(parent, getDialogTitle());
		setSettings(settings);
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		// Buttons
		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// Form Panel
		JPanel formPanel = new JPanel();
		// The cell constraints below use FormLayout's "column, row, column span, row span" form,
		// so "2, 2, 4, 1" spans columns 2 to 5. The fixed column widths add up to 274 dlu.
		FormLayout layout = new FormLayout("12dlu, 60dlu, 60dlu, 90dlu, 40dlu, 12dlu", // columns
				"20dlu, pref, 10dlu, 15dlu, 12dlu, pref, 20dlu"); // rows

		formPanel.setLayout(layout);

		SimpleDocumentListener listener = e -> groupChanged();

		// Calculate and set the size of the dialog
		int formHeight = sumRowHeights(layout);
		int formWidth = sumColumnWidths(layout);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int usedWidth = unitConverter.dialogUnitXAsPixel(formWidth, this);
		// The height adds 50 vertical dialog units on top of the form rows, converted to pixels
		// separately.
		int usedHeight = unitConverter.dialogUnitYAsPixel(formHeight, this)
				+ unitConverter.dialogUnitYAsPixel(50, this);
		setSize(usedWidth, usedHeight);
		
		setLocationRelativeTo(parent);

		JLabel lbl;

		lbl = buildMultiLineLabel(getString("Book_Collection_Change_Book_Group_Dialog_Info_1"));
		formPanel.add(lbl, "2, 2, 4, 1");

		lbl = buildLabel(getString("Book_Group"));
		formPanel.add(lbl, "2, 4, 1, 1");

		cbxBookGroup = new JComboBox<>();
		cbxBookGroup.setEditable(true);

		formPanel.add(cbxBookGroup, "3, 4, 2, 1");
		
		// Offer the book groups already used in the first book collection
		List<String> groups = library.getFirstBookCollection().getUsedBookGroups();
		
		this.cbxBookGroup.removeAllItems();
		int index = 0;
		int selectedIndex = -1;
		for (String group: groups) {
			this.cbxBookGroup.addItem(group);
			// Matching ignores case. If several groups match, the last one wins because the index
			// is overwritten on each match. With no match the index stays -1 and no item is
			// selected.
			if (group.equalsIgnoreCase(currentGroup)) {
				selectedIndex = index;
			}
			++index;
		}
		cbxBookGroup.setSelectedIndex(selectedIndex);
		// The listener goes on the editor's text field rather than the combo, so both typing and
		// picking from the list reach groupChanged. It is attached after setSelectedIndex, so the
		// initial selection does not fire it.
		JTextField tf = (JTextField)this.cbxBookGroup.getEditor().getEditorComponent();
		tf.getDocument().addDocumentListener(listener);
		
		mInfoLabel = buildMultiLineLabel(getString("Book_Collection_Change_Book_Group_Dialog_Info_2"));
		formPanel.add(mInfoLabel, "2, 6, 4, 1");

		
		// This is called explicitly once mInfoLabel exists, so the label matches the initial
		// selection before any edit.
		groupChanged();
		
		mainPanel.add(formPanel, BorderLayout.CENTER);
	}

	private void groupChanged() {
		String group = getSelectedBookGroup();
		if (StringUtils.isNotBlank(group)) {
			String msg = getString("Book_Collection_Change_Book_Group_Dialog_Info_2");
			// Spaces become underscores in the id. For example, group "New Testament" replaces
			// %id% with "Book_Group_New_Testament". The text is then wrapped in html tags so the
			// label renders it as HTML.
			msg = "<html>" + msg.replace("%id%", "Book_Group_" + group.replace(" ", "_")) + "</html>";
			mInfoLabel.setText(msg);
		} else {
			mInfoLabel.setText("");
		}
	}
	
	/**
	 * Get the selected Book Group name.
	 */
	public String getSelectedBookGroup() {
		// This reads the editor text, so a name typed but not in the list is returned, untrimmed.
		return ((JTextField)this.cbxBookGroup.getEditor().getEditorComponent()).getText();
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Book_Collection_Change_Book_Group_Dialog_Title");
	}

	/**
	 * Called when user clicks OK button.
	 */
	@Override
	protected void confirm() {
		// No validation happens here; the flag is set unconditionally, so OK always hides the
		// dialog.
		mSuccess = true;
		
		if (mSuccess) {
			setVisible(false);
		}
	}
}
