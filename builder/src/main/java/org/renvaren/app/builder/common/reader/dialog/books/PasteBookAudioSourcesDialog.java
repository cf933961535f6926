/*
 * Shows the audio sources that come with a pasted book and asks whether to add them or paste the
 * book without audio. The constructor stacks an intro label, one bullet item per source, a
 * question and two radio buttons vertically, with OK and Cancel below. The choice is read back
 * through isAddSourcesSelected, and confirm sets the success flag.
 */
package org.renvaren.app.builder.common.reader.dialog.books;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.utils.StringUtils;

@SuppressWarnings("serial")
public class PasteBookAudioSourcesDialog extends BaseDialog {

    /**
     * Only this button's state is ever queried; since both radios share a ButtonGroup, "not
     * selected" means the without-audio option was chosen.
     */
    private final JRadioButton radAddSources;

    public PasteBookAudioSourcesDialog(Window parentWindow, List<AudioSource> newSources) {
        super(parentWindow, getString("Book_Collection_Paste_Book"));

        JPanel panelMain = new JPanel(new BorderLayout());
        setContentPane(panelMain);

        JPanel panelContent = new JPanel();
        panelContent.setLayout(new BoxLayout(panelContent, BoxLayout.PAGE_AXIS));
        // Margins are given in dialog units and converted to pixels, so spacing scales with the
        // dialog font.
        panelContent.setBorder(new EmptyBorder(
            dialogUnitYToPixels(10),
            dialogUnitXToPixels(12),
            dialogUnitYToPixels(4),
            dialogUnitXToPixels(12)
        ));

        JLabel lbl = buildLabel(getString("Book_Collection_Paste_Book_Add_Audio_Sources"));
        addLeftAligned(panelContent, lbl);
        panelContent.add(Box.createVerticalStrut(dialogUnitYToPixels(4)));

        // An empty list adds no bullet items, leaving only the two labels, the radios and their
        // struts.
        for (AudioSource source : newSources) {
            // Each source is indented 8 dialog units with a 4-unit gap after the bullet.
            // BulletListItem leaves spacing between items to the caller, hence the strut that
            // follows.
            panelContent.add(BulletListItem.build(getAudioSourceDescription(source), dialogUnitXToPixels(8), dialogUnitXToPixels(4)));
            panelContent.add(Box.createVerticalStrut(dialogUnitYToPixels(2)));
        }

        panelContent.add(Box.createVerticalStrut(dialogUnitYToPixels(8)));

        JLabel lblQuestion = buildLabel(getString("Book_Collection_Paste_Book_Audio_Sources_Question"));
        addLeftAligned(panelContent, lblQuestion);
        panelContent.add(Box.createVerticalStrut(dialogUnitYToPixels(4)));

        // Pre-selected, so accepting the dialog straight away with the default OK button keeps the
        // sources.
        radAddSources = new JRadioButton(getString("Book_Collection_Paste_Book_Add_Sources"), true);
        indent(radAddSources);
        addLeftAligned(panelContent, radAddSources);
        panelContent.add(Box.createVerticalStrut(dialogUnitYToPixels(3)));

        JRadioButton radWithoutAudio = new JRadioButton(getString("Book_Collection_Paste_Book_Without_Audio"), false);
        indent(radWithoutAudio);
        addLeftAligned(panelContent, radWithoutAudio);
        panelContent.add(Box.createVerticalStrut(dialogUnitYToPixels(8)));

        // Grouping makes the two radios mutually exclusive.
        ButtonGroup bg = new ButtonGroup();
        bg.add(radAddSources);
        bg.add(radWithoutAudio);

        panelMain.add(panelContent, BorderLayout.CENTER);
        panelMain.add(buildOkCancelButtonPanel(), BorderLayout.PAGE_END);

        getRootPane().setDefaultButton(getOkButton());

        pack();
        setLocationRelativeTo(parentWindow);
    }

    public boolean isAddSourcesSelected() {
        return radAddSources.isSelected();
    }

    @Override
    protected void confirm() {
        // The dialog is only hidden, not disposed, so the radio state can still be read
        // afterwards.
        mSuccess = true;
        this.setVisible(false);
    }

    private void indent(javax.swing.AbstractButton button) {
        // Grow the existing button insets on the left by the indent
        // dimension so that the radio glyph + label sit further from the
        // left edge without disturbing their internal alignment.
        Insets insets = button.getInsets();
        button.setBorder(new EmptyBorder(
            insets.top,
            insets.left + dialogUnitXToPixels(8),
            insets.bottom,
            insets.right
        ));
    }

    private static void addLeftAligned(JPanel parent, JComponent child) {
        child.setAlignmentX(Component.LEFT_ALIGNMENT);
        parent.add(child);
    }

    /**
     * Builds "name (detail)", trimming the detail and dropping the parentheses when it is blank.
     * For example, a FOLDER source named Main with folder "audio " gives "Main (audio)". An FCBH
     * source with a null DAM id gets detail "FCBH ", which trims to "Main (FCBH)".
     */
    private static String getAudioSourceDescription(AudioSource source) {
        String detail;
        switch (source.getType()) {
        case DOWNLOAD:
            detail = source.getHttpAddress();
            break;
        case FOLDER:
            detail = source.getFolderName();
            break;
        case FCBH:
            detail = "FCBH " + StringUtils.nullToEmpty(source.getDamId()); //$NON-NLS-1$
            break;
        case ASSETS:
            detail = getString("File_Source_ComboBox_Assets"); //$NON-NLS-1$
            break;
        // Any type not listed above uses the localized "none" text as its detail.
        default:
            detail = getString("File_Source_ComboBox_None"); //$NON-NLS-1$
            break;
        }
        return StringUtils.isNotBlank(detail) ? source.getName() + " (" + detail.trim() + ")" : source.getName(); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
