package org.renvaren.app.builder.common.reader.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.panel.FileIncludeAccessoryPanel;
import org.renvaren.app.builder.common.settings.FileIncludeMode;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * Dialog wrapping an embedded JFileChooser with its own Open/Cancel buttons, so a file-include
 * mode panel can sit beside the file list; callers read the results after showOpenDialog returns.
 */
public class AudioFileChooserDialog extends BaseDialog {
    private final JFileChooser fileChooser;
    /**
     * Starts as CANCEL so closing the window by its frame, which runs neither button listener,
     * reports a cancel.
     */
    private int returnValue = JFileChooser.CANCEL_OPTION;
    /**
     * Empty rather than null, so callers can loop over the result even after a cancel.
     */
    private File[] selectedFiles = new File[0];
    private final FileIncludeAccessoryPanel modePanel;
    /**
     * Returned unchanged when the user cancels, because only the Open button copies the panel's
     * choice.
     */
    private FileIncludeMode selectedMode = FileIncludeMode.LINK_TO_EXISTING_FILE;  // Default mode
    private JPanel bottomPanel;

    /**
     * Constructor for AudioFileChooserDialog
     * @param parent The parent window
     * @param settings Application settings
     * @param title Dialog title
     */
    public AudioFileChooserDialog(Window parent, Settings settings, String title) {
        super(parent, title);
        setSettings(settings);
        
        // Create the main panel with proper layout
        JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Create file chooser with full-size capability but no buttons
        fileChooser = new JFileChooser();
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The chooser's own buttons are hidden; showOpenDialog adds replacement buttons to
        // bottomPanel so the mode choice is read at the same moment as the files.
        fileChooser.setControlButtonsAreShown(false);  // Hide the built-in buttons
        mainPanel.add(fileChooser, BorderLayout.CENTER);

        // Create bottom panel with separator and mode selection
        // This will become the drop zone for our buttons
        bottomPanel = new JPanel(new BorderLayout(0, 0));
        bottomPanel.add(new JSeparator(), BorderLayout.NORTH);

        // Add the mode selection panel
        modePanel = new FileIncludeAccessoryPanel(settings);
        modePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        bottomPanel.add(modePanel, BorderLayout.CENTER);
        
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
        
        // Set dialog properties
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(true);
        setSize(700, 500);  // Reasonable size for full file navigation
        setLocationRelativeTo(parent);
    }

    // Method to set current directory
    public void setCurrentDirectory(File dir) {
        fileChooser.setCurrentDirectory(dir);
    }

    // Method to get current directory
    public File getCurrentDirectory() {
        return fileChooser.getCurrentDirectory();
    }

    // Method to set file filter
    public void setFileFilter(FileNameExtensionFilter filter) {
        // The filter is added to the list and also made current; the "All files" entry stays
        // available as a fallback.
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(true);
    }

    // Method to set dialog title
    public void setDialogTitle(String title) {
        super.setTitle(title);
    }

    // Method to show dialog
    public int showOpenDialog() {
        // Create a panel for our two buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 5));
        
        // Create standard buttons using UIManager texts
        JButton openButton = new JButton(UIManager.getString("FileChooser.openButtonText"));
        JButton cancelButton = new JButton(UIManager.getString("FileChooser.cancelButtonText"));
        
        // Add action listeners with dispose()
        openButton.addActionListener(e -> {
            // getSelectedFiles reads only the chooser's selection, so a name typed but not
            // selected may not be included.
            selectedFiles = fileChooser.getSelectedFiles();
            selectedMode = modePanel.getSelectedMode();
            returnValue = JFileChooser.APPROVE_OPTION;
            setVisible(false);
            // Hiding first lets the modal setVisible(true) call in showOpenDialog return;
            // disposing frees the native window.
            dispose();  // Force immediate disposal
        });
        
        cancelButton.addActionListener(e -> {
            // Reset on cancel so results from an earlier Open on this instance are not returned.
            selectedFiles = new File[0];
            returnValue = JFileChooser.CANCEL_OPTION;
            setVisible(false);
            dispose();  // Force immediate disposal
        });
        
        // Add buttons to panel
        buttonPanel.add(openButton);
        buttonPanel.add(cancelButton);
        
        // Add button panel to bottom panel
        bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        // Force layout update
        bottomPanel.revalidate();
        bottomPanel.repaint();
        
        // Show dialog
        setVisible(true);
        
        // This only works if BaseDialog is modal, so setVisible blocks until a button or the
        // window close hides the dialog.
        return returnValue;
    }

    // Method to get selected files
    public File[] getSelectedFiles() {
        return selectedFiles;
    }

    // Method to get selected mode
    public FileIncludeMode getSelectedMode() {
        return selectedMode;
    }
}
