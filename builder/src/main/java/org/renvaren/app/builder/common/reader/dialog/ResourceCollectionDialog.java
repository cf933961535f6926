/*
 * Shows a tabbed dialog for one resource collection. It displays the id, language and filename
 * read-only and lets the user edit the title and the title and text font families; block display
 * mode and title display type are editable only for study notes. The constructor sizes the window,
 * builds the tabs and OK/Cancel buttons, and only then calls initialiseDialog to copy the
 * collection's values into the controls. confirm writes the controls back into the collection and
 * its ".title" and ".content" styles, then hides the dialog. Controls on the display options tab
 * may be null, so every use of them is guarded.
 */
package org.renvaren.app.builder.common.reader.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.components.FontFamilyComboBox;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.components.ResourceBlockDisplayModeComboBox;
import org.renvaren.app.builder.common.reader.components.ResourceTitleDisplayTypeComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceTitleDisplayType;
import org.renvaren.app.lib.scripture.resources.ResourceType;

/**
 * Dialog for editing a Resource Collection's title and its display options
 */
public class ResourceCollectionDialog extends BaseDialog {

	private final AppDefinition mApp;
	private final ResourceCollection mResourceCollection;
	
	private JTextField txtId;
	private JTextField txtTitle;
	private JTextField txtLanguage;
	private JTextField txtFilename;
	private FontFamilyComboBox cbxTitleFont;
	private FontFamilyComboBox cbxTextFont;
	private ResourceBlockDisplayModeComboBox cbxBlockDisplay;
	private ResourceTitleDisplayTypeComboBox cbxTitleType;
	private JTextField txtTitleTypeCustom;
	private JLabel lblCustomInfo;

	/**
	 * Set to true while initialiseDialog fills the controls, so that selecting the stored title
	 * type does not run onTitleTypeChange and overwrite the custom title text with a default.
	 */
	private boolean mPauseListeners = false;

	public ResourceCollectionDialog(Window parent, AppDefinition app,
			Settings settings, ResourceCollection resourceCollection) {
		super(parent, getDialogTitle());
		setSettings(settings);

		mApp = app;
		mResourceCollection = resourceCollection;

		javax.swing.JPanel mainPanel;
		javax.swing.JPanel buttonPanel;
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// The size is given in dialog units (350 wide by 250 high) and converted to pixels for
		// this window, so the dialog scales with the font.
		int height = unitConverter.dialogUnitYAsPixel(250, this);
		int width = unitConverter.dialogUnitXAsPixel(350, this);
		this.setSize(width, height);
		this.setLocationRelativeTo(parent);

		mainPanel = new javax.swing.JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
		this.setContentPane(mainPanel);

		JTabbedPane tabs = new JTabbedPane();
		addTabs(tabs);
		mainPanel.add(tabs, BorderLayout.CENTER);

		buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// This call must come last because it writes into the text fields and combo boxes that
		// addTabs creates.
		initialiseDialog();
	}
	
	protected AppDefinition getAppDefinition() {
		return mApp;
	}
	
	protected void addTabs(JTabbedPane tabs) {
		javax.swing.JPanel tabImage;
		javax.swing.JPanel tabDisplayOptions;
		javax.swing.JPanel tabStyles;
		
		tabImage = buildMainTab();
		tabs.addTab(getString("Resource_Collection"), tabImage);
		
		// Only study notes get this tab. For every other type, cbxBlockDisplay, cbxTitleType,
		// txtTitleTypeCustom and lblCustomInfo stay null, which is why initialiseDialog, confirm
		// and enableDisableControls null-check them.
		if (mResourceCollection.getResourceType() == ResourceType.STUDY_NOTES) {
			tabDisplayOptions = buildDisplayOptionsTab();
			tabs.addTab(getString("Resource_Collection_Display_Options"), tabDisplayOptions);
		}
		
		tabStyles = buildStylesTab();
		tabs.addTab(getString("Styles"), tabStyles);
	}

	private javax.swing.JPanel buildMainTab() {
		javax.swing.JPanel panel;
		FormLayout layout;
		javax.swing.JLabel lbl;

		panel = new javax.swing.JPanel();
		// Constraint strings below read column, row, column span, row span. Controls sit on the
		// even 15dlu rows, the odd 3dlu rows act as gaps, and column 4 is the one that grows.
		layout = new FormLayout("12dlu, 6dlu, 60dlu, 100dlu:grow, 6dlu, 70dlu, 20dlu", //columns
				"18dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu"); //rows
		panel.setLayout(layout);

		lbl = buildLabel(getString("Resource_Collection_Id"));
		panel.add(lbl, "2, 2, 5, 1");
		txtId = new JTextField();
		panel.add(txtId, "4, 2, 3, 1");
		// Id, language and filename are display-only; of the four fields, confirm writes back only
		// the title.
		txtId.setEditable(false);

		lbl = buildLabel(getString("Title"));
		panel.add(lbl, "2, 4, 5, 1");
		txtTitle = new JTextField();
		panel.add(txtTitle, "4, 4, 3, 1");

		lbl = buildLabel(getString("Language"));
		panel.add(lbl, "2, 6, 5, 1");
		txtLanguage = new JTextField();
		panel.add(txtLanguage, "4, 6, 3, 1");
		txtLanguage.setEditable(false);
		
		lbl = buildLabel(getString("Filename"));
		panel.add(lbl, "2, 8, 5, 1");
		txtFilename = new JTextField();
		panel.add(txtFilename, "4, 8, 3, 1");
		txtFilename.setEditable(false);

		return panel;
	}

	private javax.swing.JPanel buildDisplayOptionsTab() {
		javax.swing.JPanel panel;
		FormLayout layout;
		javax.swing.JLabel lbl;

		panel = new javax.swing.JPanel();
		layout = new FormLayout("12dlu, 12dlu, 60dlu, 100dlu:grow, 6dlu, 70dlu, 20dlu", //columns
				"18dlu, pref, 3dlu, 15dlu, 14dlu, pref, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, pref"); //rows
		panel.setLayout(layout);

		lbl = buildMultiLineLabel(getString("Resource_Collection_Block_Display_Mode_Info"));
		panel.add(lbl, "2, 2, 5, 1");

		lbl = buildLabel(getString("Resource_Collection_Block_Display_Mode"));
		panel.add(lbl, "3, 4, 1, 1");
		cbxBlockDisplay = new ResourceBlockDisplayModeComboBox(true);
		panel.add(cbxBlockDisplay, "4, 4, 2, 1");
		
		lbl = buildMultiLineLabel(getString("Resource_Collection_Title_Display_Type_Info"));
		panel.add(lbl, "2, 6, 5, 1");

		lbl = buildLabel(getString("Resource_Collection_Title_Display_Type"));
		panel.add(lbl, "3, 8, 1, 1");
		cbxTitleType = new ResourceTitleDisplayTypeComboBox();
		ActionListener actionListener = (e) -> onTitleTypeChange();
		cbxTitleType.addActionListener(actionListener);
		panel.add(cbxTitleType, "4, 8, 2, 1");

		txtTitleTypeCustom = new JTextField();
		panel.add(txtTitleTypeCustom, "4, 10, 2, 1");

		lblCustomInfo = buildMultiLineLabel(getString("Resource_Collection_Title_Display_Type_Custom_Info"));
		panel.add(lblCustomInfo, "4, 12, 3, 1");

		return panel;
	}
	
	/**
	 * When the user picks a type that differs from the collection's stored type, the custom field
	 * is refilled with getDefaultCustomTitle. Picking the stored type again clears the field only
	 * for REFERENCE; otherwise the text is left as it is. For example, if the stored type is
	 * CUSTOM and the user picks COLLECTION_TITLE, the field shows the collection's title.
	 */
	private void onTitleTypeChange() {
		if (!mPauseListeners) {
			ResourceTitleDisplayType titleType = cbxTitleType.getSelectedType();
			if (titleType != mResourceCollection.getTitleDisplayType()) {
				txtTitleTypeCustom.setText(getDefaultCustomTitle());
				updateTextFieldFont(txtTitleTypeCustom);
			} else if (titleType == ResourceTitleDisplayType.REFERENCE) {
				txtTitleTypeCustom.setText("");
			}
			
			enableDisableControls();
		}
	}
	
	private javax.swing.JPanel buildStylesTab() {
		javax.swing.JPanel panel;
		FormLayout layout;
		javax.swing.JLabel lbl;

		panel = new javax.swing.JPanel();
		layout = new FormLayout("12dlu, 6dlu, 60dlu, 100dlu:grow, 6dlu, 70dlu, 20dlu", //columns
				"18dlu, 15dlu, 3dlu, 15dlu"); //rows
		panel.setLayout(layout);
		
		lbl = new javax.swing.JLabel(getString("Resource_Collection_Title_Font"));
		panel.add(lbl, "3, 2, 1, 1"); 
		cbxTitleFont = new FontFamilyComboBox();
		cbxTitleFont.setIncludeDefaultFont(true);
		panel.add(cbxTitleFont, "4, 2, 2, 1");
		
		lbl = new javax.swing.JLabel(getString("Text_Font"));
		panel.add(lbl, "3, 4, 1, 1");
		cbxTextFont = new FontFamilyComboBox();
		cbxTextFont.setIncludeDefaultFont(true);
		panel.add(cbxTextFont, "4, 4, 2, 1");
		
		return panel;
	}

	private void enableDisableControls() {
		if (cbxTitleType != null) { // sometimes does not get initialised yet
			// The custom title field is editable only for CUSTOM, and its info label is shown only
			// while the field is enabled.
			txtTitleTypeCustom.setEnabled(cbxTitleType.getSelectedType() == ResourceTitleDisplayType.CUSTOM);
			lblCustomInfo.setVisible(txtTitleTypeCustom.isEnabled());
		}
	}

	/**
	 * The default text depends on the selected type. COLLECTION_TITLE gives the title. CUSTOM
	 * gives the stored custom text, or, if that is blank, the title plus " - %reference%"; a title
	 * "Notes" gives "Notes - %reference%". Any other type gives "". This reads cbxTitleType, so
	 * callers must only use it when the display options tab exists.
	 */
	private String getDefaultCustomTitle() {
		String result;
		switch (cbxTitleType.getSelectedType()) {
		case COLLECTION_TITLE:
			result = mResourceCollection.getTitle();
			break;
		case CUSTOM:
			result = mResourceCollection.getTitleDisplayCustom();
			if (StringUtils.isBlank(result)) {
				result = mResourceCollection.getTitle() + " - %reference%";
			}
			break;
		default:
			result = "";
			break;
		}
		return result;
	}
	
	private static String getDialogTitle() {
		// This is static because the constructor needs the title in its super(...) call, before
		// the instance is set up.
		return StringManager.INSTANCE.getString("Resource_Collection_Dialog_Title");
	}
	
	protected void initialiseDialog() {
		mPauseListeners = true;

		txtId.setText(mResourceCollection.getId());
		txtLanguage.setText(mResourceCollection.getLanguage());
		txtFilename.setText(mResourceCollection.getFilename());
		txtTitle.setText(mResourceCollection.getTitle());
		updateTextFieldFont(txtTitle);
		
		if (cbxBlockDisplay != null) {
			cbxBlockDisplay.setSelectedMode(mResourceCollection.getBlockDisplayMode());
		}
		if (cbxTitleType != null) {
			cbxTitleType.setSelectedType(mResourceCollection.getTitleDisplayType());
			// The custom text is loaded only when the stored type is CUSTOM; otherwise the field
			// stays empty.
			if (cbxTitleType.getSelectedType() == ResourceTitleDisplayType.CUSTOM) {
				txtTitleTypeCustom.setText(mResourceCollection.getTitleDisplayCustom());
				updateTextFieldFont(txtTitleTypeCustom);
			}
		}
		
		cbxTitleFont.setAppDefinition(getAppDefinition());
		Styles styles = mResourceCollection.getStyles();
		// A blank font-family leaves the combo at its initial selection; the combo also offers a
		// default-font entry.
		String fontFamily = styles.getOrAddStyle(".title").getPropertyValue("font-family");
		if (StringUtils.isNotBlank(fontFamily)) {
			cbxTitleFont.setSelectedFontFamily(fontFamily);
		}
		
		cbxTextFont.setAppDefinition(getAppDefinition());
		fontFamily = styles.getOrAddStyle(".content").getPropertyValue("font-family");
		if (StringUtils.isNotBlank(fontFamily)) {
			cbxTextFont.setSelectedFontFamily(fontFamily);
		}

		// Called explicitly because the listener that normally does this was paused while the type
		// was selected.
		enableDisableControls();

		mPauseListeners = false;
	}
	
	/**
	 * If the field's current font cannot display its text, a custom font of the same size is
	 * requested for that text. The current font is kept when none is returned. The null check
	 * covers txtTitleTypeCustom, which is absent when there is no display options tab.
	 */
	private void updateTextFieldFont(JTextField textField) {
		if (textField != null) {
			String text = textField.getText();
			if (!FontUtils.canDisplay(textField.getFont(), text)) {
				Font font = getFontFileManager().getCustomFontForText(text, textField.getFont().getSize());
				if (font != null) {
					textField.setFont(font);
				}
			}
		}
	}
	
	private FontFileManager getFontFileManager() {
		// A new manager is built on every call from the app definition and the dialog's settings.
		return new FontFileManager(getAppDefinition(), getSettings());
	}
	
	/**
	 * The title is trimmed before saving. The custom title text is saved only while CUSTOM is
	 * selected, so any earlier stored custom text stays otherwise. Both font families are written
	 * to ".title" and ".content" whether or not they changed.
	 */
	protected void confirm() {
		mSuccess = true;
		
		mResourceCollection.setTitle(txtTitle.getText().trim());
		
		if (cbxBlockDisplay != null) {
			mResourceCollection.setBlockDisplayMode(cbxBlockDisplay.getSelectedMode());
		}
		if (cbxTitleType != null) {
			mResourceCollection.setTitleDisplayType(cbxTitleType.getSelectedType());
			if (cbxTitleType.getSelectedType() == ResourceTitleDisplayType.CUSTOM) {
				mResourceCollection.setTitleDisplayCustom(txtTitleTypeCustom.getText());
			}
		}
		
		Styles styles = mResourceCollection.getStyles();
		styles.getOrAddStyle(".title").addOrModifyDeclaration("font-family", cbxTitleFont.getSelectedFontFamily());
		styles.getOrAddStyle(".content").addOrModifyDeclaration("font-family", cbxTextFont.getSelectedFontFamily());
		
		this.setVisible(false);
	}

	protected void cancel() {
		super.cancel();
	}
}
