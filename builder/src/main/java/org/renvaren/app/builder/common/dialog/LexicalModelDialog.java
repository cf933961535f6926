/*
 * Dialog that adds a new lexical model to the app configuration or edits an existing one, using a
 * package file the user picks. Choosing a file reads its model details through a package manager
 * that is created once and reused. The details fill the text fields and the two language combo
 * boxes, and the package path and unpacked script path are recorded. The two combo boxes keep each
 * other in step through item listeners guarded by a shared pause flag. On confirm the form is
 * written into the model, a new model is appended to the app's list, the package files are copied
 * to the app data directory, and the app is marked modified.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.renvaren.app.builder.common.KeyboardPackageManager;
import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.keyboard.LexicalModel;
import org.renvaren.app.lib.common.langcodes.LangCodeInfo;
import org.renvaren.app.lib.common.langcodes.LangCodes;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Create a new lexical model or edit an existing lexical model.
 */
public class LexicalModelDialog extends BaseDialog {

	/**
	 * Full path of the package chosen with Browse; only initLexicalModelInfo sets it, and confirm
	 * passes it to the copy step.
	 */
	private String mPackageFilename;
	/**
	 * Script path: after a browse, the manager's unzip directory joined with the package's script
	 * name; when editing, the name stored in the model.
	 */
	private String mJsFilename;
	private final AppDefinition mApp;
	private final LexicalModel mLexicalModel;
	/**
	 * True when the constructor was given null, which makes confirm append the model to the app's
	 * list.
	 */
	private final boolean mNewLexicalModel;
	/**
	 * Language codes from the last package read; while null, the combo box listeners do no
	 * lookups.
	 */
	private LangCodes mLangCodes;
	private JTextField txtKeymanPackage;
	private JTextField txtModelId;
	private JTextField txtModelName;
	private JTextField txtModelVersion;
	private JComboBox<String> cbxLanguageId;
	private JComboBox<String> cbxLanguageName;
	/**
	 * Set while one language combo box is changed in code, so the other box's listener does not
	 * echo the change back and loop.
	 */
	private boolean mPauseListeners = false;
	private KeyboardPackageManager mKeymanPackageManager;

	/**
	 * Class constructor.
	 * 
	 * @param window
	 *            calling window
	 * @param app
	 *            app definition
	 * @param lexicalModel
	 *            lexical model to edit or null to create a new lexical model
	 * @param settings
	 *            settings
	 */
	public LexicalModelDialog(Window window, AppDefinition app, LexicalModel lexicalModel, Settings settings) {
		super(window, getTitle(lexicalModel));
		mApp = app;
		mNewLexicalModel = (lexicalModel == null) ? true : false;
		// Null is replaced by an empty model so savePage always has an object to write into.
		mLexicalModel = (lexicalModel != null) ? lexicalModel : new LexicalModel();
		setSettings(settings);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		JPanel formPanel = buildFormPanel();
		mainPanel.add(formPanel, BorderLayout.CENTER);

		// get the preferred size
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Height is 250 dialog units, converted as 200 + 50, and width is 380, so the size follows
		// the dialog's font.
		int usedHeight = (unitConverter.dialogUnitYAsPixel(200, this) + unitConverter.dialogUnitYAsPixel(50, this));
		int usedWidth = unitConverter.dialogUnitXAsPixel(380, this);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);
		// Runs last because it fills and enables fields that buildFormPanel creates.
		updatePage();
	}

	private static String getTitle(LexicalModel lexicalModel) {
		String stringId = (lexicalModel == null) ? "Lexical_Models_Add_Title" : "Lexical_Models_Edit_Title";
		return StringManager.INSTANCE.getString(stringId);
	}

	private JPanel buildFormPanel() {
		JPanel panel = new JPanel();
		// columns
		// 12dlu, 12dlu, 90dlu fixed, fixed, 6dlu, 60dlu, 10dlu:grow, 20dlu
		// rows
		// 16dlu, pref, 10dlu, 15dlu, 16dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 3dlu,
		// 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu
		FormLayout layout = new FormLayout("12dlu, 12dlu, 90dlu, 150dlu, 6dlu, 60dlu, 10dlu:grow, 20dlu",
				"16dlu, pref, 10dlu, 15dlu, 16dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu");
		// Components below are placed with "column, row, width, height" strings against this grid;
		// for example, "2, 2, 6, 1" makes the info label span columns 2 to 7 of row 2.
		panel.setLayout(layout);
		// Any edit of the package field re-runs the enable check, so clearing the field disables
		// the model fields and OK.
		SimpleDocumentListener docListener = new SimpleDocumentListener() {
			@Override
			public void update(DocumentEvent e) {
				enableOrDisableKeyboardControls();
			}
		};
		LinkClickListener linkClickListener = new LinkClickListener() {
			@Override
			public void onLinkClicked(String id) {
				// Only this link id opens the developer website; other ids are ignored.
				if (id.equals("Keyman Developer")) {
					FileUtils.viewWebsite("https://keyman.com/developer/");
				}
			}
		};
		LinkLabel lblInfo = new LinkLabel(getString("Lexical_Model_Dialog_Info"));
		lblInfo.setListener(linkClickListener);
		panel.add(lblInfo, "2, 2, 6, 1");
		JLabel lbl = buildLabel(getString("Keyboard_Keyman_Package_File"));
		panel.add(lbl, "3, 4, 1, 1");
		txtKeymanPackage = new JTextField();
		panel.add(txtKeymanPackage, "4, 4, 1, 1");
		txtKeymanPackage.getDocument().addDocumentListener(docListener);

		JButton btnBrowse = new JButton(getString("Button_Browse"));
		panel.add(btnBrowse, "6, 4, 1, 1");
		btnBrowse.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String currentFilename = txtKeymanPackage.getText();
				String selectedFilename = getKeymanPackageManager().selectKeymanPackageFile(currentFilename,
						LexicalModelDialog.this);
				// A blank result leaves the form as it was.
				if (StringUtils.isNotBlank(selectedFilename)) {
					initLexicalModelInfo(selectedFilename);
					// Run again because the model ID was just filled in, and the OK button depends
					// on it.
					enableOrDisableKeyboardControls();
				}
			}

		});

		lbl = buildLabel(getString("Keyboard_Parameters"));
		panel.add(lbl, "2, 6, 6, 1");

		lbl = buildLabel(getString("Lexical_Model_ID"));
		panel.add(lbl, "3, 8, 1, 1");
		txtModelId = new JTextField();
		panel.add(txtModelId, "4, 8, 1, 1");

		lbl = buildLabel(getString("Lexical_Model_Name"));
		panel.add(lbl, "3, 10, 1, 1");
		txtModelName = new JTextField();
		panel.add(txtModelName, "4, 10, 1, 1");

		lbl = buildLabel(getString("Lexical_Model_Version"));
		panel.add(lbl, "3, 12, 1, 1");
		txtModelVersion = new JTextField();
		panel.add(txtModelVersion, "4, 12, 1, 1");

		lbl = buildLabel(getString("Language_Name"));
		panel.add(lbl, "3, 14, 1, 1");
		cbxLanguageName = new JComboBox<String>();
		cbxLanguageName.setEditable(true);
		panel.add(cbxLanguageName, "4, 14, 1, 1");
		ItemListener langNameListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A picked name selects its matching code in the ID box; a name with no match
				// leaves the ID as it is.
				if (!mPauseListeners) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						String langName = (String) cbxLanguageName.getSelectedItem();
						if (mLangCodes != null) {
							LangCodeInfo lci = mLangCodes.getLangCodeInfoFromName(langName);
							if (lci != null) {
								// The pause stops the ID box's listener from reacting to this
								// selection and setting the name back.
								mPauseListeners = true;
								cbxLanguageId.setSelectedItem(lci.getLangCode());
								mPauseListeners = false;
							}
						}
					}
				}
			}
		};
		cbxLanguageName.addItemListener(langNameListener);

		lbl = buildLabel(getString("Keyboard_Language_ID"));
		panel.add(lbl, "3, 16, 1, 1");
		cbxLanguageId = new JComboBox<String>();
		cbxLanguageId.setEditable(true);
		panel.add(cbxLanguageId, "4, 16, 1, 1");
		ItemListener langIdListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (!mPauseListeners) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						String langId = (String) (cbxLanguageId.getSelectedItem());
						if (mLangCodes != null) {
							// Mirror of the name listener: a picked code selects its language
							// name, unless that name is blank.
							String langName = mLangCodes.getLangNameFromCode(langId);
							if (StringUtils.isNotBlank(langName)) {
								mPauseListeners = true;
								cbxLanguageName.setSelectedItem(langName);
								mPauseListeners = false;
							}
						}
					}
				}
			}
		};
		cbxLanguageId.addItemListener(langIdListener);

		return panel;
	}

	/**
	 * Created on first use and then reused, so the manager that read a package is the same one
	 * asked to copy its files on confirm.
	 */
	private KeyboardPackageManager getKeymanPackageManager() {
		if (mKeymanPackageManager == null) {
			mKeymanPackageManager = new KeyboardPackageManager(getAppDefinition(), getSettings());
		}
		return mKeymanPackageManager;
	}

	private void enableOrDisableKeyboardControls() {
		// OK needs both a package and a model ID, while the other fields need only the package;
		// for example, package "pkg" with a blank ID enables the fields but leaves OK off.
		boolean hasKeyboardJsFile = StringUtils.isNotBlank(txtKeymanPackage.getText().trim());
		boolean hasModelId = StringUtils.isNotBlank(txtModelId.getText().trim());
		txtModelId.setEnabled(hasKeyboardJsFile);
		txtModelName.setEnabled(hasKeyboardJsFile);
		txtModelVersion.setEnabled(hasKeyboardJsFile);
		cbxLanguageId.setEnabled(hasKeyboardJsFile);
		cbxLanguageName.setEnabled(hasKeyboardJsFile);
		getOkButton().setEnabled(hasKeyboardJsFile && hasModelId);

	}

	private void initLexicalModelInfo(String filename) {
		LexicalModel model = new LexicalModel();
		KeyboardPackageManager kbMgr = getKeymanPackageManager();
		// Reads into a separate model, so mLexicalModel changes only when savePage runs on
		// confirm.
		kbMgr.readKeyboardInfo(filename, model);

		mPackageFilename = filename;
		mJsFilename = FileUtils.fileSep(kbMgr.getUnzipDir(), model.getJsFilename());
		// The field shows only the file name; the full path stays in mPackageFilename.
		txtKeymanPackage.setText(FileUtils.filenameWithoutPath(filename));
		txtModelVersion.setText(model.getLexicalModelVersion());
		txtModelId.setText(model.getLexicalModelId());
		txtModelName.setText(model.getLexicalModelName());
		mLangCodes = model.getLangCodes();
		// Both lists are cleared and refilled in the same order, so index i in each refers to the
		// same language.
		cbxLanguageId.removeAllItems();
		cbxLanguageName.removeAllItems();
		for (LangCodeInfo lci : model.getLangCodes()) {
			cbxLanguageName.addItem(lci.getLangName());
			cbxLanguageId.addItem(lci.getLangCode());
		}
		// Selects the package's own language as the starting choice.
		cbxLanguageId.setSelectedItem(model.getLanguageId());
		cbxLanguageName.setSelectedItem(model.getLanguageName());
	}

	@Override
	protected void confirm() {
		// Marked successful before the save and copy steps run.
		mSuccess = true;
		if (isNewLexicalModel()) {
			// Only a new model is appended; an edited model is changed in place by savePage.
			mApp.getAppConfig().getLexicalModels().add(mLexicalModel);
		}
		savePage();
		getKeymanPackageManager().copyKeymanFilesToAppDataDir(mPackageFilename, mJsFilename);
		getAppDefinition().setModified(true);
		setVisible(false);
	}

	private void savePage() {
		String keymanPackage = txtKeymanPackage.getText().trim();
		// With a blank package field nothing is written, and the model keeps its old values.
		if (StringUtils.isNotBlank(keymanPackage)) {
			LexicalModel model = mLexicalModel;
			model.setPackageFilename(keymanPackage);
			// Clearing first drops keys from an earlier save that this form may not set again,
			// such as a language left unselected.
			model.clear();
			model.put("lmId", txtModelId.getText().trim());
			model.put("lmName", txtModelName.getText().trim());
			model.put("lmVersion", txtModelVersion.getText().trim());
			// Only the name part is stored; for example, "dir/model.js" is saved as "model.js".
			model.put("jsFileName", FileUtils.filenameWithoutPath(mJsFilename));

			String langName = (String) cbxLanguageName.getSelectedItem();
			// An editable combo box with no selection returns null, and the key is then left out.
			if (langName != null) {
				model.put("langName", langName.trim());
			}
			String langId = (String) cbxLanguageId.getSelectedItem();
			if (langId != null) {
				model.put("langId", langId.trim());
			}
		}
	}

	private void updatePage() {
		// The flag is saved and restored rather than reset to false, so a pause already set by a
		// caller is kept.
		boolean savedPauseListeners = mPauseListeners;
		mPauseListeners = true;
		if (!isNewLexicalModel()) {
			LexicalModel model = mLexicalModel;
			txtKeymanPackage.setText(model.getPackageFilename());
			txtModelId.setText(model.getLexicalModelId());
			txtModelName.setText(model.getLexicalModelName());
			txtModelVersion.setText(model.getLexicalModelVersion());
			// ID and name are set directly while paused, so neither listener overwrites the other
			// with a lookup.
			cbxLanguageId.setSelectedItem(model.getLanguageId());
			cbxLanguageName.setSelectedItem(model.getLanguageName());
			mJsFilename = model.getJsFilename();
		} else {
			// empty items
			txtKeymanPackage.setText("");
			txtModelId.setText("");
			txtModelName.setText("");
			txtModelVersion.setText("");
			// An index of -1 clears any selection.
			cbxLanguageId.setSelectedIndex(-1);
			cbxLanguageName.setSelectedIndex(-1);
		}

		// Runs while still paused, so the enabled state matches the text just loaded.
		enableOrDisableKeyboardControls();
		mPauseListeners = savedPauseListeners;
	}

	private boolean isNewLexicalModel() {
		return mNewLexicalModel;
	}

	public AppDefinition getAppDefinition() {
		return mApp;
	}

}
