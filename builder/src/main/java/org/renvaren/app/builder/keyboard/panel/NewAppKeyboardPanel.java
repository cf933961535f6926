/*
 * Wizard page where the user picks one keyboard package file for the new app. Browsing unpacks the
 * chosen package into the app's keyboard data, replacing any keyboard chosen before, and adds a
 * help link when the package has welcome docs. Any edit to the filename field signals a content
 * change, and canNext holds only while that field has non-blank text.
 */
package org.renvaren.app.builder.keyboard.panel;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.KeyboardPackageManager;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.Keyboards;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

/**
 * Panel to add a new keyboard as part of creating a new app for a keyboard.
 * 
 *
 */
public class NewAppKeyboardPanel extends BaseWizardPage {
	private JTextField txtFilename;
	
	public NewAppKeyboardPanel(Settings settings, KeyboardAppDefinition app) {
		super(settings);
		setAppDefinition(app);
		
		// Columns are margin, a growing field column, a gap, a button column and a margin; rows
		// put content after a 20 dlu top, separated by 8 dlu gaps.
		FormLayout layout = new FormLayout("12dlu, 100dlu:grow, 6dlu, 60dlu, 12dlu", //$NON-NLS-1$
				"20dlu, pref, 8dlu, pref, 8dlu, pref, 8dlu, pref"); //$NON-NLS-1$
		setLayout(layout);
		
		// Fires on every change to the field, including the setText calls in selectFile and
		// update.
		SimpleDocumentListener docListener = e -> {
			save();
		};
		
		JLabel lbl = buildMultiLineLabel(getString("New_App_Keyboard_Info_1")); //$NON-NLS-1$
		// Spans columns 2 to 4 of row 2, across both the field and the button columns.
		add(lbl, "2, 2, 3, 1"); //$NON-NLS-1$
		
		LinkLabel lblInfo = new LinkLabel(getString("New_App_Keyboard_Info_2")); //$NON-NLS-1$
		lblInfo.setListener((link) -> {
			FileUtils.viewWebsite("https://keyman.com/developer/"); //$NON-NLS-1$
		});
		
		add(lblInfo, "2, 4, 3, 1"); //$NON-NLS-1$
		
		txtFilename = new JTextField();
		add(txtFilename, "2, 6, 1, 1"); //$NON-NLS-1$
		txtFilename.getDocument().addDocumentListener(docListener);
		
		JButton btnBrowse = new JButton(getString("Button_Browse")); //$NON-NLS-1$
		add(btnBrowse, "4, 6, 1, 1"); //$NON-NLS-1$
		btnBrowse.addActionListener(e -> {
			selectFile();
		});
	}
	
	@Override
	public String getPageTitle() {
		return getString("New_App_Keyboard_Page_Title"); //$NON-NLS-1$
	}
	
	@Override
	public String getPageSubtitle() {
		return getString("New_App_Keyboard_Page_Subtitle"); //$NON-NLS-1$
	}
	
	@Override
	public void save() {
		notifyPageContentsChanged();
	}
	
	/**
	 * A blank result leaves the field and the keyboard list unchanged.
	 */
	private void selectFile() {
		KeyboardPackageManager kbMgr = new KeyboardPackageManager(getAppDefinition(), getSettings());
		String currentFilename = txtFilename.getText();
		String kmpFilename = kbMgr.selectKeymanPackageFile(currentFilename, this);
		if (StringUtils.isNotBlank(kmpFilename)) {
			txtFilename.setText(kmpFilename);
			// Old data is removed and the list cleared before the new package is read, so the app
			// ends with just the one keyboard added at the end.
			String keyboardFolder = kbMgr.getKeyboardDataFolder();
			
			// Clean out keyboard data directory first
			FileUtils.cleanDirectory(keyboardFolder);
			
			// Clear keyboard list in case someone changed the filename
			getKeyboards().clear();
			
			Keyboard keyboard = new Keyboard();
			keyboard.setPackageFilename(FileUtils.filenameWithoutPath(kmpFilename));
			// Must run before the JS path is built, since the JS filename and keyboard id are read
			// from the keyboard after this call.
			kbMgr.readKeyboardInfo(kmpFilename, keyboard);
			String jsFilename = FileUtils.fileSep(kbMgr.getUnzipDir(), keyboard.getJsFilename());
			kbMgr.copyKeymanFilesToAppDataDir(kmpFilename, jsFilename);
			// Docs are copied and CustomHelpLink set only when the package has welcome docs; the
			// help menu sync uses the ADD_ONLY policy.
			if (kbMgr.hasWelcomeDocs()) {
				kbMgr.copyKeyboardDocsToAppDataDir(keyboard.getKeyboardId());
				String link = KeyboardPackageManager.getKeyboardDocsLink(keyboard.getKeyboardId());
				keyboard.put("CustomHelpLink", link); //$NON-NLS-1$
				KeyboardPackageManager.syncHelpMenuItem(getAppDefinition(), keyboard, KeyboardPackageManager.HelpMenuItemPolicy.ADD_ONLY, false);
			}
			getKeyboards().add(keyboard);
		}
	}

	/**
	 * Shows the first keyboard's package filename, or an empty field when the config has no
	 * keyboard; either setText also triggers save.
	 */
	@Override
	public void update() {
		if (getAppDefinition() != null) {
			if (getAppDefinition().getAppConfig().hasKeyboard()) { 
				String keyboardFilename = getKeyboards().get(0).getPackageFilename();
				txtFilename.setText(keyboardFilename);
			} else {
				txtFilename.setText(""); //$NON-NLS-1$
			}
		}
	}
	
	private Keyboards getKeyboards() {
		return getAppDefinition().getAppConfig().getKeyboards(); 
	}
	
	private String getFilename() {
		return txtFilename.getText().trim();
	}
	
	/**
	 * The text is trimmed first, so a field holding only spaces keeps this false.
	 */
	@Override
	public boolean canNext() {
		return StringUtils.isNotBlank(getFilename());
	}

	@Override
	protected boolean onNextButtonClick() {
		return true;
	}
}
