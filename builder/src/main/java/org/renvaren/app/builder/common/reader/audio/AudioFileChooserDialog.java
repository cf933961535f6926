/*
 * Embeds a multi-select JFileChooser in a dialog together with a panel for choosing how the picked
 * files are included. The chooser's own buttons are hidden, and showOpenDialog() adds Open and
 * Cancel buttons. Callers set the directory and filter, call showOpenDialog(), and then read
 * getSelectedFiles() and getSelectedMode(). The button handlers record these results before hiding
 * and disposing the dialog.
 */
package org.renvaren.app.builder.common.reader.audio;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.panel.FileIncludeAccessoryPanel;
import org.renvaren.app.builder.common.settings.FileIncludeMode;
import org.renvaren.app.builder.common.settings.Settings;

// Custom dialog with file chooser and file include mode panel
public class AudioFileChooserDialog extends BaseDialog {
    private final JFileChooser fileChooser;
	private final FileIncludeAccessoryPanel modePanel;
	/**
	 * These defaults remain if the dialog closes without a button press: cancel, no files, and
	 * link mode.
	 */
	private int returnValue = JFileChooser.CANCEL_OPTION;
	private File[] selectedFiles = new File[0];
	private FileIncludeMode selectedMode = FileIncludeMode.LINK_TO_EXISTING_FILE;
	/**
	 * Kept as a field so showOpenDialog can place the button row in its south slot.
	 */
	private JPanel bottomPanel;

    public AudioFileChooserDialog(Window parent, Settings settings, String title) {
        super(parent, title);
		setSettings(settings);
		
		JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        fileChooser = new JFileChooser();
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setControlButtonsAreShown(false); // We'll add our own buttons
        mainPanel.add(fileChooser, BorderLayout.CENTER);

        bottomPanel = new JPanel(new BorderLayout(0, 0));
		bottomPanel.add(new JSeparator(), BorderLayout.NORTH);

        modePanel = new FileIncludeAccessoryPanel(settings);
        modePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        bottomPanel.add(modePanel, BorderLayout.CENTER);
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

		setContentPane(mainPanel);
        // Closing through the window frame disposes the dialog without touching the result fields,
        // so the cancel defaults stand.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(true);
        setSize(700, 500);
        setLocationRelativeTo(parent);
    }

    public void setCurrentDirectory(File dir) {
        fileChooser.setCurrentDirectory(dir);
    }

    public File getCurrentDirectory() {
        return fileChooser.getCurrentDirectory();
    }

    /**
     * Adds the filter and makes it the active one, while keeping the chooser's accept-all option
     * available.
     */
    public void setFileFilter(FileNameExtensionFilter filter) {
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(true);
    }

    public void setDialogTitle(String title) {
		super.setTitle(title);
    }

    /**
     * Builds the button row at call time and shows the dialog. It returns whatever returnValue
     * holds once setVisible(true) returns.
     */
    public int showOpenDialog() {
		// Add our own buttons
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 5));
		// Labels come from the look-and-feel's file chooser strings, so they match a standard
		// chooser.
		JButton openButton = new JButton(UIManager.getString("FileChooser.openButtonText"));
		JButton cancelButton = new JButton(UIManager.getString("FileChooser.cancelButtonText"));
		
		openButton.addActionListener(e -> {
			// Open copies the chooser's selection and the mode panel's choice. Cancel only resets
			// the files, so selectedMode keeps its earlier value.
			selectedFiles = fileChooser.getSelectedFiles();
			selectedMode = modePanel.getSelectedMode();
			returnValue = JFileChooser.APPROVE_OPTION;
			setVisible(false);
			dispose();
		});
		
		cancelButton.addActionListener(e -> {
			selectedFiles = new File[0]; // Empty array instead of null
			returnValue = JFileChooser.CANCEL_OPTION;
			setVisible(false);
			dispose();
		});
		
		buttonPanel.add(openButton);
		buttonPanel.add(cancelButton);
		
		bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
		bottomPanel.revalidate();
		bottomPanel.repaint();
		
		setVisible(true);
		
		return returnValue;
	}

	public File[] getSelectedFiles() {
		return selectedFiles;
	}

	public FileIncludeMode getSelectedMode() {
		return selectedMode;
	}
}
