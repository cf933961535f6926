/*
 * Shows one row per non-audio writing system of a lexicon, each with a label, a font combo box and
 * an "Other..." button, and writes the user's choice into the lexicon's font configuration. update
 * stores the lexicon and rebuilds the rows. Picking a known font in a combo replaces the writing
 * system's font family with that settings font group, while the button imports font files from
 * disk. Both paths copy font files into the data folder and notify the FontChangeListener.
 * mPauseListeners silences row listeners during programmatic selection, and mPauseBuildLines stops
 * an update made from a listener from rebuilding rows mid-event.
 */
package org.renvaren.app.builder.dictionary.components;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.components.FontChangeListener;
import org.renvaren.app.builder.common.components.FontComboBox;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class FontSelectionPanel extends BasePanel {
	/**
	 * Rows in build order. Position i matches the number in the component names "combo-i" and
	 * "button-i", which the listeners read back to find their row.
	 */
	private ArrayList<FontLine> mFontLines;
	/**
	 * Caps the rows built; the layout defines 13 content rows at odd grid rows 1 to 25.
	 */
	private final int mMaxRows;
	private boolean mPauseListeners = false;
	private boolean mPauseBuildLines = false;
	private FontChangeListener mFontChangeListener;

	private static class FontLine {
		WritingSystem ws;
		JLabel label;
		FontComboBox combo;
		JButton button;
	}

	/**
	 * Default widths total 110+140+55+42 = 347 dlu. For a 300 dlu page the label shrinks to
	 * max(50, 300-237) = 63 dlu; below 287 dlu it stays at 50. A page width of zero or less keeps
	 * the defaults.
	 */
	public FontSelectionPanel(Settings settings, int maxRows, int pageWidthDlu) {
		super(settings);
		mMaxRows = maxRows;
		int labelWidth = 110;
		int comboWidth = 140;
		int buttonWidth = 55;
		int padding = 42; // total width around inner components
		// If page is too narrow to fit combo+button, compress labelWidth
		if (pageWidthDlu > 0 && (labelWidth + comboWidth + buttonWidth + padding) > pageWidthDlu) {
			labelWidth = Math.max(50, pageWidthDlu - (comboWidth + buttonWidth + padding));
		}
		// Labels sit in column 3, combos in 5 and buttons in 7. Rows alternate 15dlu content with
		// 6dlu gaps, which is why buildFontLines advances two rows per line.
		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, " + labelWidth + "dlu, 6dlu, " + comboWidth + "dlu, 6dlu, " + buttonWidth + "dlu, 10dlu:grow, 12dlu",
				"15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, " +
				"15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, ");
		setLayout(layout);
	}

	/**
	 * While mPauseBuildLines is set, during a combo's own listener callback, only the definition
	 * is stored, so the combo that fired is not removed while it is still handling its event.
	 */
	public void update(Lexicon lexicon) {
		this.setAppDefinition(lexicon);
		if (!mPauseBuildLines)
			buildFontLines();
	}

	/**
	 * Removes the old rows, then makes sure each writing system has a font family with fonts,
	 * copies font files into the data folder, and builds one row per non-audio system.
	 */
	private void buildFontLines() {
		if (mFontLines == null) {
			mFontLines = new ArrayList<FontLine>();
		} else {

			// Remove old font lines from layout
			for (FontLine line : mFontLines) {
				this.remove(line.label);
				this.remove(line.combo);
				this.remove(line.button);
			}
			this.validate();
			this.repaint();

			// Remove from memory
			mFontLines.clear();
		}

		// Listener for font selection in the combo boxes
		ItemListener itemListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (mPauseListeners)
					return;

				if (e.getStateChange() == ItemEvent.SELECTED) {
					Object item = e.getItem();
					if (item instanceof String) {
						Object source = e.getSource();
						if (source instanceof FontComboBox) {
							FontComboBox combo = (FontComboBox) source;
							// The row index is taken from the number in the name given at
							// creation, for example "combo-2".
							int index = StringUtils.getIntFromString(combo.getName());
							saveFontSelectedInComboBox(index, (String) item);
						}
					}
				}
			}
		};
		ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (mPauseListeners)
					return;

				Object source = e.getSource();
				if (source instanceof JButton) {
					JButton button = (JButton) source;
					int index = StringUtils.getIntFromString(button.getName());
					selectFontFiles(index);
				}
			}
		};

		// Ensure each writing system has a font family with fonts assigned to it
		for (WritingSystem ws : getLexicon().getWritingSystems()) {
			String fontName = "DejaVu Sans Condensed";
			String fontFamily = ws.getFontFamily();
			if (StringUtils.isBlank(fontFamily)) {
				fontFamily = "font-" + ws.getCode();
				ws.setFontFamily(fontFamily);
			}

			if (!getFonts().hasFont(fontFamily)) {
				FontGroup family = getFontGroupFromFontName(fontName);

				FontFileManager ffMgr = new FontFileManager(getLexicon(), getSettings());
				ffMgr.addKnownFontGroup(getFonts(), family, ws.getFontFamily());
			}
		}

		// Ensure font files are all present in the data folder
		new FontFileManager(getLexicon(), getSettings()).copyFontFilesIntoDataFolder(getFonts());

		// Build the real lines
		int index = 0;
		// Grid rows are 1-based. index counts only the rows built, so skipped audio systems leave
		// no gaps and mMaxRows limits the visible rows.
		int row = 1;
		for (WritingSystem ws : getLexicon().getWritingSystems()) {
			if (index >= mMaxRows)
				break;

			// Skip ws if it is an audio tag
			if (ws.isAudio())
				continue;

			String name = ws.getFirstNameAndCode();
			String fontName = "DejaVu Sans Condensed";

			// Try to get the font name for this writing system
			String fontFamily = ws.getFontFamily();
			Font font = getFonts().getFirstFontVariantForFamily(fontFamily);
			if (font != null) {
				// The display name comes from the settings group matching the font file name, or
				// otherwise from the TTF file itself.
				FontGroup group = getSettings().getFontGroupFromFilename(font.getFilename());
				if (group != null) {
					fontName = group.getDisplayName();
				} else {
					// Font group not found in settings, so read font info from the TTF file
					String fullFilename = FileManager.getFullFontFilename(font, getAppDefinition().getDataDir());
					fontName = FontUtils.getFontNameFromTtfFile(fullFilename);
				}
			}

			// Create the new UI line (label, combobox and button)
			FontLine line = new FontLine();
			line.ws = ws;

			// label
			line.label = new JLabel(name);
			add(line.label, "3, " + row + ", 1, 1");

			// combo
			line.combo = new FontComboBox(getSettings());
			line.combo.setName("combo-" + index);
			add(line.combo, "5, " + row + ", 1, 1");
			// The selection is set before the listener is attached, so the initial value does not
			// trigger a save.
			line.combo.setSelectedFontName(fontName);
			line.combo.addItemListener(itemListener);

			// button
			line.button = new JButton("Other...");
			line.button.setName("button-" + index);
			add(line.button, "7, " + row + ", 1, 1");
			line.button.addActionListener(actionListener);

			mFontLines.add(line);
			row += 2;
			index++;
		}
	}

	private FontGroup getFontGroupFromFontName(String fontName) {
		return getSettings().getFontGroups().getFromDisplayName(fontName);
	}

	/**
	 * Replaces the whole family: it is removed, then each chosen file is added under the same
	 * internal family name. The combo shows the shortest font name among the files, for example
	 * "Foo" over "Foo Bold". That selection is made with listeners paused, so it is not saved
	 * again as a known group.
	 */
	private void selectFontFiles(int index) {
		FontFileManager ffMgr = new FontFileManager(getLexicon(), getSettings());
		JFileChooser fileChooser = ffMgr.createFontFileChooser();
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			getSettings().setDefaultFolder("fonts", fileChooser.getCurrentDirectory().getPath());
			WritingSystem ws = mFontLines.get(index).ws;
			if (ws != null) {
				String internalFamilyName = ws.getFontFamily();
				getFonts().remove(internalFamilyName);

				File[] selectedFiles = fileChooser.getSelectedFiles();
				String fontName = "";
				for (File file : selectedFiles) {
					String filename = file.getPath();
					String fileFontname = FontUtils.getFontNameFromTtfFile(filename);
					if (StringUtils.isBlank(fontName) || fileFontname.length() < fontName.length()) {
						fontName = fileFontname;
					}
					ffMgr.addFontFile(getFonts(), filename, internalFamilyName);

					// Copy the font file into the data folder
					ffMgr.copyFontFilesIntoDataFolder(getFonts());
				}

				// Select the newly added font
				FontLine line = mFontLines.get(index);
				FontComboBox cbxFont = line.combo;
				mPauseListeners = true;
				cbxFont.setSelectedFontName(fontName);
				mPauseListeners = false;

				// Notify the listener
				if (mFontChangeListener != null)
					mFontChangeListener.onFontChanged(this.getAppDefinition());
			}
		}
	}

	/**
	 * Does nothing unless the name maps to a settings font group; then that group replaces the
	 * family. mPauseBuildLines is held around the listener call, so an update triggered by the
	 * listener keeps the current rows.
	 */
	private void saveFontSelectedInComboBox(int index, String fontName) {
		WritingSystem ws = mFontLines.get(index).ws;
		if (ws != null) {
			String internalFamilyName = ws.getFontFamily();

			// Get the fontGroup for the font
			FontGroup family = getFontGroupFromFontName(fontName);
			if (family != null) {
				getFonts().remove(internalFamilyName);

				FontFileManager ffMgr = new FontFileManager(getLexicon(), getSettings());
				ffMgr.addKnownFontGroup(getFonts(), family, internalFamilyName);

				// Copy the font file into the data folder
				ffMgr.copyFontFilesIntoDataFolder(getFonts());

				// Notify the listener
				if (mFontChangeListener != null) {
					mPauseBuildLines = true;
					mFontChangeListener.onFontChanged(this.getAppDefinition());
					mPauseBuildLines = false;
				}
			}
		}
	}

	private Fonts getFonts() {
		return getLexicon().getConfig().getFonts();
	}

	private Lexicon getLexicon() {
		return (Lexicon) getAppDefinition();
	}

	public void setFontChangeListener(FontChangeListener fontChangeListener) {
		mFontChangeListener = fontChangeListener;
	}
}
