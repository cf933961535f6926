/*
 * Lays out two info texts, an Add button and an AudioSourceTablePane that holds and edits the list
 * of external audio or video source files. The media type passed to the constructor selects the
 * second info text. Everything else goes to the table pane: the Add button, the app definition,
 * table refreshes and the load listener. The table pane is created last in buildPanel, so the
 * delegating methods depend on the constructor having finished.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.AudioSourceTablePane;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioVideoType;

/**
 * This panel allows the user to set the external audio or video source files.
 * 
 */
public class FileSourcePanel extends BasePanel {
	private final AudioVideoType mMediaType;
    private AudioSourceTablePane mFileSourceTablePane;

	public FileSourcePanel(Settings settings, AudioVideoType mediaType) {
		super(settings);
		
		mMediaType = mediaType;
		buildPanel();
	}
	
	private void buildPanel() {
		setLayout(new BorderLayout());
		
		JPanel topPanel = new JPanel(new BorderLayout());
		
		//
		// Add descriptive texts
		//
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu", // columns
				"12dlu, pref, 6dlu, pref, 0dlu");	// rows
		infoPanel.setLayout(layout);

		JLabel lblInfo1 = buildMultiLineLabel(getString("File_Source_Info"));
        infoPanel.add(lblInfo1, "2, 2, 3, 1");
        
        // Only AUDIO gets the audio text; any other media type gets the video text.
        String infoId = (mMediaType == AudioVideoType.AUDIO ? 
        		"File_Source_Info_Audio" : "File_Source_Info_Video");
    	JLabel lblInfo2 = buildMultiLineLabel(getString(infoId));
    	infoPanel.add(lblInfo2, "2, 4, 3, 1");
    	
    	topPanel.add(infoPanel, BorderLayout.CENTER);

		//
		// Add the buttons
		//
		JPanel buttonsPanel = buildButtonPanel();
	   	JButton btnAdd = new JButton(getString("File_Source_Button_Add"));
	   	// The field is read when the button is clicked, not when the lambda is made, so it is
	   	// already assigned by the time a click can happen.
	   	btnAdd.addActionListener((event) -> {
            mFileSourceTablePane.addAudioSource();
        });
	   	buttonsPanel.add(btnAdd);

	   	topPanel.add(buttonsPanel, BorderLayout.SOUTH);
	   	
	   	add(topPanel, BorderLayout.PAGE_START);
	   	
	   	//
	   	// Add the table pane
	   	//
	   	mFileSourceTablePane = new AudioSourceTablePane(getSettings());
	   	add(mFileSourceTablePane, BorderLayout.CENTER);
	}
	
    @Override
    public void setAppDefinition(AppDefinition app) {
    	// The base class keeps the definition too, and the table pane gets the same one, so both
    	// work on the same app.
    	super.setAppDefinition(app);
    	
    	mFileSourceTablePane.setAppDefinition(app);
    }

    public void updateTable() {
		mFileSourceTablePane.updateTable();
	}

	public void setListener(AppNeedsLoadingListener listener) {
		// The listener is not kept here; the table pane alone holds it and calls it.
		mFileSourceTablePane.setListener(listener);
	}
}
