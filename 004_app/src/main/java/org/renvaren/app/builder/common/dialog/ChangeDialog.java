/*
 * Lets the user add a new find/replace change or edit an existing one, with an optional name
 * field. The constructor builds a JGoodies form, fills it from the given change, and wires a
 * document listener to the find field so OK is enabled only while the find text is non-blank. On
 * confirm, the find text is compiled as a regular expression and trial-run with the replacement
 * text. Only if that succeeds does it create the change through Changes.add or update the existing
 * one, then hide the dialog.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Change;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ChangeDialog extends BaseDialog {

    /**
     * Used only as input to the trial replaceAll in confirm, so that a bad pattern or replacement
     * throws before anything is saved.
     */
    private static final CharSequence TEST_STRING = "\\p This is a \\b test\\b*.";

    private final Changes mChanges;
    /**
     * Null means add mode; confirm replaces it with the change returned by Changes.add.
     */
    private Change mChange;
    private final boolean mHasNameField;

    private JTextField txtName;
    private final JTextField txtFind;
    private final JTextField txtReplace;

    public ChangeDialog(Window window, Changes changes, Change change, Settings settings, boolean hasNameField) {
        super(window, getTitle(change));

        mChanges = changes;
        mChange = change;
        mHasNameField = hasNameField;
        this.setSettings(settings);

        // Main Panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        this.setContentPane(mainPanel);

        // OK, Cancel buttons
        JPanel buttonPanel = buildOkCancelButtonPanel();
        this.setOkButtonAsDefault(true);
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        JPanel formPanel = new JPanel();
        FormLayout layout;
        // Both layouts keep the same row count, so the find/replace rows stay at indexes 6, 8 and
        // 10 whether or not rows 2 to 5 hold the name widgets.
        if (hasNameField()) {
            layout = new FormLayout(
                    "12dlu, 10dlu, 80dlu, 60dlu, 180dlu, 20dlu",
                    "20dlu, 12dlu, 4dlu, 15dlu, 12dlu, 12dlu, 4dlu, 15dlu, 3dlu, 15dlu, 8dlu,");
        } else {
            // Rows 2 to 5 collapse to 0dlu because there are no name widgets, and column 3 narrows
            // to 60dlu.
            layout = new FormLayout(
                    "12dlu, 10dlu, 60dlu, 60dlu, 180dlu, 20dlu",
                    "20dlu, 0dlu, 0dlu, 0dlu, 0dlu, 12dlu, 4dlu, 15dlu, 3dlu, 15dlu, 8dlu,");
        }
        int formWidth = sumColumnWidths(layout);
        int formHeight = sumRowHeights(layout);
        formPanel.setLayout(layout);

        SimpleDocumentListener listener = (e) -> updateButtons();

        // With the name field the column specs total 12+10+80+60+180+20 = 362 dlu and the row
        // specs 120 dlu; without it the rows total 77 dlu.
        int usedWidth = dialogUnitXToPixels(formWidth);
        // Add extra height on top of the form rows
        int usedHeight = dialogUnitYToPixels(formHeight) + dialogUnitYToPixels(50);
        this.setSize(usedWidth, usedHeight);
        setLocationRelativeTo(window);

        JLabel lbl;
        if (hasNameField()) {
            lbl = buildLabel(getString("Changes_Name_Info"));
            // Constraint strings read "column, row, column span, row span", so this label spans
            // columns 2 to 5 of row 2.
            formPanel.add(lbl, "2, 2, 4, 1");

            lbl = buildLabel(getString("Changes_Name"));
            formPanel.add(lbl, "3, 4, 1, 1");

            txtName = new JTextField();
            formPanel.add(txtName, "4, 4, 2, 1");
        }

        lbl = buildLabel(getString("Changes_Find_Replace_Info"));
        formPanel.add(lbl, "2, 6, 4, 1");

        lbl = buildLabel(getString("Changes_Find"));
        formPanel.add(lbl, "3, 8, 1, 1");

        txtFind = new JTextField();
        // Only the find field is watched, because only its text decides whether OK is enabled.
        txtFind.getDocument().addDocumentListener(listener);
        formPanel.add(txtFind, "4, 8, 2, 1");

        lbl = buildLabel(getString("Changes_Replace"));
        formPanel.add(lbl, "3, 10, 1, 1");

        txtReplace = new JTextField();
        formPanel.add(txtReplace, "4, 10, 2, 1");

        // Put content into the main panel
        mainPanel.add(formPanel, BorderLayout.CENTER);

        if (mChange != null) {
            if (hasNameField()) {
                txtName.setText(mChange.getName(getSettings().getInterfaceLanguage()));
            }
            txtFind.setText(mChange.getFind());
            txtReplace.setText(mChange.getReplace());
        }

        // Needed in add mode, where no setText fires the listener, so OK starts disabled for an
        // empty find field.
        updateButtons();
    }

    private boolean hasNameField() {
        return mHasNameField;
    }

    /**
     * Static because it is evaluated in the super() call, before the instance exists.
     */
    private static String getTitle(Change change) {
        String stringId = (change == null) ? "Changes_Dialog_Add_Change" : "Changes_Dialog_Edit_Change";
        return StringManager.INSTANCE.getString(stringId);
    }

    @Override
    protected void confirm() {
        String find = txtFind.getText();
        // A blank find text does nothing: the dialog stays open and mSuccess is untouched.
        if (StringUtils.isNotBlank(find)) {

            String repl = txtReplace.getText();
            try {
                Pattern pattern = Pattern.compile(find, 0);
                Matcher m = pattern.matcher(TEST_STRING);
                // The result is discarded. IllegalArgumentException covers a pattern like "(a" or
                // a malformed group reference in the replacement, and IndexOutOfBoundsException
                // covers a reference such as "$3" to a group the pattern lacks.
                m.replaceAll(repl);
                mSuccess = true;
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                // Invalid regular expression or replacement string.
                JOptionPane.showMessageDialog(this,
                        StringUtils.format(getString("Changes_Invalid_Syntax"), find),
                        getString("Change"), JOptionPane.WARNING_MESSAGE);
            }

            if (mSuccess) {
                // Without a name field the change is stored with an empty name.
                String name = (hasNameField()) ? txtName.getText() : "";

                if (mChange == null) {
                    mChange = mChanges.add(name);
                } else {
                    String lang = getSettings().getInterfaceLanguage();
                    // Updates the translation for the interface language only if one exists;
                    // otherwise it falls back to the language-less setName.
                    if (mChange.getNames().hasTranslation(lang)) {
                        mChange.setName(lang, name);
                    } else {
                        mChange.setName(name);
                    }
                }
                mChange.setFind(find);
                mChange.setReplace(repl);

                setVisible(false);
            }
        }
    }

    private void updateButtons() {
        String find = txtFind.getText();
        getOkButton().setEnabled(StringUtils.isNotBlank(find));
    }
}
