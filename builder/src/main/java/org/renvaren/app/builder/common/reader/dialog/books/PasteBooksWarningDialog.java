package org.renvaren.app.builder.common.reader.dialog.books;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseDialog;

/**
 * Shows a warning made of text lines, in which blank lines become gaps and lines starting with the
 * bullet become indented list items.
 */
@SuppressWarnings("serial")
public class PasteBooksWarningDialog extends BaseDialog {

    /**
     * Constructor
     *
     * @param parentWindow Parent window
     * @param message      The warning message to display
     */
    public PasteBooksWarningDialog(Window parentWindow, String message) {
        super(parentWindow, getString("Book_Collection_Paste_Book")); //$NON-NLS-1$

        // Set dialog layout.
        JPanel panelMain = new JPanel(new BorderLayout());
        setContentPane(panelMain);

        JPanel panelContent = new JPanel(new BorderLayout(dialogUnitXToPixels(10), 0));
        panelContent.setBorder(new EmptyBorder(dialogUnitYToPixels(10), dialogUnitXToPixels(12), dialogUnitYToPixels(6), dialogUnitXToPixels(12)));
        panelMain.add(panelContent, BorderLayout.CENTER);
        panelMain.add(buildOkButtonPanel(), BorderLayout.PAGE_END);

        JLabel lblIcon = new JLabel(UIManager.getIcon("OptionPane.warningIcon")); //$NON-NLS-1$
        lblIcon.setVerticalAlignment(SwingConstants.TOP);
        panelContent.add(lblIcon, BorderLayout.LINE_START);

        // Message has lines; build a compact panel with one label per line.
        // Bullet lines are rendered via BulletListItem with a leading indent and
        // explicit spacing between bullet and text.
        JPanel panelText = new JPanel();
        panelText.setLayout(new BoxLayout(panelText, BoxLayout.PAGE_AXIS));

        // A limit of -1 keeps trailing empty strings, so trailing blank lines still add spacing.
        for (String line : message.split("\n", -1)) { //$NON-NLS-1$
            if (line.isEmpty()) {
                panelText.add(Box.createVerticalStrut(dialogUnitYToPixels(6)));
            } else if (line.startsWith(BulletListItem.BULLET)) {
                // Strips the bullet and surrounding spaces, so "• Genesis" becomes "Genesis".
                String text = line.substring(BulletListItem.BULLET.length()).trim();
                panelText.add(BulletListItem.build(text,
                    dialogUnitXToPixels(8),
                    dialogUnitXToPixels(4)));
                // Add inter-item spacing so adjacent bullets do not touch
                panelText.add(Box.createVerticalStrut(dialogUnitYToPixels(2)));
            } else {
                JLabel lbl = buildLabel(line);
                lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                // Keep vertical gap between non-bullet lines so paragraphs
                // of context text do not collide visually either.
                lbl.setBorder(new EmptyBorder(0, 0, dialogUnitYToPixels(2), 0));
                panelText.add(lbl);
            }
        }

        panelContent.add(panelText, BorderLayout.CENTER);

        // pack() sizes the dialog to the built lines, so long messages give a taller or wider
        // dialog.
        pack();

        setLocationRelativeTo(parentWindow);
    }
}
