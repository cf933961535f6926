/*
 * Builds the wizard page used when MP4 files were chosen: an info label and an Add button above a
 * video table. The table is bound to the shared info's video list, so videos added through the
 * button go straight into that list and the page has no save override. The wizard copies that list
 * into the app when it finishes. The page appears only while the info type is MP4_FILES.
 */
package org.renvaren.app.builder.common.dialog.video;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.VideoTablePane;

/**
 * Wizard page for adding MP4 video files.
 */
public class AddVideoWizardFilesPage extends BaseWizardPage {
	private final AddVideoInfo mInfo;
	private final VideoTablePane mVideoPane;

	public AddVideoWizardFilesPage(Settings settings, AddVideoInfo info) {
		super(settings);
		mInfo = info;
		
		this.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		JPanel infoPanel = new JPanel();
		// Two 6dlu margin columns surround a growing text column, and the label sits at column 2,
		// row 2 between the 8dlu and 6dlu spacer rows.
		FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 6dlu",	// columns
				"8dlu, pref, 6dlu");	// rows
		infoPanel.setLayout(layout);
		CellConstraints cc = new CellConstraints();
		JLabel lbl = buildMultiLineLabel(getString("Add_Video_Wizard_Files_Page_Info"));
		infoPanel.add(lbl, cc.xywh(2, 2, 1, 1));

		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BorderLayout());
		// Padding of 8 top, 12 bottom and 12 right keeps the button off the table and the window
		// edge; adding it at SOUTH pins it to the bottom of the top strip.
		btnPanel.setBorder(new EmptyBorder(8, 0, 12, 12));
		final JButton btnAdd = new JButton();
		btnAdd.setText(getString("Video_Add_Videos"));
		btnPanel.add(btnAdd, BorderLayout.SOUTH);
		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(btnPanel, BorderLayout.EAST);
		
		this.add(topPanel, BorderLayout.NORTH);

		mVideoPane = new VideoTablePane(getSettings(), null);
		mVideoPane.setAppDefinition(mInfo.getAppDefinition());
		// Binds the table to the info's own Videos object, so anything the table adds is exactly
		// what BaseAddVideoWizard.addVideos later copies into the app.
		mVideoPane.setVideos(mInfo.getVideos());
		this.add(mVideoPane);
		
		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mVideoPane.addVideos();
			}});
	}

	@Override
	public String getPageTitle() {
		return getString("Add_Video_Wizard_Files_Page_Title");
	}
	
	@Override
	public String getPageSubtitle() {
		return getString("Add_Video_Wizard_Files_Page_Subtitle");
	}
	
	@Override
	public String getNextCaption() {
		// Labels the Next button Finish; when the wizard is on its final page, goNext adds the
		// videos instead of moving on.
		return getString("Button_Finish");
	}
	
	@Override
	public boolean isPageShown() {
		return mInfo.getType() == AddVideoType.MP4_FILES;
	}
}
