/*
 * Edits the "what's new" text of the current StoreListing. Each document change refreshes a
 * character count against 500 and writes the text back to the listing, marking the app definition
 * modified only when the text actually differs. update() loads the listing's text into the area
 * while mPauseListeners is set, so the document events that load triggers do not write the same
 * text back.
 */
package org.renvaren.app.builder.common.publish;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.ComponentOrientation;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.StoreListing;

public class PublishWhatsNewPanel extends PublishBasePanel {

    private final JTextArea txtWhatsNew;

    /**
     * True only while update() fills the text area, which makes save() ignore the resulting
     * document events.
     */
    private boolean mPauseListeners = false;
    private final JLabel mWhatsNewNumCharsLabel;

    public PublishWhatsNewPanel(Settings settings) {
        super(settings);

        // The text area's scroll pane spans columns 3 to 5 and rows 5 to 9, and the count label
        // sits under it in row 10 across the same columns.
        FormLayout layout = new FormLayout(
                "6dlu, 6dlu, 70dlu, 70dlu, 20dlu:grow, 20dlu, 6dlu",
                "12dlu, 12dlu, pref, 3dlu, 12dlu, 12dlu, 12dlu, 12dlu, 12dlu, 12dlu, ");
        setLayout(layout);

        SimpleDocumentListener listener = e -> {
            onFieldUpdated();
        };

        // Row 2
        JLabel lbl = buildBoldLabel(getString("Publish_Whats_New"));
        add(lbl, "2, 2, 4, 1");
        // Row 3
        lbl = buildMultiLineLabel(getString("Publish_Whats_New_Info"));
        add(lbl, "2, 3, 5, 1");
        // Rows 5 to 9
        txtWhatsNew = buildTextArea(listener);

        JScrollPane scrollPane = new JScrollPane(txtWhatsNew);
        add(scrollPane, "3, 5, 3, 5");
        // Row 10
        mWhatsNewNumCharsLabel = buildLabel("");
        mWhatsNewNumCharsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(mWhatsNewNumCharsLabel, "3, 10, 3, 1");
    }

    private void onFieldUpdated() {
        updateCharCount();
        save();
    }

    private void updateCharCount() {
        String shortDesc = getTextFromTextArea(txtWhatsNew);
        // 500 is the character limit shown in the count label. The text itself is not truncated
        // here.
        updateCharCountLabel(mWhatsNewNumCharsLabel, shortDesc, 500);
    }

    public void save() {
        StoreListing sl = getStoreListing();

        if (sl != null && !mPauseListeners) {
            String whatsNew = getTextFromTextArea(txtWhatsNew);

            // The comparison happens before the text is stored, so the modified flag is raised
            // only for real changes, not for identical writes.
            if (!sl.getWhatsNew().equals(whatsNew)) {
                getAppDefinition().setModified(true);
            }

            sl.setWhatsNew(whatsNew);
        }
    }

    @Override
    public void update() {
        StoreListing sl = getStoreListing();

        if (sl != null) {
            mPauseListeners = true;
            setTextInTextArea(txtWhatsNew, sl.getWhatsNew());
            updateCharCount();
            mPauseListeners = false;
        }
    }

    public void setTextDirection(boolean isRightToLeft) {
        ComponentOrientation orientation = isRightToLeft ? ComponentOrientation.RIGHT_TO_LEFT :
                ComponentOrientation.LEFT_TO_RIGHT;
        txtWhatsNew.setComponentOrientation(orientation);
    }
}
