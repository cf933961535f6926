/*
 * Lets the user pick which kind of video to add from a radio button group: two buttons always, and
 * two more only when settings.isSab() is true. On initialise the last choice is read from the
 * stored preference into the shared info and the matching button is selected. On Next the selected
 * button is written back to the info type and its text key is stored as the preference. Later
 * pages decide whether to show by reading that type, so save must run before the wizard advances.
 */
package org.renvaren.app.builder.common.dialog.video;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * This class handles the page where the type of video to be added is chosen.
 */
public class AddVideoWizardTypePage extends BaseWizardPage {
	private final AddVideoInfo mInfo;
	// Controls
	private final JRadioButton radMp4Files;
	private final JRadioButton radOnline;
	/**
	 * Not final because both film-clip buttons exist only when settings.isSab() is true; otherwise
	 * they stay null, which every later use checks.
	 */
	private JRadioButton radJesusFilmClips;
	private JRadioButton radGospelFilmClips;

	private static final String PREF_ADD_VIDEO_TYPE = "add-video-type";

	public AddVideoWizardTypePage(Settings settings, AddVideoInfo info) {
		super(settings);
		mInfo = info;
		
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 30dlu:grow, 12dlu",	// columns
				"18dlu, pref, 10dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu");	// rows

		this.setLayout(layout);
		  
	    CellConstraints cc = new CellConstraints();
		JLabel lbl = buildLabel(getString("Add_Video_Wizard_Type_Info"));
		this.add(lbl, cc.xywh(2, 2, 2, 1));

		ButtonGroup btnGroup = new ButtonGroup();
		// Row 4 is the first button row after the label and spacer rows; each step of 2 skips the
		// 6dlu spacer between button rows.
		int row = 4;
		radMp4Files = new JRadioButton(getString("Add_Video_Wizard_Type_MP4_Files"), true);
		btnGroup.add(radMp4Files);
		this.add(radMp4Files, cc.xywh(3, row, 1, 1));
		row += 2;
		// Although created selected, ButtonGroup.add clears the selection of a button added while
		// the group already has one, so MP4 remains the initial choice.
		radOnline = new JRadioButton(getString("Add_Video_Wizard_Type_Online"), true);
		btnGroup.add(radOnline);
		this.add(radOnline, cc.xywh(3, row, 1, 1));
		row += 2;
		if (settings.isSab()) {
			radJesusFilmClips = new JRadioButton(getString("Add_Video_Wizard_Type_Jesus_Film_Clips"), false);
			btnGroup.add(radJesusFilmClips);
			this.add(radJesusFilmClips, cc.xywh(3, row, 1, 1));
			row += 2;
			radGospelFilmClips = new JRadioButton(getString("Add_Video_Wizard_Type_Gospel_Films_Clips"), false);
			btnGroup.add(radGospelFilmClips);
			this.add(radGospelFilmClips, cc.xywh(3, row, 1, 1));
		}
	}
	
	private void updateControls() {

	}

	@Override
	public void save() {
		// Only one button in the group can be selected, so at most one of these branches sets the
		// type; with none selected the current type stays.
		if (radMp4Files != null && radMp4Files.isSelected())
			mInfo.setType(AddVideoType.MP4_FILES);
		if (radOnline != null && radOnline.isSelected())
			mInfo.setType(AddVideoType.ONLINE);
		if (radJesusFilmClips != null && radJesusFilmClips.isSelected())
			mInfo.setType(AddVideoType.JESUS_FILM_CLIPS);
		if (radGospelFilmClips != null && radGospelFilmClips.isSelected())
			mInfo.setType(AddVideoType.GOSPEL_FILM_CLIPS);
	}

	@Override
	public void initialise() {
		// Loading first lets the stored choice override the info's default before the buttons are
		// matched to it.
		loadPreferences();
		// When the stored type's button is absent, the MP4 button is selected instead. For
		// example, JESUS_FILM_CLIPS with isSab false selects MP4, and save then stores MP4_FILES
		// on Next.
		switch (mInfo.getType()) {
		case ONLINE:
			if (radOnline != null)
				radOnline.setSelected(true);
			else if (radMp4Files != null)
				radMp4Files.setSelected(true);
			updateControls();
			return;
		case JESUS_FILM_CLIPS:
			if (radJesusFilmClips != null)
				radJesusFilmClips.setSelected(true);
			else if (radMp4Files != null)
				radMp4Files.setSelected(true);
			updateControls();
			return;
		case GOSPEL_FILM_CLIPS:
			if (radGospelFilmClips != null)
				radGospelFilmClips.setSelected(true);
			else if (radMp4Files != null)
				radMp4Files.setSelected(true);
			updateControls();
			return;
		// Any unlisted constant falls through to the MP4 case.
		default:
		case MP4_FILES:
			if (radMp4Files != null)
				radMp4Files.setSelected(true);
			break;
		}
		updateControls();
	}

	@Override
	public String getPageTitle() {
		return getString("Add_Video_Wizard_Type_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Add_Video_Wizard_Type_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		// Saving before storing the preference makes the preference record the type just chosen,
		// not the one loaded at initialise.
		savePreferences();
		return true;
	}

	/*----------------------------------------------------------------------------------------------
	    Preferences
	----------------------------------------------------------------------------------------------*/
	private void savePreferences() {
		// Stores the constant's text key, for example "online", which loadPreferences turns back
		// into a constant through fromString.
		getSettings().setPreference(PREF_ADD_VIDEO_TYPE, mInfo.getType().getText());
	}

	private void loadPreferences() {
		String prefType = getSettings().getPreference(PREF_ADD_VIDEO_TYPE);
		// An unknown stored string makes fromString return null, and the current type is then kept.
		if (prefType != null) {
			AddVideoType type = AddVideoType.fromString(prefType);
			if (type != null)
				mInfo.setType(type);
		}
	}
}
