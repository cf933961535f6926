/*
 * Shows one audio item in a resizable window: toolbar buttons drive playback and zoom on an
 * AudioWaveformPanel inside a scroll pane, while a semi-transparent loading overlay covers the
 * waveform until a SwingWorker finishes loading the audio. When the item's audio info names a
 * timing file, the timings are loaded and handed to the waveform panel, phrase text is attached to
 * them, and a label below shows the text of whichever timing the panel reports through its
 * listener. Escape and the window close box both go through checkIfChangesToSave, which may write
 * the timing file before shutting down audio and disposing the dialog.
 */
package org.renvaren.app.builder.common.reader.dialog;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.BookManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.components.BookCodeComboBox;
import org.renvaren.app.builder.common.reader.panel.AudioWaveformPanel;
import org.renvaren.app.builder.common.reader.table.AudioTableItem;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;

/**
 * The AudioPreviewDialog shows a waveform and various audio controls for playing back an audio file.
 */
public class AudioPreviewDialog extends BaseDialog{

	// assume ideal-for-Latin text; hidden when no text is associated with a timing entry
	private static final String TIMING_TEXT_PLACEHOLDER = "Ag";
	/**
	 * Supplies the file info, book, chapter and audio info used for loading audio, loading timings
	 * and saving the timing file.
	 */
	private final AudioTableItem mAudioTableItem;
	private final AppLibrary mLibrary;
	private final FontFileManager mFontFileManager;
	private BookCodeComboBox cbxBook;
	private final BookCollection mBookCollection;
	private JTextField txtAudioFile;
	private JTextField txtTimingFile;
	private JTextField txtChapter;
	/**
	 * Shared by the toolbar listeners, the background loader, the timing listener and the close
	 * check.
	 */
	private AudioWaveformPanel mWaveformPanel;
	/**
	 * Created only when a timing filename exists; stays null otherwise, which is why
	 * updateTimingText checks it.
	 */
	private JLabel mTimingTextLabel;
	private JPanel mOverlayPanel;
	/**
	 * Kept so the loader's done() callback can re-enable it after the audio has loaded.
	 */
	private JToolBar mToolbar;

/**
 * Constructor for AudioPreviewDialog.
 *
 * @param window  The parent window for the dialog
 * @param settings Application settings instance containing configuration and preferences
 * @param title   The title of the dialog window
 * @param audioTableItem The item containing audio metadata and configurations
 * @param library The AppLibrary instance containing project resources
 * @param bc      The BookCollection instance managing book-related data
 */
	public AudioPreviewDialog(Window window, Settings settings, String title, AudioTableItem audioTableItem,
							  AppLibrary library, BookCollection bc) {
		super(window, title);
		setSettings(settings);
		mAudioTableItem = audioTableItem;
		mLibrary = library;
		mBookCollection = bc;
		mFontFileManager = new FontFileManager(library, getSettings());

		// Sizes the dialog in dialog units (500 by 240), converted to pixels against this dialog,
		// so the size follows the font metrics rather than fixed pixels.
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int usedWidth = unitConverter.dialogUnitXAsPixel(500, this);
		int usedHeight = unitConverter.dialogUnitYAsPixel(240, this);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);
		setResizable(true);
		// The frame's own close is disabled so that closing runs only through the windowClosing
		// listener below, where a Cancel answer can keep the dialog open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		// Settings must already be set, because building the content reads localized strings and
		// settings and also starts the audio load.
		addContentToPanel(mainPanel);

		// Escape takes the same path as the close box, so unsaved timing changes are offered for
		// saving either way.
		getRootPane().registerKeyboardAction(e -> checkIfChangesToSave(),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				checkIfChangesToSave();
			}
		});
	}

	private void addContentToPanel(JPanel panel) {
		mWaveformPanel = new AudioWaveformPanel(getSettings());
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		// set borders above and below
		Color line = UIManager.getColor("Separator.foreground"); // subtle theme-aware line
		Border topLine = BorderFactory.createMatteBorder(1, 0, 0, 0, line);
		Border spacing = BorderFactory.createEmptyBorder(3, 0, 3, 0);
		toolbar.setBorder(BorderFactory.createCompoundBorder(topLine, spacing));
		panel.add(toolbar, BorderLayout.NORTH);
		Color iconTintColor = new Color(0x60, 0x60, 0x60); // dark gray
		JButton btnPlay = new JButton();
		addIconToButton(btnPlay, "ic_play_arrow_black_48px.png", iconTintColor);
		btnPlay.setToolTipText(getString("Audio_Preview_Play_Button_Hint"));
		toolbar.add(btnPlay);
		btnPlay.addActionListener(e -> mWaveformPanel.playOrResume());
		toolbar.addSeparator();
		JButton btnPause = new JButton();
		addIconToButton(btnPause, "ic_pause_black_48px.png", iconTintColor);
		btnPause.setToolTipText(getString("Audio_Preview_Pause_Button_Hint"));
		toolbar.add(btnPause);
		// Pause toggles, so pressing it a second time resumes playback.
		btnPause.addActionListener(e -> mWaveformPanel.togglePlayPause());
		toolbar.addSeparator();
		JButton btnStop = new JButton();
		addIconToButton(btnStop, "ic_stop_black_48px.png", iconTintColor);
		btnStop.setToolTipText(getString("Audio_Preview_Stop_Button_Hint"));
		toolbar.add(btnStop);
		btnStop.addActionListener(e -> mWaveformPanel.stopPlayback());
		toolbar.addSeparator();
		JButton btnZoomIn = new JButton();
		addIconToButton(btnZoomIn, "ic_zoom_in_black_48px.png", iconTintColor);
		btnZoomIn.setToolTipText(getString("Audio_Preview_Zoom_In_Button_Hint"));
		toolbar.add(btnZoomIn);
		btnZoomIn.addActionListener(e -> mWaveformPanel.zoomIn());
		toolbar.addSeparator();
		JButton btnZoomOut = new JButton();
		addIconToButton(btnZoomOut, "ic_zoom_out_black_48px.png", iconTintColor);
		btnZoomOut.setToolTipText(getString("Audio_Preview_Zoom_Out_Button_Hint"));
		toolbar.add(btnZoomOut);
		btnZoomOut.addActionListener(e -> mWaveformPanel.zoomOut());
		toolbar.addSeparator();
		mToolbar = toolbar;
		toolbar.setEnabled(false);  // until the audio is loaded
		JScrollPane scroll = new JScrollPane(mWaveformPanel,
			JScrollPane.VERTICAL_SCROLLBAR_NEVER,
			JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		// disable built-in wheel scrolling
		scroll.setWheelScrollingEnabled(false);
		mWaveformPanel.setScrollPane(scroll);  // give waveform access to the viewport

		mOverlayPanel = new JPanel(new BorderLayout());
		mOverlayPanel.setBackground(new Color(255, 255, 255, 180)); // semi-transparent white
		String loadingMessage = getString("Audio_Preview_Loading_Audio");
		JLabel loadingLabel = new JLabel(loadingMessage, SwingConstants.CENTER);
		loadingLabel.setFont(loadingLabel.getFont().deriveFont(Font.PLAIN, 14f));
		mOverlayPanel.add(loadingLabel, BorderLayout.CENTER);
		mOverlayPanel.setVisible(true); // initially visible while loading audio

		JLayeredPane layeredPane = new JLayeredPane();
		layeredPane.setLayout(new OverlayLayout(layeredPane));
		// Layer 1 sits above DEFAULT_LAYER (0), so the overlay paints over the scroll pane;
		// OverlayLayout gives both children the same area.
		layeredPane.add(mOverlayPanel, Integer.valueOf(1));
		layeredPane.add(scroll, JLayeredPane.DEFAULT_LAYER);
		panel.add(layeredPane, BorderLayout.CENTER);

		// The timing text row and listener exist only for items with a timing filename;
		// loadTimings checks the same condition again.
		if (hasTimingFilename()) {
			JPanel timingPanel = buildTimingTextPanel();
			panel.add(timingPanel, BorderLayout.SOUTH);
			mWaveformPanel.setTimingListener(this::updateTimingText);
			loadTimings();
		}

		// run in background so dialog can be displayed while audio is loading
		loadAudioFile();
	}

	/**
	 * Loads the image from /res/images on the classpath and draws it into a 24 by 24 ARGB image
	 * with bilinear scaling. With SrcAtop, the tint fill only colors pixels that are already
	 * opaque and keeps their alpha, so a black glyph becomes the gray tint while its transparent
	 * background stays transparent. A missing resource or a read error leaves the button without
	 * an icon.
	 */
	private void addIconToButton(JButton button, String imageFilename, Color tintColor) {
		URL imgResource = getClass().getResource("/res/images/" + imageFilename);
		if (imgResource != null) {
			int size = 24;
			try {
				BufferedImage src = ImageIO.read(imgResource);

				BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = scaled.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								   RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								   RenderingHints.VALUE_ANTIALIAS_ON);
				g.drawImage(src, 0, 0, size, size, null);
				g.dispose();

				if (tintColor != null) {
					g = scaled.createGraphics();
					g.setComposite(AlphaComposite.SrcAtop);
					g.setColor(tintColor);
					g.fillRect(0, 0, size, size);
					g.dispose();
				}

				button.setIcon(new ImageIcon(scaled));
			} catch (IOException e) {
				// ignore; the button is left without an icon
			}
		}
	}

	/**
	 * With changed timings, Yes saves and closes, No closes and discards, and Cancel or dismissing
	 * the prompt returns with the dialog still open. Without changes it closes at once.
	 */
	private void checkIfChangesToSave() {
		if (mWaveformPanel != null && mWaveformPanel.isTimingsChanged()) {
			int result = JOptionPane.showConfirmDialog(this,
				getString("Audio_Preview_Save_Changes"),
				getSettings().getProgramName(),
				JOptionPane.YES_NO_CANCEL_OPTION);

			switch (result) {
				case JOptionPane.YES_OPTION:
					saveTimingFile();
					break;
				case JOptionPane.NO_OPTION:
					break;  // Discard changes
				case JOptionPane.CANCEL_OPTION:
				case JOptionPane.CLOSED_OPTION:
					return;  // Abort close/escape and stay open
			}
			// Audio is shut down before dispose so playback does not outlive the window.
			shutdownAudio();
			dispose();
		}
		else {
			// No changes, allow close/escape
			shutdownAudio();
			dispose();
		}
	}

	private void shutdownAudio() {
		if (mWaveformPanel != null) {
			mWaveformPanel.shutdownAudio();
		}
	}

	private void loadAudioFile() {
		// The full path is built from the item's file info and the library data directory. If no
		// file exists there, no worker starts, so the overlay stays up and the toolbar is never
		// re-enabled.
		String audioFilename = CommonReaderFileManager.getFullAudioFilename(mAudioTableItem.getFileInfo(), mLibrary.getDataDir());
		if (FileUtils.fileExists(audioFilename))
		{
			SwingWorker<Void, Void> loader = new SwingWorker<Void, Void>() {
				// Runs off the event thread; any exception is only printed, and done() still runs
				// afterwards, so the overlay is hidden even when loading failed.
				protected Void doInBackground() {
					try {
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						mWaveformPanel.loadAudioFile(audioFilename);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return null;
				}

				protected void done() {
					setCursor(Cursor.getDefaultCursor());
					// hide the overlay waiting panel
					mOverlayPanel.setVisible(false);
					mToolbar.setEnabled(true);
				}
			};
			loader.execute();
		}
	}

	private JPanel buildTimingTextPanel() {
		JPanel timingPanel = new JPanel();
		timingPanel.setLayout(new BorderLayout());
		timingPanel.setBackground(Color.WHITE);
		// Starts with the placeholder rendered in white, so the label keeps the height of one text
		// line while showing nothing visible and the layout does not jump when real text arrives.
		mTimingTextLabel = new JLabel(getWrappedLabelText(TIMING_TEXT_PLACEHOLDER, true), SwingConstants.CENTER);
		mTimingTextLabel.setFont(mTimingTextLabel.getFont().deriveFont(Font.PLAIN, 14f));
		mTimingTextLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		timingPanel.add(mTimingTextLabel, BorderLayout.CENTER);
		timingPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return timingPanel;
	}

	/**
	 * Called through the waveform panel's timing listener with the current timing, or null. A
	 * timing without text shows the hidden placeholder. When the current font cannot display the
	 * text, a custom font of the same size is requested; once set, it stays in use for later
	 * timings, and a null result keeps the current font.
	 */
	private void updateTimingText(Timing timing) {
		if (mTimingTextLabel != null)
		{
			boolean hasTimingText = (timing != null && timing.hasText());
			String text = (hasTimingText) ? timing.getText() : TIMING_TEXT_PLACEHOLDER;

			if (hasTimingText && !FontUtils.canDisplay(mTimingTextLabel.getFont(), text)) {
				Font font = mFontFileManager.getCustomFontForText(text, mTimingTextLabel.getFont().getSize());
				if (font != null) {  // null is okay (fall back to standard font)
					mTimingTextLabel.setFont(font);
				}
			}
			mTimingTextLabel.setText(getWrappedLabelText(text, !hasTimingText));
		}
	}

	/**
	 * Blank or null text falls back to the placeholder before escaping. For example, "a<b" becomes
	 * "a&lt;b" inside a centered div; with isHidden set, it is wrapped in a white font tag as
	 * well.
	 */
	private String getWrappedLabelText(String text, boolean isHidden) {
		if (text == null || text.isBlank()) text = TIMING_TEXT_PLACEHOLDER;
		String htmlText = escapeHtml(text);
		if (isHidden) {
			// make the text white so it is effectively hidden
			htmlText = "<font color='#FFFFFF'>" + htmlText + "</font>";
		}
		return "<html><div style='text-align:center;padding-top:2px;padding-bottom:2px;'>" + htmlText + "</div></html>";
	}

	private String escapeHtml(String text) {
		// Ampersand must be replaced first; otherwise the "&" inside the later "&lt;" and "&gt;"
		// would be escaped a second time.
		return text.replace("&", "&amp;")
			   .replace("<", "&lt;")
			   .replace(">", "&gt;");
	}

	/**
	 * Loads the chapter's timings into the item's audio info first and then gives that Timings
	 * object to the waveform panel. Phrase text for the book and chapter is attached through
	 * PhraseListWriter only after that.
	 */
	private void loadTimings() {
		if (hasTimingFilename()) {
			Book book = mAudioTableItem.getBook();
			Chapter chapter = mAudioTableItem.getChapter();

			// load the timing data
			BookManager.loadAudioTimingsForChapter(mLibrary, chapter, mAudioTableItem.getAudioInfo());
			mWaveformPanel.setTimings(mAudioTableItem.getAudioInfo().getTimings()); // link to UI

			// also add text to timings if text exists
			PhraseListWriter phraseListWriter = new PhraseListWriter(mLibrary, mBookCollection, book, chapter);
			phraseListWriter.addPhraseTextToTimings(book, chapter);
		}
	}

	/**
	 * Writes a header of "\id" with the book id and "\c" with the chapter number (for example "\c
	 * 3"), followed by the timing lines in the order Timings returns them, to the full timing
	 * filename under the library data directory.
	 */
	private void saveTimingFile() {
		Timings timings = mAudioTableItem.getAudioInfo().getTimings();
		List<String> timingLines = timings.getLinesForTimingFile();
		List<String> lines = new ArrayList<>();
		lines.add("\\id " + mAudioTableItem.getBook().getBookId());
		lines.add("\\c " + mAudioTableItem.getAudioInfo().getChapterNumber());
		lines.addAll(timingLines);

		String filename = CommonReaderFileManager.getFullTimingFilename(mAudioTableItem.getAudioInfo(), mLibrary.getDataDir());
		FileUtils.writeToFile(lines, filename);
	}

	/**
	 * True only when audio info is present and names a timing file; this guards both the timing UI
	 * and timing loading.
	 */
	private boolean hasTimingFilename() {
		return mAudioTableItem.getAudioInfo() != null &&
			   mAudioTableItem.getAudioInfo().hasTimingFilename();
	}
}
