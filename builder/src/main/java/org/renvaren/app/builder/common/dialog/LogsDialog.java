/*
 * Resizable dialog that shows the builder's error log and output log in two tabs, filled once from
 * the settings' logs when it is built. Its button row copies the visible tab's text to the system
 * clipboard, opens the app data directory through FileUtils.viewFolder, and closes the dialog
 * through cancel when OK is pressed. The dialog is at least 600 by 400 pixels, and larger when its
 * dialog-unit size converts to more.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.AppBuilderLogs;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.utils.StringManager;

public class LogsDialog extends BaseDialog {

	private JTabbedPane mTabs;
	/**
	 * The text areas are kept as fields so the copy button can read the selected tab's text.
	 */
	private JTextArea txtError;
	private JTextArea txtOutput;

	public LogsDialog(Window window, Settings settings, String title) {
		super(window, title);
		setSettings(settings);
		setResizable(true);
		Dimension min = new Dimension(600, 400);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Math.max enforces the pixel minimum; for example, if 290 dialog units come to 350
		// pixels, the height is 400.
		int height = Math.max(min.height, unitConverter.dialogUnitYAsPixel(290, this));
		int width = Math.max(min.width, unitConverter.dialogUnitXAsPixel(390, this));
		setSize(width, height);
		setLocationRelativeTo(window);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel panel = buildLogsPanel();
		mainPanel.add(panel, BorderLayout.CENTER);

		JPanel btnPanel = buildButtonsPanel();
		mainPanel.add(btnPanel, BorderLayout.PAGE_END);
	}

	protected static String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}

	protected JPanel buildLogPanel(JTextArea area, String contents) {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		// With word wrapping, long log lines need only the vertical scroll bar, which is always
		// shown.
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		// The text is set once, so log output written later does not appear until a new dialog is
		// built.
		area.setText(contents);
		JScrollPane scrollPane = new JScrollPane(area);
		// Padding is 1 dialog unit on top and 3 on the other sides, inside a light gray line.
		scrollPane.setBorder(SwingUtils.createLineBorderWithPadding(dialogUnitYToPixels(1), dialogUnitXToPixels(3),
				dialogUnitYToPixels(3), dialogUnitXToPixels(3), Color.LIGHT_GRAY));
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		panel.add(scrollPane, BorderLayout.CENTER);
		return panel;
	}

	protected JPanel buildLogsPanel() {
		AppBuilderLogs logs = getSettings().getLogs();
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(15, 0, 0, 0));

		txtError = new JTextArea();
		// Adding order sets the indexes that copySelectedTabToClipboard relies on: the error tab
		// is 0 and the output tab is 1.
		JPanel errorPanel = buildLogPanel(txtError, logs.getError());
		mTabs.addTab(getString("Logs_Error_Log"), errorPanel);

		txtOutput = new JTextArea();
		JPanel outputPanel = buildLogPanel(txtOutput, logs.getOutput());
		mTabs.addTab(getString("Logs_Output_Log"), outputPanel);

		panel.add(mTabs, BorderLayout.CENTER);

		return panel;
	}

	protected JPanel buildButtonsPanel() {
		JPanel buttonsPanel = new JPanel(new BorderLayout());
		buttonsPanel.setBorder(new EmptyBorder(6, 16, 6, 16));

		// left: copy to clipboard & open folder buttons
		JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 0));

		URL imgResource = getClass().getResource("/res/images/ic_copy_72px.png");
		// If the icon resource is not found, the button is left out entirely.
		if (imgResource != null) {
			ImageIcon copyIcon = new ImageIcon(imgResource);
			Image image = copyIcon.getImage();
			// Scaled to 18 by 18 pixels to fit a small button.
			Image scaledImage = image.getScaledInstance(18, 18, Image.SCALE_SMOOTH);
			ImageIcon scaledIcon = new ImageIcon(scaledImage);
			JButton btnCopy = new JButton(scaledIcon);
			btnCopy.setToolTipText(getString("Button_Copy_to_Clipboard"));
			btnCopy.addActionListener(e -> copySelectedTabToClipboard());
			leftPanel.add(btnCopy);
		}

		// Open folder button
		URL folderResource = getClass().getResource("/res/images/ic_folder_open_72px.png");
		if (folderResource != null) {
			ImageIcon folderIcon = new ImageIcon(folderResource);
			Image image = folderIcon.getImage();
			Image scaledImage = image.getScaledInstance(18, 18, Image.SCALE_SMOOTH);
			ImageIcon scaledIcon = new ImageIcon(scaledImage);
			JButton btnOpenFolder = new JButton(scaledIcon);
			btnOpenFolder.setToolTipText(getString("Button_Open_Logs_Folder"));
			btnOpenFolder.addActionListener(e -> openLogsFolder());
			leftPanel.add(btnOpenFolder);
		}
		buttonsPanel.add(leftPanel, BorderLayout.WEST);

		// center: OK button
		JButton btnOK = new JButton();
		btnOK.setText(getString("Button_OK"));
		// OK has nothing to save, so it closes through the same cancel path.
		btnOK.addActionListener(e -> LogsDialog.this.cancel());
		JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		centerPanel.add(btnOK);
		buttonsPanel.add(centerPanel, BorderLayout.CENTER);

		return buttonsPanel;
	}

	private void copySelectedTabToClipboard() {
		// Determine which tab is selected
		if (mTabs == null) {
			return;
		}

		JTextArea source = null;
		// getSelectedIndex returns -1 when no tab is selected; any index other than 0 or 1 leaves
		// source null, and nothing is copied.
		switch (mTabs.getSelectedIndex()) {
		case 0:
			source = txtError;
			break;
		case 1:
			source = txtOutput;
			break;
		}

		if (source == null) {
			return;
		}

		String text = source.getText();
		// Empty text is skipped, so the clipboard keeps its earlier contents.
		if (text == null || text.isEmpty()) {
			return;
		}

		StringSelection selection = new StringSelection(text);
		// The selection is also passed as its own owner, which the clipboard notifies when other
		// content replaces it.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}

	private void openLogsFolder() {
		// Get the app data directory from settings and open it
		String logsPath = getSettings().getAppDataDir();
		// Nothing happens when no app data directory is set.
		if (logsPath != null && !logsPath.isEmpty()) {
			FileUtils.viewFolder(logsPath);
		}
	}

}
