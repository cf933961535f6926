/*
 * Runs an external command in a background SwingWorker and shows its merged output in a resizable
 * frame, with an optional build mode that adds a progress panel and a collapsible log. The
 * constructors build the whole UI, and the command is stored by setCommand or setScriptCommand.
 * The first setVisible(true) starts execute(), whose worker calls prepareExecution, runs the
 * process and publishes each output line. Its process method filters those lines and appends them
 * to the log on the event thread. When the worker reaches the DONE state, its status is copied
 * into mStatus and updateOnComplete adjusts the buttons and the progress panel; cancel() stops the
 * worker and hides the frame.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentListener;

import org.renvaren.app.builder.common.settings.BuildFilterMessage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringManager;

public class ExecuteCommandDialog extends JFrame {
	
	private final JTextArea txtStatus;
	private final JScrollPane mStatusScrollPane;
	private final JPanel mHeaderPanel;
	private final JPanel mDetailsHeaderPanel;
	private final JPanel mBottomPanel;
	private final JPanel mButtonPanel;
	private final JToggleButton mDetailsButton;
	private JButton mCopyButton;
	private JButton mSuccessActionButton;
	private final Window mParentWindow;
	private final BuildProgressPanel mBuildProgressPanel;
	private JTextField mCommandField;
	private String[] mCommandArgs;
	private File mDir;

	/**
	 * Small triangle of WIDTH by HEIGHT pixels drawn next to the details toggle; it points up when
	 * the log is shown and down when it is hidden.
	 */
	private static class DisclosureIcon implements Icon
	{
		private static final int WIDTH = 9;
		private static final int HEIGHT = 6;
		private final boolean pointsUp;

		DisclosureIcon(boolean pointsUp)
		{
			this.pointsUp = pointsUp;
		}

		@Override
		public void paintIcon(Component component, Graphics graphics, int x, int y)
		{
			// Draws on a copy of the Graphics so the antialiasing hint and colour do not leak to
			// the caller; the copy is released in the finally block.
			Graphics2D graphics2D = (Graphics2D)graphics.create();
			try
			{
				graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// A disabled component uses the look-and-feel disabled label colour, and gray is
				// used if the chosen colour is null.
				Color color = component.isEnabled() ? component.getForeground() : UIManager.getColor("Label.disabledForeground");
				graphics2D.setColor(color != null ? color : Color.GRAY);

				// Example at x=0, y=0: pointing up gives apex (4,0) over base (0,6)-(9,6);
				// pointing down gives apex (4,6) under base (0,0)-(9,0).
				int[] xPoints = new int[] { x, x + (WIDTH / 2), x + WIDTH };
				int[] yPoints = pointsUp ? new int[] { y + HEIGHT, y, y + HEIGHT } : new int[] { y, y + HEIGHT, y };
				graphics2D.fillPolygon(xPoints, yPoints, 3);
			}
			finally
			{
				graphics2D.dispose();
			}
		}

		@Override
		public int getIconWidth()
		{
			return WIDTH;
		}

		@Override
		public int getIconHeight()
		{
			return HEIGHT;
		}
	}

	/**
	 * Public entry point: a build script is assumed, and the command is stored right away, so
	 * execution can start on the first setVisible(true).
	 */
	public ExecuteCommandDialog(Window owner, Settings settings, String title, String[] cmdArgs, File dir)
	{
		this(owner, settings, title);
		setCommand(cmdArgs, dir);
	}

	/**
	 * For subclasses that set the command later, for example through setScriptCommand, before the
	 * dialog is shown.
	 */
	protected ExecuteCommandDialog(Window owner, Settings settings, String title)
	{
		this(owner, settings, title, true);
	}

	/**
	 * With hasBuildScript false, build mode hides the details header and the copy button, and the
	 * command field is never created.
	 */
	protected ExecuteCommandDialog(Window owner, Settings settings, String title, boolean hasBuildScript)
	{
		super(title != null ? title : getString("Execute_Command_Dialog_Title"));
		mHasBuildScript = hasBuildScript;
		mCloseOnSuccess = false;
		mParentWindow = owner;
		// -1 marks a dialog whose command has not run yet; setVisible relies on it to start
		// execution only once.
		mStatus = -1;
		mFilteredMessages = new BuildFilterMessage[0];
		
		setResizable(true);
		// Closing the window goes through cancel(), so a running worker is told to stop instead of
		// the frame just disappearing.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
				@Override
				public void windowClosing(java.awt.event.WindowEvent windowEvent) {
					cancel();
				}
			});

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		this.setContentPane(mainPanel);
		
		mBuildProgressPanel = new BuildProgressPanel(settings.getProgramColor());
		mBuildProgressPanel.setVisible(false);
		mHeaderPanel = new JPanel(new BorderLayout());
		mHeaderPanel.add(mBuildProgressPanel, BorderLayout.CENTER);
		mainPanel.add(mHeaderPanel, BorderLayout.PAGE_START);

		// The command field exists only when there is a build script and the settings contain this
		// key; otherwise mCommandField stays null and setCommand skips updating it.
		if(mHasBuildScript && settings.hasKey("4DEA-73B2-4AF6-BAB5"))
		{
			JPanel topPanel = new JPanel();
			FormLayout layout = new FormLayout("12dlu, 10dlu:grow, 12dlu", "2dlu, pref, 2dlu");
			topPanel.setLayout(layout);
			// At this point the command is not stored yet, so the field starts empty; setCommand
			// fills it in later.
			mCommandField = new JTextField(getCommandDescription(), 0);
			mCommandField.setEditable(false);
			topPanel.add(mCommandField, "2, 2, 1, 1");
			mHeaderPanel.add(topPanel, BorderLayout.PAGE_END);
		}
		DefaultUnitConverter duc = DefaultUnitConverter.getInstance();
		int width = duc.dialogUnitXAsPixel(420, this);
		int height = duc.dialogUnitYAsPixel(240, this) + duc.dialogUnitYAsPixel(50, this);
		this.setSize(width, height);

		this.setLocationRelativeTo(owner);

		mBottomPanel = new JPanel(new BorderLayout());
		mBottomPanel.setBorder(new EmptyBorder(
			duc.dialogUnitYAsPixel(6, this),
			duc.dialogUnitXAsPixel(12, this),
			0,
			duc.dialogUnitXAsPixel(12, this)));
		mainPanel.add(mBottomPanel, BorderLayout.CENTER);

		txtStatus = buildTextArea(null);
		txtStatus.setEditable(false);
		txtStatus.setFont(new java.awt.Font("Monospaced", Font.PLAIN, 12));

		mDetailsButton = new JToggleButton(getString("Build_Dialog_Show_Details"));
		mDetailsButton.setHorizontalTextPosition(SwingConstants.LEFT);
		mDetailsButton.setIconTextGap(8);
		mDetailsButton.addActionListener(e -> setDetailsVisible(mDetailsButton.isSelected()));
		mDetailsHeaderPanel = new JPanel(new BorderLayout());
		mDetailsHeaderPanel.add(mDetailsButton, BorderLayout.LINE_START);
		mDetailsHeaderPanel.setBorder(new EmptyBorder(0, 0, duc.dialogUnitYAsPixel(6, this), 0));
		mDetailsHeaderPanel.setVisible(false);
		mBottomPanel.add(mDetailsHeaderPanel, BorderLayout.PAGE_START);

		mStatusScrollPane = new JScrollPane(txtStatus);
		mBottomPanel.add(mStatusScrollPane, BorderLayout.CENTER);
		
		// Also creates mCopyButton, btnCancel and mSuccessActionButton, so it must run before
		// setSuccessAction, setBuildMode or getCancelButton use them.
		mButtonPanel = buildCancelButtonPanel();
		mainPanel.add(mButtonPanel, BorderLayout.PAGE_END);
	}

	public void closeOnSuccess(boolean yes)
	{
		// Only read in updateOnComplete, where it hides the frame when the status is 0.
		mCloseOnSuccess = yes;
	}

	/**
	 * Depends on the constructor having built the button; the button becomes visible only after a
	 * run with status 0.
	 */
	public void setSuccessAction(String buttonText, Runnable action)
	{
		mSuccessAction = action;
		mSuccessActionButton.setText(buttonText);
	}

	/**
	 * Setting filters also switches to build mode; the worker's process method checks each
	 * published line against these messages.
	 */
	public void filterMessages(final BuildFilterMessage[] messages)
	{
		mFilteredMessages = messages;
		if(!mBuildMode)
			setBuildMode();
	}

	/**
	 * Must run before the first setVisible(true) so that execute() starts the progress panel; the
	 * log is hidden and pack() gives a compact height.
	 */
	protected void setBuildMode()
	{
		mBuildMode = true;
		mBuildProgressPanel.setVisible(true);
		mDetailsHeaderPanel.setVisible(mHasBuildScript);
		if(!mHasBuildScript)
			mCopyButton.setVisible(false);
		getCancelButton().setText(getString("Build_Dialog_Cancel"));
		// The width is saved before pack() because pack() would change it as well; only the packed
		// height is kept.
		final int DIALOG_WIDTH = getWidth();
		mStatusScrollPane.setVisible(false);
		pack();
		setSize(DIALOG_WIDTH, getHeight());
		setDetailsVisible(false);
		setLocationRelativeTo(mParentWindow);
	}

	/**
	 * Shows or hides the log and keeps the toggle's selection, text and icon in step with it. In
	 * build mode it also resizes the window.
	 */
	private void setDetailsVisible(final boolean yes)
	{
		mStatusScrollPane.setVisible(yes);
		mDetailsButton.setSelected(yes);
		mDetailsButton.setText(getString(yes ? "Build_Dialog_Hide_Details" : "Build_Dialog_Show_Details"));
		mDetailsButton.setIcon(new DisclosureIcon(yes));
		if(mBuildMode)
		{
			// Revalidates first so the preferred sizes read below reflect the new visibility.
			getContentPane().revalidate();

			DefaultUnitConverter duc = DefaultUnitConverter.getInstance();
			Insets windowInsets = getInsets();
			Insets bottomInsets = mBottomPanel.getInsets();
			int detailsHeaderHeight = 0;
			if(mDetailsHeaderPanel.isVisible())
			{
				Insets headerInsets = mDetailsHeaderPanel.getInsets();
				detailsHeaderHeight = mDetailsButton.getPreferredSize().height + headerInsets.top + headerInsets.bottom;
			}

			// Collapsed height is header + bottom panel insets + details header + button panel +
			// window insets + 6 dialog units; it also becomes the minimum height, so the window
			// cannot shrink past the controls.
			int preferredHeight = mHeaderPanel.getPreferredSize().height
				+ bottomInsets.top
				+ bottomInsets.bottom
				+ detailsHeaderHeight
				+ mButtonPanel.getPreferredSize().height;
			preferredHeight += windowInsets.top
				+ windowInsets.bottom
				+ duc.dialogUnitYAsPixel(6, this);

			Dimension min = getMinimumSize();
			setMinimumSize(new Dimension(min.width, preferredHeight));

			// When expanded, the window is at least 340 dialog units tall so the log gets room;
			// when collapsed it uses exactly the computed height.
			int height = yes
				? Math.max(duc.dialogUnitYAsPixel(340, this), preferredHeight)
				: preferredHeight;
			setSize(getWidth(), height);
		}
		revalidate();
		repaint();

		// Deferred until after layout so moving the caret to the end scrolls the log to its newest
		// line.
		if(yes)
			SwingUtilities.invokeLater(() -> txtStatus.setCaretPosition(txtStatus.getDocument().getLength()));
	}

	protected JButton getCancelButton()
	{
		return btnCancel;
	}

	// set command to run a script
	protected void setScriptCommand(String sh)
	{
		// Splits the script path into directory and file name, so the script runs from its own
		// directory.
		String dir = FileUtils.filePath(sh);
		sh = FileUtils.filenameWithoutPath(sh);
		setCommand(OsUtils.getCommandArrayForRunScript(sh), new File(dir));
	}

	// override to do additional work before executing command

	protected void prepareExecution() throws Exception
	{
	}

	protected boolean isExecutionCancelled()
	{
		// Checks both the volatile flag set by cancel() and the worker's own cancelled state, so
		// subclass code running in prepareExecution on the worker thread can poll it.
		return mCancellationRequested || (mWorker != null && mWorker.isCancelled());
	}

	protected void prepareForFileWriting(AppPlatform platform, AppBuildType buildType)
	{
		// The shorter overloads pass false for every omitted option.
		prepareForFileWriting(platform, buildType, false, false);
	}

	protected void prepareForFileWriting(AppPlatform platform, AppBuildType buildType, boolean willInstall, boolean willLaunch)
	{
		prepareForFileWriting(platform, buildType, willInstall, willLaunch, false);
	}

	protected void prepareForFileWriting(AppPlatform platform, AppBuildType buildType, boolean willInstall, boolean willLaunch, boolean syncPwaSource)
	{
		mBuildProgressPanel.prepareForFileWriting(platform, buildType, willInstall, willLaunch, syncPwaSource);
	}

	protected void prepareForMultipleBuilds(java.util.List<String> buildLabels)
	{
		mBuildProgressPanel.prepareForMultipleBuilds(buildLabels);
	}

	protected void updateMultipleBuildTarget(final int targetIndex)
	{
		// These progress updates can be called from the worker thread, so each is posted to the
		// event thread.
		SwingUtilities.invokeLater(() -> mBuildProgressPanel.beginFileWritingTarget(targetIndex));
	}

	protected void updateFileWritingProgress(final String statusText, final Integer completionPercent)
	{
		SwingUtilities.invokeLater(() -> mBuildProgressPanel.updateFileWritingProgress(statusText, completionPercent));
	}

	protected void finishFileWriting()
	{
		SwingUtilities.invokeLater(mBuildProgressPanel::finishFileWriting);
	}

	protected void completeAfterPreparation()
	{
		// Makes the worker return 0 right after prepareExecution without launching the command;
		// updateOnComplete then finishes only the file-writing stage of the progress panel.
		mCompleteAfterPreparation = true;
	}

	protected static String getString(String key)
	{
		return StringManager.INSTANCE.getString(key);
	}

	protected JPanel buildCancelButtonPanel()
	{
		JPanel buttonServicePanel = new JPanel(new BorderLayout());
		DefaultUnitConverter duc = DefaultUnitConverter.getInstance();
		buttonServicePanel.setBorder(new EmptyBorder(
			duc.dialogUnitYAsPixel(8, this),
			duc.dialogUnitXAsPixel(12, this),
			duc.dialogUnitYAsPixel(10, this),
			duc.dialogUnitXAsPixel(12, this)));

		mCopyButton = new JButton(getString("Build_Dialog_Copy_Log"));
		mCopyButton.setToolTipText(getString("Button_Copy_Build_Messages_to_Clipboard"));
		mCopyButton.setEnabled(false);
		// Copies the whole log text, and does nothing when it is empty.
		mCopyButton.addActionListener(e -> {
			final String status = txtStatus.getText();
			if(status != null && !status.isEmpty())
			{
				StringSelection selection = new StringSelection(status);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
			}
		});
		buttonServicePanel.add(mCopyButton, BorderLayout.LINE_START);

		// After completion this button is relabelled Close but still calls cancel(); by then
		// mWorker is null, so it only stops the progress panel in build mode and hides the frame.
		btnCancel = new JButton();
		btnCancel.setText(getString("Button_Cancel"));
		btnCancel.addActionListener(e -> cancel());

		mSuccessActionButton = new JButton();
		mSuccessActionButton.setVisible(false);
		mSuccessActionButton.addActionListener(e -> {
			// The action is read before hiding so that hiding the frame does not affect which
			// action runs.
			final Runnable action = mSuccessAction;
			setVisible(false);
			if(action != null)
				action.run();
		});

		JPanel actionsPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
		actionsPanel.add(mSuccessActionButton);
		actionsPanel.add(javax.swing.Box.createHorizontalStrut(duc.dialogUnitXAsPixel(3, this)));
		actionsPanel.add(btnCancel);
		buttonServicePanel.add(actionsPanel, BorderLayout.LINE_END);
		return buttonServicePanel;
	}
	
	protected JTextArea buildTextArea(DocumentListener listener)
	{
		return SwingUtils.buildTextArea(listener);
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		// Starts the command only on the first show: later shows find mStatus already set and do
		// not run it again.
		if(visible && mWorker == null && mStatus == -1)
			execute();
			
		super.setVisible(visible);
	}
	
	public ExecuteCommandWorker getWorker()
	{
		return mWorker;
	}

	private boolean mBuildMode;
	private boolean mCloseOnSuccess;
	private boolean mCompleteAfterPreparation;
	/**
	 * Volatile because cancel() writes it on the event thread while the worker thread reads it.
	 */
	private volatile boolean mCancellationRequested;
	private Runnable mSuccessAction;
	/**
	 * -1 before the run, then the worker's status: 0 on success or early completion, 4 when
	 * cancelled, the process exit code otherwise, or 1 if an exception left the default.
	 */
	private int mStatus;
	private ExecuteCommandWorker mWorker;
	private BuildFilterMessage[] mFilteredMessages;

	/**
	 * Runs on the event thread after DONE. A non-zero status forces the log open; on success it
	 * collapses the log unless the user had opened it.
	 */
	private void updateOnComplete()
	{
		if(mBuildMode)
		{
			if(mStatus == 0 && mCompleteAfterPreparation)
				mBuildProgressPanel.finishFileWritingOnly();
			else
				mBuildProgressPanel.finish(mStatus);
			mSuccessActionButton.setVisible(mStatus == 0 && mSuccessAction != null);
			if(mStatus != 0)
				setDetailsVisible(true);
			else if(!mDetailsButton.isSelected())
				setDetailsVisible(false);
		}

		if(mCloseOnSuccess && mStatus == 0)
			setVisible(false);
		else
			getCancelButton().setText(getString("Button_Close"));
	}
	
	protected void cancel()
	{
		mCancellationRequested = true;
		if(mWorker != null)
			mWorker.cancel(false);
		if(mBuildMode)
			mBuildProgressPanel.stop();
		setVisible(false);
	}

	private void execute()
	{
		if(mBuildMode)
			mBuildProgressPanel.start();
			
		mWorker = new ExecuteCommandWorker();
		// SwingWorker fires these events on the event thread. On DONE, the status is copied before
		// mWorker is cleared, so getWorker returns null after completion.
		mWorker.addPropertyChangeListener(e -> {
			switch(e.getPropertyName())
			{
			case "progress":
				break;
			case "state":
				switch((SwingWorker.StateValue)e.getNewValue())
				{
				case DONE:
					mStatus = mWorker.status;
					mWorker = null;
					updateOnComplete();
					break;
				case STARTED:
				case PENDING:
					break;
				}
				break;
			}
		});
		
		mWorker.execute();
	}
	
	private void setCommand(String[] cmdArgs, File dir)
	{
		mCommandArgs = cmdArgs;
		mDir = dir;

		if(mCommandField != null)
		{
			final String cmd = getCommandDescription();
			// The text update is posted to the event thread.
			SwingUtilities.invokeLater(() -> mCommandField.setText(cmd));
		}
	}

	private String getCommandDescription()
	{
		// Example: directory /tmp/app with arguments sh and build.sh gives "/tmp/app > sh
		// build.sh"; if either the directory or the arguments are null, the result is empty.
		return (mDir != null && mCommandArgs != null)
			? String.format("%s > %s", mDir.getAbsolutePath(), String.join(" ", mCommandArgs))
			: "";
	}

	private boolean mHasBuildScript;
	private JButton btnCancel;

	/**
	 * Background job whose result is the run status; each output line is published as a String.
	 */
	public class ExecuteCommandWorker extends SwingWorker<Integer, String>
	{
		protected Exception error = null;
		/**
		 * Stays 1 when an exception is thrown before any status is assigned.
		 */
		protected Integer status = 1;
		
		@Override
		protected Integer doInBackground()
		{
			try
			{
				prepareExecution();
				// A cancellation during prepareExecution returns 4 without launching the process.
				if(isCancelled())
				{
					status = 4;
					return status;
				}
				else if(mCompleteAfterPreparation)
				{
					status = 0;
					return status;
				}

				// build script command: check for error
				if(mCommandArgs == null || mDir == null)
					throw new IOException(getString("Build_Dialog_Error_No_Script"));

				// execute in background to keep UI responsive
				System.out.format("Executing:Title=\"%s\", Cmd=\"%s\", Dir=%s",
					getTitle(),
					String.join(" ", mCommandArgs),
					mDir.getAbsolutePath());
				ProcessBuilder builder = new ProcessBuilder(mCommandArgs);
				builder.directory(mDir);
				// Standard error is merged into standard output so one reader sees both in the
				// order they were written.
				builder.redirectErrorStream(true);
				Process process = builder.start();
				// the Output reader from the process, 'InputStream' is counter intuitive!

				BufferedReader stdout = new BufferedReader(
					new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));

				// Polls the output: it reads a line when bytes are ready and otherwise sleeps one
				// second. It stops on cancellation, or once the process has exited and the buffer
				// is drained.
				while(!isCancelled() && (process.isAlive() || stdout.ready()))
				{
					if(stdout.ready())
					{
						String line = stdout.readLine();
						System.out.println(line);
						publish(new String[] { line });
					}
					else
					{
						// process is still running, sleep for a bit
						Thread.sleep(1000);
					}
				}

				// On cancellation the status becomes 4 without waiting for the process; otherwise
				// waitFor supplies the exit code.
				status = isCancelled()
					? 4
					: process.waitFor();

				process.getInputStream().close();
				process.getOutputStream().close();
				process.getErrorStream().close();
				// Terminates the process if it is still running, which is the case after a
				// cancellation.
				process.destroy();
			}
			catch(Exception ex)
			{
				error = ex;
				ex.printStackTrace();
				// A cancelled run publishes no error text; status keeps its last value.
				if(!isCancelled())
				{
					String message = ex.getMessage();
					if(message == null || message.isEmpty())
						message = ex.getClass().getSimpleName();

					publish(new String[] { message });
				}
			}
			return status;
		}
		
		@Override
		protected void process(java.util.List<String> lines)
		{
			// A filter match drops that line and the next linesToSkip lines; for example,
			// linesToSkip 2 hides three lines in all. The counter is local, so skipping stops at
			// the end of each batch.
			int skipLines = 0;
			for(String line : lines)
			{
				if(mBuildMode)
					mBuildProgressPanel.acceptLine(line);

				if(skipLines > 0)
				{
					--skipLines;
					continue;
				}

				boolean found = false;
				for(BuildFilterMessage message : mFilteredMessages)
				{
					if(line.contains(message.message))
					{
						found = true;
						skipLines = message.linesToSkip;
						break;
					}
				}

				if(!found)
				{
					// Escape sequences are removed only on Windows; on other systems they are
					// appended as they came.
					if(OsUtils.isWindows())
						line = stripAnsiCodes(line);
					txtStatus.append(line);
					txtStatus.append("\n");
				}
			}
			// The copy button is enabled once the log holds any text.
			mCopyButton.setEnabled(txtStatus.getDocument().getLength() > 0);
		}

		private String stripAnsiCodes(String line)
		{
			if(line == null)
				return null;
			// Removes escape sequences of the form ESC [ digits or semicolons and a final letter,
			// such as ESC[31m or ESC[0;1m.
			return line.replaceAll("\u001B\\[[0-9;]*[A-Za-z]", "");
		}
	}
}
