/*
 * Shows one chapter's audio as a scrollable waveform, with a toolbar for playback, zoom,
 * noise-reduction previews and a file properties sheet, and a line of timing text when the chapter
 * has a timing file. The constructor builds the layout, then addContentToPanel loads any timings
 * and starts a background load of the audio, whose completion hides the loading overlay and
 * enables the enhance button. Choosing an enhancement runs through selectVersion, then
 * prepareEnhancedPreview (render in the background, cache by key) and switchAudio (replace the
 * panel's audio in the background, restore the previous state on failure). Closing by Escape or by
 * the window frame goes through checkIfChangesToSave, which can write edited timings to disk
 * before shutting down audio and disposing.
 */
package org.renvaren.app.builder.common.reader.audio;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.audio.denoise.NoiseReductionMethod;
import org.renvaren.app.builder.common.audio.enhance.EnhancedAudioPreview;
import org.renvaren.app.builder.common.components.icons.InfoIcon;
import org.renvaren.app.builder.common.components.icons.PauseIcon;
import org.renvaren.app.builder.common.components.icons.PlayIcon;
import org.renvaren.app.builder.common.components.icons.StopIcon;
import org.renvaren.app.builder.common.components.icons.WandStarsIcon;
import org.renvaren.app.builder.common.components.icons.ZoomInIcon;
import org.renvaren.app.builder.common.components.icons.ZoomOutIcon;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.panel.AudioWaveformPanel;
import org.renvaren.app.builder.common.reader.table.AudioTableItem;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;

public class AudioPreviewDialog extends BaseDialog {

	/**
	 * Measure text drawn in white on the white timing panel when no timing text is selected, so
	 * the label keeps one line of height instead of collapsing.
	 */
	private static final String TIMING_TEXT_PLACEHOLDER = "Ag";

	private static final int ICON_DISPLAY_SIZE = 24;

	// Listen-selection indices; values are the noise reduction percentage, with -1 being the original (no processing).
	private static final int LISTEN_ORIGINAL = -1;
	/**
	 * Positions match the enhance menu items: index 0 plays the original, index 1 uses level 0,
	 * and indices 2 to 4 apply 50, 75 and 100. Only levels above 0 enable the method choice.
	 */
	private static final int[] LISTEN_LEVELS = { LISTEN_ORIGINAL, 0, 50, 75, 100 };

	// Bound fields
	private final AudioTableItem mAudioTableItem;
	private final AppLibrary mLibrary;
	private final FontFileManager mFontFileManager;
	private final BookCollection mBookCollection;

	// UI components
	private AudioWaveformPanel mWaveformPanel;
	private JLabel mTimingTextLabel;
	private JPanel mOverlayPanel;
	private JLabel mOverlayLabel;
	private JToolBar mToolbar;
	private JToggleButton mEnhanceButton;
	private JRadioButtonMenuItem[] mEnhanceItems;
	private JCheckBoxMenuItem mCompressItem;
	private JMenuItem mMethodHeader;
	private JRadioButtonMenuItem mRNNoiseMethodItem;
	private JRadioButtonMenuItem mDPDFNetMethodItem;

	// Non-UI member vars
	private int mListenIndex = 0;
	private boolean mListenCompress = false;
	private boolean mListenDPDFNet = false;
	/**
	 * Playback file reported by the waveform panel after the first load. Switching back to the
	 * original reloads this file, and the enhance button stays disabled if it is null.
	 */
	private String mOriginalPlaybackFilename;
	// Enhanced preview wavs keyed by the selection that produced them; rendered lazily and kept for the dialog session.
	private final Map<String, String> mPreviewFilenames = new HashMap<>();

	/**
	 * The fields read by addContentToPanel are assigned before it runs, because it loads timings
	 * and audio from them straight away.
	 */
	public AudioPreviewDialog(Window parentWindow, Settings settings, String title, AudioTableItem audioTableItem,
			AppLibrary library, BookCollection bc) {
		super(parentWindow, title);

		setSettings(settings);
		mAudioTableItem = audioTableItem;
		mLibrary = library;
		mBookCollection = bc;
		mFontFileManager = new FontFileManager(library, getSettings());

		DefaultUnitConverter converter = DefaultUnitConverter.getInstance();
		// Size is given as 500 by 240 dialog units and converted to pixels for this dialog's font.
		int usedWidth = converter.dialogUnitXAsPixel(500, this);
		int usedHeight = converter.dialogUnitYAsPixel(240, this);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(parentWindow);
		setResizable(true);
		// The default close is turned off so that windowClosing can route through
		// checkIfChangesToSave, which keeps the dialog open on Cancel.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		addContentToPanel(mainPanel);

		// Escape takes the same path as closing the window.
		getRootPane().registerKeyboardAction(e -> checkIfChangesToSave(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				checkIfChangesToSave();
			}
		});
	}

	private void addContentToPanel(JPanel panel) {
		mWaveformPanel = new AudioWaveformPanel(getSettings());

		// Toolbar at the top
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		Color line = UIManager.getColor("Separator.foreground");
		Border topLine = BorderFactory.createMatteBorder(1, 0, 0, 0, line);
		Border spacing = BorderFactory.createEmptyBorder(3, 0, 3, 0);
		toolbar.setBorder(BorderFactory.createCompoundBorder(topLine, spacing));
		panel.add(toolbar, BorderLayout.NORTH);

		Color iconTintColor = new Color(0x60, 0x60, 0x60);

		JButton btnPlay = new JButton();
		btnPlay.setIcon(new PlayIcon(ICON_DISPLAY_SIZE, iconTintColor));
		btnPlay.setToolTipText(getString("Audio_Preview_Play_Button_Hint"));
		toolbar.add(btnPlay);
		btnPlay.addActionListener(e -> mWaveformPanel.playOrResume());

		toolbar.addSeparator();

		JButton btnPause = new JButton();
		btnPause.setIcon(new PauseIcon(ICON_DISPLAY_SIZE, iconTintColor));
		btnPause.setToolTipText(getString("Audio_Preview_Pause_Button_Hint"));
		toolbar.add(btnPause);
		btnPause.addActionListener(e -> mWaveformPanel.togglePlayPause());

		toolbar.addSeparator();

		JButton btnStop = new JButton();
		btnStop.setIcon(new StopIcon(ICON_DISPLAY_SIZE, iconTintColor));
		btnStop.setToolTipText(getString("Audio_Preview_Stop_Button_Hint"));
		toolbar.add(btnStop);
		btnStop.addActionListener(e -> mWaveformPanel.stopPlayback());

		toolbar.addSeparator();

		JButton btnZoomIn = new JButton();
		btnZoomIn.setIcon(new ZoomInIcon(ICON_DISPLAY_SIZE, iconTintColor));
		btnZoomIn.setToolTipText(getString("Audio_Preview_Zoom_In_Button_Hint"));
		toolbar.add(btnZoomIn);
		btnZoomIn.addActionListener(e -> mWaveformPanel.zoomIn());

		toolbar.addSeparator();

		JButton btnZoomOut = new JButton();
		btnZoomOut.setIcon(new ZoomOutIcon(ICON_DISPLAY_SIZE, iconTintColor));
		btnZoomOut.setToolTipText(getString("Audio_Preview_Zoom_Out_Button_Hint"));
		toolbar.add(btnZoomOut);
		btnZoomOut.addActionListener(e -> mWaveformPanel.zoomOut());

		toolbar.addSeparator();

		// The toggle shows a small down arrow (scaled to 75 percent of the font size) to the right
		// of the wand icon. It stays disabled until the original audio has loaded and a playback
		// file is known.
		mEnhanceButton = new JToggleButton(String.valueOf('\u25BC'));
		mEnhanceButton.setForeground(iconTintColor);
		Font arrowFont = mEnhanceButton.getFont();
		mEnhanceButton.setFont(arrowFont.deriveFont(arrowFont.getSize2D() * 0.75f));
		mEnhanceButton.setIcon(new WandStarsIcon(ICON_DISPLAY_SIZE, iconTintColor));
		mEnhanceButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		mEnhanceButton.setIconTextGap(2);
		mEnhanceButton.setToolTipText(getString("Audio_Preview_Enhance_Hint"));
		mEnhanceButton.setEnabled(false);
		mEnhanceButton.addActionListener(e -> showEnhanceMenu());
		toolbar.add(mEnhanceButton);

		// Menu items are built once and reused each time the popup opens, so their selections
		// persist between openings.
		buildEnhanceItems();

		toolbar.add(Box.createHorizontalGlue());

		JButton btnProperties = new JButton();
		btnProperties.setIcon(new InfoIcon(ICON_DISPLAY_SIZE, iconTintColor));
		btnProperties.setToolTipText(getString("Audio_Preview_Properties_Button_Hint"));
		toolbar.add(btnProperties);
		btnProperties.addActionListener(e -> showAudioFileProperties());
		mToolbar = toolbar;
		toolbar.setEnabled(false); // Disable toolbar until audio file is loaded

		// Scroll pane for the waveform panel (disable automatic wheel scrolling
		// since we'll implement custom zoom behavior)
		JScrollPane scrollPane = new JScrollPane(mWaveformPanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setWheelScrollingEnabled(false);

		// Set the scroll pane on the waveform panel so it can scroll to playback
		// position
		mWaveformPanel.setScrollPane(scrollPane);

		// Create an overlay panel for loading/progress messages
		mOverlayPanel = new JPanel(new BorderLayout());
		// Alpha 180 leaves the waveform faintly visible behind the white loading or progress
		// message.
		mOverlayPanel.setBackground(new Color(255, 255, 255, 180));
		String loadingMessage = getString("Audio_Preview_Loading_Audio");
		mOverlayLabel = new JLabel(loadingMessage, SwingConstants.CENTER);
		mOverlayLabel.setFont(mOverlayLabel.getFont().deriveFont(Font.PLAIN, 14.0f));
		mOverlayPanel.add(mOverlayLabel, BorderLayout.CENTER);
		mOverlayPanel.setVisible(true);

		// Use JLayeredPane to overlay the panels
		JLayeredPane layeredPane = new JLayeredPane();
		layeredPane.setLayout(new OverlayLayout(layeredPane));
		// Layer 1 sits above DEFAULT_LAYER, and OverlayLayout gives both the same bounds, so the
		// overlay covers the waveform while it is visible.
		layeredPane.add(mOverlayPanel, Integer.valueOf(1));
		layeredPane.add(scrollPane, JLayeredPane.DEFAULT_LAYER);

		panel.add(layeredPane, BorderLayout.CENTER);

		// Add timing text panel at the bottom if we have a timing text filename
		if (hasTimingFilename()) {
			// mTimingTextLabel is created only in this branch; otherwise it stays null, which
			// updateTimingText checks for.
			JPanel timingPanel = buildTimingTextPanel();
			panel.add(timingPanel, BorderLayout.SOUTH);

			// Connect the timing listener to the waveform panel
			mWaveformPanel.setTimingListener(timing -> {
				updateTimingText(timing);
			});

			// Load existing timings into the waveform panel
			loadTimings();
		}

		// Runs last, after every component that its done() callback touches has been created.
		loadAudioFile();
	}

	private void checkIfChangesToSave() {
		// Yes saves and then closes, No closes without saving, and Cancel or dismissing the prompt
		// returns with the dialog still open. With no timing changes it closes without asking.
		if ((mWaveformPanel != null) && mWaveformPanel.isTimingsChanged()) {
			int result = JOptionPane.showConfirmDialog(this, getString("Audio_Preview_Save_Changes"),
					getSettings().getProgramName(), JOptionPane.YES_NO_CANCEL_OPTION);
			switch (result) {
			case JOptionPane.YES_OPTION:
				saveTimingFile();
				break;
			case JOptionPane.CANCEL_OPTION:
			case JOptionPane.CLOSED_OPTION:
				return;
			default:
				break;
			}
			// Audio is shut down before dispose on every closing path.
			shutdownAudio();
			dispose();
		} else {
			shutdownAudio();
			dispose();
		}
	}

	/**
	 * Shutdown the audio playback system
	 */
	private void shutdownAudio() {
		if (mWaveformPanel != null) {
			mWaveformPanel.shutdownAudio();
		}
	}

	/**
	 * Load and display the audio file from the chapter's audio info
	 */
	private void loadAudioFile() {
		String audioFilename = getAudioFilename();
		// If the file does not exist, no worker runs, so the overlay keeps its loading message and
		// the enhance button stays disabled.
		if (FileUtils.fileExists(audioFilename)) {
			// Load audio in background thread to avoid blocking UI
			SwingWorker<Void, Void> loader = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() {
					try {
						// Exceptions from the load are caught and printed here, so done() still
						// runs and resets the cursor, hides the overlay and enables the toolbar.
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						mWaveformPanel.loadAudioFile(audioFilename);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void done() {
					setCursor(Cursor.getDefaultCursor());
					// Hide overlay from the panel
					mOverlayPanel.setVisible(false);
					// Enable toolbar once audio file is loaded
					mToolbar.setEnabled(true);
					// Captured once after the initial load; it is the file that switchAudio is
					// given when the original version is chosen.
					mOriginalPlaybackFilename = mWaveformPanel.getPlaybackFilename();
					mEnhanceButton.setEnabled(mOriginalPlaybackFilename != null);
				}
			};
			loader.execute();
		}
	}

	private void buildEnhanceItems() {
		String[] captions = { getString("Audio_Preview_Enhance_Original"), getString("Audio_Preview_Enhance_Volume"),
				getString("Audio_Preview_Enhance_Light"), getString("Audio_Preview_Enhance_Medium"),
				getString("Audio_Preview_Enhance_Strong") };
		ButtonGroup group = new ButtonGroup();
		mEnhanceItems = new JRadioButtonMenuItem[captions.length];
		for (int i = 0; i < captions.length; i++) {
			int index = i;
			// Item i matches LISTEN_LEVELS[i]. The item at mListenIndex (0 at construction) starts
			// selected, and each item passes its own index to selectVersion.
			mEnhanceItems[i] = new JRadioButtonMenuItem(captions[i], i == mListenIndex);
			mEnhanceItems[i].addActionListener(e -> selectVersion(index));
			group.add(mEnhanceItems[i]);
		}
		mMethodHeader = new JMenuItem(getString("Audio_Preview_Enhance_Method"));
		mMethodHeader.setEnabled(false);
		mRNNoiseMethodItem = new JRadioButtonMenuItem(getString("Enhance_Audio_Noise_Method_RNNoise"), true);
		// Method and compress changes reselect the current index, leaving selectVersion to decide
		// whether the combination differs from what is playing.
		mRNNoiseMethodItem.addActionListener(e -> selectVersion(mListenIndex));
		mDPDFNetMethodItem = new JRadioButtonMenuItem(getString("Enhance_Audio_Noise_Method_DPDFNet"));
		mDPDFNetMethodItem.addActionListener(e -> selectVersion(mListenIndex));
		// On macOS with the amd64 architecture, the DPDFNet choice is hidden and disabled, so only
		// RNNoise can be picked there.
		if (OsUtils.isMac() && (OsUtils.getArchitecture() == OsUtils.Architecture.amd64)) {
			mDPDFNetMethodItem.setEnabled(false);
			mDPDFNetMethodItem.setVisible(false);
		}
		ButtonGroup methodGroup = new ButtonGroup();
		methodGroup.add(mRNNoiseMethodItem);
		methodGroup.add(mDPDFNetMethodItem);
		mCompressItem = new JCheckBoxMenuItem(getString("Normalize_Audio_Compress_Dynamic_Range"));
		mCompressItem.addActionListener(e -> selectVersion(mListenIndex));
		// Applies the enable states for the starting original selection, which leaves compress and
		// both methods disabled.
		showListenSelection(mListenIndex, false, false);
	}

	private void showEnhanceMenu() {
		JPopupMenu menu = new JPopupMenu();
		for (int i = 0; i < mEnhanceItems.length; i++) {
			menu.add(mEnhanceItems[i]);
			// The separator after item 0 divides the original from the enhancement levels.
			if (i == 0) {
				menu.addSeparator();
			}
		}
		menu.addSeparator();
		menu.add(mMethodHeader);
		menu.add(mRNNoiseMethodItem);
		menu.add(mDPDFNetMethodItem);
		menu.addSeparator();
		menu.add(mCompressItem);
		menu.show(mEnhanceButton, 0, mEnhanceButton.getHeight());
		// Clicking a JToggleButton flips its selection, so this resets it to show whether an
		// enhanced version is playing rather than reflecting the click.
		mEnhanceButton.setSelected(mListenIndex != 0); // the toggle state shows whether an enhancement is applied
	}

	private void showListenSelection(int index, boolean compress, boolean dpdfnet) {
		// The button groups allow one selection each, so selecting the index item and the method
		// item clears their siblings. For example, index 1 (level 0) enables compress but disables
		// both methods, while index 0 disables all three and keeps their checked states.
		int level = LISTEN_LEVELS[index];
		mEnhanceItems[index].setSelected(true);
		// While playing the original (no enhancement applied) the level settings are disabled, but keep their
		// selection.
		mCompressItem.setSelected(compress);
		mCompressItem.setEnabled(level != LISTEN_ORIGINAL);
		(dpdfnet ? mDPDFNetMethodItem : mRNNoiseMethodItem).setSelected(true);
		mRNNoiseMethodItem.setEnabled(level > 0);
		mDPDFNetMethodItem.setEnabled(level > 0);
		mEnhanceButton.setSelected(index != 0); // enhancement applied -> toggle shown as selected
	}

	private void selectVersion(int index) {
		// Reads the menu's current compress and method choices, updates the menu, and acts only
		// when the result differs from what is playing. For example, while index 2 plays with
		// RNNoise and no compression, ticking compress makes changed true with key
		// "50-compressed". At index 1, a DPDFNet selection left from before gives usesDPDFNet
		// false and the key "0".
		int level = LISTEN_LEVELS[index];
		boolean isOriginal = (level == LISTEN_ORIGINAL);
		boolean compress = mCompressItem.isSelected();
		boolean dpdfnet = mDPDFNetMethodItem.isSelected();
		boolean usesDPDFNet = dpdfnet && level > 0;
		showListenSelection(index, compress, dpdfnet);
		boolean changed = (index != mListenIndex) || (!isOriginal
				&& ((compress != mListenCompress) || (usesDPDFNet != mListenDPDFNet)));
		if (changed) {
			// The key encodes level, method and compression, so each combination is rendered once
			// per dialog. The original never goes through the cache.
			String key = level + (usesDPDFNet ? "-dpdfnet" : "") + (compress ? "-compressed" : "");
			if (isOriginal) {
				switchAudio(mOriginalPlaybackFilename, index, compress, false);
			} else if (mPreviewFilenames.containsKey(key)) {
				switchAudio(mPreviewFilenames.get(key), index, compress, usesDPDFNet);
			} else {
				prepareEnhancedPreview(level, compress, usesDPDFNet, key, index);
			}
		}
	}

	/**
	 * The overlay and the disabled enhance button block further selections until switchAudio's
	 * done() or the failure branch below clears them.
	 */
	private void prepareEnhancedPreview(int level, boolean compress, boolean dpdfnet, String key, int index) {
		String ffmpeg = getSettings().getBuildEnv().getFfmpegCommandPath("ffmpeg");
		String ffprobe = getSettings().getBuildEnv().getFfmpegCommandPath("ffprobe");
		EnhancedAudioPreview preview = new EnhancedAudioPreview(ffmpeg, ffprobe);
		NoiseReductionMethod method = dpdfnet ? NoiseReductionMethod.DPDFNET : NoiseReductionMethod.RNNOISE;
		mOverlayLabel.setText(
				getString(dpdfnet ? "Audio_Preview_Preparing_Enhanced_DPDFNet" : "Audio_Preview_Preparing_Enhanced"));
		mOverlayPanel.setVisible(true);
		mEnhanceButton.setEnabled(false);
		SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
			@Override
			protected String doInBackground() throws Exception {
				// Clear out any previous session's previews before writing the first ones.
				if (mPreviewFilenames.isEmpty()) {
					EnhancedAudioPreview.cleanPreviewFolder();
				}
				// Renders from the source audio file, not from the version currently playing.
				return preview.render(getAudioFilename(), level, method, compress);
			}

			@Override
			protected void done() {
				try {
					// get() rethrows any render failure into the catch branch. On success, the
					// file is cached under its key before switching.
					String filename = get();
					mPreviewFilenames.put(key, filename);
					switchAudio(filename, index, compress, dpdfnet);
				} catch (Exception e) {
					e.printStackTrace();
					mOverlayPanel.setVisible(false);
					mEnhanceButton.setEnabled(true);
					// At this point the menu shows the attempted choice, so it is reset to the
					// version that is still playing.
					showListenSelection(mListenIndex, mListenCompress, mListenDPDFNet);
					JOptionPane.showMessageDialog(AudioPreviewDialog.this, getString("Audio_Preview_Enhance_Failed"),
							getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
				}
			}
		};
		worker.execute();
	}

	private void switchAudio(String filename, int index, boolean compress, boolean dpdfnet) {
		// The new state is committed before the load, so later comparisons in selectVersion see
		// the target; the prior values are kept so they can be restored.
		int previousIndex = mListenIndex;
		boolean previousCompress = mListenCompress;
		boolean previousDPDFNet = mListenDPDFNet;
		mListenIndex = index;
		mListenCompress = compress;
		mListenDPDFNet = dpdfnet;
		// Disabling the enhance button stops the menu from opening while the panel's audio is
		// being replaced.
		mEnhanceButton.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				mWaveformPanel.replaceAudioFile(filename);
				return null;
			}

			@Override
			protected void done() {
				try {
					get();
				} catch (Exception e) {
					e.printStackTrace();
					// After a failed replace, the state and menu return to the previous version,
					// but a cache entry added by prepareEnhancedPreview is kept.
					mListenIndex = previousIndex;
					mListenCompress = previousCompress;
					mListenDPDFNet = previousDPDFNet;
					showListenSelection(previousIndex, previousCompress, previousDPDFNet);
				}
				// These run on both outcomes. Hiding the overlay also clears the one shown by
				// prepareEnhancedPreview.
				setCursor(Cursor.getDefaultCursor());
				mOverlayPanel.setVisible(false);
				mEnhanceButton.setEnabled(true);
			}
		};
		worker.execute();
	}

	private String getAudioFilename() {
		// Full path built from the item's file info against the library data folder. It is used
		// for loading, for the properties sheet and as the source of every preview render.
		return CommonReaderFileManager.getFullAudioFilename(mAudioTableItem.getFileInfo(), mLibrary.getDataDir());
	}

	private void showAudioFileProperties() {
		String audioFilename = getAudioFilename();
		File file = new File(audioFilename);
		// A missing file gets a message instead of the property sheet.
		if (!file.exists()) {
			JOptionPane.showMessageDialog(this, getString("Audio_File_Not_Found"),
					getString("Audio_File_Properties_Title"), JOptionPane.INFORMATION_MESSAGE);
		} else {
			AudioFilePropertyReader.AudioFileMetadata properties = AudioFilePropertyReader.read(file);
			JPanel panel = buildAudioFilePropertiesPanel(properties);
			showAudioFilePropertiesDialog(panel);
		}
	}

	private void showAudioFilePropertiesDialog(JPanel propertiesPanel) {
		// DOCUMENT_MODAL blocks input to this dialog while the properties are shown.
		JDialog dialog = new JDialog(this, getString("Audio_File_Properties_Title"), JDialog.ModalityType.DOCUMENT_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(buildAudioFilePropertiesButtonPanel(dialog), BorderLayout.SOUTH);
		Dimension screenSize = getGraphicsConfiguration().getBounds().getSize();
		// The sheet may be at most the larger of 200 dialog units and the screen height less 120
		// dialog units. If its preferred height fits, it is added directly; otherwise it is
		// wrapped to scroll vertically.
		int maxPropertiesHeight = Math.max(dialogUnitYToPixels(200), screenSize.height - dialogUnitYToPixels(120));
		int propertiesHeight = propertiesPanel.getPreferredSize().height;
		if (propertiesHeight <= maxPropertiesHeight) {
			contentPanel.add(propertiesPanel, BorderLayout.CENTER);
		} else {
			JScrollPane scrollPane = new JScrollPane(propertiesPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.getVerticalScrollBar().setUnitIncrement(16);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
			// Width is the panel's preferred width plus 10, at least 420 dialog units, and capped
			// at the screen width less 80. For example, a preferred width of 500 with 420 units at
			// 630 pixels on a 1280 screen gives max(510, 630) = 630, under the 1200 cap.
			int width = Math.min(Math.max(propertiesPanel.getPreferredSize().width + 10, dialogUnitXToPixels(420)),
					screenSize.width - 80);
			scrollPane.setPreferredSize(new Dimension(width, maxPropertiesHeight));
			contentPanel.add(scrollPane, BorderLayout.CENTER);
		}
		dialog.setContentPane(contentPanel);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	private JPanel buildAudioFilePropertiesButtonPanel(JDialog dialog) {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 24, 8, 24));
		JButton closeButton = new JButton(getString("Button_Close"));
		closeButton.addActionListener(e -> dialog.dispose());
		buttonPanel.add(closeButton);
		return buttonPanel;
	}

	private JPanel buildAudioFilePropertiesPanel(AudioFilePropertyReader.AudioFileMetadata properties) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(24, 28, 16, 28));
		// row advances by one for each added row. A blank title, artist or album is left out,
		// while the other rows show the unknown caption when empty.
		int row = 0;
		row = addPropertyRow(panel, row, getString("Filename"), properties.filename);
		row = addPropertyRow(panel, row, getString("File_Size"), StringUtils.getFileSizeAsString(properties.sizeBytes));
		row = addPropertyRow(panel, row, getString("Audio_File_Properties_Format"), properties.format);
		row = addPropertyRow(panel, row, getString("Audio_File_Properties_Modified"),
				formatModifiedTime(properties.modifiedTime));
		row = addPropertyRow(panel, row, getString("Audio_File_Properties_Duration"),
				formatDuration(properties.durationMs));
		row = addPropertyRow(panel, row, getString("Audio_File_Properties_Bitrate"), properties.bitrate);
		row = addPropertyRow(panel, row, getString("Audio_File_Properties_Frequency"), properties.frequency);
		row = addPropertyRow(panel, row, getString("Audio_File_Properties_Channels"), properties.channels);
		row = addPropertyRow(panel, row, getString("Audio_File_Properties_Encoding"), properties.encoding);
		row = addPropertyRow(panel, row, getString("Audio_File_Properties_Variable_Bitrate"),
				formatBoolean(properties.variableBitrate));
		if (StringUtils.isNotBlank(properties.title)) {
			row = addPropertyRow(panel, row, getString("Audio_File_Properties_Title_Metadata"), properties.title);
		}
		if (StringUtils.isNotBlank(properties.artist)) {
			row = addPropertyRow(panel, row, getString("Audio_File_Properties_Artist"), properties.artist);
		}
		if (StringUtils.isNotBlank(properties.album)) {
			// The return value of the last possible row is not needed.
			addPropertyRow(panel, row, getString("Audio_File_Properties_Album"), properties.album);
		}
		return panel;
	}

	private int addPropertyRow(JPanel panel, int row, String label, String value) {
		// The label goes in column 0 and the value in column 1, which takes all extra width. The
		// method returns the next free row.
		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.gridx = 0;
		labelConstraints.gridy = row;
		labelConstraints.anchor = GridBagConstraints.NORTHWEST;
		labelConstraints.insets = new Insets(5, 4, 5, 18);
		panel.add(buildPropertyText(label, true), labelConstraints);
		JTextArea valueLabel = buildPropertyText(valueOrUnknown(value), false);
		// 38 columns sets the value's preferred width, so long values such as paths wrap instead
		// of widening the sheet.
		valueLabel.setColumns(38);
		GridBagConstraints valueConstraints = new GridBagConstraints();
		valueConstraints.gridx = 1;
		valueConstraints.gridy = row;
		valueConstraints.weightx = 1.0;
		valueConstraints.fill = GridBagConstraints.HORIZONTAL;
		valueConstraints.anchor = GridBagConstraints.NORTHWEST;
		valueConstraints.insets = new Insets(5, 4, 5, 4);
		panel.add(valueLabel, valueConstraints);
		return row + 1;
	}

	private JTextArea buildPropertyText(String text, boolean bold) {
		// A read-only, transparent, borderless JTextArea is used so that long text wraps at word
		// boundaries while looking like a label.
		JTextArea textArea = new JTextArea(text);
		Font font = UIManager.getFont("Label.font");
		if (bold) {
			font = font.deriveFont(Font.BOLD);
		}
		textArea.setEditable(false);
		textArea.setFocusable(false);
		textArea.setOpaque(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setFont(font);
		textArea.setMargin(new Insets(0, 0, 0, 0));
		textArea.setBorder(BorderFactory.createEmptyBorder());
		// The default cursor replaces the text cursor, so the values behave like labels.
		textArea.setCursor(Cursor.getDefaultCursor());
		return textArea;
	}

	private String formatModifiedTime(long modifiedTime) {
		String result = "";
		if (modifiedTime > 0) {
			result = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(modifiedTime));
		}
		return result;
	}

	private String formatBoolean(Boolean value) {
		String result = "";
		if (value != null) {
			result = value ? getString("Button_Yes") : getString("Button_No");
		}
		return result;
	}

	private String formatDuration(int durationMs) {
		String result = "";
		if (durationMs > 0) {
			// For example, 3725000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds,
			// shown as "1:02:05"; 65000 ms gives "1:05". Milliseconds below a whole second are
			// dropped.
			int totalSeconds = durationMs / 1000;
			int hours = totalSeconds / 3600;
			int minutes = (totalSeconds % 3600) / 60;
			int seconds = totalSeconds % 60;
			if (hours > 0) {
				result = String.format("%d:%02d:%02d", hours, minutes, seconds);
			} else {
				result = String.format("%d:%02d", minutes, seconds);
			}
		}
		return result;
	}

	private String valueOrUnknown(String value) {
		String result = value;
		if (StringUtils.isBlank(result)) {
			result = getString("Audio_File_Properties_Unknown");
		}
		return result;
	}

	/**
	 * Build the timing text panel to display the current timing text
	 */
	private JPanel buildTimingTextPanel() {
		JPanel timingPanel = new JPanel();
		timingPanel.setLayout(new BorderLayout());
		timingPanel.setBackground(Color.white);
		// Starts with the hidden placeholder, so the panel reserves one line of text before any
		// timing is selected.
		mTimingTextLabel = new JLabel(getWrappedLabelText(TIMING_TEXT_PLACEHOLDER, true), SwingConstants.CENTER);
		mTimingTextLabel.setFont(mTimingTextLabel.getFont().deriveFont(Font.PLAIN, 14.0f));
		mTimingTextLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		timingPanel.add(mTimingTextLabel, BorderLayout.CENTER);
		timingPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return timingPanel;
	}

	/**
	 * Update the timing text display based on the selected timing
	 */
	private void updateTimingText(Timing timing) {
		if (mTimingTextLabel != null) {
			boolean hasTimingText = (timing != null) && timing.hasText();
			String text = hasTimingText ? timing.getText() : TIMING_TEXT_PLACEHOLDER;
			// If the current font cannot display the text, a custom font of the same size from the
			// font manager replaces it. That font stays in place for later text, and nothing
			// changes if none is found.
			if (hasTimingText && !FontUtils.canDisplay(mTimingTextLabel.getFont(), text)) {
				Font font = mFontFileManager.getCustomFontForText(text, mTimingTextLabel.getFont().getSize());
				if (font != null) {
					mTimingTextLabel.setFont(font);
				}
			}
			mTimingTextLabel.setText(getWrappedLabelText(text, !hasTimingText));
		}
	}

	private String getWrappedLabelText(String text, boolean isHidden) {
		// Null or blank text becomes the placeholder, so the label never collapses to zero height.
		if ((text == null) || text.isBlank()) {
			text = TIMING_TEXT_PLACEHOLDER;
		}
		String htmlText = escapeHtml(text);
		if (isHidden) {
			// White text on the white panel hides the placeholder while keeping its line height.
			htmlText = "<font color='#FFFFFF'>" + htmlText + "</font>";
		}
		return "<html><div style='text-align:center;padding-top:2px;padding-bottom:2px;'>" + htmlText + "</div></html>";
	}

	private String escapeHtml(String text) {
		// Ampersands are replaced first, so the entities produced by the later replacements are
		// not escaped a second time.
		return text
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;");
	}

	/**
	 * Load existing timings from the timing file and set them on the waveform panel
	 */
	private void loadTimings() {
		// Loads the chapter's timings into its audio info and hands them to the waveform panel,
		// then fills in phrase text on the timings for this book and chapter.
		if (hasTimingFilename()) {
			Book book = mAudioTableItem.getBook();
			Chapter chapter = mAudioTableItem.getChapter();
			BookManager.loadAudioTimingsForChapter(mLibrary, chapter, mAudioTableItem.getAudioInfo());
			mWaveformPanel.setTimings(mAudioTableItem.getAudioInfo().getTimings());

			PhraseListWriter phraseListWriter = new PhraseListWriter(mLibrary, mBookCollection, book, chapter);
			phraseListWriter.addPhraseTextToTimings(book, chapter);
		}
	}

	/**
	 * Save the timing file to disk
	 */
	private void saveTimingFile() {
		// Writes a \id line with the book id, then a \c line with the chapter number, then the
		// timing lines, to the timing path under the library data folder.
		Timings timings = mAudioTableItem.getAudioInfo().getTimings();
		List<String> timingLines = timings.getLinesForTimingFile();
		List<String> lines = new ArrayList<String>();
		lines.add("\\id " + mAudioTableItem.getBook().getBookId());
		lines.add("\\c " + mAudioTableItem.getAudioInfo().getChapterNumber());
		lines.addAll(timingLines);

		String filename = CommonReaderFileManager.getFullTimingFilename(mAudioTableItem.getAudioInfo(), mLibrary.getDataDir());
		FileUtils.writeToFile(lines, filename);
	}

	private boolean hasTimingFilename() {
		// False when the item has no audio info, which leaves out both the timing panel and the
		// timing load.
		return (mAudioTableItem.getAudioInfo() != null) && mAudioTableItem.getAudioInfo().hasTimingFilename();
	}
}
