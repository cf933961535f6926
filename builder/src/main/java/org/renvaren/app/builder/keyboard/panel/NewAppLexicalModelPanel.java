/*
 * Wizard page where the user picks a lexical model package file for a new keyboard app and
 * attaches it to the app's configuration. Choosing a file with the browse button replaces any
 * model loaded before: its files are deleted from the app data directory, the config's model list
 * is cleared, and one new LexicalModel filled from the package is added. update shows the first
 * model's package filename in the text field. Editing the field only tells the wizard that the
 * contents changed, and the page never blocks moving on.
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
import org.renvaren.app.lib.common.config.keyboard.LexicalModel;
import org.renvaren.app.lib.common.config.keyboard.LexicalModels;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

public class NewAppLexicalModelPanel extends BaseWizardPage {

	private JTextField txtFilename;
	
	public NewAppLexicalModelPanel(Settings settings, KeyboardAppDefinition app) {
		super(settings);
		
		setAppDefinition(app);
		
		// Columns are a 12dlu margin, a growing text column, a 6dlu gap, a 60dlu button column and
		// a 12dlu margin; rows start with a 20dlu top gap and then alternate content rows with
		// 8dlu gaps.
		FormLayout layout = new FormLayout("12dlu, 100dlu:grow, 6dlu, 60dlu, 12dlu", 
				"20dlu, pref, 8dlu, pref, 8dlu, pref, 8dlu, pref");
		setLayout(layout);
		// Typing does not store a filename; save only notifies the wizard, and the model list
		// changes only through selectFile.
		SimpleDocumentListener docListener = event -> save();

		JLabel lbl = buildMultiLineLabel(getString("New_App_Lexical_Model_Info_1"));
		// Constraints read column, row, width, height, so "2, 2, 3, 1" spans columns 2 to 4,
		// covering both the field and the button column.
		add(lbl, "2, 2, 3, 1");

		LinkLabel lblInfo = new LinkLabel(getString("New_App_Lexical_Model_Info_2"));
		lblInfo.setListener(link -> {
				FileUtils.viewWebsite("https://keyman.com/developer/");
			});
		add(lblInfo, "2, 4, 3, 1");
		
		txtFilename = new JTextField();
		add(txtFilename, "2, 6, 1, 1");
		txtFilename.getDocument().addDocumentListener(docListener);
		
		JButton btnBrowse = new JButton(getString("Button_Browse"));
		add(btnBrowse, "4, 6, 1, 1");
		btnBrowse.addActionListener(e -> selectFile());
	}

	@Override
	public String getPageTitle() {
		return getString("New_App_Lexical_Model_Page_Title");
	}
	
	@Override
	public String getPageSubtitle() {
		return getString("New_App_Lexical_Model_Page_Subtitle");
	}

	@Override
	public void save() {
		notifyPageContentsChanged();
	}

	private void selectFile() {
		KeyboardPackageManager kbMgr = new KeyboardPackageManager(getAppDefinition(), getSettings());
		String currentFilename = getFilename();
		// The current field text is handed to the chooser as its starting point; a blank result
		// leaves the field and the model list untouched.
		String kmpFilename = kbMgr.selectKeymanPackageFile(currentFilename, this);
		if (StringUtils.isNotBlank(kmpFilename)) {
			txtFilename.setText(kmpFilename);
			
			// delete any existing files from the previously loaded lexical model
			kbMgr.deleteLexicalModelFilesFromAppDataDir();
			// After this path the list holds only the single model added below, which is the one
			// update reads at index 0.
			getLexicalModels().clear();
			
			// create and save the new info to the appropriate folders
			LexicalModel lexicalModel = new LexicalModel();
			lexicalModel.setPackageFilename(FileUtils.filenameWithoutPath(kmpFilename));
			// Fills the new model from the package; the JS filename used next is taken from this
			// model and resolved inside the manager's unzip directory.
			kbMgr.readKeyboardInfo(kmpFilename, lexicalModel);
			String jsFilename = FileUtils.fileSep(kbMgr.getUnzipDir(), lexicalModel.getJsFilename());
			kbMgr.copyKeymanFilesToAppDataDir(kmpFilename, jsFilename);
			
			// The model is added only after its files have been copied into the app data
			// directory.
			getLexicalModels().add(lexicalModel);
		}
	}

	@Override
	public void update() {
		// Does nothing when no app definition has been set.
		if (getAppDefinition() != null) {
			if (getAppDefinition().getAppConfig().hasLexicalModel()) {
				// Only the first model's package filename is shown, even if the list holds more.
				String filename = getLexicalModels().get(0).getPackageFilename();
				txtFilename.setText(filename);
			} else {
				txtFilename.setText("");
			}
		}
	}

	private LexicalModels getLexicalModels() {
		return getAppDefinition().getAppConfig().getLexicalModels();
	}
	
	private String getFilename() {
		return txtFilename.getText().trim();
	}
	
	@Override
	public boolean canNext() {
		return true;
	}

	@Override
	protected boolean onNextButtonClick() {
		return true;
	}

}
