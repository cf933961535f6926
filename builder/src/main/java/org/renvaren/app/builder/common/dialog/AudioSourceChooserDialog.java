package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.AudioSourceTablePane;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * This dialog class shows a list of available audio sources and lets the user
 * choose one of them.
 */
public class AudioSourceChooserDialog extends BaseDialog {

    private final AudioSourceTablePane mTablePane;
    private String mSelectedId;
    private boolean mGotoFileSourcePage = false;

    /**
     * Create the dialog.
     * @param parent parent window
     * @param settings settings for app
     * @param app app definition
     * @param selectedId start with this audio source id chosen
     * @param callback listener passed on to the table pane
     */
    public AudioSourceChooserDialog(Window parent, Settings settings, 
            AppDefinition app, String selectedId, AppNeedsLoadingListener callback) {
        super(parent, getDialogTitle());

        setSettings(settings);
        mSelectedId = selectedId;
        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout());
        setContentPane(contentPane);


        //------------------------------------------------
        // Buttons panel at the bottom
        JPanel buttonPane = buildOkCancelButtonPanel();
        setOkButtonAsDefault(true);
        contentPane.add(buttonPane, BorderLayout.PAGE_END);
        
        
        //------------------------------------------------
        // Info panel at top
        JPanel panelForm = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 10dlu:grow, 12dlu",  // cols
                "12dlu, pref, 3dlu, pref, 6dlu"); // rows
       
        panelForm.setLayout(layout);
		 
		JLabel lblInfo1 = buildMultiLineLabel(getString("File_Source_Choose_Dialog_Info_1"));
		panelForm.add(lblInfo1, "2, 2, 1, 1");
		
		LinkLabel lblInfo2 = new LinkLabel(getString("File_Source_Choose_Dialog_Info_2"));
		lblInfo2.setListener(new LinkClickListener() {
			@Override
			public void onLinkClicked(String linkId) {
				// Following the link closes the dialog without setting mSuccess, so callers check
				// isGotoFileSourcePage to tell this apart from a cancel.
				mGotoFileSourcePage = true;
				setVisible(false);
			}
		});
		panelForm.add(lblInfo2, "2, 4, 1, 1");
        contentPane.add(panelForm, BorderLayout.PAGE_START);
		

        //------------------------------------------------
        // Audio Source Table Pane
        mTablePane = new AudioSourceTablePane(getSettings());
        mTablePane.setAppDefinition(app);
        // Puts the shared table pane into its chooser mode for this dialog.
        mTablePane.setChooserDialog(true);
        mTablePane.setListener(callback);
        contentPane.add(mTablePane, BorderLayout.CENTER);
        
		
        DefaultUnitConverter dlu = DefaultUnitConverter.getInstance();
        int width = 600;
        // Height is the sum of 200 and 50 vertical dialog units converted to pixels, so it scales
        // with font metrics while the width stays a fixed 600 pixels.
        int height = dlu.dialogUnitYAsPixel(200, this) + dlu.dialogUnitYAsPixel(50, this);
		setSize(width, height);
		setLocationRelativeTo(parent);
		
		// The table must be filled before a row is selected, or selectRow would act on an empty
		// table.
		mTablePane.updateTable();
        // The row index comes from the position of the source in the app's audio source list, so
        // the table rows are assumed to follow that same order. An unknown or null id leaves
        // nothing selected.
        AudioSource audioSource = app.getAppConfig().getAudioSources().getFromId(mSelectedId);
        if (audioSource != null) {
        	int row = app.getAppConfig().getAudioSources().indexOf(audioSource);
        	mTablePane.selectRow(row);
        }
    }
    
    private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("File_Source_Choose_Dialog_Title");
	}

	@Override
	protected void confirm() {
		// mSuccess is only set here, so closing by any other path leaves it unchanged.
		mSuccess = true;
		setVisible(false);
	}
	

	/**
	 * Returns the currently selected source, if any.
	 * @return selected audio source
	 */
	public AudioSource getSelectedAudioSource() {
        // Reads the table's current selection, which may differ from the id the dialog was opened
        // with.
        return mTablePane.getSelectedAudioSource();
	}
	
	/**
	 * Returns if the user clicked to go to the File Source page
	 * @return true if they want to go to the File Source page
	 */
	public boolean isGotoFileSourcePage() {
		return mGotoFileSourcePage;
	}

}
