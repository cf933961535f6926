package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.PublishProperties;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Dialog for adding or editing one publish property; OK stays disabled until both name and value
 * are non-blank, and confirm writes the pair into the shared properties map.
 */
public class PublishPropertyDialog extends BaseDialog
{
	private final PublishProperties mProperties;
	private final String mProperty;
	
	private final JComboBox<String> cbxPropertyName;
	private final JTextField txtPropertyValue;

	public PublishPropertyDialog(Window window, PublishProperties properties,
			String property, Settings settings)
	{
		super(window, getTitle(property));
		setSettings(settings);
		mProperties = properties;
		mProperty = property;

		// Set layout manager and create button panel.
		// Put this dialog's button panel in the
		// south region of the dialog panel's layout.
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		int formWidth;
		int formHeight;
		FormLayout layout;
		
		// Create form panel
		JPanel formPanel = new JPanel();
		
		// Create the grid/overall panel where the widgets will reside.
		layout = new FormLayout("12dlu, 60dlu, 60dlu, 180dlu, 20dlu",
								"20dlu, 15dlu, 3dlu, 15dlu, 8dlu,");
		formWidth = sumColumnWidths(layout);
		formHeight = sumRowHeights(layout);
		formPanel.setLayout(layout);
		SimpleDocumentListener docListener = e -> enableDisableButtons();

		// Compute the size of the dialog.
		int usedWidth = dialogUnitXToPixels(formWidth);
		int usedHeight = dialogUnitYToPixels(formHeight) +
							dialogUnitYToPixels(50);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);
		
		JLabel lbl;

		// name
		lbl = buildLabel(getString("Name"));
		formPanel.add(lbl, "2, 2, 1, 1");
		cbxPropertyName = new JComboBox<String>();
		cbxPropertyName.setEditable(true);
		formPanel.add(cbxPropertyName, "3, 2, 2, 1");
		// When editing, the current name goes first so it is the selected item; suggestions
		// follow, so it may appear twice in the list.
		if (property != null)
			cbxPropertyName.addItem(property);
		addPropertyNameSuggestions();
		// When adding, clear the selection that addItem makes on the first suggestion, so the
		// dialog opens with no name and OK disabled.
		if (property == null)
			cbxPropertyName.setSelectedIndex(-1);
		// Added after the items are filled so that populating the list does not trigger button
		// updates before the value field exists.
		cbxPropertyName.addActionListener(e -> enableDisableButtons());
		
		// value
		lbl = buildLabel(getString("Value"));
		formPanel.add(lbl, "2, 4, 1, 1");
		txtPropertyValue = new JTextField();
		if (property != null)
			txtPropertyValue.setText(mProperties.get(property));
		formPanel.add(txtPropertyValue, "3, 4, 2, 1");
		txtPropertyValue.getDocument().addDocumentListener(docListener);

		mainPanel.add(formPanel, BorderLayout.CENTER);

		// Sets the initial OK state; when editing, the value field starts with the existing value.
		enableDisableButtons();
	}


	private boolean hasPropertyDefined()
	{
		// The combo box is editable, so this may be typed text rather than one of the suggestions,
		// or null when nothing is selected.
		String property = (String)cbxPropertyName.getSelectedItem();
		String value = txtPropertyValue.getText();
		return StringUtils.isNotBlank(property) && StringUtils.isNotBlank(value);
	}
	
	private void enableDisableButtons()
	{
		getOkButton().setEnabled(hasPropertyDefined());
	}

	/** Stores the entered property and closes the dialog. */
	@Override
	protected void confirm()
	{
		// The name and value are trimmed before storing; an existing entry with the same name is
		// replaced, and an edited property that was renamed no longer keeps its old name.
		String property = cbxPropertyName.getSelectedItem().toString().trim();
		String value = txtPropertyValue.getText().trim();
		if (mProperty != null && !mProperty.equals(property))
			mProperties.remove(mProperty);
		mProperties.put(property, value);
		mSuccess = true;
		// Close the dialog.
		setVisible(false);
	}
	

	private static String getTitle(String property)
	{
		String stringId = (property == null) ? "Publish_Property_Dialog_Add_Property" : "Publish_Property_Dialog_Edit_Property";
		return StringManager.INSTANCE.getString(stringId);
	}

	private void addPropertyNameSuggestions()
	{
		cbxPropertyName.addItem("BUILD_ANDROID_AAB");
		cbxPropertyName.addItem("BUILD_DOWNLOAD_PLAY_LISTING");
		cbxPropertyName.addItem("BUILD_FEATURES");
		cbxPropertyName.addItem("BUILD_KEYSTORE");
		cbxPropertyName.addItem("BUILD_MANAGE_VERSION_NAME");
		cbxPropertyName.addItem("BUILD_MANAGE_VERSION_CODE");
		cbxPropertyName.addItem("BUILD_SHARE_APP_LINK");
		cbxPropertyName.addItem("BUILD_SHARE_DOWNLOAD_APP_LINK");
		cbxPropertyName.addItem("BUILD_HTML_COLLECTION_ID");
		cbxPropertyName.addItem("BUILD_PWA_COLLECTION_ID");
		cbxPropertyName.addItem("BUILD_PWA_AUDIO_RELATIVE_URL");
		cbxPropertyName.addItem("PUBLISH_CLOUD_REMOTE");
		cbxPropertyName.addItem("PUBLISH_CLOUD_REMOTE_PATH");
		cbxPropertyName.addItem("PUBLISH_CLOUD_COMMAND");
	}
}
