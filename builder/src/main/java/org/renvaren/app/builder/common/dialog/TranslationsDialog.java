/*
 * Shows the translations of one text as a table with one row per language, and lets the user add,
 * edit or remove entries in the Translations collection passed in. Add and edit open a
 * TranslationDialog on that same collection. After it reports success, updateTable rebuilds every
 * row from the collection and refreshes the button states. Table rows are in collection order, so
 * edit and remove use the selected row index directly as the collection index. The string id
 * prefix picks the title, the two info texts and the text column heading.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ColumnTableCellRenderer;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringManager;

public class TranslationsDialog extends BaseDialog
{
	private DefaultTableModel mModel;
	private JTable mTable;
	private JButton btnEdit;
	private JButton btnRemove;

	private Translations mTranslations;
	private String mStringIdPrefix;
	/**
	 * Passed unchanged to each TranslationDialog opened from here.
	 */
	private boolean mUseTextArea = false;

	public TranslationsDialog(Window parent, Translations translations, String stringIdPrefix, Settings settings)
	{
		super(parent, getDialogTitle(stringIdPrefix));
		// Same as the five-argument constructor with useTextArea set to false.
		buildDialog(parent, translations, stringIdPrefix, settings, false);
	}

	public TranslationsDialog(Window parent, Translations translations, String stringIdPrefix, Settings settings,
			boolean useTextArea)
	{
		super(parent, getDialogTitle(stringIdPrefix));
		buildDialog(parent, translations, stringIdPrefix, settings, useTextArea);
	}

	/**
	 * The fields are assigned first because the labels and the table model read the prefix through
	 * getStringIdPrefix. buildTable must create mTable before the closing updateTable call uses
	 * it.
	 */
	private void buildDialog(Window parent, Translations translations, String stringIdPrefix, Settings settings, boolean useTextArea)
	{
		setSettings(settings);
		mTranslations = translations;
		mStringIdPrefix = stringIdPrefix;
		mUseTextArea = useTextArea;

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 80dlu:grow, 12dlu",
				"20dlu, pref, 4dlu, pref, 12dlu");
		formPanel.setLayout(layout);


		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// The height is 250 vertical dialog units in pixels. The width is 400 horizontal dialog
		// units but at least 500 pixels, so if 400 dlu converts to 460 px the dialog is 500 px
		// wide.
		int usedHeight = unitConverter.dialogUnitYAsPixel(200, this) +
				unitConverter.dialogUnitYAsPixel(50, this);
		int width = Math.max(500, unitConverter.dialogUnitXAsPixel(400, this));
		setSize(width, usedHeight);
		// Centering uses the current size, so setSize has to run first.
		setLocationRelativeTo(parent);

		JLabel lbl1 = buildMultiLineLabel(getString(getStringIdPrefix() + "_Translations_Info_1"));
		formPanel.add(lbl1, "2, 2, 1, 1");

		JLabel lbl2 = buildMultiLineLabel(getString(getStringIdPrefix() + "_Translations_Info_2"));
		formPanel.add(lbl2, "2, 4, 1, 1");

		mainPanel.add(formPanel, BorderLayout.PAGE_START);

		JPanel middlePanel = new JPanel();
		middlePanel.setLayout(new BorderLayout());

		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());
		mModel = buildTableModel();
		JScrollPane scrollPane = buildTable(mModel);
		tablePanel.add(scrollPane, BorderLayout.CENTER);
		middlePanel.add(tablePanel, BorderLayout.CENTER);

		JPanel rightPanel = new JPanel();
		middlePanel.add(rightPanel, BorderLayout.EAST);

		// Add, Edit and Remove sit in rows 2, 4 and 6, separated by 6dlu and 12dlu gaps.
		FormLayout rightLayout = new FormLayout(
				"12dlu, 60dlu, 12dlu",
				"2dlu, 15dlu, 6dlu, 15dlu, 12dlu, 15dlu");
		rightPanel.setLayout(rightLayout);

		JButton btnAdd = new JButton(getString("Button_Add"));
		rightPanel.add(btnAdd, "2, 2, 1, 1");
		btnAdd.addActionListener(e -> {
			addTranslation();
		});

		btnEdit = new JButton(getString("Button_Edit"));
		rightPanel.add(btnEdit, "2, 4, 1, 1");
		btnEdit.addActionListener(e -> {
			editTranslation();
		});

		btnRemove = new JButton(getString("Button_Remove"));
		rightPanel.add(btnRemove, "2, 6, 1, 1");
		btnRemove.addActionListener(e -> {
			deleteTranslation();
		});

		mainPanel.add(middlePanel, BorderLayout.CENTER);

		updateTable();

	}

	private void updateButtons()
	{
		int row = mTable.getSelectedRow();
		btnEdit.setEnabled(row >= 0);
		// The first translation cannot be removed
		btnRemove.setEnabled(row > 0);
	}

	private void addTranslation()
	{
		TranslationDialog dlg = new TranslationDialog(getRootWindow(), mTranslations, null, getStringIdPrefix(),
				mUseTextArea);
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			updateTable();
		}
	}

	private void editTranslation()
	{
		// getSelectedRow gives -1 when nothing is selected. There is no row sorter, so the view
		// row equals the collection index.
		int row = mTable.getSelectedRow();
		if (row >= 0)
		{
			Translation tr = mTranslations.get(row);
			TranslationDialog dlg = new TranslationDialog(getRootWindow(), mTranslations, tr, getStringIdPrefix(),
					mUseTextArea);
			dlg.setVisible(true);
			if (dlg.isSuccessful())
			{
				updateTable();
			}
		}
	}

	private void deleteTranslation()
	{
		int row = mTable.getSelectedRow();
		// row > 0 keeps entry 0 in place even when the delete key bypasses the disabled Remove
		// button.
		if (row > 0)
		{
			mTranslations.remove(row);
			updateTable();
		}
	}

	private static String getDialogTitle(String prefix)
	{
		// This is static because it runs inside the super(...) call, before any instance field
		// exists.
		return StringManager.INSTANCE.getString(prefix + "_Translations_Dialog_Title");
	}

	private JScrollPane buildTable(DefaultTableModel model)
	{
		mTable = new JTable(model);
		JScrollPane scrollPane = new JScrollPane(mTable);
		scrollPane.setBorder(new EmptyBorder(0, 18, 6, 6));
		mTable.setFillsViewportHeight(true);
		mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		mTable.setGridColor(Color.LIGHT_GRAY);
		mTable.setDefaultRenderer(Object.class, new ColumnTableCellRenderer());
		mTable.getTableHeader().setReorderingAllowed(false);
		mTable.setSelectionBackground(getSettings().getSelectionBackgroundColor());
		mTable.setRowHeight(24);

		// With AUTO_RESIZE_LAST_COLUMN, the text column absorbs any width beyond these preferred
		// sizes.
		mTable.getColumnModel().getColumn(0).setPreferredWidth(50);
		mTable.getColumnModel().getColumn(1).setPreferredWidth(250);

		buildPopupMenu();

		mTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public
			void mousePressed(MouseEvent me)
			{
				// Only a left-button double click opens the editor.
				if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1)
				{
					editTranslation();
				}
			}
		});

		int condition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
		InputMap inputMap = mTable.getInputMap(condition);
		ActionMap actionMap = mTable.getActionMap();
		// Enter edits the selected row while the table or one of its children has focus.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				editTranslation();
			}
		});

		// addDeleteKeyStrokes binds the delete keys in the input map and returns the action name
		// used as the key here.
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				deleteTranslation();
			}
		});

		// Keeps the Edit and Remove enabled states in step with every selection change.
		mTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				updateButtons();
			}
		});

		return scrollPane;
	}

	private JPopupMenu buildPopupMenu()
	{
		JPopupMenu popupMenu = new JPopupMenu();


		return popupMenu;
	}

	public DefaultTableModel buildTableModel()
	{
		mModel = new DefaultTableModel(new String[] { getString("Language"),
				getString(getStringIdPrefix() + "_Column_Heading") }, 0)
		{
			// Both columns are read-only, so text changes only through TranslationDialog.
			boolean[] columnEditables = new boolean[] { false, false };

			@Override
			public boolean isCellEditable(int row, int column)
			{
				return columnEditables[column];
			}
		};

		return mModel;
	}

	public void updateTable()
	{
		// Clears every row before refilling from the collection in iteration order.
		mModel.setNumRows(0);

		for (Translation tr : mTranslations)
		{
			Object obj[] = new Object[3];
			obj[0] = tr.getLanguage();
			obj[1] = tr.getText();

			mModel.addRow(obj);
		}

		// Row heights are recomputed for the new contents, and the buttons are re-evaluated
		// against whatever selection remains after the rebuild.
		TableUtils.updateRowHeights(mTable);
		updateButtons();
	}

	@Override
	protected void confirm()
	{
		// Edits were already applied directly to the shared Translations, so confirming only
		// records success and hides the dialog.
		mSuccess = true;
		setVisible(false);
	}

	private String getStringIdPrefix()
	{
		return mStringIdPrefix;
	}

}
