/*
 * Shows a resizable dialog that previews one chapter's audio as a scrollable waveform with play,
 * pause, stop and zoom buttons. When the item has a timing file, a line under the waveform shows
 * the text of the current timing. Construction builds the UI, loads timings synchronously and then
 * starts loading the audio on a SwingWorker, with a translucent loading overlay kept on top until
 * the worker's done() runs. Escape and closing the window both go through checkIfChangesToSave,
 * which can write a timing file before stopping audio and disposing the dialog.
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
import java.awt.image.BufferedImage;
import java.io.IOException;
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

public class AudioPreviewDialog extends BaseDialog {

	/**
	 * Source of the audio info, book and chapter used for loading audio, loading timings and
	 * saving the timing file.
	 */
	private final AudioTableItem mAudioTableItem;
	private final AppLibrary mLibrary;
	private final FontFileManager mFontFileManager;
	private BookCodeComboBox cbxBook;
	private final BookCollection mBookCollection;
	private JTextField txtAudioFile;
	private JTextField txtTimingFile;
	private JTextField txtChapter;
	private AudioWaveformPanel mWaveformPanel;
	/**
	 * Stays null unless the item has a timing filename, which is why updateTimingText checks it.
	 */
	private JLabel mTimingTextLabel;
	private JPanel mOverlayPanel;
	private JToolBar mToolbar;

	public AudioPreviewDialog(Window window, Settings settings, String title, AudioTableItem item,
			AppLibrary library, BookCollection bc) {
		super(window, title);
		setSettings(settings);
		mAudioTableItem = item;
		mLibrary = library;
		mBookCollection = bc;
		mFontFileManager = new FontFileManager(library, getSettings());

		// Get converter instance
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Dialog units are converted to pixels for this component, so the starting size follows
		// the dialog's font rather than fixed pixels.
		int usedWidth = unitConverter.dialogUnitXAsPixel(500, this);
		int usedHeight = unitConverter.dialogUnitYAsPixel(240, this);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);
		setResizable(true);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		addContentToPanel(mainPanel);

		// Escape goes through the same save check as the window close button, so unsaved timing
		// edits are offered for saving either way.
		getRootPane().registerKeyboardAction(e -> checkIfChangesToSave(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				checkIfChangesToSave();
			}
		});
	}

	private void addContentToPanel(JPanel panel) {
		// Create waveform panel
		mWaveformPanel = new AudioWaveformPanel(getSettings());

		// Create toolbar with buttons
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		Color line = UIManager.getColor("Separator.foreground");
		Border topLine = BorderFactory.createMatteBorder(1, 0, 0, 0, line);
		Border spacing = BorderFactory.createEmptyBorder(3, 0, 3, 0);
		toolbar.setBorder(BorderFactory.createCompoundBorder(topLine, spacing));
		panel.add(toolbar, BorderLayout.NORTH);

		// Dark gray color for icons (RGB: 96, 96, 96)
		Color iconTintColor = new Color(96, 96, 96);

		// Play button
		JButton btnPlay = new JButton();
		addIconToButton(btnPlay, "ic_play_arrow_black_48px.png", iconTintColor);
		btnPlay.setToolTipText(getString("Audio_Preview_Play_Button_Hint"));
		toolbar.add(btnPlay);
		btnPlay.addActionListener(e -> {
			mWaveformPanel.playOrResume();
		});

		toolbar.addSeparator();

		// Pause button
		JButton btnPause = new JButton();
		addIconToButton(btnPause, "ic_pause_black_48px.png", iconTintColor);
		btnPause.setToolTipText(getString("Audio_Preview_Pause_Button_Hint"));
		toolbar.add(btnPause);
		btnPause.addActionListener(e -> {
			mWaveformPanel.togglePlayPause();
		});

		toolbar.addSeparator();

		// Stop button
		JButton btnStop = new JButton();
		addIconToButton(btnStop, "ic_stop_black_48px.png", iconTintColor);
		btnStop.setToolTipText(getString("Audio_Preview_Stop_Button_Hint"));
		toolbar.add(btnStop);
		btnStop.addActionListener(e -> {
			mWaveformPanel.stopPlayback();
		});

		toolbar.addSeparator();

		// Zoom in button
		JButton btnZoomIn = new JButton();
		addIconToButton(btnZoomIn, "ic_zoom_in_black_48px.png", iconTintColor);
		btnZoomIn.setToolTipText(getString("Audio_Preview_Zoom_In_Button_Hint"));
		toolbar.add(btnZoomIn);
		btnZoomIn.addActionListener(e -> {
			mWaveformPanel.zoomIn();
		});

		toolbar.addSeparator();

		// Zoom out button
		JButton btnZoomOut = new JButton();
		addIconToButton(btnZoomOut, "ic_zoom_out_black_48px.png", iconTintColor);
		btnZoomOut.setToolTipText(getString("Audio_Preview_Zoom_Out_Button_Hint"));
		toolbar.add(btnZoomOut);
		btnZoomOut.addActionListener(e -> {
			mWaveformPanel.zoomOut();
		});

		toolbar.addSeparator();

		// Kept in a field so the loader's done() can enable it once the audio has loaded.
		mToolbar = toolbar;
		toolbar.setEnabled(false);

		// Add scrollable waveform
		JScrollPane scroll = new JScrollPane(mWaveformPanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scroll.setWheelScrollingEnabled(false);
		// The waveform panel is given its own scroll pane, which has horizontal scrolling only.
		mWaveformPanel.setScrollPane(scroll);

		mOverlayPanel = new JPanel(new BorderLayout());
		// An alpha of 180 out of 255 leaves the waveform faintly visible behind the loading
		// message.
		mOverlayPanel.setBackground(new Color(255, 255, 255, 180));
		String loadingMessage = getString("Audio_Preview_Loading_Audio");
		JLabel loadingLabel = new JLabel(loadingMessage, SwingConstants.CENTER);
		loadingLabel.setFont(loadingLabel.getFont().deriveFont(Font.PLAIN, 14f));
		mOverlayPanel.add(loadingLabel, BorderLayout.CENTER);
		mOverlayPanel.setVisible(true);

		// Create layered pane to handle overlay
		JLayeredPane layeredPane = new JLayeredPane();
		// OverlayLayout stacks both children over the same area, and layer 1 is drawn above layer
		// 0, so the overlay covers the waveform until it is hidden.
		layeredPane.setLayout(new OverlayLayout(layeredPane));
		layeredPane.add(mOverlayPanel, Integer.valueOf(1));
		layeredPane.add(scroll, Integer.valueOf(0));
		panel.add(layeredPane, BorderLayout.CENTER);

		// The timing text panel and listener are added only when a timing file exists. The timings
		// are set on the waveform panel before the audio starts loading.
		if (mAudioTableItem.getAudioInfo().hasTimingFilename()) {
			JPanel timingPanel = buildTimingTextPanel();
			panel.add(timingPanel, BorderLayout.SOUTH);
			mWaveformPanel.setTimingListener(this::updateTimingText);
			loadTimings();
		}

		// Load audio file
		loadAudioFile();
	}

	/**
	 * Loads the image from /res/images on the classpath and scales it to 24 by 24 pixels whatever
	 * its source size. With a tint, SrcAtop paints the tint colour only where the scaled image
	 * already has alpha, so the icon takes the tint colour and its transparent background stays
	 * transparent. A missing resource or read error leaves the button without an icon.
	 */
	private void addIconToButton(JButton button, String imageFilename, Color tint) {
		java.net.URL imgResource = this.getClass().getResource("/res/images/" + imageFilename);
		if (imgResource != null) {
			int size = 24; // Target icon size
			try {
				BufferedImage src = ImageIO.read(imgResource);
				BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = scaled.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.drawImage(src, 0, 0, size, size, null);
				g.dispose();

				if (tint != null) {
					// Apply color tint using SrcAtop so only alpha region is filled
					g = scaled.createGraphics();
					g.setComposite(AlphaComposite.SrcAtop);
					g.setColor(tint);
					g.fillRect(0, 0, size, size);
					g.dispose();
				}

				button.setIcon(new ImageIcon(scaled));
			} catch (IOException e) {
				// Ignore icon if it cannot be loaded
			}
		}
	}

	/**
	 * Yes saves and then closes, No closes without saving, and Cancel or dismissing the prompt
	 * returns with the dialog open and audio still running. With no timing changes, the dialog
	 * closes at once without asking.
	 */
	private void checkIfChangesToSave() {
		if (mWaveformPanel != null && mWaveformPanel.isTimingsChanged()) {
			int result = JOptionPane.showConfirmDialog(null, getString("Audio_Preview_Save_Changes"),
					getSettings().getProgramName(), JOptionPane.YES_NO_CANCEL_OPTION);
			switch (result) {
			case JOptionPane.YES_OPTION:
				saveTimingFile();
				break;
			// Cancel or closing the prompt returns without shutting down audio or disposing,
			// keeping the dialog open.
			case JOptionPane.CANCEL_OPTION:
			case JOptionPane.CLOSED_OPTION:
				return; // Don't exit
			default:
				break;
			}
			// "No" and YES option do this part...
			shutdownAudio();
			this.dispose();
		}
		else {
			shutdownAudio();
			this.dispose();
		}
	}

	private void shutdownAudio() {
		if (mWaveformPanel != null) {
			mWaveformPanel.shutdownAudio();
		}
	}

	/**
	 * When the audio file does not exist no worker is started, so done() never runs and the
	 * loading overlay stays visible.
	 */
	private void loadAudioFile() {
		String audioFilename = CommonReaderFileManager
				.getFullAudioFilename(mAudioTableItem.getAudioInfo().getAudioFile().getFilename(), mLibrary.getDataDir());
		if (FileUtils.fileExists(audioFilename)) {
			// Use SwingWorker to load audio in background
			SwingWorker<Void, Void> loader = new SwingWorker<>() {
				@Override
				protected Void doInBackground() {
					// An exception while loading is printed and swallowed, so done() still runs
					// and hides the overlay even when loading failed.
					try {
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
					// Remove the loading overlay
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
		// A non-breaking space gives the label one line of height before the first timing arrives.
		mTimingTextLabel = new JLabel("<html>&nbsp;</html>", SwingConstants.CENTER);
		mTimingTextLabel.setFont(mTimingTextLabel.getFont().deriveFont(Font.PLAIN, 14f));
		mTimingTextLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		timingPanel.add(mTimingTextLabel, BorderLayout.CENTER);
		timingPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return timingPanel;
	}

	/**
	 * A null timing, or one without text, shows a single space. When the current font cannot
	 * display the text, a custom font of the same size is looked up; if none is found, the old
	 * font stays. A font that is swapped in stays in place for later timings.
	 */
	private void updateTimingText(Timing timing) {
		if (mTimingTextLabel != null) {
			String text = (timing != null && timing.hasText()) ? timing.getText() : " ";
			if (!FontUtils.canDisplay(mTimingTextLabel.getFont(), text)) {
				Font font = mFontFileManager.getCustomFontForText(text, mTimingTextLabel.getFont().getSize());
				if (font != null) {
					mTimingTextLabel.setFont(font);
				}
			}
			mTimingTextLabel.setText(getWrappedLabelText(text));
		}
	}

	private String getWrappedLabelText(String text) {
		// Blank text is returned as a plain space rather than HTML. Other text is wrapped in a
		// centred HTML div, which lets the label wrap long lines.
		if (text == null || text.isBlank()) {
			return " ";
		}
		return "<html><div style='text-align:center;padding-bottom:2px;'>" + escapeHtml(text) + "</div></html>";
	}

	/**
	 * For example, "a<b & c" becomes "a&lt;b &amp; c", so text containing angle brackets is shown
	 * literally instead of being read as markup.
	 */
	private String escapeHtml(String text) {
		// & is replaced first so the & in the later &lt; and &gt; is not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * BookManager loads the chapter's timings into the audio info, and those timings are handed to
	 * the waveform panel. PhraseListWriter then adds the phrase text for the book and chapter to
	 * the timings, and the timing text label shows that text through getText.
	 */
	private void loadTimings() {
		if (mAudioTableItem.getAudioInfo().hasTimingFilename()) {
			Book book = mAudioTableItem.getBook();
			Chapter chapter = mAudioTableItem.getChapter();
			BookManager.loadAudioTimingsForChapter(mLibrary, chapter, mAudioTableItem.getAudioInfo());
			mWaveformPanel.setTimings(mAudioTableItem.getAudioInfo().getTimings());

			PhraseListWriter phraseListWriter = new PhraseListWriter(mLibrary, mBookCollection, book, chapter);
			phraseListWriter.addPhraseTextToTimings(book, chapter);
		}
	}

	/**
	 * Writes an \id line and a \c line, followed by the timings' own lines. For book GEN, chapter
	 * 3, the file starts with "\id GEN" and then "\c 3". The path comes from the audio info and
	 * the library data directory.
	 */
	private void saveTimingFile() {
		Timings timings = mAudioTableItem.getAudioInfo().getTimings();
		List<String> timingLines = timings.getLinesForTimingFile();

		List<String> lines = new ArrayList<String>();
		lines.add("\\id " + mAudioTableItem.getBook().getBookId());
		lines.add("\\c " + mAudioTableItem.getAudioInfo().getChapterNumber());
		lines.addAll(timingLines);

		String filename = CommonReaderFileManager.getFullTimingFilename(mAudioTableItem.getAudioInfo(),
				mLibrary.getDataDir());
		FileUtils.writeToFile(lines, filename);
	}
}
