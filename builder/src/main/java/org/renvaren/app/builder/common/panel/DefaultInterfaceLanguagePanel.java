/*
 * Lets the user pick the interface language applied on an app's first launch: either follow the
 * system language, or use a specified one, each option with its own combo box. The radio buttons
 * and both combos share one listener that calls saveChanges. saveChanges writes the choice into
 * InterfaceLanguages and TranslationMappings, refills the combos and notifies the optional change
 * listener. mPauseListeners suppresses saving while update() or a combo refill changes controls
 * from code, since those changes fire action events too.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.InterfaceLanguages;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class DefaultInterfaceLanguagePanel extends BasePanel {

    private boolean mPauseListeners = false;

    private JRadioButton radSystem;
    private JRadioButton radSpecify;
    private JComboBox<String> cbxLanguage1;
    private JComboBox<String> cbxLanguage2;

    /**
     * Callback for the owner, run after each saved change; the stored reference may be null and is
     * checked before use.
     */
    public interface DefaultInterfaceLanguageChangeListener {
        void onDefaultInterfaceLanguageChanged();
    }
    private final DefaultInterfaceLanguageChangeListener mListener;

    public DefaultInterfaceLanguagePanel(Settings settings, DefaultInterfaceLanguageChangeListener listener) {
        super(settings);
        mListener = listener;
        initPanel();
    }

    private void initPanel() {
        FormLayout layout = new FormLayout("6dlu, 12dlu, 30dlu, 100dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 4dlu, 15dlu, 0dlu, 15dlu, 8dlu, 15dlu, 0dlu, 15dlu, 18dlu, pref");
        setLayout(layout);

        ActionListener actionListener = (ActionEvent e) -> {
            saveChanges();
        };

        JTextComponent lbl;
        lbl = buildTextAreaLabel(getString("Interface_Languages_On_First_Launch"));
        add(lbl, "2, 2, 4, 1");

        radSystem = new JRadioButton(getString("Interface_Languages_System"), true);
        add(radSystem, "3, 4, 3, 1");
        radSystem.addActionListener(actionListener);
        cbxLanguage1 = new JComboBox<>();
        add(cbxLanguage1, "4, 6, 1, 1");
        cbxLanguage1.addActionListener(actionListener);

        radSpecify = new JRadioButton(getString("Interface_Languages_Specify"), false);
        add(radSpecify, "3, 8, 3, 1");
        radSpecify.addActionListener(actionListener);
        ButtonGroup radGroup = new ButtonGroup();
        radGroup.add(radSystem);
        radGroup.add(radSpecify);
        cbxLanguage2 = new JComboBox<>();
        add(cbxLanguage2, "4, 10, 1, 1");
        cbxLanguage2.addActionListener(actionListener);
    }

    /**
     * A combo index is used directly as an index into InterfaceLanguages, which relies on
     * updateLanguageCombo filling the combo from the same list in the same order. An index of -1
     * (empty combo or no matching code) leaves the language mapping unchanged.
     */
    private void saveChanges() {
        if (!mPauseListeners) {
            InterfaceLanguages langs = getInterfaceLanguages();
            if (radSystem.isSelected()) {
                langs.setUseSystemLanguageAsDefault(true);
                int selectedIndex = cbxLanguage1.getSelectedIndex();
                if (selectedIndex >= 0) {
                    WritingSystem ws = langs.get(selectedIndex);
                    getMappings().setLanguage(ws.getCode());
                }
            } else {
                langs.setUseSystemLanguageAsDefault(false);
                int selectedIndex = cbxLanguage2.getSelectedIndex();
                if (selectedIndex >= 0) {
                    WritingSystem ws = langs.get(selectedIndex);
                    getMappings().setLanguage(ws.getCode());
                }
            }
            // When the radio choice changes, the newly active combo is refilled with its selection
            // recomputed from the mapped code, and the inactive combo is emptied.
            enableOrDisableControls();
            updateLanguageComboBoxes();
            if (mListener != null) {
                mListener.onDefaultInterfaceLanguageChanged();
            }
        }
    }

    @Override
    public void update() {
        // Selecting one radio button deselects the other through their ButtonGroup; the flag stops
        // the resulting events from saving.
        mPauseListeners = true;
        InterfaceLanguages langs = getInterfaceLanguages();
        if (langs.isUseSystemLanguageAsDefault()) {
            radSystem.setSelected(true);
        } else {
            radSpecify.setSelected(true);
        }
        updateLanguageComboBoxes();
        enableOrDisableControls();
        mPauseListeners = false;
    }

    private void enableOrDisableControls() {
        cbxLanguage1.setEnabled(radSystem.isSelected());
        cbxLanguage2.setEnabled(radSpecify.isSelected());
    }

    /**
     * Saves and restores the flag rather than clearing it, because the method is called from
     * update() with the flag already true and from saveChanges with it false. removeAllItems and
     * addItem fire action events that would otherwise re-enter saveChanges.
     */
    private void updateLanguageComboBoxes() {
        boolean savedPauseListeners = mPauseListeners;
        mPauseListeners = true;
        if (radSystem.isSelected()) {
            updateLanguageCombo(cbxLanguage1);
            cbxLanguage2.removeAllItems();
        } else {
            updateLanguageCombo(cbxLanguage2);
            cbxLanguage1.removeAllItems();
        }
        mPauseListeners = savedPauseListeners;
    }

    /**
     * Adds one item per interface language, labelled by its first name text or by its code when
     * that is blank. Selects the item whose code equals the mapped language, otherwise -1 for no
     * selection. For example, languages en, fr with mapped code "fr" select index 1; if codes
     * repeat, the last match wins.
     */
    private void updateLanguageCombo(JComboBox<String> comboBox) {
        int selectedIndex = -1;
        String code = getMappings().getLanguage();
        comboBox.removeAllItems();
        int index = 0;
        for (WritingSystem ws : getAppConfig().getInterfaceLanguages()) {
            String langName = ws.getNames().getFirstText();
            if (StringUtils.isBlank(langName)) {
                langName = ws.getCode();
            }
            comboBox.addItem(langName);
            if (code.equals(ws.getCode())) {
                selectedIndex = index;
            }
            index++;
        }
        comboBox.setSelectedIndex(selectedIndex);
    }

    private InterfaceLanguages getInterfaceLanguages() {
        return getAppConfig().getInterfaceLanguages();
    }

    private TranslationMappings getMappings() {
        return getAppConfig().getTranslationMappings();
    }

}
