/*
 * Runs a step-by-step Swing dialog for trying an app in the iOS simulator. The user starts the
 * simulator or devicehub app, builds the chosen project, then installs it from the output folder.
 * The constructor picks the launcher from the SDK version and lays out a FormLayout grid. If Xcode
 * is present, it shows the build status and starts a FileWorker on the simulator output folder.
 * The worker blocks on a WatchService off the event thread and publishes each change, so process
 * refreshes the status on the event thread. The selected project sets mAppDef, from which the
 * bundle path and bundle id are derived, and dispose stops the worker.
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

public class RunSimulatorDialog extends BaseDialog {

    private JComboBox<String> cbxProjects;

    private JButton btnLaunchApp;
    private JButton btnStartSim;
    private JButton btnBuildApp;
    private JLabel lblBuiltTime;
    /**
     * Must be non-null when the constructor runs, because initProjectComboBox reads its project
     * name.
     */
    private AppDefinition mAppDef = null;
    private List<AppDefinition> mAppDefs = null;
    /**
     * Stays null if the Xcode check fails or registration throws, and is reset by dispose, so
     * dispose only stops a worker that exists.
     */
    private FileWorker mFileWorker = null;
	/**
	 * Either "simulator" or "devicehub"; passed to the open command and tested by hasDeviceHub.
	 */
	private String mSimulatorApp = null;

    // Build hook for subclasses; a non-zero result is reported as a failed build
    protected int doBuild(AppDefinition app) {
        return 0;
    }
    
	public RunSimulatorDialog(Window parent, List<AppDefinition> appDefs,
			AppDefinition currAppDef, Settings settings) {
		// The title comes from a static method because instance methods cannot be called in the
		// arguments of the super constructor call.
		super(parent, getLocalizedTitle());
		
 		mAppDefs = appDefs;
 		mAppDef = currAppDef;
		setSettings(settings);
		// An SDK version below 27.0.0 selects simulator; 27.0.0 itself selects devicehub, since
		// only a strictly lower version keeps the old app.
		String version = getBuildEnv().getXcodeLatestSdkVersion();
		// SDK versions from 27.0.0 onwards use the devicehub app instead of simulator
		String name = (StringUtils.compareVersions(version, "27.0.0") < 0) ? "simulator" : "devicehub";
		mSimulatorApp = name;

	    JPanel parentPanel = new JPanel();
		JLabel label;
		
		parentPanel.setLayout(new BorderLayout());
		this.setContentPane(parentPanel);
		
		JPanel buttonPanel = this.buildCloseButtonPanel();
		parentPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		FormLayout layout;

		JPanel propsPanel = new JPanel();
		int mmPadding = 6;
		int wBuildButton = 80;
		int wProjectCbx = 114;
		// Rows are numbered from 1: 12dlu margin, then content rows 2, 4, 8, 10, 12, 14, 16 and 18
		// used by the constraints below; rows 5 and 6 are zero height.
		String def =
		"12dlu, pref, " + mmPadding + "dlu, " + 
		"pref, " + "0dlu, " + "0dlu, " + mmPadding + "dlu, " + 
		"pref, " + mmPadding + "dlu, " + 
		"pref, " + mmPadding + "dlu, " + 
		"pref, " + "12dlu, " +
		"pref, " + "4dlu, " +
		"pref, " + mmPadding + "dlu, " + 
		"pref";
		
		// Nine columns: margins 1 and 9, a 9dlu indent at 2, buttons at 3 and 8 (80dlu each), and
		// the 114dlu combo column at 6; the specs add up to 325 dlu.
		String desc =
		"12dlu, " + "9dlu, " +
		wBuildButton + "dlu, " + "6dlu," + "6dlu," + wProjectCbx + "dlu," + "6dlu," + wBuildButton + "dlu," + "12dlu";

		int wPanel = sumColumnWidths(layout = new FormLayout(desc,def));
		final int htPanel = 210;
		propsPanel.setLayout(layout);

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int width = unitConverter.dialogUnitXAsPixel(wPanel, this);
		// Height is not derived from the row specs: it is a fixed 210 dlu plus 50 dlu, each
		// converted to pixels against this dialog.
		int height = unitConverter.dialogUnitYAsPixel(htPanel, this) +
				unitConverter.dialogUnitYAsPixel(50, this);
		this.setSize(width, height);
		this.setLocationRelativeTo(parent);

		label = buildLabel(getString("Simulator_To_Launch"));
		// Constraints read "column, row, column span, row span"; this label starts at column 2 and
		// covers columns 2 to 6.
		propsPanel.add(label, "2, 2, 5, 1");

		String msg = getString(hasDeviceHub() ? "Simulator_Step_Start_DeviceHub" : "Simulator_Step_Start_Simulator");
		label = buildLabel(msg);
		propsPanel.add(label, "2, 4, 5, 1");
		
		btnStartSim = new JButton();
		btnStartSim.setText(getString("Button_Start_Sim"));
		btnStartSim.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent e) {
	           	startSelectedSimulator();
	        }
	    });
		propsPanel.add(btnStartSim, "8,4,1,1");

		label = buildLabel(getString("Simulator_Step_Build_App"));
		propsPanel.add(label, "2, 8, 5, 1");

		label = buildLabel(getString("Simulator_Project_Name"));
		propsPanel.add(label, "3, 10, 1, 1");

		cbxProjects = new JComboBox<String>();
		propsPanel.add(cbxProjects, "5, 10, 2, 1");
		// The combo is filled before its listener is attached, so the initial selection does not
		// call updateSelectedProject.
		initProjectComboBox();
		cbxProjects.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				updateSelectedProject();
			}
		});

		btnBuildApp = new JButton();
		btnBuildApp.setText(getString("Button_Build_App"));
		btnBuildApp.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent e) {
	           	buildApp();
	        }
	    });
		propsPanel.add(btnBuildApp, "8,10,1,1");

		label = buildLabel(getString("Simulator_Last_Built"));
		propsPanel.add(label, "3, 12, 1, 1");

		lblBuiltTime = buildLabel("");
		propsPanel.add(lblBuiltTime, "6, 12, 1, 1");
		
		// Created before the Xcode check because both disableDialog and updateBuildStatus set its
		// enabled state and need it non-null.
		btnLaunchApp = new JButton();

		label = buildLabel(getString("Simulator_Step_Install_App"));
		propsPanel.add(label, "2, 14, 5, 1");
		
		msg = getString(hasDeviceHub() ? "Simulator_Step_Install_App_Info_DeviceHub" : "Simulator_Step_Install_App_Info");
		label = buildMultiLineLabel(msg);
		propsPanel.add(label, "3, 16, 6, 1");

		JButton btnOpenOutputFolder = new JButton();
		btnOpenOutputFolder.setText(getString("Button_Open_Output_Folder"));
		btnOpenOutputFolder.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent e) {
	           	openSimOutputFolder();
	        }
	    });
		propsPanel.add(btnOpenOutputFolder, "8,18,1,1");

		parentPanel.add(propsPanel, BorderLayout.CENTER);

		// Without Xcode the dialog stays open but disabled; the early return skips
		// updateBuildStatus and initFileWorker, so no watcher is started.
		BuildEnvironment build = settings.getBuildEnv();
		BuildEnvironment.CheckVersionResult result = build.hasXcode();
		if (!result.check) {
			JOptionPane.showMessageDialog(this, getString("Message_Build_Install_Xcode"), 
	    		   getString("Run_iOS_Simulator"), JOptionPane.WARNING_MESSAGE);
			disableDialog();
			return;
		}
		
		updateBuildStatus();
		
		initFileWorker();
	}
    
    
 	private boolean hasDeviceHub() {
 		return mSimulatorApp.equals("devicehub");
	}

	private void disableDialog() {
 		btnLaunchApp.setEnabled(false);
 		btnBuildApp.setEnabled(false);
 		btnStartSim.setEnabled(false);
		cbxProjects.setEnabled(false);
	}
    
    /**
     * Picks the first definition matching the selected name; if none matches, mAppDef keeps its
     * previous value before the status is refreshed.
     */
    private void updateSelectedProject() {
    	String projectName = (String)cbxProjects.getSelectedItem();
    	for (AppDefinition appDef : mAppDefs) {
    		if (appDef.getProjectName() == projectName) {
    			mAppDef = appDef;
    			break;
    		}
    	}
    	updateBuildStatus();
    }
    
    /**
     * The built app is a .app folder; its last-modified time is shown in SimpleDateFormat's
     * default pattern for the locale.
     */
    private void updateBuildStatus() {
    	String path = getSimulatorAppPath();
		if (FileUtils.folderExists(path)) {
			btnLaunchApp.setEnabled(true);
			SimpleDateFormat sdf = new SimpleDateFormat();
			File file = new File(path);
	        lblBuiltTime.setText(sdf.format(file.lastModified()));
		} else {
			btnLaunchApp.setEnabled(false);
			lblBuiltTime.setText(getString("Simulator_Not_Built_Yet"));
		}
    }
    
    /**
     * If registering the folder throws, the trace is printed and no worker runs, so the status
     * then changes only when the project selection changes.
     */
    private void initFileWorker() {
		try {
			mFileWorker = new FileWorker(new File(getSimulatorOutputPath()));
	        mFileWorker.execute();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    }

    @Override
    public void dispose() {
    	if (mFileWorker != null) {
    		// cancel(true) interrupts the thread blocked in take, which ends the loop; closing the
    		// watcher releases the directory registration.
    		mFileWorker.cancel(true);
    		try {
    			mFileWorker.watcher.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		mFileWorker = null;
    	}
    	super.dispose();
    }
    
	// Watches the simulator output folder and refreshes the build status on changes
	public class FileWorker extends SwingWorker<Void, PropertyChangeEvent> {

		/**
		 * These hold the kind names that createChangeEvent uses as property names, so a listener
		 * can compare against them.
		 */
		public final String FILE_DELETED = StandardWatchEventKinds.ENTRY_DELETE.name();
		public final String FILE_CREATED = StandardWatchEventKinds.ENTRY_CREATE.name();
		public final String FILE_MODIFIED = StandardWatchEventKinds.ENTRY_MODIFY.name();

	    private final WatchService watcher;
	    private final Path directory;
	    
		/**
		 * Registration covers only entries directly in the output folder, not subfolders such as
		 * the contents of a .app bundle.
		 */
		public FileWorker(File file) throws IOException {
            directory = file.toPath();
            watcher = FileSystems.getDefault().newWatchService();
            directory.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground() throws Exception {

            // take blocks until the folder changes; OVERFLOW events carry no path and are skipped;
            // a failed reset means the key is no longer valid, which ends the worker.
            for (;;) {

                WatchKey key;
                try {
                    key = watcher.take();
                } catch (InterruptedException x) {
                    return null;
                }
 
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();

                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }

                    publish(createChangeEvent((WatchEvent<Path>) event, key));
                }
                if (!key.reset()) {
                    break;
                }
            }

            return null;
		}

		/**
		 * The event context is a name relative to the watched folder, so it is resolved against
		 * directory; the old value is null and the new value is the file.
		 */
		protected PropertyChangeEvent createChangeEvent(WatchEvent<Path> event, WatchKey key) {

            Path name = event.context();
            Path child = directory.resolve(name);

            PropertyChangeEvent e = new PropertyChangeEvent(
            		this, event.kind().name(), null, child.toFile());
            return e;
		}

		@Override
		protected void process(List<PropertyChangeEvent> chunks) {
			super.process(chunks);
			
			updateBuildStatus();
		}
	}


    /**
     * Adding to an empty combo box selects the first item, so the first project stays selected
     * when no name matches mAppDef.
     */
    private void initProjectComboBox() {
		cbxProjects.removeAllItems();
		for (AppDefinition appDef : mAppDefs) {
			String projectName = appDef.getProjectName();
			cbxProjects.addItem(projectName);
			if (projectName == mAppDef.getProjectName()) {
				cbxProjects.setSelectedItem(projectName);
			}
		}
	}

    /**
     * Returns null when no project is selected, which buildApp reports through its blank check.
     */
    private String getAppBundleId() {
        String bundleId = null;
		if (mAppDef != null) {
			bundleId = mAppDef.getIpaBundleId();
		}
        return bundleId;
    }

 	private String getSimulatorOutputPath() {
		return getSettings().getBuildEnv().getSimOutputDir();
    }

    /**
     * For example, a target named MyApp.ipa gives a MyApp.app entry in the simulator output
     * folder; null when no project is selected.
     */
    private String getSimulatorAppPath() {
        String appPath = null;
		if (mAppDef != null) {
			String simAppName = FileUtils.filenameWithoutPathAndExt(mAppDef.getTargetIpaFilename()); 
			appPath = FileUtils.fileSep(getSimulatorOutputPath(), simAppName + ".app");
		}
        return appPath;
    }

    private static String getLocalizedTitle() {
        return StringManager.INSTANCE.getString("Run_Simulator_Title");
    }

    private void startSelectedSimulator() {
    	openSimulator();
    }
    
    /**
     * Checks run in order (bundle id set, Xcode first-launch status 0, simulator for the latest
     * SDK), and the first failure shows a warning and stops before doBuild. The build runs on the
     * calling thread; the status label is refreshed by the file watcher, not here.
     */
    private void buildApp() {
    	String bundleId = getAppBundleId();
    	if (StringUtils.isBlank(bundleId)) {
			JOptionPane.showMessageDialog(this, getString("Message_Simulator_Bundle_Id_Not_Set"), 
	    		   getString("Run_iOS_Simulator"), JOptionPane.WARNING_MESSAGE);
			return;
    	}
		int status = getBuildEnv().getXcodeFirstLaunchStatus();
		if (status != 0) {
			JOptionPane.showMessageDialog(this, getString("Message_Build_Update_Xcode"), 
	    		   getString("Run_iOS_Simulator"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
   		// result.version is put into the message so the user sees which platform version is
   		// missing.
   		BuildEnvironment.CheckVersionResult result = getBuildEnv().hasXcodeSimulatorForLatestSdkVersion();
		if (!result.check) {
			JOptionPane.showMessageDialog(this, StringUtils.format(getString("Message_Build_Update_iOS_Platform"), result.version),
	    		   getString("Run_iOS_Simulator"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		int ret = doBuild(mAppDef);
		if (ret != 0) {
			JOptionPane.showMessageDialog(this, getString("Message_Simulator_Build_Failed"), 
	    		   getString("Run_iOS_Simulator"), JOptionPane.WARNING_MESSAGE);
			return;
		}
    }

	private List<String> executeCmd(String[] cmdArray) {
        List<String> lines = FileUtils.executeCommandToStringList(cmdArray);

        return lines;
    }
	
	private void openSimulator() {
        // Uses the macOS open command to launch the app by name; the lines returned by executeCmd
        // are ignored.
        String[] cmdArray = new String[] {"open", "-a", mSimulatorApp};
        executeCmd(cmdArray);
	}	
    
    private void openSimOutputFolder() {
    	String folder = getSettings().getBuildEnv().getFolder("sim.output");
    	openOutputFolder(folder);
    }

    /**
     * Creates the folder only when a path is given, then opens it only if it exists, so a blank
     * path does nothing.
     */
    private void openOutputFolder(String folder) {
    	if (StringUtils.isNotBlank(folder)) {
    		FileUtils.makeDirectories(folder);
    	}
		if (FileUtils.directoryExists(folder)) {
			FileUtils.viewFolder(folder);
		}
    }
    
}
