/*
 * A reader-app features panel that adds search and history settings to the base navigation drawer
 * panel. buildSearchPanel and buildHistoryPanel create their controls, and the fields stay null
 * until those methods run. The update, save and enable methods skip any group whose controls were
 * not built. updateProgramSpecificFeatures copies feature flags and config into the controls, and
 * saveProgramSpecificFeatures writes them back. Input-button text is stored in the config with
 * line breaks escaped as a backslash followed by n, and it is unescaped again on load.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.panel.BaseNavigationDrawerPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class CommonReaderNavigationDrawerPanel extends BaseNavigationDrawerPanel
{
    // CONSTRUCTOR /////////////////////////////////////////////////////////////////////////////////

    public CommonReaderNavigationDrawerPanel(Settings settings)
    {
        super(settings);
    }

    // PROTECTED METHODS ///////////////////////////////////////////////////////////////////////////

    protected JPanel buildSearchPanel()
    {
        JPanel panel = new JPanel();
        // There are fourteen columns (edge gaps, an indent column and several 20dlu columns, with
        // column 13 growing) and twenty-five rows, with checkbox rows 15dlu high and text-area
        // rows 12dlu high.
        FormLayout layout = new FormLayout( // layout columns
            "6dlu, " +      //  1 - gap
            "12dlu, " +     //  2
            "20dlu, " +     //  3
            "40dlu, " +     //  4
            "6dlu, " +      //  5 - gap
            "20dlu, " +     //  6
            "20dlu, " +     //  7
            "20dlu, " +     //  8
            "20dlu, " +     //  9
            "20dlu, " +     // 10
            "40dlu, " +     // 11
            "6dlu, " +      // 12 - gap
            "20dlu:grow, "+ // 13
            "24dlu"+        // 14
            "",             // additional columns

            // layout rows
            "12dlu, " +     //  1 - gap
            "12dlu, " +     //  2
            "15dlu, " +     //  3
            "6dlu, " +      //  4 - gap
            "15dlu, " +     //  5
            "15dlu, " +     //  6
            "6dlu, " +      //  7 - gap
            "15dlu, " +     //  8
            "15dlu, " +     //  9
            "4dlu, " +      // 10 - gap
            "15dlu, " +     // 11
            "2dlu, " +      // 12 - gap
            "12dlu, " +     // 13
            "2dlu, " +      // 14 - gap
            "12dlu, " +     // 15
            "12dlu, " +     // 16
            "12dlu, " +     // 17
            "12dlu, " +     // 18
            "12dlu, " +     // 19
            "12dlu, " +     // 20
            "pref, " +      // 21
            "2dlu, " +      // 22 - gap
            "15dlu, " +     // 23
            "4dlu, " +      // 24 - gap
            "pref " +       // 25
            "");            // additional rows
        panel.setLayout(layout);

        JLabel lbl = buildBoldLabel(getString("Features_Search_Features"));
        panel.add(lbl, "2, 2, 12, 1");

        chkSearch = new JCheckBox(getString("Features_Search_Allow"));
        // Every checkbox shares mActionListener, so any toggle goes through the same handler.
        chkSearch.addActionListener(mActionListener);
        panel.add(chkSearch, "3, 3, 10, 1");

        chkSearchWholeWordsDefault = new JCheckBox(getString("Features_Search_Match_Whole_Words_Selected"));
        chkSearchWholeWordsDefault.addActionListener(mActionListener);
        panel.add(chkSearchWholeWordsDefault, "3, 5, 10, 1");

        chkSearchWholeWords = new JCheckBox(getString("Features_Search_Match_Whole_Words_Show"));
        chkSearchWholeWords.addActionListener(mActionListener);
        panel.add(chkSearchWholeWords, "3, 6, 10, 1");

        chkSearchAccentsDefault = new JCheckBox(getString("Features_Search_Match_Accents_Selected"));
        chkSearchAccentsDefault.addActionListener(mActionListener);
        panel.add(chkSearchAccentsDefault, "3, 8, 10, 1");

        chkSearchAccents = new JCheckBox(getString("Features_Search_Match_Accents_Show"));
        chkSearchAccents.addActionListener(mActionListener);
        panel.add(chkSearchAccents, "3, 9, 10, 1");

        chkSearchInputButtons = new JCheckBox(getString("Features_Search_Special_Characters_Show"));
        chkSearchInputButtons.addActionListener(mActionListener);
        panel.add(chkSearchInputButtons, "3, 11, 10, 1");

        lblSpecialChars = buildLabel(getString("Features_Search_Special_Characters"));
        panel.add(lblSpecialChars, "4, 13, 9, 1");

        // The text area and the accent field report edits through mListener, and the checkboxes
        // report through mActionListener.
        txtFeaturesInputButtons = buildTextArea(mListener);
        txtFeaturesInputButtons.setLineWrap(false);
        txtFeaturesInputButtons.setWrapStyleWord(false);

        JScrollPane scrollPane = new JScrollPane(txtFeaturesInputButtons);
        // The scroll pane spans columns 4–11 and rows 15–19, which gives it five 12dlu rows of
        // height.
        panel.add(scrollPane, "4, 15, 8, 5");

        lbl = buildMultiLineLabel(getString("Features_Search_Accent_Replacements"));
        panel.add(lbl, "2, 21, 12, 1");

        txtAccentChars = new JTextField();
        panel.add(txtAccentChars, "3, 23, 10, 1");
        // Edits to the accent field are reported through its document, so each typed character is
        // seen, not just a focus change.
        txtAccentChars.getDocument().addDocumentListener(mListener);

        lbl = buildMultiLineLabel(getString("Features_Search_Accent_Replacements_Info"));
        panel.add(lbl, "3, 25, 11, 1");

        return panel;
    }

    protected JPanel buildHistoryPanel()
    {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout( // layout columns
            "6dlu, " +      //  1 - gap
            "12dlu, " +     //  2
            "20dlu, " +     //  3
            "20dlu:grow, "+ //  4
            "24dlu"+        //  5
            "",             // additional columns

            // layout rows
            "12dlu, " +     //  1 - gap
            "12dlu, " +     //  2
            "1dlu, " +      //  3 - gap
            "pref, " +      //  4
            "6dlu, " +      //  5 - gap
            "15dlu" +       //  6
            "");            // additional rows
        panel.setLayout(layout);

        JLabel lbl = buildBoldLabel(getString("Features_History"));
        panel.add(lbl, "2, 2, 3, 1");

        lbl = buildMultiLineLabel(getString("Features_History_Info"));
        panel.add(lbl, "2, 4, 3, 1");

        chkHistoryEnabled = new JCheckBox(getString("Features_History_Enabled"));
        chkHistoryEnabled.addActionListener(mActionListener);
        panel.add(chkHistoryEnabled, "3, 6, 2, 1");

        return panel;
    }

    @Override
    protected void enableOrDisableControls()
    {
        super.enableOrDisableControls();

        // buildSearchPanel creates every search control together, so a null chkSearch means none
        // of them exist.
        if (chkSearch != null)
        {
            chkSearchWholeWords.setEnabled(chkSearch.isSelected());
            chkSearchInputButtons.setEnabled(chkSearch.isSelected());
            // The text area is enabled only when both search and input buttons are on, and its
            // label follows the text area's enabled state.
            txtFeaturesInputButtons.setEnabled(chkSearch.isSelected() && chkSearchInputButtons.isSelected());
            lblSpecialChars.setEnabled(txtFeaturesInputButtons.isEnabled());
        }
    }

    @Override
    protected void saveProgramSpecificFeatures(Features features)
    {
        Config config = getLibrary().getConfig();

        // History is saved only if buildHistoryPanel created the checkbox; otherwise the existing
        // "history" value is left alone.
        if (chkHistoryEnabled != null)
        {
            features.setBooleanValue("history", chkHistoryEnabled.isSelected());
        }

        if (chkSearch != null)
        {
            features.setBooleanValue("search", chkSearch.isSelected());

            features.setBooleanValue("search-whole-words-show", chkSearchWholeWords.isSelected());
            features.setBooleanValue("search-whole-words-default", chkSearchWholeWordsDefault.isSelected());

            features.setBooleanValue("search-accents-show", chkSearchAccents.isSelected());
            features.setBooleanValue("search-accents-default", chkSearchAccentsDefault.isSelected());

            features.setBooleanValue("search-input-buttons", chkSearchInputButtons.isSelected());

            // Spaces around the accent list are trimmed before it is stored.
            features.setValue("search-accents-to-remove", txtAccentChars.getText().trim());

            String inputButtons = getTextFromTextArea(txtFeaturesInputButtons);
            // Each line break becomes a literal backslash followed by n; for example, "ab", break,
            // "cd" is stored as the six characters a, b, backslash, n, c, d.
            inputButtons = inputButtons.replaceAll("\n", "\\\\n");
            config.setInputButtons(inputButtons);
        }
    }

    @Override
    protected void updateProgramSpecificFeatures(Features features)
    {
        if (chkHistoryEnabled != null)
        {
            // A checkbox is ticked only if hasFeature reports the named feature for these
            // features.
            chkHistoryEnabled.setSelected(features.hasFeature("history"));
        }

        if (chkSearch != null)
        {
            chkSearch.setSelected(features.hasFeature("search"));
            chkSearchWholeWords.setSelected(features.hasFeature("search-whole-words-show"));
            chkSearchAccents.setSelected(features.hasFeature("search-accents-show"));
            chkSearchWholeWordsDefault.setSelected(features.hasFeature("search-whole-words-default"));
            chkSearchAccentsDefault.setSelected(features.hasFeature("search-accents-default"));
            chkSearchInputButtons.setSelected(features.hasFeature("search-input-buttons"));
            txtAccentChars.setText(features.getValue("search-accents-to-remove"));
        }

        if (txtFeaturesInputButtons != null)
        {
            // A custom font, when one is set, is applied so the input-button characters are shown
            // in that font.
            Font customFont = getCustomFont();
            if (customFont != null)
            {
                txtFeaturesInputButtons.setFont(customFont);
            }

            Config config = getLibrary().getConfig();
            String inputButtons = config.getInputButtonLines().getAsString();
            // This reverses the saving step: each backslash followed by n becomes a real line
            // break, so the stored buttons show one per line.
            inputButtons = inputButtons.replaceAll("\\\\n", "\n");
            txtFeaturesInputButtons.setText(inputButtons);
        }

        // Enabled states are recomputed only after all values are loaded, because they depend on
        // the checkbox selections just set.
        enableOrDisableControls();
    }

    // PROTECTED METHODS ////////////////////////////////////////////////////////////////////////

    protected AppLibrary getLibrary()
    {
        // If the app definition is not an AppLibrary, this cast throws ClassCastException.
        return (AppLibrary)getAppDefinition();
    }

    // DATA MEMBERS ////////////////////////////////////////////////////////////////////////////////

    private JTextArea txtFeaturesInputButtons;
    private JCheckBox chkSearch;
    private JCheckBox chkSearchAccents;
    private JCheckBox chkSearchWholeWords;
    private JCheckBox chkSearchInputButtons;
    private JLabel lblSpecialChars;
    private JCheckBox chkSearchWholeWordsDefault;
    private JCheckBox chkSearchAccentsDefault;
    private JTextField txtAccentChars;
    private JCheckBox chkHistoryEnabled;
}
