package org.renvaren.app.builder.common.utils;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;

public class DialogUtils {
    /** 
     * Safely gets the window that owns the provided component.
     * 
     * @param comp which component to get the owning window of
     * @return owning window or null
     */
    public static Frame getOwningFrame(Component comp) {
        if(comp == null) {
            return null;
        }
        else if (comp instanceof Frame) {
            return (Frame)comp;
        }
        // Walks up through the owning windows until a Frame is found; a component inside a Dialog
        // resolves to the dialog's own owner, and null comes back if no Frame exists.
        return getOwningFrame(SwingUtilities.windowForComponent(comp));
    }

    public static String directoryChooser(String startDir, String title, Component parent) {
        String selectedDir = null;
    
        // >>> Ask user for folder <<<
        if (OsUtils.isMac()) {
            // This system property makes the native Mac FileDialog choose folders rather than
            // files; it is set globally and never reset, so later FileDialogs in the process are
            // affected too.
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            Frame owner = getOwningFrame(parent);
            FileDialog dlg = new FileDialog(owner);
            
            if (StringUtils.isNotBlank(startDir)) {
                dlg.setDirectory(startDir);
            }
            if (StringUtils.isNotBlank(title)) {
                dlg.setTitle(title);
            }
            dlg.setMode(FileDialog.LOAD);
            dlg.setVisible(true);

            // In folder mode the chosen folder comes back split into its parent directory plus its
            // name, so both parts must be present and get joined. A cancelled dialog leaves them
            // blank and the method returns null.
            if (StringUtils.isNotBlank(dlg.getDirectory()) && StringUtils.isNotBlank(dlg.getFile())) {
                // Selected a folder
                // This is actually both the directory and file. Also there is a warning when included files.
                selectedDir = FileUtils.fileSep(dlg.getDirectory(), dlg.getFile());
            }
        }
        // Windows/Ubuntu
        else {
            JFileChooser dlg = new JFileChooser();

            if (StringUtils.isNotBlank(startDir)) {
                dlg.setCurrentDirectory(new File(startDir));
            }
            if (StringUtils.isNotBlank(title)) {
                dlg.setDialogTitle(title);
            }
            dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            // On Windows and Linux, null is returned unless the user approves the selection.
            Integer result = dlg.showOpenDialog(parent);
            if (result == JFileChooser.APPROVE_OPTION) {
                selectedDir = dlg.getSelectedFile().getPath();
            }
        }
        return selectedDir;
    }

    /**
     * Add image preview capability to JFileChooser.
     * 
     * @param fileChooser The JFileChooser
     */
    public static void addImagePreviewToFileChooser(JFileChooser fileChooser, Settings settings) {
        // Create a preview component
        DefaultUnitConverter unitConvertor = DefaultUnitConverter.getInstance();
        // Caching is turned off because each preview is a different arbitrary file the user is
        // browsing.
        ImagePanel pnlImagePreview = new ImagePanel(settings);
        pnlImagePreview.setDefaultImageWidth(unitConvertor.dialogUnitXAsPixel(100, fileChooser));
        pnlImagePreview.setDefaultImageHeight(unitConvertor.dialogUnitYAsPixel(100, fileChooser));
        pnlImagePreview.setMaxHeight(unitConvertor.dialogUnitYAsPixel(100, fileChooser));
        pnlImagePreview.setUsingCache(false);
        pnlImagePreview.setAllowEnlargeImage(false);
        pnlImagePreview.setFixedBorders(true);
        pnlImagePreview.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Put in an accessory panel since JFileChooser by default only supports this
        // hard coded size of panel
        JPanel pnlAccessory = new JPanel(new BorderLayout());
        // This left gap keeps the preview from touching the file list.
        pnlAccessory.setBorder(BorderFactory.createEmptyBorder(0, unitConvertor.dialogUnitXAsPixel(6, fileChooser), 0, 0));
        pnlAccessory.add(pnlImagePreview, BorderLayout.CENTER);
        fileChooser.setAccessory(pnlAccessory);
        // Adjust image size based on available space
        // Use componentResized instead of componentShown since the imageLabel won't be ready in componentShown 
        // which is needed in refreshImage
        pnlAccessory.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Give a bit of breathing room so there is always a border
                pnlImagePreview.setDefaultImageHeight(pnlAccessory.getHeight() - unitConvertor.dialogUnitYAsPixel(1, fileChooser));
                pnlImagePreview.setMaxHeight(pnlAccessory.getHeight() - unitConvertor.dialogUnitYAsPixel(1, fileChooser));
                pnlImagePreview.refreshImage();
            }
        });
        // Add a listener to update the preview when the file selection changes
        fileChooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, evt -> updateImagePreviewInFileChooser(fileChooser, pnlImagePreview));
    }

    /**
     * Update the image based on the currently selected file.
     * 
     * @param fileChooser The JFileChooser
     * @param imagePanel  The image panel to update
     */
    private static void updateImagePreviewInFileChooser(JFileChooser fileChooser, ImagePanel imagePanel) {
        File file = fileChooser.getSelectedFile();
        // Directories and cleared selections blank the preview instead of trying to load them.
        if ((file != null) && (file.isFile())) {
            // Load directly from the file path
            imagePanel.updateImage(file.getAbsolutePath(), null);
        } else {
            imagePanel.blankImage();
        }
    }

}
