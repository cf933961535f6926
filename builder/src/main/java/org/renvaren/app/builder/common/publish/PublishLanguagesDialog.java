/*
 * Dialog for choosing which languages get a store listing and which of them is the default. It
 * builds one checkbox per row of GooglePlayLanguages.LANGUAGES, pre-checked where a listing
 * already exists, and a combo box that offers only the checked languages by display name. Toggling
 * any checkbox rebuilds the combo and keeps the previous default when it is still checked. On
 * confirm, at least one language must be checked; listings are then added or removed to match the
 * checkboxes, the default is stored as a language code, and the dialog hides.
 */
package org.renvaren.app.builder.common.publish;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.renvaren.app.builder.common.components.CheckBoxList;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.StoreListings;
import org.renvaren.app.lib.common.utils.GooglePlayLanguages;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class displays a dialog that can be used to pick languages to offer
 */
@SuppressWarnings("serial")
public class PublishLanguagesDialog extends BaseDialog
{
	private final AppDefinition mApp;
    private CheckBoxList mLanguages;
    /**
     * Kept in list-model order; each box holds the language code as its name and the display name
     * as its text, which confirm and the combo rebuild both read.
     */
    private final List<JCheckBox> mCheckBoxes;
    private final JComboBox<String> cbxDefaultLang;

    /** 
     * Constructor 
     */
    public PublishLanguagesDialog(Window window, AppDefinition app, Settings settings) 
    {
        super(window, StringManager.INSTANCE.getString("Publish_App_Publishing_Manage_Translations_Title")); 
        mApp = app;
        setSettings(settings);

    	JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateAfterCheckboxChange();
			}};
			
        JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
        JPanel contentsPanel = new JPanel();
        contentsPanel.setLayout(new BorderLayout());
                
        JPanel formPanel = new JPanel();
        FormLayout layout = new FormLayout("12dlu, 60dlu:grow, 20dlu", "12dlu, pref, 4dlu"
        		);
        formPanel.setLayout(layout);

        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        final int dialogHeight = 220;
        final int dialogWidth = 400;
		// Height is 220 DLU plus 50 DLU, each converted to pixels and summed, while the width 400
		// is used directly as pixels.
		int usedHeight = unitConverter.dialogUnitYAsPixel(dialogHeight - 170, this);
		int height = unitConverter.dialogUnitYAsPixel(dialogHeight, this) + usedHeight;
        this.setSize(dialogWidth, height);
        this.setLocationRelativeTo(window);

		JLabel lbl = buildMultiLineLabel(getString("Publish_App_Publishing_Manage_Translations_Info"));
		formPanel.add(lbl, "2, 2, 1, 1");
		contentsPanel.add(formPanel, BorderLayout.PAGE_START);
		
		DefaultListModel<JCheckBox> model = new DefaultListModel<JCheckBox>();
		mLanguages = new CheckBoxList(model);
		
        JScrollPane scrollView = new JScrollPane();
        scrollView.setBorder(new LineBorder(Color.LIGHT_GRAY,1));
        scrollView.setViewportView(mLanguages);
        
        StoreListings listings = app.getPublishing().getStoreListings();
        mCheckBoxes = new ArrayList<JCheckBox>();
        int count = 0;
        // Each LANGUAGES row holds the code at index 0 and the display name at index 1.
        for (int r = 0; r < GooglePlayLanguages.LANGUAGES.length; r++) {
        	String code = GooglePlayLanguages.LANGUAGES[r][0];
        	String displayName = GooglePlayLanguages.LANGUAGES[r][1];
        	boolean isSelected = listings.hasForLanguage(code);
        	JCheckBox chkBox = new JCheckBox(displayName);
        	chkBox.setName(code);
        	chkBox.setSelected(isSelected);
        	mCheckBoxes.add(chkBox);
        	model.addElement(chkBox);
        	count++;
        }
        // Asks the list to show every language row; the scroll pane handles the overflow.
        mLanguages.setVisibleRowCount(count);
        mLanguages.setActionListener(actionListener);
        JPanel pnl = new JPanel();
        pnl.setLayout(new BorderLayout());
        pnl.setBorder(new EmptyBorder(6, 16, 6, 12));
        pnl.add(scrollView, BorderLayout.CENTER);
		contentsPanel.add(pnl, BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel();
        layout = new FormLayout("12dlu, 60dlu:grow, 8dlu", "6dlu, 12dlu, 1dlu, 15dlu, 12dlu"
        		);
        bottomPanel.setLayout(layout);

		lbl = buildLabel(getString("Publish_App_Publishing_Manage_Translations_Default_Language"));
		bottomPanel.add(lbl, "2, 2, 1, 1");
		
		cbxDefaultLang = new JComboBox<String>();
		bottomPanel.add(cbxDefaultLang, "2, 4, 1, 1");
		
		// The combo is filled from the checked boxes before the saved default is applied, so the
		// lookup has items to match against.
		initDefaultLangComboBox();
		setSelectedDefaultLanguage(app.getPublishing().getDefaultStoreListingLanguage());

		contentsPanel.add(bottomPanel, BorderLayout.PAGE_END);

		mainPanel.add(contentsPanel, BorderLayout.CENTER);
	}

	private void updateAfterCheckboxChange() {
		initDefaultLangComboBox();
	}

	private void initDefaultLangComboBox() {
		// The current default is read before removeAllItems, which would otherwise clear the
		// selection.
		String currentLang = getSelectedDefaultLanguage();
		cbxDefaultLang.removeAllItems();
		for (JCheckBox chkBox: mCheckBoxes) {
			if (chkBox.isSelected()) {
				cbxDefaultLang.addItem(chkBox.getText());
			}
		}
		// Adding to an empty Swing combo model selects the first item, so a previous default that
		// is now unchecked leaves the first checked language selected.
		if (StringUtils.isNotBlank(currentLang)) {
			setSelectedDefaultLanguage(currentLang);
		}
	}

	public String getSelectedDefaultLanguage() {
		String currentLang = "";
		// An index of -1 means the combo is empty or has no selection, and the method then returns
		// an empty string.
		int index = cbxDefaultLang.getSelectedIndex();
		if (index >= 0) {
			String current = (String) cbxDefaultLang.getSelectedItem();
			currentLang = GooglePlayLanguages.getCodeFromDisplayName(current);
		}
		return currentLang;
	}
	
	public void setSelectedDefaultLanguage(String lang) {
		if (StringUtils.isNotBlank(lang)) {
			for(int i = 0; i < cbxDefaultLang.getItemCount(); i++){
			    String name = cbxDefaultLang.getItemAt(i);
			    // The code is turned into its display name and compared with the combo items
			    // ignoring case, because the combo holds names, not codes.
			    if (name.equalsIgnoreCase(getDisplayName(lang))) {
			    	cbxDefaultLang.setSelectedIndex(i);
			    	break;
			    }
			}
		} else if (cbxDefaultLang.getItemCount() > 0) {
			cbxDefaultLang.setSelectedIndex(0);
		}
	}
	
	private String getDisplayName(String lang) {
		return GooglePlayLanguages.getDisplayNameFromCode(lang);
	}
	
	@Override
	protected void confirm() {
		// With nothing checked, the warning is shown and the dialog stays open with nothing
		// changed.
		if (getSelectedCount() == 0) {
			String msg = getString("Publish_App_Publishing_Manage_Translations_At_Least_One_Language");
			JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
		} else {
			StoreListings listings = mApp.getPublishing().getStoreListings();
			for (JCheckBox chkBox: mCheckBoxes) {
				String langCode = chkBox.getName();
				if (chkBox.isSelected()) {
					// A listing is added only for a checked language that does not already have
					// one.
					if (!listings.hasForLanguage(langCode)) {
						listings.addForLanguage(langCode);
					}
				} else {
					// removeForLanguage is called for every unchecked language, including those
					// that never had a listing.
					listings.removeForLanguage(langCode);
				}
			}
			// At least one box is checked here, so the combo has items and this returns a code,
			// not an empty string.
			String lang = getSelectedDefaultLanguage();
			mApp.getPublishing().setDefaultStoreListingLanguage(lang);

			// The success flag is set before the dialog hides, and only on this path.
			mSuccess = true;
			setVisible(false);
		}
	}

	private int getSelectedCount() {
		int result = 0;
		for (JCheckBox chkBox: mCheckBoxes) {
			if (chkBox.isSelected()) {
				result++;
			}
		}
		return result;
	}
	
}
