/*
 * Wizard page that picks the character encoding for a Toolbox import, shown only while the
 * supplied check reports a Toolbox source. The combo offers five charsets and starts on the one
 * already in the shared import options. Each selection change writes the choice back to those
 * options and notifies that the page contents changed. Next saves once more and always lets the
 * wizard continue.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;

public class NewAppToolboxEncodingPanel extends BaseWizardPage
{
private final BooleanSupplier mIsToolboxSourceSelected;
private final ToolboxImportOptions mOptions;
private final JComboBox<Charset> mCmbEncoding;

public NewAppToolboxEncodingPanel(Settings settings, BooleanSupplier isToolboxSourceSelected,
	ToolboxImportOptions options)
{
	super(settings);
	mIsToolboxSourceSelected = isToolboxSourceSelected;
	mOptions = options;
	setLayout(new BorderLayout());

	JPanel content = new JPanel();
	content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

	JPanel infoPanel = new JPanel(new FormLayout("12dlu, 100dlu:grow, 12dlu", "16dlu, pref, 8dlu"));
	infoPanel.add(buildMultiLineLabel(getString("New_App_Toolbox_Encoding_Info")), "2, 2");
	content.add(infoPanel);

	JPanel fieldPanel = new JPanel(new FormLayout("12dlu, 80dlu, 6dlu, 100dlu, 12dlu", "pref"));
	fieldPanel.add(buildLabel(getString("New_App_Toolbox_Encoding")), "2, 1");
	// If the stored charset is not one of these five, setSelectedItem leaves the non-editable
	// combo on its first entry, UTF-8, and the options keep their own value until the next save.
	mCmbEncoding = new JComboBox<>(new Charset[] { StandardCharsets.UTF_8,
		Charset.forName("windows-1252"), Charset.forName("windows-1250"),
		Charset.forName("windows-1251"), StandardCharsets.ISO_8859_1 });
	mCmbEncoding.setSelectedItem(mOptions.getCharset());
	// Registered after the initial selection, so setting that selection does not call save.
	mCmbEncoding.addActionListener(e -> save());
	fieldPanel.add(mCmbEncoding, "4, 1");
	content.add(fieldPanel);

	add(content, BorderLayout.NORTH);
}

@Override
public String getPageTitle()
{
	return getString("New_App_Toolbox_Encoding_Page_Title");
}

@Override
public String getPageSubtitle()
{
	return getString("New_App_Toolbox_Encoding_Page_Subtitle");
}

@Override
public boolean isPageShown()
{
	return mIsToolboxSourceSelected.getAsBoolean();
}

@Override
public void save()
{
	mOptions.setCharset((Charset) mCmbEncoding.getSelectedItem());
	notifyPageContentsChanged();
}

@Override
protected boolean onNextButtonClick()
{
	save();
	return true;
}
}
