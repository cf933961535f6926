/*
 * Tests scripture reference parsing live. Each edit to the text field re-parses its trimmed text
 * with a DisplayWriter against the given book collection, then rebuilds a read-only table with one
 * row per reference found. The constructor only builds the layout and connects the document
 * listener; all updating happens in onReferenceChanged.
 */
package org.renvaren.app.builder.common.reader.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class ReferenceTestDialog extends BaseDialog {
	private final JTextField txtReference;
	private final DefaultTableModel mModel;

	private final DisplayWriter mDisplayWriter;
	private final BookCollection mBookCollection;

	private final AppLibrary mLibrary;

	public ReferenceTestDialog(Window parent, Settings settings, AppLibrary library, BookCollection bc) {
		super(parent, getDialogTitle());
		setSettings(settings);

		// Within this dialog the writer is used only to parse references in onReferenceChanged.
		mDisplayWriter = new DisplayWriter(library, ExportType.APP);
		mLibrary = library;
		mBookCollection = bc;

		// Define a new main panel on top of the dialog with BorderLayout
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		// Make the main panel the content pane of the dialog
		this.setContentPane(mainPanel);

		JPanel buttonPanel = buildCloseButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 50dlu, 60dlu, 90dlu, 40dlu:grow, 12dlu",
				"20dlu, pref, 3dlu, 15dlu, 12dlu, 12dlu, 3dlu, 15dlu:grow, 12dlu");

		formPanel.setLayout(layout);

		DefaultUnitConverter converter = DefaultUnitConverter.getInstance();
		int usedWidth = converter.dialogUnitXAsPixel(340, this);
		int usedHeight = converter.dialogUnitYAsPixel(180, this);
		// The height is 180 plus 50 dialog units, each converted to pixels separately.
		usedHeight += converter.dialogUnitYAsPixel(50, this);
		this.setSize(usedWidth, usedHeight);
		this.setLocationRelativeTo(parent);

		// Called from the text field's document listener, so the table follows the text as it is
		// edited.
		SimpleDocumentListener listener = e -> onReferenceChanged();

		JLabel lbl = buildMultiLineLabel(getString("Features_Scripture_References_Test_Dialog_Info"));
		formPanel.add(lbl, "2, 2, 4, 1");

		txtReference = new JTextField();
		formPanel.add(txtReference, "2, 4, 4, 1");
		txtReference.getDocument().addDocumentListener(listener);

		lbl = buildMultiLineLabel(getString("Features_Scripture_References_Test_Dialog_References_Found"));
		formPanel.add(lbl, "2, 6, 4, 1");

		String columnNames[] = new String[6];
		columnNames[0] = getString("Reference");
		columnNames[1] = getString("Book");
		columnNames[2] = getString("Chapter");
		columnNames[3] = getString("Verse");
		columnNames[4] = getString("Features_Scripture_References_To_Chapter");
		columnNames[5] = getString("Features_Scripture_References_To_Verse");
		// Overriding isCellEditable makes every cell read-only; the model starts with no rows, and
		// only onReferenceChanged adds them.
		mModel = new DefaultTableModel(columnNames, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		AppBuilderTable mTable = new AppBuilderTable(mModel, settings);
		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		// The reference title column gets a preferred width of 100 dialog units, while the other
		// five columns are centred.
		mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(100));
		mTable.getColumnModel().getColumn(1).setCellRenderer(centerRenderer);
		mTable.getColumnModel().getColumn(2).setCellRenderer(centerRenderer);
		mTable.getColumnModel().getColumn(3).setCellRenderer(centerRenderer);
		mTable.getColumnModel().getColumn(4).setCellRenderer(centerRenderer);
		mTable.getColumnModel().getColumn(5).setCellRenderer(centerRenderer);

		JScrollPane scrollPane = new JScrollPane(mTable);
		scrollPane.setBorder(SwingUtils.createLineBorderWithPadding(
				0, dialogUnitXToPixels(0),       //Top/left padding
				3, dialogUnitXToPixels(0),       //Bottom/right padding 
				Color.LIGHT_GRAY)); //Lines color
		formPanel.add(scrollPane, "2, 8, 4, 1");

		mainPanel.add(formPanel, BorderLayout.CENTER);
	}
	
	private void onReferenceChanged() {
		String refStr = txtReference.getText().trim();
		List<Reference> refs = mDisplayWriter.getReferences(refStr, getBookCollection(), false);
		// Old rows are removed before refilling, and a null result leaves the table empty, so text
		// that parses to nothing shows no rows.
		mModel.setNumRows(0);
		if (refs != null) {
			for (Reference ref: refs) {
				Object obj[] = new Object[6];
				String refTitle = getLibrary().getReferenceDisplayString(getBookCollection(), ref);
				// The display string can contain HTML entities for the em dash and en dash; the
				// table shows plain text, so they are replaced with the real characters.
				refTitle = refTitle.replace("&#8212;", "\u2014");
				refTitle = refTitle.replace("&#8211;", "\u2013");
				obj[0] = refTitle;
				obj[1] = ref.getBookId();
				obj[2] = ref.getChapterNumberAsString();
				// The last three columns stay blank when they add nothing: no verse when the from
				// verse is zero or less, a to chapter only when the reference spans chapters, and
				// a to verse only when it differs from the from verse. For example, verses 16 to
				// 18 show 18, but 16 to 16 shows nothing.
				obj[3] = ref.getFromVerse() > 0 ? ref.getFromVerse() : "";
				obj[4] = ref.isMultipleChapters() ? ref
						.getToChapter() : "";
				obj[5] = ref.getToVerse() != ref.getFromVerse() ? ref
						.getToVerse() : "";
				mModel.addRow(obj);
			}
		}
	}
	
	private BookCollection getBookCollection() { return mBookCollection; }
	public AppLibrary getLibrary() { return mLibrary; }
	
	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Features_Scripture_References_Test_Dialog_Title");
	}
	
	@Override
	protected void confirm() {
		// Nothing is saved here; confirming only marks success and hides the dialog.
		mSuccess = true;
		setVisible(false);
	}
}
