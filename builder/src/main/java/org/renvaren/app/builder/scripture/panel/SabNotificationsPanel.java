/*
 * Builds the settings tabs for verse-of-the-day notifications and keeps them in step with the
 * Features of the library config. Every option control shares one listener that calls save(), so
 * each change is written to Features at once. update() copies Features back into the controls with
 * mPauseListeners raised, so the events those changes fire do not write half-loaded values. The
 * verse-list tab shows the library's year and special-date verses in two tables, rebuilding them
 * with VerseOfTheDayBuilder when the list is empty and exchanging them with .txt files through
 * import and export.
 */
package org.renvaren.app.builder.scripture.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.ChristmasDayComboBox;
import org.renvaren.app.builder.common.components.EasterDayComboBox;
import org.renvaren.app.builder.common.reader.panel.CommonReaderNotificationsPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.scripture.table.VerseTablePane;
import org.renvaren.app.builder.scripture.writer.VerseOfTheDayBuilder;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.NotificationStyle;
import org.renvaren.app.lib.common.utils.ChristmasDateTradition;
import org.renvaren.app.lib.common.utils.EasterDateTradition;
import org.renvaren.app.lib.scripture.verseoftheday.VersesOfTheDay;

public class SabNotificationsPanel extends CommonReaderNotificationsPanel {

	private JCheckBox chkVerseInclude;
	private JCheckBox chkVerseDefault;
	private JComboBox<String> cbxVerseTime;
	private ChristmasDayComboBox cbxChristmas;
	private EasterDayComboBox cbxEaster;
	/**
	 * Shows the library's year verses; its twin below is built with the true flag and shows the
	 * special-date verses, and updateTables refills both.
	 */
	private VerseTablePane mVersesTable;
	private VerseTablePane mVersesTableForSpecialDates;
	private JRadioButton radFontDefault;
	private JRadioButton radFontCustom;
		
	public SabNotificationsPanel(Settings settings) {
		super(settings);
	}

	@Override
	protected void addTabs(JTabbedPane tabs) {
		JPanel verseConfigTab = buildVerseOfTheDayTab();
		tabs.addTab(getString("Notifications_Verse_Of_The_Day"), verseConfigTab);
		
		JPanel verseListTab = buildVerseListTab();
		tabs.addTab(getString("Notifications_Verse_Of_The_Day_Verses"), verseListTab);
		
		JPanel reminderTab = buildDailyReminderTab();
		tabs.addTab(getString("Notifications_Daily_Reminder"), reminderTab);
		
		addNotificationIconTab(tabs);
	}

	private JPanel buildVerseOfTheDayTab() {
		JPanel tab = new JPanel();
		tab.setLayout(new BorderLayout());

		JPanel formPanel = new JPanel();
		// The seven columns are margin, indent, label, control, wide control, stretch and margin.
		// Constraints read "column, row, width, height", so "2, 2, 5, 1" spans columns 2 to 6.
		// Each pref row holds an explanatory text block, and each 15dlu row holds one control.
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 70dlu, 50dlu, 100dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 4dlu, 15dlu, 0dlu, 15dlu, 12dlu, pref, 6dlu, 15dlu, 12dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 12dlu, pref, 3dlu, 15dlu, 1dlu, 15dlu");
		formPanel.setLayout(layout);

		// Every control below shares this listener, so any change calls save() and writes straight
		// to Features; update() relies on mPauseListeners to stop these writes while it loads
		// values.
		ActionListener actionListener = e -> save();
				
		JTextComponent lblArea = buildTextAreaLabel(getString("Notifications_Verse_Of_The_Day_Info"));
		formPanel.add(lblArea, "2, 2, 5, 1");		
		
		chkVerseInclude = new JCheckBox(
				getString("Notifications_Verse_Of_The_Day_Include"), true);
		chkVerseInclude.addActionListener(actionListener);
		formPanel.add(chkVerseInclude, "3, 4, 3, 1");
		
		chkVerseDefault = new JCheckBox(
				getString("Notifications_Verse_Of_The_Day_Default"), true);
		chkVerseDefault.addActionListener(actionListener);
		formPanel.add(chkVerseDefault, "3, 6, 3, 1");

		lblArea = buildTextAreaLabel(getString("Notifications_Time_Info"));
		formPanel.add(lblArea, "2, 8, 5, 1");
		
		lblArea = buildTextAreaLabel(getString("Notifications_Time"));
		formPanel.add(lblArea, "3, 10, 1, 1");

		cbxVerseTime = new JComboBox<String>();
		// Fills the combo with the base class's list of times; update() later selects the stored
		// value through setTimeinCombo.
		fillTimeCombo(cbxVerseTime);
		formPanel.add(cbxVerseTime, "4, 10, 1, 1");
		cbxVerseTime.addActionListener(actionListener);
		
		lblArea = buildTextAreaLabel(getString("Notifications_Verse_Of_The_Day_Christmas_Easter_Info"));
		formPanel.add(lblArea, "2, 12, 5, 1");

		JLabel lbl = buildLabel(getString("Notifications_Verse_Of_The_Day_Christmas"));
		formPanel.add(lbl, "3, 14, 1, 1");

		cbxChristmas = new ChristmasDayComboBox();		
		formPanel.add(cbxChristmas, "4, 14, 2, 1");
		cbxChristmas.addActionListener(actionListener);
		
		lbl = buildLabel(getString("Notifications_Verse_Of_The_Day_Easter"));
		formPanel.add(lbl, "3, 16, 1, 1");

		cbxEaster = new EasterDayComboBox();		
		formPanel.add(cbxEaster, "4, 16, 2, 1");
		cbxEaster.addActionListener(actionListener);
		
		lblArea = buildTextAreaLabel(getString("Notifications_Verse_Of_The_Day_Font_Info"));
		formPanel.add(lblArea, "2, 18, 5, 1");
		
		// The group keeps the two font radios exclusive, so save() only has to test radFontCustom.
		ButtonGroup buttonGroup = new ButtonGroup();
		
		radFontDefault = new JRadioButton(
				getString("Notifications_Verse_Of_The_Day_Font_Default"), true);
		formPanel.add(radFontDefault, "3, 20, 4, 1");
		buttonGroup.add(radFontDefault);
		radFontDefault.addActionListener(actionListener);

		radFontCustom = new JRadioButton(
				getString("Notifications_Verse_Of_The_Day_Font_Custom"), false);
		formPanel.add(radFontCustom, "3, 22, 4, 1");
		buttonGroup.add(radFontCustom);
		radFontCustom.addActionListener(actionListener);

		tab.add(formPanel, BorderLayout.NORTH);

		return tab;
	}
	
	private JPanel buildVerseListTab() {
		JPanel tab = new JPanel();
		tab.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel(new BorderLayout());	
		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 70dlu, 50dlu, 100dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 3dlu");
		formPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Notifications_Verse_Of_The_Day_Verses_Info"));
		formPanel.add(lbl, "2, 2, 5, 1");

		topPanel.add(formPanel, BorderLayout.CENTER);
				
		JPanel buttonsPanel = new JPanel();
		// The border gives 3 pixels above and 6 at each side, and the trailing FlowLayout aligns
		// the buttons to the right in left-to-right locales.
		buttonsPanel.setBorder(new EmptyBorder(3, 6, 0, 6));
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
		
		JButton btnRebuild = new JButton();
		btnRebuild.setText(getString("Notifications_Verse_Of_The_Day_Rebuild_Verses"));
		// Rebuilding only regenerates the library's verses, so the tables are refreshed afterwards
		// to show the new list.
		btnRebuild.addActionListener(e -> {
				rebuildVerses();
				updateTables();
			});
		buttonsPanel.add(btnRebuild);

		JButton btnImport = new JButton();
		btnImport.setText(getString("Button_Import"));
		btnImport.addActionListener(e -> importVerses());
		buttonsPanel.add(btnImport);
		
		JButton btnExport = new JButton();
		btnExport.setText(getString("Button_Export"));
		btnExport.addActionListener(e -> exportVerses());
		buttonsPanel.add(btnExport);

		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		tab.add(topPanel, BorderLayout.PAGE_START);
		
		JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(new EmptyBorder(0, 0, 0, 0));
		
		JPanel yearTab = buildVersesYearTab();
		tabs.addTab(getString("Notifications_Verse_Of_The_Day_Verses"), yearTab);

		JPanel specialDatesTab = buildVersesSpecialDatesTab();
		tabs.addTab(getString("Notifications_Verse_Of_The_Day_Special_Dates"), specialDatesTab);

		tab.add(tabs, BorderLayout.CENTER);

		return tab;
	}

	private void exportVerses() {
		// Makes sure a Verses folder exists and is remembered, so the save dialog has a sensible
		// starting place.
		createVerseOfTheDayFolderIfNotAlready();
		String startDir = getSettings().getDefaultFolder("verses");
		// If the remembered folder has gone, an empty path is passed in place of a missing
		// directory.
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setDialogTitle(getString("Notifications_Verse_Of_The_Day"));

		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"Verses (*.txt)", "txt");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		int returnVal = fileChooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// The chosen directory is remembered as soon as the dialog is approved, even if
			// nothing is written later.
			getSettings().setDefaultFolder("verses",
					fileChooser.getCurrentDirectory().getPath());

			String destFilename = fileChooser.getSelectedFile().getPath();
			String ext = FileUtils.getFilenameExt(destFilename);
			// Any reported extension other than txt, in any case, gets ".txt" appended:
			// "verses.csv" becomes "verses.csv.txt", while "verses.TXT" is kept.
			if (!ext.equalsIgnoreCase("txt")) {
				destFilename += ".txt";
			}
			VersesOfTheDay versesOfTheDay = getLibrary().getVersesOfTheDay();
			// An empty list writes no file, even though the dialog was approved.
			if (!versesOfTheDay.isEmpty()) {
				List<String> lines = versesOfTheDay.toStringList();
				FileUtils.writeToFile(lines, destFilename);
			}
		}
	}

	private void importVerses() {
		String startDir = getSettings().getDefaultFolder("verses");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setDialogTitle(getString("Notifications_Verse_Of_The_Day"));

		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"Verses (*.txt)", "txt");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			getSettings().setDefaultFolder("verses",
					fileChooser.getCurrentDirectory().getPath());
			String filename = fileChooser.getSelectedFile().getPath();
			// A null result from the reader leaves the current verses untouched, but the tables
			// are still refreshed. That refresh rebuilds the verses if the list is empty.
			if (FileUtils.fileExists(filename)) {
				List<String> lines = FileUtils.readFileToStringList(filename);
				if (lines != null) {
					getLibrary().getVersesOfTheDay().readFromStringList(lines);
				}
				updateTables();
			}
		}
	}

	/**
	 * Acts only when the remembered "verses" folder is missing and the "app.def" folder exists. It
	 * then creates a sibling "Verses" folder in the parent of app.def and stores that as the new
	 * verses default.
	 */
	private void createVerseOfTheDayFolderIfNotAlready() {
		if (!FileUtils.directoryExists(getSettings().getDefaultFolder("verses"))) {
			String projDir = getSettings().getDefaultFolder("app.def");
			if (FileUtils.directoryExists(projDir)) {
				String parentDir = FileUtils.getParentDir(projDir);
				String versesDir = FileUtils.fileSep(parentDir, "Verses");
				FileUtils.makeDirectories(versesDir);
				getSettings().setDefaultFolder("verses", versesDir);
			}
		}
	}
	
	private JPanel buildVersesYearTab() {
		JPanel tab = new JPanel();
		tab.setLayout(new BorderLayout());

		// The false flag marks this as the ordinary year table, as opposed to the special-dates
		// table.
		mVersesTable = new VerseTablePane(getSettings(), false);
		
		tab.add(mVersesTable, BorderLayout.CENTER);
		
		return tab;
	}

	private JPanel buildVersesSpecialDatesTab() {
		JPanel tab = new JPanel();
		tab.setLayout(new BorderLayout());

		mVersesTableForSpecialDates = new VerseTablePane(getSettings(), true);
		
		tab.add(mVersesTableForSpecialDates, BorderLayout.CENTER);
		
		return tab;
	}

	@Override
	protected void save() {
		super.save();
		if (!mPauseListeners) {
			Features features = getLibrary().getConfig().getFeatures();
			
			features.setBooleanValue("verse-of-the-day",
					chkVerseInclude.isSelected());
			
			features.setBooleanValue("verse-of-the-day-default",
					chkVerseDefault.isSelected());

			features.setValue("verse-of-the-day-time",
					(String)cbxVerseTime.getSelectedItem());
			
			features.setValue("verse-of-the-day-christmas-date",
					cbxChristmas.getSelectedChristmasDate().getText());
			
			features.setValue("verse-of-the-day-easter-date",
					cbxEaster.getSelectedEasterDate().getText());
			
			// Any state other than the custom radio being selected is stored as DEFAULT.
			NotificationStyle nStyle = ((radFontCustom.isSelected()) ?
					NotificationStyle.CUSTOM : NotificationStyle.DEFAULT);
			// The style is written with addOrModify, unlike the other keys, which use setValue or
			// setBooleanValue.
			features.addOrModify("verse-of-the-day-style",
					nStyle.getText());
			
			// Both settings flags follow the include checkbox, so enabling verse-of-the-day also
			// enables its time setting.
			features.setBooleanValue("settings-verse-of-the-day",
					chkVerseInclude.isSelected());
			
			features.setBooleanValue("settings-verse-of-the-day-time",
					chkVerseInclude.isSelected());
		}
	}

	@Override
	public void update() {
		super.update();
		mPauseListeners = true;

		Features features = getLibrary().getConfig().getFeatures();
		chkVerseInclude.setSelected(features.hasFeature("verse-of-the-day"));
		chkVerseDefault.setSelected(features.hasFeature("verse-of-the-day-default"));
		setTimeinCombo(cbxVerseTime, features.getValue("verse-of-the-day-time"));
		ChristmasDateTradition cd = ChristmasDateTradition.fromString(
				features.getValue("verse-of-the-day-christmas-date"));
		cbxChristmas.setSelectedChristmasDate(cd);
		EasterDateTradition ed = EasterDateTradition.fromString(
				features.getValue("verse-of-the-day-easter-date"));
		cbxEaster.setSelectedEasterDate(ed);
		
		String style = features.getValue("verse-of-the-day-style");
		// The parsed style is compared against DEFAULT and CUSTOM, and each radio is set from its
		// own match.
		NotificationStyle nStyle = NotificationStyle.fromString(style);
		radFontDefault.setSelected(nStyle == NotificationStyle.DEFAULT);
		radFontCustom.setSelected(nStyle == NotificationStyle.CUSTOM);
		
		// Refreshing the tables here may trigger a full rebuild when the library holds no verses
		// yet.
		updateTables();
		
		mPauseListeners = false;
	}

	/**
	 * Rebuilds an empty verse list before filling the tables, then hands each table the library
	 * and its half of the verses: year verses to the first, special-date verses to the second.
	 */
	private void updateTables() {
		VersesOfTheDay verses = getLibrary().getVersesOfTheDay();
		if (verses.isEmpty()) {
			rebuildVerses();
		}
		mVersesTable.setLibrary(getLibrary());
		mVersesTable.setVerses(verses.getYearVerses());
		mVersesTable.updateTable();

		mVersesTableForSpecialDates.setLibrary(getLibrary());
		mVersesTableForSpecialDates.setVerses(verses.getSpecialDateVerses());
		mVersesTableForSpecialDates.updateTable();
	}
	
	/**
	 * Uses a new builder each time, working on the current library and settings; callers must
	 * refresh the tables themselves to see the result.
	 */
	private void rebuildVerses() {
		VerseOfTheDayBuilder verseBuilder = new VerseOfTheDayBuilder(getLibrary(), getSettings());
		verseBuilder.rebuildVersesOfTheDay();
	}
}
