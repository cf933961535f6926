/*
 * Page that edits the language tag and default name of a WritingSystem supplied through
 * setWritingSystem; it can run as a wizard page or embedded with its own title. Typing in the
 * code, name, region or variant field, or toggling the checkbox, calls saveAppInfo, which writes
 * the fields straight into the writing system and notifies the owner. update() does the reverse
 * and loads the writing system into the fields. mPauseListeners suppresses saveAppInfo while
 * fields are filled in code. The checkbox both shows or hides the script, region and variant
 * controls and decides whether they are saved.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.LanguageCodeDialog;
import org.renvaren.app.builder.common.dialog.LanguageScriptDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.langcodes.LangCodeInfo;
import org.renvaren.app.lib.common.langcodes.LangScript;
import org.renvaren.app.lib.common.writingsystem.LanguageTag;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class LanguagePanel extends BaseWizardPage
{
    /**
     * Null until setWritingSystem is called; while it is null, saveAppInfo does nothing and update
     * leaves the fields as they are.
     */
    private WritingSystem mWritingSystem;

    private final JTextField txtLanguageCode;
    private final JTextField txtLanguageName;
    private final JTextField txtLanguageScript;
    private final JTextField txtLanguageRegion;
    private final JTextField txtLanguageVariant;
    private final JCheckBox chkNeedMoreInformation;
    private final JButton btnSelectScript;
    private final JLabel lblLanguageScript;
    private final JLabel lblLanguageRegion;
    private final JLabel lblLanguageVariant;
    /**
     * True while code fills several fields in a row. Each setText fires the document listener, and
     * without this flag the first change would be saved while the other fields still held old
     * values.
     */
    private boolean mPauseListeners = false;

    public LanguagePanel(Settings settings, AppDefinition app, boolean isWizardPage, String infoId)
    {
        super(settings);
        setAppDefinition(app);
        FormLayout layout = new FormLayout(
            "12dlu, 6dlu, 20dlu, 70dlu, 80dlu, 6dlu, 80dlu, 6dlu, 80dlu, 10dlu:grow, 20dlu",
            "20dlu, pref, pref, 10dlu, 15dlu, 2dlu, 15dlu, 12dlu, 15dlu, 4dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu");
        // Outside a wizard, the left margin column and the top row are narrowed and a bold title
        // is added in row 2.
        if (!isWizardPage)
        {
            layout.setColumnSpec(1, ColumnSpec.decode("6dlu"));
            layout.setRowSpec(1, RowSpec.decode("12dlu"));
        }
        setLayout(layout);

        SimpleDocumentListener listener = (e) -> saveAppInfo();

        if (!isWizardPage)
        {
            JLabel lblTitle = buildBoldLabel(getString("Language"));
            add(lblTitle, "2, 2, 9, 1");
        }
        // infoId is a resource key chosen by the caller; its text is followed by a shared
        // instruction.
        JTextComponent lblInfo = buildTextAreaLabel(getString(infoId) + " "
            + getString("Language_Info_Select_Info"));
        add(lblInfo, "2, 3, 9, 1");

        JLabel lbl = buildLabel(getString("Language_Code"));
        add(lbl, "3, 5, 2, 1");
        txtLanguageCode = new JTextField();
        add(txtLanguageCode, "5, 5, 1, 1");
        txtLanguageCode.getDocument().addDocumentListener(listener);
        JButton btnSelectCode = new JButton(getString("Button_Select"));
        add(btnSelectCode, "7, 5, 1, 1");
        btnSelectCode.addActionListener((e) -> selectLanguageCode());

        lbl = buildLabel(getString("Language_Name"));
        add(lbl, "3, 7, 2, 1");
        txtLanguageName = new JTextField();
        add(txtLanguageName, "5, 7, 3, 1");
        txtLanguageName.getDocument().addDocumentListener(listener);

        chkNeedMoreInformation = new JCheckBox(getString("Language_Need_More_Identifying_Information"));
        add(chkNeedMoreInformation, "3, 9, 8, 1");
        ActionListener actionListener = (e) -> onModifyCheckbox();
        chkNeedMoreInformation.addActionListener(actionListener);

        lblLanguageScript = buildLabel(getString("Language_Script"));
        add(lblLanguageScript, "4, 11, 1, 1");
        txtLanguageScript = new JTextField();
        add(txtLanguageScript, "5, 11, 3, 1");
        // Read-only and without a document listener: only the Select dialog fills it, in the "code
        // (name)" form that getScriptFromField parses.
        txtLanguageScript.setEditable(false);
        btnSelectScript = new JButton(getString("Button_Select"));
        add(btnSelectScript, "9, 11, 1, 1");
        btnSelectScript.addActionListener((e) -> selectLanguageScript());

        lblLanguageRegion = buildLabel(getString("Language_Region"));
        add(lblLanguageRegion, "4, 13, 1, 1");
        txtLanguageRegion = new JTextField();
        add(txtLanguageRegion, "5, 13, 3, 1");
        txtLanguageRegion.getDocument().addDocumentListener(listener);

        lblLanguageVariant = buildLabel(getString("Language_Variant"));
        add(lblLanguageVariant, "4, 15, 1, 1");
        txtLanguageVariant = new JTextField();
        add(txtLanguageVariant, "5, 15, 3, 1");
        txtLanguageVariant.getDocument().addDocumentListener(listener);
    }

    private void onModifyCheckbox()
    {
        showHideControls();
        saveAppInfo();
    }

    private void showHideControls()
    {
        boolean showExtra = chkNeedMoreInformation.isSelected();
        lblLanguageScript.setVisible(showExtra);
        lblLanguageRegion.setVisible(showExtra);
        lblLanguageVariant.setVisible(showExtra);
        txtLanguageScript.setVisible(showExtra);
        txtLanguageRegion.setVisible(showExtra);
        txtLanguageVariant.setVisible(showExtra);
        btnSelectScript.setVisible(showExtra);
    }

    private void selectLanguageCode()
    {
        LanguageCodeDialog dlg = new LanguageCodeDialog(getRootWindow(), getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful())
        {
            LangCodeInfo codeInfo = dlg.getSelectedLanguageCode();
            // Both fields are set while paused, then saved once with both new values.
            mPauseListeners = true;
            txtLanguageCode.setText(codeInfo.getLangCode());
            txtLanguageName.setText(codeInfo.getLangName());
            mPauseListeners = false;
            saveAppInfo();
        }
    }

    private void selectLanguageScript()
    {
        LanguageScriptDialog dlg = new LanguageScriptDialog(getRootWindow(), getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful())
        {
            LangScript script = dlg.getSelectedLanguageScript();
            mPauseListeners = true;
            updateScript(script);
            mPauseListeners = false;
            saveAppInfo();
        }
    }

    /**
     * Used by update with the stored script code; an unknown code yields null, which clears the
     * field.
     */
    private void updateScript(String scriptCode)
    {
        LangScript script = getSettings().getLangScripts().getScriptFromCode(scriptCode);
        updateScript(script);
    }

    private void updateScript(LangScript script)
    {
        if (script != null)
        {
            // Example: code "Latn" with name "Latin" shows "Latn (Latin)", which
            // getScriptFromField cuts back to "Latn".
            String scriptAndName = script.getCode() + " (" + getScriptName(script) + ")";
            txtLanguageScript.setText(scriptAndName);
            // Moves the caret to the start so the code stays visible when the text is wider than
            // the field.
            txtLanguageScript.setCaretPosition(0);
        }
        else
        {
            txtLanguageScript.setText("");
        }
    }

    private String getScriptName(LangScript script)
    {
        String interfaceLang = getSettings().getInterfaceLanguage();
        return script.getTranslations().getStringForLanguageOrDefaultOrFirst(interfaceLang);
    }

    @Override
    public String getPageTitle()
    {
        return getString("Language_Page_Title");
    }

    @Override
    public String getPageSubtitle()
    {
        return getString("Language_Page_Subtitle");
    }

    /**
     * Some special processing for the page.
     */
    @Override
    protected boolean onNextButtonClick()
    {
        saveAppInfo();
        // Always lets the wizard continue, after saving the current fields once more.
        return true;
    }

    @Override
    public boolean isNextButtonDefault()
    {
        return true;
    }

    protected void saveAppInfo()
    {
        WritingSystem ws = getWritingSystem();
        if (ws != null && !mPauseListeners)
        {
            // Save the data on the page.
            ws.getLanguageTag().setFullTag(txtLanguageCode.getText().trim());
            // The name is stored under the DEFAULT translation key.
            ws.getNames().addOrModify(Translations.DEFAULT, txtLanguageName.getText().trim());
            if (chkNeedMoreInformation.isSelected())
            {
                ws.getLanguageTag().setScript(getScriptFromField());
                ws.getLanguageTag().setRegion(txtLanguageRegion.getText().trim());
                ws.getLanguageTag().setVariant(txtLanguageVariant.getText().trim());
            }
            notifyPageContentsChanged();
        }
    }

    private String getScriptFromField()
    {
        String text = txtLanguageScript.getText().trim();
        // For "Latn (Latin)" pos is 4, giving "Latn". Text without a space is returned whole, and
        // an empty field stays empty.
        int pos = text.indexOf(' ');
        if (pos > 0)
        {
            text = text.substring(0, pos);
        }
        return text;
    }

    @Override
    public void update()
    {
        WritingSystem ws = getWritingSystem();
        if (ws != null)
        {
            LanguageTag lang = ws.getLanguageTag();
            mPauseListeners = true;
            // Only the primary language goes into the code field. saveAppInfo writes that field as
            // the full tag and then re-applies the extra parts if the checkbox is ticked.
            txtLanguageCode.setText(lang.getPrimaryLanguage());
            txtLanguageName.setText(ws.getNames().getFirstText());
            // The checkbox is ticked when any extra part exists. setSelected fires no ActionEvent,
            // so onModifyCheckbox does not run and showHideControls is called explicitly below.
            boolean extraInfo = lang.hasScript() || lang.hasRegion() || lang.hasVariant();
            chkNeedMoreInformation.setSelected(extraInfo);
            if (extraInfo)
            {
                updateScript(lang.getScript());
                txtLanguageRegion.setText(lang.getRegion());
                txtLanguageVariant.setText(lang.getVariant());
            }
            mPauseListeners = false;
        }
        // Outside the null check, so the controls always match the checkbox, even when no writing
        // system is set.
        showHideControls();
    }

    private WritingSystem getWritingSystem()
    {
        return mWritingSystem;
    }

    public void setWritingSystem(WritingSystem ws)
    {
        mWritingSystem = ws;
    }
}
