package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.renvaren.app.builder.common.android.AndroidDebugBridge;
import org.renvaren.app.builder.common.android.AndroidDevice;
import org.renvaren.app.builder.common.android.LogcatBuffer;
import org.renvaren.app.builder.common.android.LogcatLine;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class LogcatDialog extends BaseDialog
{
	public LogcatDialog(Window parent, Settings settings)
	{
		// No owner is passed, so this modeless window is not tied to the parent; the parent is
		// only used to position it.
		super(null, getString("Logcat_Title"));

		setSettings(settings);
		setModalityType(ModalityType.MODELESS);
		setResizable(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Initialize the utility objects used by this frame.
		String adb = new File(getBuildEnv().getAndroidSdkPlatformToolsDir(),
			OsUtils.getExecutableName("adb")).getAbsolutePath();
		mAdb = new AndroidDebugBridge(adb);
		mLogcatBuffer = new LogcatBuffer(MAXIMUM_LOG_LINES);

		// Initialize the rest of the class fields prior to building the UI.
		mPaused = false;
		mDefaultStyle = null;
		mPackageStyle = null;
		mProcessStyle = null;
		mTimestampStyle = null;
		mDarkTheme = false;
		mMessageStyles = new HashMap<>();
		mPriorityStyles = new HashMap<>();
		mTagStyles = new HashMap<>();
		mPendingLogLines = new ArrayBlockingQueue<>(MAXIMUM_LOG_LINES);
		mProcessNames = new ConcurrentHashMap<>();
		mDetectedApps = new TreeSet<>();
		mDevicesWorker = null;
		mProcessNamesWorker = null;
		mLogcatWorker = null;
		mUpdatingDevices = false;
		mUpdatingApps = false;

		// Initialize the main frame size and location.
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		Dimension prefSize = new Dimension(760, 480);
		int width = Math.max(prefSize.width, unitConverter.dialogUnitXAsPixel(500, this));
		int height = Math.max(prefSize.height, unitConverter.dialogUnitYAsPixel(340, this));
		setSize(width, height);
		setMinimumSize(prefSize);
		setLocationRelativeTo(parent);

		// Build and set the content pane.
		JPanel pnlContent = new JPanel(new BorderLayout());
		setContentPane(pnlContent);

		// Create the device selector and the filter fields.
		cbxDevices = new JComboBox<>();
		// Programmatic changes made while the device list is rebuilt are ignored, so logcat starts
		// once, after the list is complete.
		cbxDevices.addActionListener(e -> {
			if (!mUpdatingDevices)
				startSelectedDevice();
		});

		txtFilter = new JTextField();
		// The timer restarts on each keystroke, so the log is rebuilt once, 150 ms after typing
		// stops.
		mFilterTimer = new Timer(FILTER_DELAY_MILLISECONDS, e -> renderFilteredLog(true));
		mFilterTimer.setRepeats(false);
		txtFilter.getDocument().addDocumentListener((SimpleDocumentListener) e -> mFilterTimer.restart());

		// The first render waits 250 ms, then runs every 50 ms, inserting at most 200 lines each
		// time.
		mRenderTimer = new Timer(LOG_RENDER_INTERVAL_MILLISECONDS, e -> renderPendingLogLines());
		mRenderTimer.setInitialDelay(250);
		mProcessRefreshTimer = new Timer(PROCESS_REFRESH_INTERVAL_MILLISECONDS, e -> refreshProcessNames());
		mAllAppsLabel = getString("Logcat_All_Apps");
		cbxApps = new JComboBox<>();
		cbxApps.addItem(mAllAppsLabel);
		// Ignored while the app list is rebuilt, since removing and re-adding items fires
		// selection events.
		cbxApps.addActionListener(e -> {
			if (!mUpdatingApps)
				renderFilteredLog(true);
		});

		mAllMessagesLabel = getString("Logcat_All_Messages");
		cbxMessageType = new JComboBox<>();
		cbxMessageType.addItem(mAllMessagesLabel);
		cbxMessageType.addItem(getString("Logcat_App_Builder_Messages"));
		cbxMessageType.addActionListener(e -> renderFilteredLog(true));

		// Build the top panel with filter controls.
		JPanel pnlTop = new JPanel(new BorderLayout());
		pnlTop.add(buildControlsPanel(), BorderLayout.PAGE_START);
		pnlTop.add(buildLogButtonsPanel(), BorderLayout.PAGE_END);
		pnlContent.add(pnlTop, BorderLayout.PAGE_START);

		// Build the read-only styled log pane that displays command output.
		txtLogcat = new JTextPane();
		txtLogcat.setEditable(false);
		txtLogcat.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		initLogStyles();
		mLogcatScrollPane = new JScrollPane(txtLogcat);
		mLogcatScrollPane.setBorder(new CompoundBorder(
			new EmptyBorder(0, dialogUnitXToPixels(6), 0, dialogUnitXToPixels(6)),
			SwingUtils.createLineBorderWithPadding(
				dialogUnitYToPixels(4), dialogUnitXToPixels(3),
				dialogUnitYToPixels(1), dialogUnitXToPixels(3), Color.LIGHT_GRAY)));
		mLogcatScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		mLogcatScrollPane.getViewport().setBackground(Color.WHITE);
		pnlContent.add(mLogcatScrollPane, BorderLayout.CENTER);

		// Build the bottom panel with the status text and Close button.
		lblStatus = new JLabel(" ");
		pnlContent.add(buildBottomPanel(), BorderLayout.PAGE_END);

		txtLogcat.addCaretListener(e -> updateCopyButton());
		updateCopyButton();

		refreshDevices();
	}

	/**
	 * Builds the panel containing the info text, device selector and filter controls.
	 */
	private JPanel buildControlsPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new FormLayout(
			"12dlu, pref, 8dlu, 150dlu, 6dlu, pref, 6dlu, pref:grow, 12dlu",       // Columns
			"12dlu, pref, 6dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 4dlu"));           // Rows

		JLabel lblAbout = buildMultiLineLabel(getString("Logcat_Info"));
		panel.add(lblAbout, "2, 2, 7, 1");
		JLabel lblInfo = buildMultiLineLabel(getString("Logcat_Connect_Info"));
		panel.add(lblInfo, "2, 4, 7, 1");

		JLabel lblDevice = buildLabel(getString("Logcat_Device"));
		panel.add(lblDevice, "2, 6, 1, 1");
		panel.add(cbxDevices, "4, 6, 1, 1");

		JButton btnRefresh = new JButton(getString("Logcat_Button_Refresh_Devices"));
		btnRefresh.addActionListener(e -> refreshDevices());
		panel.add(btnRefresh, "6, 6, 1, 1");

		JLabel lblFilter = buildLabel(getString("Logcat_Filter"));
		panel.add(lblFilter, "2, 8, 1, 1");
		panel.add(cbxApps, "4, 8, 1, 1");
		panel.add(cbxMessageType, "6, 8, 1, 1");
		panel.add(txtFilter, "8, 8, 1, 1");
		return panel;
	}

	/**
	 * Builds the panel containing the log actions aligned above the trailing edge
	 * of the log pane.
	 */
	private JPanel buildLogButtonsPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(0, dialogUnitXToPixels(3), dialogUnitYToPixels(2), dialogUnitXToPixels(3)));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING,
			dialogUnitXToPixels(6), 0));
		btnPauseResume = new JButton(getString("Logcat_Button_Pause"));
		btnPauseResume.addActionListener(e -> togglePause());
		buttons.add(btnPauseResume);

		JButton btnClear = new JButton(getString("Button_Clear"));
		btnClear.addActionListener(e -> clearLog());
		buttons.add(btnClear);

		btnCopy = new JButton(getString("Button_Copy_to_Clipboard"));
		btnCopy.addActionListener(e -> copySelectionToClipboard());
		buttons.add(btnCopy);

		panel.add(buttons, BorderLayout.LINE_END);
		return panel;
	}

	/**
	 * Builds the bottom panel containing the status text and Close button.
	 */
	private JPanel buildBottomPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(dialogUnitYToPixels(3), dialogUnitXToPixels(12),
			dialogUnitYToPixels(6), dialogUnitXToPixels(4)));
		panel.add(lblStatus, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING,
			dialogUnitXToPixels(6), 0));
		JButton btnClose = new JButton(getString("Button_Close"));
		btnClose.addActionListener(e -> cancel());
		buttons.add(btnClose);
		panel.add(buttons, BorderLayout.LINE_END);
		return panel;
	}

	/**
	 * Initializes the document styles used to color the different logcat fields.
	 */
	private void initLogStyles()
	{
		Color backgroundColor = Color.WHITE;
		Color defaultColor = Color.BLACK;
		txtLogcat.setBackground(backgroundColor);
		mDarkTheme = false;

		mDefaultStyle = createForegroundStyle(defaultColor);
		// mDarkTheme is set to false just above, so only the light colors are used here.
		mTimestampStyle = createForegroundStyle(mDarkTheme ? new Color(155, 155, 155) : new Color(104, 104, 104));
		mProcessStyle = createForegroundStyle(mDarkTheme ? new Color(184, 184, 184) : new Color(76, 76, 76));
		mPackageStyle = createForegroundStyle(mDarkTheme ? new Color(103, 194, 201) : new Color(42, 112, 118));

		// Use contrasting foreground and background colors for log priorities.
		addPriorityStyle("V", new Color(120, 120, 120), new Color(238, 238, 238), new Color(168, 168, 168), new Color(61, 61, 61));
		addPriorityStyle("D", new Color(47, 111, 181), new Color(222, 236, 250), new Color(111, 168, 220), new Color(36, 67, 98));
		addPriorityStyle("I", new Color(58, 135, 74), new Color(223, 241, 227), new Color(117, 183, 128), new Color(41, 74, 50));
		addPriorityStyle("W", new Color(138, 105, 0), new Color(255, 241, 194), new Color(214, 182, 86), new Color(89, 75, 34));
		addPriorityStyle("E", new Color(189, 44, 34), new Color(253, 228, 230), new Color(247, 100, 111), new Color(90, 38, 43));
		// Fatal and assert priorities reuse the error styles; any other letter falls back to the
		// default style when lines are rendered.
		mPriorityStyles.put("F", mPriorityStyles.get("E"));
		mPriorityStyles.put("A", mPriorityStyles.get("E"));
		mMessageStyles.put("F", mMessageStyles.get("E"));
		mMessageStyles.put("A", mMessageStyles.get("E"));
	}

	/**
	 * Creates a reusable document style containing only a foreground color.
	 */
	private SimpleAttributeSet createForegroundStyle(Color foreground)
	{
		SimpleAttributeSet style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, foreground);
		return style;
	}

	/**
	 * Adds a priority badge style and its highlighted message style.
	 */
	private void addPriorityStyle(String priority, Color lightForeground, Color lightBackground,
		Color darkForeground, Color darkBackground)
	{
		Color foreground = mDarkTheme ? darkForeground : lightForeground;
		Color background = mDarkTheme ? darkBackground : lightBackground;

		SimpleAttributeSet priorityStyle = createForegroundStyle(foreground);
		StyleConstants.setBackground(priorityStyle, background);
		StyleConstants.setBold(priorityStyle, true);
		mPriorityStyles.put(priority, priorityStyle);
		mMessageStyles.put(priority, createForegroundStyle(foreground));
	}

	/**
	 * Gets a stable color for a logcat tag so related lines are easy to follow.
	 */
	private SimpleAttributeSet getTagStyle(String tag)
	{
		return mTagStyles.computeIfAbsent(tag, key -> {
			Color[] colors = mDarkTheme ? new Color[] {
					new Color(199, 130, 224), new Color(86, 198, 210),
					new Color(130, 170, 227), new Color(167, 198, 107),
					new Color(227, 154, 91), new Color(222, 126, 174) } : new Color[] {
							new Color(123, 63, 152), new Color(13, 124, 134),
							new Color(53, 99, 168), new Color(91, 120, 43),
							new Color(161, 85, 21), new Color(162, 60, 112) };
			// floorMod keeps the index in range for negative hash codes; the same tag always gets
			// the same color within this dialog.
			int index = Math.floorMod(key.hashCode(), colors.length);
			return createForegroundStyle(colors[index]);
		});
	}

	/**
	 * Appends styled logcat lines and the newline that belongs to each line.
	 *
	 * @param lines the raw logcat lines to format and append.
	 * @param showPackageName true to include the process' package in each line.
	 */
	private void appendStyledLines(List<String> lines, boolean showPackageName)
	{
		StyledDocument document = txtLogcat.getStyledDocument();
		int baseOffset = document.getLength();
		StringBuilder logText = new StringBuilder();
		List<LogStyleRange> styleRanges = new ArrayList<>();

		for (String rawLine : lines)
			appendStyledLine(logText, styleRanges, rawLine, showPackageName);

		try
		{
			// All lines are inserted in one call, then styled by range, which costs one document
			// event per range instead of one insert per field.
			document.insertString(baseOffset, logText.toString(), mDefaultStyle);
			for (LogStyleRange range : styleRanges)
			{
				// Ranges hold offsets relative to the batch text, so the document length before
				// insertion is added to each one.
				document.setCharacterAttributes(baseOffset + range.mOffset, range.mLength,
					range.mStyle, true);
			}
		}
		catch (BadLocationException e)
		{
			// Unable to insert text in the document.
		}
	}

	/**
	 * Formats one logcat line and appends the resulting text and style ranges.
	 *
	 * @param logText the text buffer receiving the formatted line.
	 * @param styleRanges the style ranges used to color the formatted line.
	 * @param rawLine the raw logcat line.
	 * @param showPackageName true to include the process' package in the line.
	 */
	private void appendStyledLine(StringBuilder logText, List<LogStyleRange> styleRanges,
		String rawLine, boolean showPackageName)
	{
		LogcatLine line = LogcatLine.parse(rawLine);
		if (!line.isParsed())
		{
			// Lines that cannot be parsed are shown exactly as they were read.
			logText.append(line.getRawLine()).append('\n');
			return;
		}

		appendStyledText(logText, styleRanges, line.getTimestamp(), mTimestampStyle);
		logText.append("  ");
		// The tag is padded or cut to exactly 24 characters, and the package name below to 40, so
		// the columns line up in the monospaced font.
		appendStyledText(logText, styleRanges, String.format("%-24.24s", line.getTag()),
			getTagStyle(line.getTag()));
		logText.append(' ');
		if (showPackageName)
		{
			// A process whose package is not yet known shows "?" until the next process-name
			// refresh.
			String packageName = mProcessNames.getOrDefault(line.getProcessId(), "?");
			appendStyledText(logText, styleRanges, String.format("%-40.40s", packageName),
				mPackageStyle);
			logText.append(' ');
		}

		// The spaces around the priority letter are part of the styled range, so its background
		// shows as a badge.
		appendStyledText(logText, styleRanges, " " + line.getPriority() + " ",
			mPriorityStyles.getOrDefault(line.getPriority(), mDefaultStyle));
		logText.append(' ');
		appendStyledText(logText, styleRanges, line.getMessage(),
			mMessageStyles.getOrDefault(line.getPriority(), mDefaultStyle));
		logText.append('\n');
	}

	/**
	 * Adds text to the formatted log and records the style range to apply to it.
	 */
	private void appendStyledText(StringBuilder logText, List<LogStyleRange> styleRanges,
		String text, SimpleAttributeSet style)
	{
		// The range is recorded before appending so its offset is the start of the text it styles.
		styleRanges.add(new LogStyleRange(logText.length(), text.length(), style));
		logText.append(text);
	}

	/**
	 * Starts an ADB device discovery operation on a background thread.
	 */
	private void refreshDevices()
	{
		// Logcat is stopped before discovery so no stream keeps running against a device that may
		// disappear from the list.
		stopLogcat();
		cancelDevicesWorker();
		clearLog();
		setStatus(getString("Logcat_Status_Searching_Devices"));
		cbxDevices.setEnabled(false);

		if (!mAdb.isAvailable())
		{
			setStatus(getString("Logcat_Status_Adb_Not_Found"));
			return;
		}

		AndroidDevice selectedDevice = getSelectedDevice();
		// The current selection's serial is captured now so it can be selected again once the new
		// list arrives.
		String selectedSerial = (selectedDevice != null) ? selectedDevice.getSerial() : "";
		mDevicesWorker = new SwingWorker<List<AndroidDevice>, Void>() {
			@Override
			protected List<AndroidDevice> doInBackground() throws Exception
			{
				return mAdb.getDevices();
			}

			@Override
			protected void done()
			{
				// A worker cancelled by a later refresh may still run done; only the worker still
				// recorded in the field may update the selector.
				if (mDevicesWorker != this)
					return;

				try
				{
					updateDevices(get(), selectedSerial);
				}
				catch (CancellationException e)
				{
					// The worker was cancelled.
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				catch (java.util.concurrent.ExecutionException e)
				{
					Throwable cause = e.getCause();
					// A device-list timeout gets its own message; any other failure shows the
					// cause's message.
					if (cause instanceof AndroidDebugBridge.DeviceListTimeoutException)
						setStatus(getString("Logcat_Status_Devices_Timeout"));
					else
						setErrorStatus(cause);
				}
				finally
				{
					mDevicesWorker = null;
				}
			}
		};
		mDevicesWorker.execute();
	}

	/**
	 * Updates the device selector and starts the selected Android device.
	 */
	private void updateDevices(List<AndroidDevice> devices, String selectedSerial)
	{
		mUpdatingDevices = true;
		cbxDevices.removeAllItems();
		if (devices.isEmpty())
		{
			cbxDevices.addItem(getString("Logcat_No_Devices"));
		}
		else
		{
			AndroidDevice deviceToSelect = null;
			for (AndroidDevice device : devices)
			{
				cbxDevices.addItem(device);
				// A matching serial always wins, even over an earlier connected device; otherwise
				// the first connected device is chosen, and failing that the first in the list.
				if (device.getSerial().equals(selectedSerial) ||
					(deviceToSelect == null && device.isConnected()))
				{
					deviceToSelect = device;
				}
			}
			if (deviceToSelect == null)
				deviceToSelect = devices.get(0);
			cbxDevices.setSelectedItem(deviceToSelect);
		}
		// Disabled when empty so the placeholder text cannot be chosen as a device.
		cbxDevices.setEnabled(!devices.isEmpty());
		mUpdatingDevices = false;

		if (devices.isEmpty())
			setStatus(getString("Logcat_Status_No_Devices"));
		else
			startSelectedDevice();
	}

	/**
	 * Gets the device that is currently selected in the device selector.
	 */
	private AndroidDevice getSelectedDevice()
	{
		Object item = cbxDevices.getSelectedItem();
		// The placeholder string shown when no devices exist yields null here.
		return (item instanceof AndroidDevice) ? (AndroidDevice) item : null;
	}

	/**
	 * Starts logcat for the selected device.
	 */
	private void startSelectedDevice()
	{
		stopLogcat();
		AndroidDevice device = getSelectedDevice();
		if (device == null)
		{
			setStatus(getString("Logcat_Status_No_Devices"));
			return;
		}

		if (!device.isConnected())
		{
			setStatus(StringUtils.format(getString("Logcat_Status_Device_Unavailable"),
				device.getState()));
			return;
		}

		clearLog();
		setStatus(StringUtils.format(getString("Logcat_Status_Connected_To"), device));
		mLogcatWorker = new LogcatWorker(device);
		mRenderTimer.start();
		mLogcatWorker.execute();

		refreshProcessNames();
		mProcessRefreshTimer.start();
	}

	/**
	 * Clears the currently rendered log lines without interrupting logcat.
	 */
	private void clearLog()
	{
		// The timer is stopped while the queue and document are cleared so a render cannot run in
		// between, and it is restarted only while a logcat worker exists.
		mRenderTimer.stop();
		mPendingLogLines.clear();
		mLogcatBuffer.clear();
		txtLogcat.setText("");
		mDetectedApps.clear();
		refreshAppsComboModel();
		// Clearing also resumes a paused view, since nothing is left to keep frozen.
		mPaused = false;
		updatePauseButton();
		if (mLogcatWorker != null)
			mRenderTimer.start();
	}

	/**
	 * Toggles whether incoming log lines are immediately displayed.
	 */
	private void togglePause()
	{
		mPaused = !mPaused;
		if (mPaused)
			mRenderTimer.stop();
		else if (mLogcatWorker != null)
			mRenderTimer.start();
		updatePauseButton();
	}

	/**
	 * Updates the pause/resume button text to match the current operation.
	 */
	private void updatePauseButton()
	{
		btnPauseResume.setText(mPaused ?
			getString("Logcat_Button_Resume") : getString("Logcat_Button_Pause"));
	}

	/**
	 * Starts a background operation to map process IDs to Android packages.
	 */
	private void refreshProcessNames()
	{
		AndroidDevice device = getSelectedDevice();
		// Only one lookup runs at a time; a timer tick while one is still running is skipped
		// rather than queued.
		if (mProcessNamesWorker != null || mLogcatWorker == null || device == null ||
			!device.isConnected())
		{
			return;
		}

		String serial = device.getSerial();
		mProcessNamesWorker = new SwingWorker<Map<String, String>, Void>() {
			@Override
			protected Map<String, String> doInBackground() throws Exception
			{
				return mAdb.getProcessNames(serial);
			}

			@Override
			protected void done()
			{
				// Results from a superseded worker, or for a device no longer selected, are
				// dropped so package names never belong to another device.
				if (mProcessNamesWorker != this)
					return;

				try
				{
					AndroidDevice selectedDevice = getSelectedDevice();
					if (selectedDevice != null && serial.equals(selectedDevice.getSerial()) &&
						mLogcatWorker != null)
					{
						// The whole map is replaced so processes that have exited lose their names
						// instead of keeping stale ones.
						mProcessNames.clear();
						mProcessNames.putAll(get());
					}
				}
				catch (CancellationException e)
				{
					// The worker was cancelled before completion.
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				catch (java.util.concurrent.ExecutionException e)
				{
					// Package names are optional metadata for this viewer.
				}
				finally
				{
					mProcessNamesWorker = null;
				}
			}
		};
		mProcessNamesWorker.execute();
	}

	/**
	 * Renders a bounded batch of pending log lines for the visible document.
	 */
	private void renderPendingLogLines()
	{
		List<String> lines = new ArrayList<>(MAXIMUM_LINES_PER_RENDER);
		while (lines.size() < MAXIMUM_LINES_PER_RENDER)
		{
			String line = mPendingLogLines.poll();
			if (line == null)
				break;
			lines.add(line);
		}

		appendLogLines(lines);
		// The timer stops only once the queue is drained and no worker can add more lines.
		if (mPendingLogLines.isEmpty() && (mLogcatWorker == null || mLogcatWorker.isDone()))
			mRenderTimer.stop();
	}

	/**
	 * Adds log lines to both the displayed document and the full log buffer.
	 */
	private void appendLogLines(List<String> lines)
	{
		// The scroll position is read before inserting text, because the insertion itself moves
		// the bottom of the view.
		boolean autoScroll = isScrolledToBottom();
		String filterText = txtFilter.getText();
		String selectedApp = getSelectedApp();
		boolean appBuilderOnly = isAppBuilderMessagesOnly();
		int displayedLinesRemoved = 0;
		List<String> linesToDisplay = new ArrayList<>();
		for (String line : lines)
		{
			detectApp(line);
			String removedLine = mLogcatBuffer.addLine(line);
			// When the bounded buffer evicts its oldest line, that line is also removed from the
			// display only if it was visible under the current filters, keeping the document
			// aligned with the buffer's tail.
			if (removedLine != null && matchesFilters(removedLine, filterText, selectedApp, appBuilderOnly))
				displayedLinesRemoved++;
			if (matchesFilters(line, filterText, selectedApp, appBuilderOnly))
				linesToDisplay.add(line);
		}

		boolean updatedIncrementally = true;
		// If the document could not be trimmed it has already been rebuilt from the buffer, which
		// includes these new lines, so appending them again would duplicate them.
		if (displayedLinesRemoved > 0)
			updatedIncrementally = removeFirstDisplayedLines(displayedLinesRemoved);
		if (updatedIncrementally && !linesToDisplay.isEmpty())
			appendStyledLines(linesToDisplay, selectedApp == null);

		if (updatedIncrementally && !linesToDisplay.isEmpty() && autoScroll)
			scrollToBottom();
	}

	/**
	 * Updates the Copy to Clipboard button availability.
	 */
	private void updateCopyButton()
	{
		btnCopy.setEnabled(txtLogcat.getSelectionStart() != txtLogcat.getSelectionEnd());
	}

	/**
	 * Copies the selected log-pane text to the system clipboard.
	 */
	private void copySelectionToClipboard()
	{
		String selectedText = txtLogcat.getSelectedText();
		if (selectedText == null || selectedText.isEmpty())
			return;

		StringSelection selection = new StringSelection(selectedText);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}

	/**
	 * Removes the oldest rendered lines from the document.
	 *
	 * @param lineCount the number of leading rendered lines to remove.
	 * @return true when the document was updated incrementally; false when the
	 *         log was rebuilt because the document changed unexpectedly.
	 */
	private boolean removeFirstDisplayedLines(int lineCount)
	{
		Document document = txtLogcat.getDocument();
		Element root = document.getDefaultRootElement();
		// Clamped to the element count so a request larger than the document removes everything it
		// holds instead of failing.
		int removableLines = Math.min(lineCount, root.getElementCount());
		Element lastLineToRemove = (removableLines > 0) ? root.getElement(removableLines - 1) : null;
		if (lastLineToRemove == null || document.getLength() <= 0)
			return true;

		try
		{
			// The last line element's end offset includes the implicit final newline of the
			// document, one past its length, so it is clamped before removing.
			int removeEnd = Math.min(lastLineToRemove.getEndOffset(), document.getLength());
			document.remove(0, removeEnd);
			return true;
		}
		catch (BadLocationException e)
		{
			// Fall back to an exact rebuild if the document changed unexpectedly.
			renderFilteredLog(false);
			return false;
		}
	}

	/**
	 * Rebuilds the rendered log using the current package and text filters.
	 */
	private void renderFilteredLog(boolean scrollToBottom)
	{
		int caretPosition = txtLogcat.getCaretPosition();
		String filterText = txtFilter.getText();
		String selectedApp = getSelectedApp();
		boolean appBuilderOnly = isAppBuilderMessagesOnly();
		boolean showPackageName = (selectedApp == null);
		List<String> filteredLines = new ArrayList<>();
		// An empty filter text returns the whole buffer; the combined filters are applied below.
		for (String line : mLogcatBuffer.getFilteredLines(""))
		{
			if (matchesFilters(line, filterText, selectedApp, appBuilderOnly))
				filteredLines.add(line);
		}
		// Only the newest MAXIMUM_RENDERED_LINES matches are rendered; for example, 12,000 matches
		// in a 20,000 line buffer render lines 7,000 to 11,999.
		if (filteredLines.size() > MAXIMUM_RENDERED_LINES)
		{
			filteredLines = filteredLines.subList(filteredLines.size() - MAXIMUM_RENDERED_LINES,
				filteredLines.size());
		}
		rebuildDocument(filteredLines, showPackageName);
		if (scrollToBottom)
		{
			scrollToBottom();
		}
		else
		{
			// The old caret position may lie past the end of the shorter rebuilt document, so it
			// is clamped to the new length.
			txtLogcat.setCaretPosition(Math.min(caretPosition, txtLogcat.getDocument().getLength()));
		}
	}

	/**
	 * Replaces the visible document with the specified formatted log lines.
	 *
	 * @param lines the raw log lines to render.
	 * @param showPackageName true to include package names for parsed lines.
	 */
	private void rebuildDocument(List<String> lines, boolean showPackageName)
	{
		// Detach the document from the pane while it is rebuilt, then attach it again.
		StyledDocument oldDocument = txtLogcat.getStyledDocument();
		// A blank document is shown while the real one is rebuilt, so the pane does not react to
		// every insert and attribute change.
		txtLogcat.setDocument(new DefaultStyledDocument());
		try
		{
			if (oldDocument.getLength() > 0)
				oldDocument.remove(0, oldDocument.getLength());

			StringBuilder logText = new StringBuilder();
			List<LogStyleRange> styleRanges = new ArrayList<>();
			for (String line : lines)
				appendStyledLine(logText, styleRanges, line, showPackageName);
			oldDocument.insertString(0, logText.toString(), mDefaultStyle);
			for (LogStyleRange range : styleRanges)
			{
				oldDocument.setCharacterAttributes(range.mOffset, range.mLength,
					range.mStyle, true);
			}
		}
		catch (BadLocationException e)
		{
			// Unable to update the document; it is reattached as it is.
		}
		finally
		{
			// The original document is always reattached, even after a failure, so listeners and
			// the caret stay bound to it.
			txtLogcat.setDocument(oldDocument);
		}
	}

	/**
	 * Determines whether the log view is currently following the newest output.
	 */
	private boolean isScrolledToBottom()
	{
		JScrollBar scrollBar = mLogcatScrollPane.getVerticalScrollBar();
		// The 4 pixel tolerance still counts a view a few pixels short of the end as following the
		// newest output.
		return scrollBar.getValue() + scrollBar.getVisibleAmount() >=
			scrollBar.getMaximum() - 4;
	}

	/**
	 * Scrolls the log view to its newest content.
	 */
	private void scrollToBottom()
	{
		// Deferred so the scroll bar maximum has been updated for the newly inserted text before
		// scrolling.
		SwingUtilities.invokeLater(() -> {
			JScrollBar scrollBar = mLogcatScrollPane.getVerticalScrollBar();
			scrollBar.setValue(scrollBar.getMaximum());
		});
	}

	/**
	 * Gets the selected package filter, or null when all applications are shown.
	 */
	private String getSelectedApp()
	{
		Object item = cbxApps.getSelectedItem();
		if (item == null || item.equals(mAllAppsLabel))
			return null;
		return (String) item;
	}

	/**
	 * Determines whether only App Builder messages should be displayed.
	 */
	private boolean isAppBuilderMessagesOnly()
	{
		Object item = cbxMessageType.getSelectedItem();
		return (item != null) && !item.equals(mAllMessagesLabel);
	}

	/**
	 * Records a displayable application package seen in the current log stream.
	 */
	private void detectApp(String message)
	{
		LogcatLine logLine = LogcatLine.parse(message);
		String appName = logLine.isParsed() ?
			mProcessNames.get(logLine.getProcessId()) : null;
		// The selector is rebuilt only when a new package is first added to the set, not for every
		// line.
		if (isDisplayableApp(appName) && mDetectedApps.add(appName))
		{
			refreshAppsComboModel();
		}
	}

	/**
	 * Indicates whether a package name should be included in the application list.
	 */
	private boolean isDisplayableApp(String appName)
	{
		// Names without a dot and system or vendor prefixes are left out of the app list.
		return (appName != null) && appName.contains(".") &&
			!appName.startsWith("android.") && !appName.startsWith("com.google.") &&
			!appName.startsWith("com.android.") && !appName.startsWith("vendor.") &&
			!appName.startsWith("com.motorola.");
	}

	/**
	 * Rebuilds the application selector while preserving a valid selection.
	 */
	private void refreshAppsComboModel()
	{
		mUpdatingApps = true;
		Object selectedApp = cbxApps.getSelectedItem();
		cbxApps.removeAllItems();
		cbxApps.addItem(mAllAppsLabel);
		for (String appName : mDetectedApps)
			cbxApps.addItem(appName);
		// A previously selected app is kept only if it is still among the detected apps; otherwise
		// the view falls back to all apps.
		cbxApps.setSelectedItem((selectedApp != null) && mDetectedApps.contains(selectedApp) ?
			selectedApp : mAllAppsLabel);
		mUpdatingApps = false;
	}

	/**
	 * Evaluates an individual log entry against all active log filters.
	 */
	private boolean matchesFilters(String message, String text, String appName,
		boolean appBuilderOnly)
	{
		LogcatLine logLine = LogcatLine.parse(message);
		String processAppName = logLine.isParsed() ?
			mProcessNames.get(logLine.getProcessId()) : null;
		// Unparsed lines never pass the App Builder only filter, since they have no tag.
		boolean tagMatch = !appBuilderOnly ||
			(logLine.isParsed() && logLine.getTag().startsWith(APP_BUILDER_TAG_PREFIX));
		// The text filter matches either the raw line or the package name of its process, so
		// typing part of a package name shows that app's lines.
		return tagMatch &&
			((appName == null) || appName.equals(processAppName)) &&
			(LogcatBuffer.matches(message, text) ||
				LogcatBuffer.matches(processAppName, text));
	}

	/**
	 * Updates the user-visible status text.
	 */
	private void setStatus(String status)
	{
		// A single space keeps the label's height when there is no status text.
		lblStatus.setText((status == null || status.isEmpty()) ? " " : status);
	}

	/**
	 * Updates the status text with the message from an operation failure.
	 */
	private void setErrorStatus(Throwable ex)
	{
		String message = (ex != null && ex.getMessage() != null) ? ex.getMessage().trim() : "";
		setStatus(StringUtils.format(getString("Logcat_Status_Error"), message));
	}

	/**
	 * Cancels any active background device discovery operation.
	 */
	private void cancelDevicesWorker()
	{
		if (mDevicesWorker != null)
		{
			mDevicesWorker.cancel(true);
			mDevicesWorker = null;
		}
	}

	/**
	 * Cancels any active process-name retrieval operation.
	 */
	private void cancelProcessNamesWorker()
	{
		if (mProcessNamesWorker != null)
		{
			mProcessNamesWorker.cancel(true);
			mProcessNamesWorker = null;
		}
	}

	/**
	 * Stops the active ADB logcat process and clears associated process names.
	 */
	private void stopLogcat()
	{
		mProcessRefreshTimer.stop();
		cancelProcessNamesWorker();
		mProcessNames.clear();
		if (mLogcatWorker != null)
		{
			mLogcatWorker.stopProcess();
			mLogcatWorker = null;
		}
	}

	/**
	 * Closes the modeless dialog.
	 */
	@Override
	protected void cancel()
	{
		dispose();
	}

	/**
	 * Stops background work before releasing the dialog resources.
	 */
	@Override
	public void dispose()
	{
		// Timers are stopped first so no callback runs against workers that are being cancelled.
		mFilterTimer.stop();
		mRenderTimer.stop();
		cancelDevicesWorker();
		stopLogcat();
		super.dispose();
	}

	/**
	 * Style information for a range of characters inserted directly into the
	 * styled document.
	 */
	private static class LogStyleRange
	{
		private final int mOffset;
		private final int mLength;
		private final SimpleAttributeSet mStyle;

		LogStyleRange(int offset, int length, SimpleAttributeSet style)
		{
			mOffset = offset;
			mLength = length;
			mStyle = style;
		}
	}

	/**
	 * Reads continuous logcat output from adb in a background thread.
	 */
	private class LogcatWorker extends SwingWorker<Void, Void>
	{
		private final AndroidDevice mDevice;
		/**
		 * Volatile because stopProcess reads these from the event thread while the worker thread
		 * writes them.
		 */
		private volatile Process mProcess;
		private volatile BufferedReader mReader;
		private IOException mError;
		private int mExitStatus;

		LogcatWorker(AndroidDevice device)
		{
			mDevice = device;
		}

		@Override
		protected Void doInBackground()
		{
			try
			{
				mProcess = mAdb.startLogcat(mDevice.getSerial());
				mReader = new BufferedReader(new InputStreamReader(
					mProcess.getInputStream(), StandardCharsets.UTF_8));

				String line;
				while (!isCancelled() && (line = mReader.readLine()) != null)
				{
					if (isCancelled())
					{
						break;
					}
					// A worker replaced by stopLogcat or a new device selection stops reading at
					// its next line, so lines from an old device never reach the shared queue.
					if (mLogcatWorker != this)
					{
						break;
					}

					// The queue is bounded to the buffer size; when the UI falls behind, the
					// oldest pending line is dropped so the reader thread never blocks and the
					// newest output is kept.
					while (!mPendingLogLines.offer(line))
						mPendingLogLines.poll();
				}

				// waitFor is skipped after cancellation because stopProcess already destroys the
				// process and its exit status is not reported.
				if (!isCancelled())
				{
					mExitStatus = mProcess.waitFor();
				}
			}
			catch (IOException e)
			{
				// An IOException after cancellation is the expected result of destroying the
				// process and is not shown as an error.
				if (!isCancelled())
				{
					mError = e;
				}
			}
			catch (InterruptedException e)
			{
				if (!isCancelled())
				{
					Thread.currentThread().interrupt();
					mError = new IOException(e.getMessage(), e);
				}
			}
			finally
			{
				destroyProcess();
			}
			return null;
		}

		@Override
		protected void done()
		{
			// Only the current worker may report status or clear the field; a stopped worker
			// finishing late must not overwrite the state of its replacement.
			if (mLogcatWorker != this)
				return;

			if (mError != null)
				setErrorStatus(mError);
			else if (mExitStatus != 0)
				setStatus(StringUtils.format(getString("Logcat_Status_Adb_Exited"), mExitStatus));
			else if (!isCancelled())
				setStatus(getString("Logcat_Status_Stopped"));
			mLogcatWorker = null;
		}

		void stopProcess()
		{
			// Cancelling alone does not unblock readLine, so the process is also destroyed;
			// closing its output ends the read loop with null or an IOException.
			cancel(true);
			Process process = mProcess;
			if (process != null)
			{
				process.destroy();
				if (process.isAlive())
					process.destroyForcibly();
				mProcess = null;
			}
		}

		private void destroyProcess()
		{
			Process process = mProcess;
			if (process != null)
			{
				process.destroy();
				if (process.isAlive())
					process.destroyForcibly();
				mProcess = null;
			}

			BufferedReader reader = mReader;
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
				}
				mReader = null;
			}
		}
	}

	/** Maximum number of aggregated lines retained for filtering. */
	private static final int MAXIMUM_LOG_LINES = 20_000;

	/** Maximum number of most recent aggregated lines rendered to the view. */
	private static final int MAXIMUM_RENDERED_LINES = 5_000;

	/** Delay before rebuilding the rendered log after the filter changes. */
	private static final int FILTER_DELAY_MILLISECONDS = 150;

	/** Interval between batch renders of incoming log lines. */
	private static final int LOG_RENDER_INTERVAL_MILLISECONDS = 50;

	/** Maximum number of incoming log lines inserted during a single render. */
	private static final int MAXIMUM_LINES_PER_RENDER = 200;

	/** Interval between refreshes of the process package names. */
	private static final int PROCESS_REFRESH_INTERVAL_MILLISECONDS = 5_000;

	private static final boolean SHOW_PROCESS_ID = false;

	/** Tag prefix used by messages emitted by App Builder. */
	private static final String APP_BUILDER_TAG_PREFIX = "AB-";
	private final AndroidDebugBridge mAdb;
	private final LogcatBuffer mLogcatBuffer;
	private final JComboBox<Object> cbxDevices;
	private final JTextField txtFilter;
	private final JComboBox<String> cbxApps;
	private final JComboBox<String> cbxMessageType;
	private final JTextPane txtLogcat;
	private final JScrollPane mLogcatScrollPane;
	private final JLabel lblStatus;
	private final Timer mFilterTimer;
	private final Timer mRenderTimer;
	private final Timer mProcessRefreshTimer;
	private final BlockingQueue<String> mPendingLogLines;
	private final Map<String, String> mProcessNames;
	private final Set<String> mDetectedApps;
	private final Map<String, SimpleAttributeSet> mMessageStyles;
	private final Map<String, SimpleAttributeSet> mPriorityStyles;
	private final Map<String, SimpleAttributeSet> mTagStyles;
	private final String mAllAppsLabel;
	private final String mAllMessagesLabel;
	private JButton btnCopy;
	private JButton btnPauseResume;
	private boolean mPaused;
	private SimpleAttributeSet mDefaultStyle;
	private SimpleAttributeSet mPackageStyle;
	private SimpleAttributeSet mProcessStyle;
	private SimpleAttributeSet mTimestampStyle;
	private boolean mDarkTheme;
	private SwingWorker<List<AndroidDevice>, Void> mDevicesWorker;
	private SwingWorker<Map<String, String>, Void> mProcessNamesWorker;
	private LogcatWorker mLogcatWorker;
	private boolean mUpdatingDevices;
	private boolean mUpdatingApps;
}
