/*
 * Lists the book tab types, under two information labels and an add button. The add button opens
 * the add-tab-type wizard, and the table is reloaded only if the wizard succeeds.
 * update(AppDefinition) lets the base class take the new app and then points the table at the
 * current app definition and reloads it.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.reader.dialog.booktab.addtype.AddTabTypeWizard;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.BookTabTypeTablePane;
import org.renvaren.app.lib.common.AppDefinition;

public class TabTypesFeaturesPanel extends BaseCommonReaderPanel {

	private final BookTabTypeTablePane mTable;

	public TabTypesFeaturesPanel(CommonReaderSettings settings) {
		super(settings);
		
		setLayout(new BorderLayout());
		JPanel topPanel = new JPanel(new BorderLayout());

		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 18dlu, 40dlu, 20dlu:grow, 12dlu",
				"12dlu, 0dlu, pref, 4dlu, pref, 4dlu");
		formPanel.setLayout(layout);
		topPanel.add(formPanel, BorderLayout.CENTER);

		JLabel lbl = buildMultiLineLabel(getString("Tab_Types_Info_1"));
		formPanel.add(lbl, "2, 3, 3, 1");
		lbl = buildMultiLineLabel(getString("Tab_Types_Info_2"));
		formPanel.add(lbl, "2, 5, 3, 1");
		
		JPanel buttonsPanel = buildButtonPanel();
		JButton btnAdd = new JButton(getString("Tab_Types_Add_Button"));
		btnAdd.addActionListener(e -> addTabType());
		buttonsPanel.add(btnAdd);
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		// PAGE_START puts the information and button area above the table, which takes the
		// remaining space in the center.
		add(topPanel, BorderLayout.PAGE_START);

		mTable = new BookTabTypeTablePane(getSettings());
		add(mTable, BorderLayout.CENTER);
	}
	
	private void addTabType() {
		AddTabTypeWizard dlg = new AddTabTypeWizard(getRootWindow(), getLibrary(), getSettings());
		dlg.setVisible(true);
		// The wizard result is checked once setVisible returns, and a cancelled wizard leaves the
		// table unchanged.
		if (dlg.isSuccessful()) {
			updateTable();
		}
	}

	@Override
	public void update(AppDefinition app) {
		// The base class goes first, so getAppDefinition() inside updateTable returns the app that
		// was just passed in.
		super.update(app);
		updateTable();
	}
	
	private void updateTable() {
		// The app is set again on every reload, so the table always reads the panel's current app
		// before it rebuilds its rows.
		mTable.setAppDefinition(getAppDefinition());
		mTable.updateTable();
	}
	
}
