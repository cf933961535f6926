/*
 * Edits the project name, project group and project description of the current AppDefinition. Name
 * edits go through projectNameChanged, which checks them against the BuildEnvironment. An invalid,
 * non-blank name raises a warning and a deferred rewrite of the field with invalid characters
 * removed. Description and group edits call saveAppProjectInfo directly, and that method stores
 * all three fields together. For a new app the group is an editable combo box; otherwise it is a
 * read-only field with a Change button that opens ChangeProjectGroupDialog. An optional
 * AppChangeListener is told of saves and group changes, and when present it also supplies the list
 * of groups.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.ChangeProjectGroupDialog;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AppProjectPanel extends BaseWizardPage
{
	private final JTextField txtProjectName;
	private final JTextArea txtDescription;
	/**
	 * Exactly one of cbxProjectGroup and txtProjectGroup is created, depending on isNewApp.
	 * saveAppProjectInfo and update choose between them by null checks.
	 */
	private JComboBox<String> cbxProjectGroup;
	private JTextField txtProjectGroup;
	private List<String> mProjectGroups;
	private boolean mPauseListeners = false;
	/**
	 * Carries the cleaned name from projectNameChanged to the runnable queued there, which runs
	 * later.
	 */
	private String mProjectName;
	private AppChangeListener mAppChangeListener = null;
	public AppProjectPanel(Settings settings, boolean isNewApp)
	{
		super(settings);
		
		FormLayout layout = new FormLayout(
				"12dlu, " +		// L -- margin
				"6dlu, " +		// C -- space
				"70dlu, " +		// col 3, size 70
				"100dlu, " +	// col 4, size 100
				"10dlu:grow, " + // col 5 -- grows when wider
				"70dlu, " +		// col 6, size 70
				"40dlu, " +		// col 7, size 40
				"6dlu",			// R -- margin
				
				"20dlu, " +		// T -- margin
				"12dlu, " +		// row 2, project name heading
				"pref, " +		// row 3, project name explanation
				"3dlu, " +		// C
				"15dlu, " +		// row 5, project name prompt
				"12dlu, " +		// C
				"12dlu, " +		// row 7, project group heading
				"pref, " +	// row 8, project group explanation
				"6dlu, " +		// C
				"15dlu, " +		// row 10, project group name
				"15dlu, " +		// C
				"12dlu, " +		// row 12, description heading
				"pref, " +		// row 13, description explanation
				"3dlu, " +		// C
				"12dlu, " +		// row 15, description prompt
				"12dlu, " +		// C   
				"12dlu:grow, "+   // row 17, description text area (grows when taller)
				"6dlu" 			// B -- margin
				);
		// Only the left margin and the top margin change. Unlike the other pages, no heading is
		// added, because this layout already has headings.
		if (!isNewApp)
		{
			layout.setColumnSpec(1, ColumnSpec.decode("6dlu")); // margin
			layout.setRowSpec(1, RowSpec.decode("12dlu")); // margin
		}
		setLayout(layout);

		SimpleDocumentListener projNameListener = (e) -> {
			projectNameChanged();
		};
		SimpleDocumentListener projDescListener = (e) -> {
			saveAppProjectInfo();
		};
		SimpleDocumentListener projGroupListener = (e) -> {
			saveAppProjectInfo();
		};

		JLabel lbl = buildBoldLabel (getString("Project_Name"));
		add(lbl, "2, 2, 4, 1");

		JTextComponent lblInfo = buildTextAreaLabel(getString("Project_Name_Info"));
		add(lblInfo, "2, 3, 6, 1");  

		lbl = buildLabel(getString("Project_Name"));  //TODO: Make it Project Folder Name?
		add(lbl, "3, 5, 1, 1");
		
		txtProjectName = new JTextField();
		txtProjectName.setName("projectNameField");
		add(txtProjectName, "4, 5, 3, 1");	
		txtProjectName.getDocument().addDocumentListener(projNameListener);

		lbl = buildBoldLabel(getString("Project_Group"));
		add(lbl, "2, 7, 4, 1");

		lblInfo = buildTextAreaLabel(getString("Project_Group_Info"));
		add(lblInfo, "2, 8, 5, 1");  

		lbl = buildLabel(getString("Project_Group_Name"));
		add(lbl, "3, 10, 1, 1");
		
		if (isNewApp)
		{
			cbxProjectGroup = new JComboBox<String>();
			cbxProjectGroup.setName("projectGroupComboBox");
			cbxProjectGroup.setEditable(true);	
			add(cbxProjectGroup, "4, 10, 1, 1");
			// The listener goes on the editor's text field document, so typed text is saved and
			// not only items picked from the list. The cast relies on the editor component being a
			// JTextField.
			JTextField tf = (JTextField)cbxProjectGroup.getEditor().getEditorComponent();
			tf.getDocument().addDocumentListener(projGroupListener);
		}
		else
		{
			txtProjectGroup = new JTextField();
			txtProjectGroup.setName("projectGroupField");
			txtProjectGroup.setEditable(false);
			add(txtProjectGroup, "4, 10, 1, 1");
			JButton btnChangeGroup = new JButton(getString("Button_Change"));
			btnChangeGroup.addActionListener((e) -> changeProjectGroup());
			add(btnChangeGroup, "6, 10, 1, 1");
		}

		lbl = buildBoldLabel(getString("Project_Description"));
		add(lbl, "2, 12, 4, 1");

		lblInfo = buildTextAreaLabel(getString("Project_Description_Info"));
		add(lblInfo, "2, 13, 6, 1");
		
		lbl = buildLabel(getString("Description"));
		add(lbl, "3, 15, 1, 1");
		
		txtDescription = buildTextArea(projDescListener);
		txtDescription.setName("projectDescriptionArea");
		JScrollPane scrollPane = new JScrollPane(txtDescription);
		add(scrollPane, "4, 15, 3, 3");
	}
	
	private void changeProjectGroup()
	{
		AppDefinition app = getAppDefinition();
		ChangeProjectGroupDialog dlg = new ChangeProjectGroupDialog(
				getRootWindow(), app, getProjectGroups(), getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful())
        {
        	// A definition with no group compares as "". Picking an empty group when none is set
        	// therefore changes nothing and fires no notification.
        	String currentGroup = app.hasProjectGroup() ? app.getProjectGroup() : "";
        	String newGroup = dlg.getProjectGroup();
        	if (!newGroup.equals(currentGroup))
        	{
        		app.setProjectGroup(newGroup);
	        	// The listener is told before update rebuilds the fields from the definition.
	        	if (mAppChangeListener != null)
	    			mAppChangeListener.onAppProjectGroupChanged(app);
		    	update();
        	}
        }
	}

	@Override
	public String getPageTitle()
	{
		return getString("Project");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("App_New_App_Project_Page_Subtitle");
	}
	
	private void projectNameChanged()
	{
		if (getAppDefinition() != null && !mPauseListeners)
		{
			String projectName = txtProjectName.getText(); 
			BuildEnvironment build = getSettings().getBuildEnv();
			// A valid name is saved at once. A blank name that fails validation is neither saved
			// nor reported, so the definition keeps its previous name.
			if (build.isProjectNameValid(projectName))
			{
				saveAppProjectInfo();
			}
			else if (StringUtils.isNotBlank(projectName))
			{
		        // The warning text comes from build.getError(), which is read after the failed
		        // isProjectNameValid call.
		        JOptionPane.showMessageDialog(this, build.getError(),
		        		getString("Project_Name"), JOptionPane.WARNING_MESSAGE);
				mProjectName = build.removeInvalidCharsFromProjectName(projectName);
				// Swing does not allow a document to be changed from inside its own listener, so
				// the rewrite is queued with invokeLater. When it runs, projectNameChanged fires
				// again with the cleaned text.
				Runnable doRun = () -> {txtProjectName.setText(mProjectName);};
				SwingUtilities.invokeLater(doRun);
			}
		}	
	}

	public void saveAppProjectInfo()
	{
		AppDefinition app = getAppDefinition();
		if (app != null && !mPauseListeners)
		{
			// Only the stored copy is trimmed. The field keeps its leading and trailing spaces.
			String projectName = txtProjectName.getText().trim();
			String description = SwingUtils.getTextFromTextArea(txtDescription);
			// For example, "line1" followed by a newline and "line2" is stored as "line1\nline2",
			// with a backslash and the letter n in place of the line break.
			description = description.replaceAll("\n", "\\\\n"); // need to save linebreaks as two characters: backslash and the letter n
			String group = cbxProjectGroup != null ? getGroupFromComboBox() : txtProjectGroup.getText(); 
			if (!app.getProjectName().equals(projectName) ||
					!app.getProjectDescription().equals(description) ||
					!app.getProjectGroup().equals(group))
				app.setModified(true);
			app.setProjectName(projectName);
			app.setProjectDescription(description);
			app.setProjectGroup(group);
			// Fires on every save, including description and group edits, not only name changes.
			if (mAppChangeListener != null)
				mAppChangeListener.onAppProjectNameEdited(app);
		}	
	}
	
	private String getGroupFromComboBox()
	{
		String group = ((JTextField)cbxProjectGroup.getEditor().getEditorComponent()).getText();
		if (group == null)
			group = "";
		return group;
	}

	/**
	 * Has a side effect: when the stored project name is blank, one is derived from the app name
	 * with invalid characters removed. That name is stored at once and the definition is marked
	 * modified. Because update calls this, the first showing of the page fills in a default name.
	 */
	private String getProjectName()
	{
		AppDefinition app = getAppDefinition();
		String projectName = app.getProjectName();
		if (StringUtils.isBlank(projectName))
		{
			BuildEnvironment build = getSettings().getBuildEnv();
			projectName = build.removeInvalidCharsFromProjectName(app.getAppName());
			app.setProjectName(projectName);
			app.setModified(true);
		}
		return projectName;
	}

	@Override
	public void update()
	{
		AppDefinition app = getAppDefinition();
		if (app != null)
		{
			mPauseListeners = true;
			txtProjectName.setText(getProjectName());
			String description = app.getProjectDescription();
			setTextInTextArea(txtDescription, description);
			if (cbxProjectGroup != null)
			{
				// The combo box is rebuilt on each update. The item events and editor changes this
				// causes happen while listeners are paused.
				cbxProjectGroup.removeAllItems();
				List<String> groups = getProjectGroups();
				if (groups != null)
					for (String group : groups)
						cbxProjectGroup.addItem(group);
				// In an editable combo box, a group that is not in the list still appears as the
				// editor text.
				cbxProjectGroup.setSelectedItem(app.getProjectGroup());
			}
			else if (txtProjectGroup != null)
			{
				txtProjectGroup.setText(app.getProjectGroup());
			}
			mPauseListeners = false;
		}
	}

	@Override
	public void setAppChangeListener(AppChangeListener listener)
	{
		mAppChangeListener = listener;
	}

	/**
	 * A list from the AppChangeListener takes precedence over the one given to setProjectGroups.
	 * The result may be null, which update allows for.
	 */
	public List<String> getProjectGroups()
	{
		List<String> result;
		if (mAppChangeListener != null)
			result = mAppChangeListener.getListOfProjectGroups();
		else
			result = mProjectGroups;
		return result;
	}

	public void setProjectGroups(List<String> groups)
	{
		mProjectGroups = groups;
	}
}
