/*
 * Lets the user pick a country by clicking a world map. The dialog starts with an optional initial
 * country code, and OK is enabled only once a non-blank code is known. Each map click stores the
 * clicked code and enables OK. confirm only marks success and closes, and callers then read
 * getSelectedCountryCode.
 */
package org.renvaren.app.builder.common.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.worldmap.WorldMapData;
import org.renvaren.app.builder.common.components.worldmap.WorldMapPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class SelectCountryDialog extends BaseDialog {

	private String mSelectedCountryCode;

	public SelectCountryDialog(Window window, String initialCountryCode, Settings settings) {
		super(window, getDialogTitle());
		setSettings(settings);
		// A null initial code becomes empty, so OK starts disabled and the map shows no
		// preselection.
		mSelectedCountryCode = StringUtils.nullToEmpty(initialCountryCode);

		// Set layout manager and create button panel.
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		getOkButton().setEnabled(StringUtils.isNotBlank(mSelectedCountryCode));

		// Add info label at top
		JLabel lblInfo = buildMultiLineLabel(getString("Select_Country_Dialog_Info"));
		lblInfo.setHorizontalAlignment(SwingConstants.CENTER);
		lblInfo.setBorder(new EmptyBorder(
			dialogUnitYToPixels(8),
			dialogUnitXToPixels(6),
			dialogUnitYToPixels(8),
			dialogUnitXToPixels(6)
		));
		mainPanel.add(lblInfo, BorderLayout.NORTH);

		// Create world map panel
		WorldMapData data = new WorldMapData();
		WorldMapPanel mapPanel = new WorldMapPanel(data, settings);
		mapPanel.setSelectedCountryCode(mSelectedCountryCode);
		// This runs on every click, so the stored code follows the last click even if the dialog
		// is later cancelled.
		mapPanel.setListener(isoCode -> {
			mSelectedCountryCode = isoCode;
			getOkButton().setEnabled(true);
		});

		// Wrap map panel in a wrapper with left/right padding
		JPanel mapWrapper = new JPanel(new BorderLayout());
		mapWrapper.setBorder(new EmptyBorder(0, dialogUnitXToPixels(3), 0, dialogUnitXToPixels(3)));
		mapWrapper.add(mapPanel, BorderLayout.CENTER);
		mainPanel.add(mapWrapper, BorderLayout.CENTER);

		// Set dialog size
		setResizable(true);
		// pack sizes the window to its contents, but it is never smaller than 400 by 250 dialog
		// units.
		setMinimumSize(new Dimension(dialogUnitXToPixels(400), dialogUnitYToPixels(250)));
		pack();
		setLocationRelativeTo(window);
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Select_Country_Dialog_Title");
	}

	public String getSelectedCountryCode() {
		// Empty, not null, when no country was given or clicked.
		return mSelectedCountryCode;
	}

	@Override
	protected void confirm() {
		// The selection was already stored by the map listener, so nothing needs to be read from
		// the widgets here.
		mSuccess = true;
		setVisible(false);
	}
}
