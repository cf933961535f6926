package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.config.MediaAccessMethod;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This dialog class lets the user add (or edit) an audio source.
 */
public class AudioSourceDialog extends BaseDialog {

	private final JPanel mDetailsPanel;

	private AudioSource mAudioSource; // null if in AddMode
	private final AppDefinition mApp;
	private boolean mTypeSelected; // true once a type has been selected in the combo

	// Controls common to all forms
	private final JTextField txtName;
	private final JComboBox<String> cbxType;
	private final JCheckBox chkDefault;
	private JTextField txtAddress;

	private JComboBox<String> cbxAccessMethod;

	private JTextField txtFolder;
	private JTextField txtDownloadFolder;

	/**
	 * Create the dialog.
	 * 
	 * @param parent parent window
	 * @param app app definition
	 * @param audioSource current audio source or null
	 * @param settings settings
	 */
	public AudioSourceDialog(Window parent, AppDefinition app, AudioSource audioSource, Settings settings) {
		super(parent, getTitle(audioSource));

		mApp = app;
		mAudioSource = audioSource;
		setSettings(settings);
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());
		setContentPane(contentPane);

		JPanel buttonPane = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		contentPane.add(buttonPane, BorderLayout.PAGE_END);

		//------------------------------------------------
		// Top panel
		JPanel panelForm = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 90dlu, 150dlu, 10dlu, 20dlu:grow, 20dlu",  // cols
				"12dlu, pref, 6dlu, 15dlu, 8dlu, 15dlu, 6dlu"); // rows

		panelForm.setLayout(layout);

		// Any edit to the name re-checks whether OK may be enabled.
		SimpleDocumentListener docListener = e -> enableOrDisableControls();

        DefaultUnitConverter dlu = DefaultUnitConverter.getInstance();
        int width = dlu.dialogUnitXAsPixel(440, this);
        int height = dlu.dialogUnitYAsPixel(210, this) + dlu.dialogUnitYAsPixel(50, this);
		setSize(width, height);
		setLocationRelativeTo(parent);

		JLabel lbl = buildMultiLineLabel(getString("File_Source_Dialog_Info"));
		panelForm.add(lbl, "2, 2, 4, 1");
		lbl = buildLabel(getString("File_Source_Dialog_Name"));
		panelForm.add(lbl, "3, 4, 2, 1");
		txtName = new JTextField();
		txtName.getDocument().addDocumentListener(docListener);
		panelForm.add(txtName, "4, 4, 1, 1");

		chkDefault = new JCheckBox(getString("File_Source_Dialog_Default"));
		panelForm.add(chkDefault, "6, 4, 1, 1");

		ActionListener listener = e -> {
			mTypeSelected = true;
			AudioSourceType type = getAudioSourceTypeFromCombo();
			updateDetailsForm(type);
		};

		lbl = buildLabel(getString("File_Source_Dialog_Source"));
		panelForm.add(lbl, "3, 6, 2, 1");
		cbxType = new JComboBox<String>();
		panelForm.add(cbxType, "4, 6, 3, 1");
		initTypeComboBox();
		cbxType.setSelectedIndex(0);
		// The listener is added after the initial selection so that setSelectedIndex(0) does not
		// rebuild the details form during construction. Later selections, including the one made
		// when editing, do trigger a rebuild.
		cbxType.addActionListener(listener);

		contentPane.add(panelForm, BorderLayout.PAGE_START);

		mDetailsPanel = new JPanel();
		contentPane.add(mDetailsPanel, BorderLayout.CENTER);

		// update fields for the source that is being edited
		if (mAudioSource != null) {
			txtName.setText(audioSource.getName());
			chkDefault.setSelected(audioSource.isDefault());

			AudioSourceType type = audioSource.getType();
			for (int i = 0; i < cbxType.getItemCount(); i++) {
				String name = cbxType.getItemAt(i);
				// Types are matched by display text, ignoring case. A type with no entry in the
				// combo, such as FCBH, leaves index 0 (ASSETS) selected.
				if (name.equalsIgnoreCase(getTypeDisplayNameForComboBox(type))) {
					cbxType.setSelectedIndex(i);
					break;
				}
			}

			// The details form has to be built before loading, since loadFromAudioSource writes
			// into the fields that updateDetailsForm creates.
			updateDetailsForm(type);
			loadFromAudioSource(audioSource);
		} else {
			// A new source whose type stays on the default ASSETS needs no details form, so the
			// details panel starts empty.
			initNewAudioSource();
		}
		enableOrDisableControls();
	}

	/**
	 * Update UI from existing source
	 * @param audioSource audio source to associated with UI
	 */
	protected void loadFromAudioSource(AudioSource audioSource) {
		switch (audioSource.getType()) {
		case FOLDER:
			txtFolder.setText(audioSource.getFolderName());
			break;
		case DOWNLOAD:
			txtAddress.setText(audioSource.getHttpAddress());
			txtDownloadFolder.setText(audioSource.getFolderName());

			initAccessMethodCombo(audioSource);
			break;
		default:
			break;
		}
	}

	/**
	 * Initialize the UI
	 */
	protected void initNewAudioSource() {
		int numExistingAudioSources = getAudioSources().size();
		// Proposes a name numbered one past the current count, e.g. 2 existing sources give "… 3".
		// The number may repeat an existing name if sources were renamed or removed.
		int sourceNameNumber = numExistingAudioSources + 1;
		txtName.setText(getString("File_Source_Source") + " " + sourceNameNumber);
		// The first source added to an app is proposed as the default.
		chkDefault.setSelected(numExistingAudioSources == 0);
	}

	/**
	 * Return the App object
	 * @return app
	 */
	protected AppDefinition getApp() {
		return mApp;
	}

	/**
	 * Return the details panel
	 * @return details panel
	 */
	protected JPanel getDetailsPanel() {
		return mDetailsPanel;
	}

	/**
	 * Return the AudioSource object
	 * @return audio source
	 */
	protected AudioSource getAudioSource() {
		return mAudioSource;
	}

	/**
	 * Return the Type combo box object
	 * @return combo box type
	 */
	protected JComboBox<String> getAccessType() {
		return cbxType;
	}

	/**
	 * Return the Access Method combo box object
	 * @return combo box access method
	 */
	protected JComboBox<String> getAccessMethod() {
		return cbxAccessMethod;
	}

	/**
	 * Set the Access Method combo box object
	 * @param accessMethod object
	 */
	protected void setAccessMethod(JComboBox<String> accessMethod) {
		cbxAccessMethod = accessMethod;
	}


	/**
	 * Update the dialog controls with the correct fields for the given audio source type
	 * @param type audio source type
	 */
	protected void updateDetailsForm(AudioSourceType type) {
		switch (type) {
		case FOLDER:
			buildFormForFolderSource();
			// Each rebuild creates a new empty field, so this blank check always fills in the app
			// name. The stored folder is then loaded afterwards by loadFromAudioSource when
			// editing.
			if (StringUtils.isBlank(txtFolder.getText())) {
				txtFolder.setText(mApp.getAppName());
			}
			break;
		case DOWNLOAD:
			buildFormForInternetSource();
			if (StringUtils.isBlank(txtDownloadFolder.getText())) {
				txtDownloadFolder.setText(mApp.getAppName());
			}
			break;
		// FCBH leaves the details panel as it was and builds no new fields.
		case FCBH:
			break;
		case ASSETS:
			buildFormForAssetsSource();
			break;
		default:
			buildFormForNoSource();
			break;
		}

		enableOrDisableControls();
	}

	/**
	 * Reinitialize the dialog to show the controls (or lack thereof) for a Pre-Installed
	 * source.
	 */
	private void buildFormForAssetsSource() {
		mDetailsPanel.removeAll();
		refreshDetailsForm();
	}

	/**
	 * Reinitialize the dialog to show the controls (or lack thereof) for a
	 * 'No source'.
	 */
	private void buildFormForNoSource() {
		mDetailsPanel.removeAll();
		refreshDetailsForm();
	}

	/**
	 * Reinitialize the dialog to show the controls for Folder type audio source.
	 */
	private void buildFormForFolderSource() {
		mDetailsPanel.removeAll();

		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 90dlu, 150dlu, 10dlu, 20dlu:grow, 20dlu",  // cols
				"2dlu, 15dlu"); // rows
		mDetailsPanel.setLayout(layout);

		JLabel lblFolder = buildLabel(getString("File_Source_Dialog_Folder_Name"));
		mDetailsPanel.add(lblFolder, "3, 2, 2, 1");
		txtFolder = new JTextField();
		mDetailsPanel.add(txtFolder, "4, 2, 1, 1");

		refreshDetailsForm();
	}

	/**
	 * Reinitialize the dialog to show the controls for an Internet audio source.
	 */
	private void buildFormForInternetSource() {
		mDetailsPanel.removeAll();

		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 90dlu, 150dlu, 10dlu, 20dlu:grow, 20dlu",  // cols
				"6dlu, pref, 6dlu, 15dlu, 12dlu, pref, 6dlu, 15dlu, 6dlu, 15dlu"); // rows
		mDetailsPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("File_Source_Dialog_Access_Method_Info"));
		mDetailsPanel.add(lbl, "2, 2, 5, 1");
		lbl = buildLabel(getString("File_Source_Dialog_Access_Method"));
		mDetailsPanel.add(lbl, "3, 4, 2, 1");
		cbxAccessMethod = new JComboBox<String>();
		mDetailsPanel.add(cbxAccessMethod, "4, 4, 3, 1");
		initAccessMethodComboBox();
		// Index 0 means download or stream. The order of items set in initAccessMethodComboBox
		// defines the index meanings used by hasDownloadAccessMethod, hasStreamAccessMethod,
		// saveAccessMethod and initAccessMethodCombo.
		cbxAccessMethod.setSelectedIndex(0);

		lbl = buildMultiLineLabel(getString("File_Source_Dialog_Download_Address_Info"));
		mDetailsPanel.add(lbl, "2, 6, 5, 1");
		lbl = buildLabel(getString("File_Source_Dialog_Download_Address"));
		mDetailsPanel.add(lbl, "3, 8, 2, 1");
		txtAddress = new JTextField();
		mDetailsPanel.add(txtAddress, "4, 8, 3, 1");
		lbl = buildLabel(getString("File_Source_Dialog_Download_Folder"));
		mDetailsPanel.add(lbl, "3, 10, 2, 1");
		txtDownloadFolder = new JTextField();
		mDetailsPanel.add(txtDownloadFolder, "4, 10, 1, 1");

		refreshDetailsForm();
	}

	/**
	 * Handle switching between forms by making sure the UI is updated
	 */
	protected void refreshDetailsForm() {
		// Swapping the details panel's children needs a revalidate and repaint, or the old
		// controls stay on screen.
		getContentPane().revalidate();
		getContentPane().repaint();
	}

	/**
	 * Fill the audio source type combo
	 */
	protected void initTypeComboBox() {
		cbxType.removeAllItems();
		cbxType.addItem(getTypeDisplayNameForComboBox(AudioSourceType.ASSETS));
		cbxType.addItem(getTypeDisplayNameForComboBox(AudioSourceType.FOLDER));
		cbxType.addItem(getTypeDisplayNameForComboBox(AudioSourceType.DOWNLOAD));
		cbxType.addItem(getTypeDisplayNameForComboBox(AudioSourceType.NONE));
	}

	/**
	 * Fill the audio access method combo.
	 */
	protected void initAccessMethodComboBox() {
		cbxAccessMethod.removeAllItems();
		cbxAccessMethod.addItem(getString("File_Source_Dialog_Access_Method_Download_Or_Stream"));
		cbxAccessMethod.addItem(getString("File_Source_Dialog_Access_Method_Download_Only"));
		cbxAccessMethod.addItem(getString("File_Source_Dialog_Access_Method_Stream_Only"));
	}

	/**
	 * Update the state of controls in the dialog
	 */
	protected void enableOrDisableControls() {
		String name = txtName.getText().trim();

		// Only the name is checked. Folder and address fields may be left blank.
		getOkButton().setEnabled(StringUtils.isNotBlank(name));
	}

	/**
	 * Return the correct title for the dialog.
	 * @param audioSource audio source or null
	 * @return title
	 */
	private static String getTitle(AudioSource audioSource) {
		String stringId = (audioSource == null) ?
				"File_Source_Dialog_Title_Add" : "File_Source_Dialog_Title_Edit";
		return StringManager.INSTANCE.getString(stringId);
	}

	/**
	 * User selected to keep changes made in the dialog. Make sure data is saved.
	 */
	@Override
	protected void confirm() {
		// A source whose type has no entry in the combo keeps its type unless another is chosen.
		AudioSourceType type = (mAudioSource != null && !mTypeSelected)
				? mAudioSource.getType() : getAudioSourceTypeFromCombo();

		if (mAudioSource == null) {
			// In add mode the source is created in the app's list only on confirm, so cancelling
			// adds nothing.
			mAudioSource = getAudioSources().add(type);
		}

		mAudioSource.setName(txtName.getText());
		mAudioSource.setType(type);

		if (chkDefault.isSelected()) {
			getAudioSources().changeDefault(mAudioSource); // will unselect other(s)
		} else {
			mAudioSource.setDefault(false);
			// Clearing the default flag may leave no default. This makes the first source the
			// default again, which can be this same source.
			getAudioSources().setFirstSourceToDefaultIfNoDefault();
		}

		// clear all access methods and then add as needed
		mAudioSource.getAccessMethods().clear();
		updateAudioSource(mAudioSource, type);

		setSuccessful(true);
		setVisible(false);
	}

	/**
	 * Update the audio source object from the correct controls for the type.
	 * @param source audio source
	 * @param type audio source type
	 */
	protected void updateAudioSource(AudioSource source, AudioSourceType type) {
		// The source parameter is not used. Writes go to mAudioSource, which confirm has already
		// made non-null.
		switch (type) {
		case FOLDER:
			mAudioSource.setFolderName(txtFolder.getText().trim());
			break;
		case DOWNLOAD:
			mAudioSource.setHttpAddress(txtAddress.getText().trim());
			mAudioSource.setFolderName(txtDownloadFolder.getText().trim());

			saveAccessMethod();

			break;
		default:
			break;
		}
	}

	/**
	 * Return if the user selected to have download access.
	 * @return true if should have download access
	 */
	protected boolean hasDownloadAccessMethod() {
		int index = cbxAccessMethod.getSelectedIndex();
		// Indices 0 (download or stream) and 1 (download only) both allow downloading. With no
		// selection the index is -1, which gives false.
		return (index == 0 || index == 1);
	}

	/**
	 * Return if the user selected to have streaming access.
	 * @return true if should have streaming access
	 */
	protected boolean hasStreamAccessMethod() {
		int index = cbxAccessMethod.getSelectedIndex();
		return (index == 0 || index == 2);
	}

	/**
	 * Update the current audio source to reflect the access method desired by the user.
	 */
	protected void saveAccessMethod() {
		int index = cbxAccessMethod.getSelectedIndex();

		switch (index) {
		case 0:	// download or stream
			mAudioSource.getAccessMethods().add(MediaAccessMethod.DOWNLOAD);
			mAudioSource.getAccessMethods().add(MediaAccessMethod.STREAM);
			break;
		case 1:	// download only
			mAudioSource.getAccessMethods().add(MediaAccessMethod.DOWNLOAD);
			break;
		case 2:	// stream only
			mAudioSource.getAccessMethods().add(MediaAccessMethod.STREAM);
			break;
		// With no selection (index -1) no access method is added, so the source is left with an
		// empty set.
		default:
			break;
		}
	}

	/**
	 * Initialize the access method combo box based on the given audio source.
	 * @param audioSource audio source
	 */
	protected void initAccessMethodCombo(AudioSource audioSource) {
		if (audioSource != null) {
			Set<MediaAccessMethod> methods = audioSource.getAccessMethods();

			if (methods.contains(MediaAccessMethod.DOWNLOAD) && methods.contains(MediaAccessMethod.STREAM)) {
				cbxAccessMethod.setSelectedIndex(0);
			} else if (methods.contains(MediaAccessMethod.STREAM)) {
				cbxAccessMethod.setSelectedIndex(2);
			} else {
				cbxAccessMethod.setSelectedIndex(1);
			}
		}
	}

	/**
	 * Return the set of audio sources for the app.
	 * @return audio sources
	 */
	private AudioSources getAudioSources() {
		return mApp.getAppConfig().getAudioSources();
	}

	/**
	 * Look up the audio source type from the text in the combo box.
	 * @return audio source type
	 */
	protected AudioSourceType getAudioSourceTypeFromCombo() {
		// Falls back to NONE when nothing is selected or the text matches no type.
		AudioSourceType result = AudioSourceType.NONE;
		String typeDisplayName = (String) cbxType.getSelectedItem();
		if (typeDisplayName != null) {
			for (AudioSourceType type : AudioSourceType.values()) {
				if (typeDisplayName.equals(getTypeDisplayNameForComboBox(type))) {
					result = type;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Return the text to report in the UI for the given audio source type.
	 * @param type Audio source type
	 * @return text to display
	 */
	protected String getTypeDisplayNameForComboBox(AudioSourceType type) {
		String result;

		switch (type) {
		case FOLDER:
			result = getString("File_Source_ComboBox_Folder");
			break;
		case DOWNLOAD:
			result = getString("File_Source_ComboBox_Download");
			break;
		case FCBH:
			// FCBH is given empty text so it is never offered in the type combo.
			result = "";
			break;
		case ASSETS:
			result = getString("File_Source_ComboBox_Assets");
			break;
		default:
			result = getString("File_Source_ComboBox_None");
			break;
		}

		return result;
	}

}
