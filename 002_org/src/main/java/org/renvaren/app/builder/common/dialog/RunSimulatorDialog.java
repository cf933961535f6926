/*
 * Shows a dialog that walks the user through running an app on the iOS simulator: starting the
 * simulator, building the selected project, and finding the built app bundle. The constructor
 * builds the form and checks for Xcode. If Xcode is present, it shows the current build status and
 * starts a FileWorker. The FileWorker watches the simulator output directory on a background
 * thread and refreshes the "last built" label on the Swing thread whenever something there is
 * created, deleted or modified. dispose stops that worker and closes its watch service.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class RunSimulatorDialog extends BaseDialog
{
	private JComboBox<String> cbxProjects;
	private JButton btnLaunchApp;
	private JButton btnStartSim;
	private JButton btnBuildApp;
	private JLabel lblBuiltTime;
	
	/**
	 * The project currently picked in the combo box; the bundle id check and the expected .app
	 * path are both derived from it, and both report null while it is null.
	 */
	private AppDefinition mAppDef = null;
	private List<AppDefinition> mAppDefs = null;
	private FileWorker mFileWorker = null;
	/**
	 * Application name passed to "open -a"; fixed once in the constructor and also used to choose
	 * which localized step texts appear.
	 */
	private String mSimulatorApp = null;

	public RunSimulatorDialog(Window window, List<AppDefinition> appDefs,
						AppDefinition appDef, Settings settings)
	{
		super(window, getLocalizedTitle());
		mAppDefs = appDefs;
		mAppDef = appDef;
		setSettings(settings);

		String version = getBuildEnv().getXcodeLatestSdkVersion();
		
		// An SDK version that compares below 27.0.0 selects "simulator"; any other version selects
		// "devicehub".
		mSimulatorApp = (StringUtils.compareVersions(version, "27.0.0") < 0) ? "simulator" : "devicehub";

		// Create the main panel
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		JPanel buttonPanel = buildCloseButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		int formWidth;
		int formHeight;
		FormLayout layout;
		
		// Create form panel
		JPanel formPanel = new JPanel();
		
		// Create the grid/overall panel where the widgets will reside.
		layout = new FormLayout(
				"12dlu, 9dlu, 80dlu, 6dlu, 6dlu, 114dlu, 6dlu, 80dlu, 12dlu",
				"12dlu, pref, 6dlu, pref, 0dlu, 0dlu, 6dlu, pref, 6dlu, pref, 6dlu, pref, 12dlu, pref, 4dlu, pref, 6dlu, pref");
		// Width is the sum of the column sizes, while height uses a fixed 210 dialog units; both
		// are converted to pixels below, and 50 more vertical units are added for the button
		// panel.
		formWidth = sumColumnWidths(layout);
		formHeight = 210;
		formPanel.setLayout(layout);
		
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();

		// Compute the size of the dialog.
		int usedWidth = unitConverter.dialogUnitXAsPixel(formWidth, this);
		int usedHeight = unitConverter.dialogUnitYAsPixel(formHeight, this) +
							unitConverter.dialogUnitYAsPixel(50, this);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);
		
		// Add widgets to the form panel.
		JLabel lblHeader = buildLabel(getString("Simulator_To_Launch"));
		// Constraints read column, row, column span, row span, so this header starts in column 2
		// and spans five columns.
		formPanel.add(lblHeader, "2, 2, 5, 1");

		String startSimText = getString(hasDeviceHub() ? "Simulator_Step_Start_DeviceHub" : "Simulator_Step_Start_Simulator");
		JLabel lblStepStartSim = buildLabel(startSimText);
		formPanel.add(lblStepStartSim, "2, 4, 5, 1");

		btnStartSim = new JButton();
		btnStartSim.setText(getString("Button_Start_Sim"));
		btnStartSim.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						startSelectedSimulator();
					}
				});
		formPanel.add(btnStartSim, "8,4,1,1");

		JLabel lblStepLaunchApp = buildLabel(getString("Simulator_Step_Build_App"));
		formPanel.add(lblStepLaunchApp, "2, 8, 5, 1");
		
		JLabel lblAppName = buildLabel(getString("Simulator_Project_Name"));
		formPanel.add(lblAppName, "3, 10, 1, 1");
		
		cbxProjects = new JComboBox<String>();
		formPanel.add(cbxProjects, "5, 10, 2, 1");
		// The combo box is filled before its listener is attached, so selecting the initial
		// project does not call updateSelectedProject.
		initProjectComboBox();
		cbxProjects.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				updateSelectedProject();
			}
		});

		btnBuildApp = new JButton();
		btnBuildApp.setText(getString("Button_Build_App"));
		btnBuildApp.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				buildApp();
			}
		});
		formPanel.add(btnBuildApp, "8,10,1,1");

		JLabel lblLastBuilt = buildLabel(getString("Simulator_Last_Built"));
		formPanel.add(lblLastBuilt, "3, 12, 1, 1");

		lblBuiltTime = buildLabel("");
		formPanel.add(lblBuiltTime, "6, 12, 1, 1");

		btnLaunchApp = new JButton();
		JLabel lbl = buildLabel(getString("Simulator_Step_Install_App"));
		formPanel.add(lbl, "2, 14, 5, 1");
		
		String installInfo = getString(hasDeviceHub() ? "Simulator_Step_Install_App_Info_DeviceHub" : "Simulator_Step_Install_App_Info");
		lbl = buildMultiLineLabel(installInfo);
		formPanel.add(lbl, "3, 16, 6, 1");
		
		JButton btnOpenOutputFolder = new JButton();
		btnOpenOutputFolder.setText(getString("Button_Open_Output_Folder"));
		btnOpenOutputFolder.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						openSimOutputFolder();
					}
				});
		formPanel.add(btnOpenOutputFolder, "8,18,1,1");

		// Add the panel to the content pane
		mainPanel.add(formPanel, BorderLayout.CENTER);
		
		// This runs after every widget exists because disableDialog touches them. The early return
		// means no build status is shown and no watcher is started, so mFileWorker stays null.
		BuildEnvironment build = settings.getBuildEnv();
		BuildEnvironment.CheckVersionResult result = build.hasXcode();
		if (!result.check)
		{
			JOptionPane.showMessageDialog(this, getString("Message_Build_Install_Xcode"),
					getString("Run_iOS_Simulator"), JOptionPane.WARNING_MESSAGE);
			disableDialog();
			return;
		}

		updateBuildStatus();
		initFileWorker();
	}
	
	private boolean hasDeviceHub()
	{
		// True only when the constructor picked the newer simulator application.
		return mSimulatorApp.equals("devicehub");
	}

	@Override
	public void dispose()
	{
		// Cancelling with interruption makes the worker's blocking take() throw
		// InterruptedException, which ends its loop. Closing the watcher then releases the
		// directory registration.
		if (mFileWorker != null)
		{
			mFileWorker.cancel(true);
			try
			{
				mFileWorker.watcher.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			mFileWorker = null;
		}
		super.dispose();
	}

	/**
	 * Returns a build status where 0 means success; buildApp shows a failure message for any other
	 * value.
	 */
	protected int doBuild(AppDefinition app)
	{
		return 0;
	}

	private void disableDialog()
	{
		btnLaunchApp.setEnabled(false);
		btnBuildApp.setEnabled(false);
		btnStartSim.setEnabled(false);
		cbxProjects.setEnabled(false);
	}
	
	private void updateSelectedProject()
	{
		String projectName = (String)cbxProjects.getSelectedItem();
		for (AppDefinition appDef : mAppDefs)
		{
			if (appDef.getProjectName() == projectName)
			{
				mAppDef = appDef;
				break;
			}
		}
		// Runs even if no project matched, so the status then reflects the previously selected
		// project.
		updateBuildStatus();
	}
	
	private void updateBuildStatus()
	{
		// The status depends only on whether the expected .app folder exists; its last-modified
		// time is shown in the locale's default date format.
		String path = getSimulatorAppPath();
		if (FileUtils.folderExists(path))
		{
			btnLaunchApp.setEnabled(true);
			SimpleDateFormat sdf = new SimpleDateFormat();
			File file = new File(path);
			lblBuiltTime.setText(sdf.format(file.lastModified()));
		} else
		{
			btnLaunchApp.setEnabled(false);
			lblBuiltTime.setText(getString("Simulator_Not_Built_Yet"));
		}
	}
		
	private void initFileWorker()
	{
		try
		{
			// If the output directory cannot be registered, the constructor throws before the
			// assignment, so mFileWorker stays null and dispose skips it.
			mFileWorker = new FileWorker(new File(getSimulatorOutputPath()));
			mFileWorker.execute();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void initProjectComboBox()
	{
		cbxProjects.removeAllItems();
		for (AppDefinition appDef : mAppDefs)
		{
			String projectName = appDef.getProjectName();
			cbxProjects.addItem(projectName);
			if (projectName == mAppDef.getProjectName())	// Compares references, not string contents.
				cbxProjects.setSelectedItem(projectName);
		}
	}
	
	private String getAppBundleId()
	{
		String bundleId = null;
		if (mAppDef != null)
			bundleId = mAppDef.getIpaBundleId();
		return bundleId;
	}

	private String getSimulatorOutputPath()
	{
		return getSettings().getBuildEnv().getSimOutputDir();
	}
	
	private String getSimulatorAppPath()
	{
		// For example, a target file named MyApp.ipa yields <sim output dir>/MyApp.app.
		String appPath = null;
		if (mAppDef != null)
		{
			String simAppName = FileUtils.filenameWithoutPathAndExt(mAppDef.getTargetIpaFilename());
			appPath = FileUtils.fileSep(getSimulatorOutputPath(), simAppName + ".app");
		}
		return appPath;
	}
	
	/**
	 * Return the title of this dialog, localized to the user's current locale.
	 */
	private static String getLocalizedTitle()
	{
		return StringManager.INSTANCE.getString("Run_Simulator_Title");
	}
	
	private void startSelectedSimulator()
	{
		openSimulator();
	}
	
	/**
	 * Build the selected app for the simulator.
	 */
	private void buildApp()
	{
		// Checks run in order and stop at the first failure: bundle id set, Xcode first-launch
		// status 0, a simulator present for the latest SDK, and then the build itself.
		String bundleId = getAppBundleId();
	    if (StringUtils.isBlank(bundleId))
	    {
			JOptionPane.showMessageDialog(this, getString("Message_Simulator_Bundle_Id_Not_Set"),
					getString("Run_iOS_Simulator"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		int status = getBuildEnv().getXcodeFirstLaunchStatus();
		if (status != 0)
		{
			JOptionPane.showMessageDialog(this, getString("Message_Build_Update_Xcode"),
					getString("Run_iOS_Simulator"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		BuildEnvironment.CheckVersionResult result = getBuildEnv().hasXcodeSimulatorForLatestSdkVersion();
		if (!result.check)
		{
			JOptionPane.showMessageDialog(this, String.format(getString("Message_Build_Update_iOS_Platform"), result.version),
					getString("Run_iOS_Simulator"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		if (doBuild(mAppDef) != 0)
		{
			JOptionPane.showMessageDialog(this, getString("Message_Simulator_Build_Failed"),
					getString("Run_iOS_Simulator"), JOptionPane.WARNING_MESSAGE);
			return;
		}
	}
	
	private List<String> executeCmd(String[] cmdArray)
	{
		List<String> lines = FileUtils.executeCommandToStringList(cmdArray);
		return lines;
	}
	
	private void openSimulator()
	{
		// The command's output lines are returned by executeCmd but not used here.
		String[] cmdArray = {"open", "-a", mSimulatorApp};
	    executeCmd(cmdArray);
	}
	
	private void openSimOutputFolder()
	{
		String folder = getSettings().getBuildEnv().getFolder("sim.output");
		openOutputFolder(folder);
	}

	private void openOutputFolder(String folder)
	{
		// A blank folder is not created, and it is only opened in the file viewer if the directory
		// exists afterwards.
		if (StringUtils.isNotBlank(folder))
			FileUtils.makeDirectories(folder);
		if (FileUtils.directoryExists(folder))
			FileUtils.viewFolder(folder);		
	}

	/**
	 * Publishes one PropertyChangeEvent per file event. The UI only uses the arrival of a batch,
	 * not its contents.
	 */
	public class FileWorker extends SwingWorker<Void, PropertyChangeEvent>
	{
		/**
		 * These match the property names that createChangeEvent sets, since both come from the
		 * same event kind names.
		 */
		public final String FILE_DELETED = StandardWatchEventKinds.ENTRY_DELETE.name();
		public final String FILE_CREATED = StandardWatchEventKinds.ENTRY_CREATE.name();
		public final String FILE_MODIFIED = StandardWatchEventKinds.ENTRY_MODIFY.name();
		
		private Path directory;
		private WatchService watcher;

		public FileWorker(File file) throws IOException
		{
			directory = file.toPath();
			// Registration throws IOException if the directory is missing or cannot be watched.
			watcher = FileSystems.getDefault().newWatchService();
			directory.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
										StandardWatchEventKinds.ENTRY_DELETE,
										StandardWatchEventKinds.ENTRY_MODIFY);
		}

		@Override
		protected Void doInBackground() throws Exception
		{
			boolean valid;
			do
			{
				WatchKey key;
				try
				{
					// Blocks until the directory has pending events.
					key = watcher.take();
				} catch (InterruptedException x)
				{
					return null;
				}
				for (WatchEvent<?> event : key.pollEvents())
				{
					WatchEvent.Kind<?> kind = event.kind();

					// OVERFLOW events carry no file name, so they are skipped rather than resolved
					// into a path.
					if (kind == StandardWatchEventKinds.OVERFLOW)
					{
						continue;
					}

					publish(createChangeEvent((WatchEvent<Path>) event, key));
				}
				// reset returns false once the key is no longer valid, for example if the watched
				// directory goes away, which ends the loop.
				valid = key.reset();
			} while (valid);

			return null;
		}

		protected PropertyChangeEvent createChangeEvent(WatchEvent<Path> event, WatchKey key)
		{
			Path name = event.context();
			Path child = directory.resolve(name);
			// The property name is the event kind, such as ENTRY_CREATE. The new value is the
			// affected file resolved against the watched directory.
			PropertyChangeEvent e = new PropertyChangeEvent(this, event.kind().name(), null, child.toFile());
			return e;
		}

		@Override
		protected void process(List<PropertyChangeEvent> chunks)
		{
			super.process(chunks);
			// process runs on the Swing event thread, so the label and button can be updated
			// directly. A batch of several events causes one refresh.
			updateBuildStatus();
		}
	}
}
