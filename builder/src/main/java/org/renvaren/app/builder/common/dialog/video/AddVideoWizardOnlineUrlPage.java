/*
 * Shows a text field for the address of an online video and a View button that passes the entered
 * address to FileUtils.viewWebsite. The page appears only when the info type is ONLINE. Pressing
 * Next copies the field into the shared info, and the wizard then adds one online video with that
 * address.
 */
package org.renvaren.app.builder.common.dialog.video;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Wizard page for entering the URL of an online video.
 */
public class AddVideoWizardOnlineUrlPage extends BaseWizardPage {
	private final AddVideoInfo mInfo;
	// Controls
	private final JTextField mUrl;
	
	public AddVideoWizardOnlineUrlPage(Settings settings, AddVideoInfo info) {
		super(settings);
		mInfo = info;
		
		// Columns give a 12dlu margin, a 6dlu indent, a 70dlu label column, a growing field
		// column, a 6dlu gap, a 60dlu button column and a closing margin; the info label spans
		// columns 2 to 6.
		FormLayout layout = new FormLayout("12dlu, 6dlu, 70dlu, 100dlu:grow, 6dlu, 60dlu, 12dlu",	// columns
		                                   "18dlu, pref, 12dlu, 15dlu, 6dlu, 15dlu");	// rows
		this.setLayout(layout);
		  
		CellConstraints cc = new CellConstraints();
		JLabel lbl = buildMultiLineLabel(getString("Video_Online_Video_Url_Info"));
		this.add(lbl, cc.xywh(2, 2, 5, 1));
		lbl = buildLabel(getString("Video_Online_Video_URL"));
		this.add(lbl, cc.xywh(3, 4, 1, 1));
		mUrl = new JTextField();
		this.add(mUrl, cc.xywh(4, 4, 1, 1));
		final JButton btnView = new JButton();
		btnView.setText(getString("Video_Button_View"));
		this.add(btnView, cc.xywh(6, 4, 1, 1));
		btnView.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String url = mUrl.getText().trim();
				// Blank or whitespace-only input is ignored, so an empty field opens nothing.
				if (StringUtils.isNotBlank(url))
					FileUtils.viewWebsite(mUrl.getText().trim());
			}});
	}

	@Override
	public String getPageTitle() {
		return getString("Add_Video_Wizard_Online_Page_Title");
	}
	
	@Override
	public String getPageSubtitle() {
		return getString("Add_Video_Wizard_Online_Page_Subtitle");
	}
	
	@Override
	protected boolean onNextButtonClick() {
		// Copies the field into the info before the wizard moves on, so the finish step sees the
		// latest text; returning true lets it continue.
		save();
		return true;
	}

	@Override
	public String getNextCaption() {
		return getString("Button_Finish");
	}
	
	@Override
	public boolean isPageShown() {
		return mInfo.getType() == AddVideoType.ONLINE;
	}

	@Override
	public void save() {
		// Stores the field text as typed, without the trimming the View button applies.
		mInfo.setOnlineUrl(mUrl.getText());
	}
}
