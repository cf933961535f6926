/*
 * Builds a wizard page with explanatory text, a select-all button and a table of slideshow
 * projects taken from the shared wizard info. Each call to update refills the table from that
 * info. The button only asks the table pane to select every row, and the page always lets the
 * wizard move on.
 */
package org.renvaren.app.builder.common.reader.dialog.slideshow;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.table.SlideshowProjectsTablePane;
import org.renvaren.app.builder.common.settings.Settings;

public class SlideshowProjectsPage extends BaseWizardPage {
	
	private final SlideshowProjectsTablePane mProjectsPane;
	private final SlideshowWizardInfo mInfo;
	
	public SlideshowProjectsPage(Settings settings, SlideshowWizardInfo info) {
		super(settings);
		
		mInfo = info;
		setLayout(new BorderLayout());
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		JPanel infoPanel = new JPanel();
		// Three columns, with 6dlu gutters on each side of a middle column that can grow, and
		// three rows around the label; "2, 2, 1, 1" puts the label in the middle cell.
		FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 6dlu", "8dlu, pref, 6dlu");
		infoPanel.setLayout(layout);
		JLabel lbl = buildMultiLineLabel(getString("Slideshow_Wizard_Projects_Page_Info"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BorderLayout());
		// The insets are 8 on top, 6 at the bottom and 12 on the right. Placing the button at
		// SOUTH keeps it at the bottom edge of the top area, beside the end of the info text.
		btnPanel.setBorder(new EmptyBorder(8, 0, 6, 12));
		JButton btnSelectAll = new JButton();
		btnSelectAll.setText(getString("Slideshow_Wizard_Projects_Select_All"));
		btnPanel.add(btnSelectAll, BorderLayout.SOUTH);
		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(btnPanel, BorderLayout.EAST);
		add(topPanel, BorderLayout.NORTH);
		
		mProjectsPane = new SlideshowProjectsTablePane(getSettings());
		mProjectsPane.setSettings(getSettings());
		add(mProjectsPane);
		
		btnSelectAll.addActionListener(e -> mProjectsPane.selectAll());
	}
	
	@Override
	public String getPageTitle() {
		return getString("Slideshow_Wizard_Projects_Page_Title");
	}
	
	@Override
	public String getPageSubtitle() {
		return getString("Slideshow_Wizard_Projects_Page_Subtitle");
	}
	
	@Override
	public void update() {
		// The slideshows are passed in before updateTable, so the table is rebuilt from the wizard
		// info as it stands now, not as it was when the page was constructed.
		mProjectsPane.setSlideshows(mInfo.getSlideshows());
		mProjectsPane.updateTable();
	}

	@Override
	protected boolean onNextButtonClick() {
		// This page checks nothing and always lets the wizard advance.
		return true;
	}

}
