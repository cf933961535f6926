/*
 * Manages an app's font list. It adds fonts from known font groups or from single TrueType files,
 * copies their files into the app's data folder, and removes fonts, marking their copied files for
 * deletion and redirecting references to families that vanish. It also picks a java.awt.Font that
 * can show a given text: first the most recently used cached font, then the app's own fonts, then
 * a font chosen for the text's script. Changes to the list set the app's modified flag, while the
 * settings supply the font source folder, the known font groups and the font cache.
 */
package org.renvaren.app.builder.common;

import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.ScriptUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.config.style.StyleDeclaration;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FontFileManager {
	private final AppDefinition mApp;
	private final Settings mSettings;

	public FontFileManager(AppDefinition app, Settings settings) {
		mApp = app;
		mSettings = settings;
	}

	/**
	 * Adds the group under the family name font1.
	 */
	public void addFontGroupAndCopyFiles(Fonts fonts, FontGroup fontGroup, String fontsSourceDir){
		addFontGroupAndCopyFiles(fonts, fontGroup, fontsSourceDir, "font1");
	}
	
	/**
	 * The group's fonts are added even without a data folder; files are copied only when the app
	 * has one, and copyFontFilesIntoDataFolder copies every font in the list, not just the new
	 * ones.
	 */
	public void addFontGroupAndCopyFiles(Fonts fonts, FontGroup fontGroup, String fontsSourceDir, String familyName){
		addFontGroup(fonts, fontGroup, familyName, fontsSourceDir);
		mApp.setModified(true);
		if (mApp.hasDataDir()) {
			copyFontFilesIntoDataFolder(fonts);
		}
	}
	
	public void addKnownFontGroupAndCopyFiles(Fonts fonts, FontGroup fontGroup){
		addFontGroupAndCopyFiles(fonts, fontGroup, getSettings().getFontSourceDir());
	}

	public void copyFontFilesIntoDataFolder(Fonts fonts) {
		// Only copy when the data folder exists
		if (FileUtils.directoryExists(mApp.getDataDir())) {
			// Fonts whose filename does not point at an existing file are skipped without notice.
			for (Font font : fonts) {
				if (FileUtils.fileExists(font.getFilename()))
					FileManager.copyFontIntoAppDefDir(font, mApp.getDataDir());
			}
		}
	}
	
	public Font addFontFile(Fonts fonts, String fontFilename){
		return addFontFile(fonts, fontFilename, "font1");
	}

	/**
	 * Returns null and leaves the list untouched when the file is missing. Weight and style come
	 * from the font's own flags or from its base filename: for Charis-BI.ttf the base Charis-BI
	 * ends with BI and with -BI, so it gets bold and italic, while Charis-R.ttf gets normal for
	 * both. The list is re-sorted after the addition.
	 */
	public Font addFontFile(Fonts fonts, String fontFilename, String familyFontName){
		Font font = null;
		if (FileUtils.fileExists(fontFilename)){
			font = fonts.add(familyFontName);

			font.setFilename(fontFilename);   // use full font filename until it gets copied into the data dir folder
			String name = FontUtils.getFontNameFromTtfFile(fontFilename);
			font.setName(name);
			
			String fontWeight;
			if(FontUtils.isFontBold(fontFilename) || 
				FileUtils.filenameWithoutExt(fontFilename).contains("Bold") || 
				FileUtils.filenameWithoutExt(fontFilename).contains("bold") || 
				FileUtils.filenameWithoutExt(fontFilename).endsWith("B") ||
				FileUtils.filenameWithoutExt(fontFilename).endsWith("BI"))
			{
				fontWeight = "bold";
			} else {
				fontWeight = "normal";
			}
			String fontStyle;
			if(FontUtils.isFontItalic(fontFilename) ||
				FileUtils.filenameWithoutExt(fontFilename).contains("Italic") ||
				FileUtils.filenameWithoutExt(fontFilename).contains("italic") ||
				FileUtils.filenameWithoutExt(fontFilename).endsWith("-I") || 
				FileUtils.filenameWithoutExt(fontFilename).endsWith("-BI"))
			{
				fontStyle = "italic";
			} else {
				fontStyle = "normal";
			}
			font.addOrModifyDeclaration("font-weight", fontWeight);
			font.addOrModifyDeclaration("font-style", fontStyle);
			
			fonts.sort();
		}
		return font;
	}
	
	/**
	 * The font file is not deleted here but marked for deletion; when the data folder is blank,
	 * nothing is marked.
	 */
	public void removeFont(Font font, Fonts fonts){
		fonts.remove(font);
		mApp.setModified(true);
		if (StringUtils.isNotBlank(mApp.getDataDir())) {
			String filename = FileManager.getFullFontFilename(font, mApp.getDataDir());
			FileManager.markFileForDeletion(filename);
		}
	}

	/**
	 * Families are collected first and checked only after all removals, so references move
	 * elsewhere only for a family left with no font at all; removing just its bold variant keeps
	 * them.
	 */
	public void removeFonts(List<Font> fontsToRemove, Fonts fonts) {
		List<String> families = new ArrayList<>();
		for (Font font: fontsToRemove) {
			removeFont(font, fonts);
			if (!families.contains(font.getFamily()))
				families.add(font.getFamily());
		}
		for (String family: families) {
			if (!fonts.hasFontFamily(family)) {
				replaceRemovedFontFamilyReferences(family, fonts);
			}
		}
	}

	private void replaceRemovedFontFamilyReferences(String family, Fonts fonts) {
		// References to the removed family are pointed at the first text font family still available.
		mApp.replaceFontFamilyReferences(family, fonts.getFirstTextFontFamily());
	}
	
	public void removeFontFamily(String fontFamilyName, Fonts fonts) {
		// The first variant is fetched again on each pass because removeFont changes the list; the
		// loop ends when the family has no font left.
		for (Font font = fonts.getFirstFontVariantForFamily(fontFamilyName); font != null; font = fonts.getFirstFontVariantForFamily(fontFamilyName)) {
			removeFont(font, fonts);
		}
		replaceRemovedFontFamilyReferences(fontFamilyName, fonts);
	}
	
	/**
	 * Filenames are taken before the clear because they are built from the font objects. Unlike
	 * removeFonts, this redirects no family references.
	 */
	public void removeAllFonts(Fonts fonts) {
		for (Font font: fonts) {
			String filename = FileManager.getFullFontFilename(font, mApp.getDataDir());
			FileManager.markFileForDeletion(filename);
		}
		fonts.clear();
		mApp.setModified(true);
	}
	
	public void removeAllTextFonts(Fonts fonts) {
		removeAllTextFonts(fonts, new ArrayList<String>());
	}

	/**
	 * Keyboard families and families in familiesToKeep stay; removal happens in a second loop so
	 * the collection is not changed while it is being iterated.
	 */
	private void removeAllTextFonts(Fonts fonts, List<String> familiesToKeep) {
		List<Font> fontsToRemove = new ArrayList<>();
		for (Font font: fonts) {
			if (!Fonts.isKeyboardFontFamily(font.getFamily()) && !familiesToKeep.contains(font.getFamily())) {
				fontsToRemove.add(font);
			}
		}
		// Now that we have the fonts to remove we can get rid of them
		for (Font font: fontsToRemove) {
			removeFont(font, fonts);
		}
		mApp.setModified(true);
	}
	
	/**
	 * Old text family names are captured before removal. After the group is added under font1,
	 * newFamilies holds the text families the app does not require, and each old family that is
	 * neither new nor required has its references pointed at the first of them. Example: old
	 * families font1 and font2, none required, group added as font1: references to font2 now name
	 * font1. When there is no new family, a family's references are redirected only if no font for
	 * it remains.
	 */
	public void replaceTextFontsWithKnownFontGroup(Fonts fonts, FontGroup fontGroup) {
		List<String> oldFamilies = fonts.getTextFamilyNames();
		List<String> familiesToKeep = mApp.getRequiredFontFamilies();
		removeAllTextFonts(fonts, familiesToKeep);
		addKnownFontGroupAndCopyFiles(fonts, fontGroup);
		String newFamily = "";
		List<String> newFamilies = new ArrayList<>(fonts.getTextFamilyNames());
		newFamilies.removeAll(familiesToKeep);
		if (!newFamilies.isEmpty())
				newFamily = newFamilies.get(0);
		for (String family: oldFamilies) {
			if (!newFamilies.contains(family) && !familiesToKeep.contains(family)) {
				if (StringUtils.isNotBlank(newFamily))
					mApp.replaceFontFamilyReferences(family, newFamily);
				else if (!fonts.hasFontFamily(family)) {
					replaceRemovedFontFamilyReferences(family, fonts);
				}
			}
		}
	}
	
	/**
	 * Fonts of required families are returned only when no other non-keyboard font exists;
	 * keyboard fonts outside required families are never returned.
	 */
	public Fonts getChosenTextFonts(Fonts fonts) {
		List<String> requiredFamilies = mApp.getRequiredFontFamilies();
		Fonts textFonts = new Fonts();
		Fonts requiredFonts = new Fonts();
		for (Font font: fonts) {
			if (requiredFamilies.contains(font.getFamily()))
				requiredFonts.add(font);
			else if (!Fonts.isKeyboardFontFamily(font.getFamily())) {
				textFonts.add(font);
			}
		}
		return textFonts.isEmpty() ? requiredFonts : textFonts;
	}
	
	/**
	 * Adds the group without marking the app modified or copying files.
	 */
	public void addKnownFontGroup(Fonts fonts, FontGroup fontGroup, String internalFamilyName) {
		String fontsSourceDir = getSettings().getFontSourceDir();
		addFontGroup(fonts, fontGroup, internalFamilyName, fontsSourceDir);
	}

	/**
	 * A null group adds nothing. Each kept font takes its filename as is when that file exists,
	 * otherwise joined onto fontsSourceDir; declarations are copied, and weight and style default
	 * to normal. Its name is the group's display name plus Bold and Italic as they apply, for
	 * example Andika New Basic Bold Italic.
	 */
	private void addFontGroup(Fonts fonts, FontGroup fontGroup, String internalFamilyName, String fontsSourceDir) {
		if (fontGroup != null) {
			for (Font font : fontGroup.getFonts()) {
				if (isFontFromFontGroupIncluded(font)) {
					Font newFont = fonts.add(internalFamilyName);
					if (FileUtils.fileExists(font.getFilename()))
						newFont.setFilename(font.getFilename()); // the best case
					else {
						// Use the filename in the font source folder even if it might not exist there.
						newFont.setFilename(FileUtils.fileSep(fontsSourceDir, font.getFilename()));
					}
					for (StyleDeclaration decl : font.getDeclarations())
						newFont.addOrModifyDeclaration(decl.getProperty(), decl.getValue());
					if (!newFont.hasProperty("font-weight"))
						newFont.addOrModifyDeclaration("font-weight", "normal");
					if (!newFont.hasProperty("font-style"))
						newFont.addOrModifyDeclaration("font-style", "normal");
					newFont.setDisplayName(fontGroup.getDisplayNameForFont());
					String fontName = fontGroup.getDisplayName();
					if (newFont.isBold())
						fontName += " Bold";
					if (newFont.isItalic())
						fontName += " Italic";
					newFont.setName(fontName);
				}
			}
		}
	}

	private boolean isFontFromFontGroupIncluded(Font font) {
		// Italic fonts are left out, except for Andika New Basic.
		return !font.isItalic() || font.getDisplayName().equals("Andika New Basic");
	}

	/**
	 * Returns the display name of the first known font group whose fonts are all in the given fonts, or "" if none.
	 */
	public String findKnownFontInFonts(Fonts ttFonts) {
		String name = "";
		// Groups are tried in settings order and the first match wins.
		for(FontGroup fontGroup : getSettings().getFontGroups()) {
			if (isKnownFontGroupInFonts(ttFonts, fontGroup)) {
				name = fontGroup.getDisplayName();
				break;
			}
		}
		return name;
	}

	private Settings getSettings() {
		return mSettings;
	}

	/**
	 * The group's fonts are built into a throwaway list with a blank family name, in the same way
	 * addFontGroup adds them, and ttFonts is only queried, never changed.
	 */
	public boolean isKnownFontGroupInFonts(Fonts ttFonts, FontGroup fontGroup) {
		Fonts fontgroupFonts = new Fonts();
		addKnownFontGroup(fontgroupFonts, fontGroup, "");
		return ttFonts.contains(fontgroupFonts);
	}
	
	public JFileChooser createFontFileChooser() {
		String startDir = getSettings().getDefaultFolder("fonts");
		// A missing folder falls back to an empty start path; the ttf filter is preselected, but
		// all files stay selectable.
		if (!FileUtils.directoryExists(startDir))
			startDir = "";
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setDialogTitle("Select Font File(s)");
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("TrueType Fonts (*.ttf)", "ttf");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(true);
		fileChooser.setMultiSelectionEnabled(true);
		return fileChooser;
	}

	/**
	 * Returns null when all three sources fail, for example when the text's script has no mapped
	 * font; with no app, the app's fonts are skipped.
	 */
	public java.awt.Font getCustomFontForText(String text, int fontSize) {
		java.awt.Font javaFont = null;
		java.awt.Font mruFont = getSettings().getFontCache().getMostRecentlyUsed(fontSize);
		if (FontUtils.canDisplay(mruFont, text))
			javaFont = mruFont;
		if (javaFont == null && mApp != null) {
			javaFont = getFirstCustomFontWithGlyphsForText(text, fontSize, mApp.getAppConfig().getFonts());
		}
		if (javaFont == null)
			javaFont = createFontForScript(text, fontSize);
		return javaFont;
	}

	/**
	 * A font is built from each file on every call, with no caching, and the first that can
	 * display the text wins.
	 */
	private java.awt.Font getFirstCustomFontWithGlyphsForText(String text, int fontSize, Fonts fonts) {
		java.awt.Font javaFont = null;
		for (Font font: fonts) {
			String ff = FileManager.getFullFontFilename(font, mApp.getDataDir());
			javaFont = FileManager.createFontFromFilename(ff, fontSize);
			if (FontUtils.canDisplay(javaFont, text))
				return javaFont;
		}
		return null;
	}

	private java.awt.Font createFontForScript(String text, int fontSize) {
		Character.UnicodeScript script = ScriptUtils.getMainNonRomanScript(text);
		String fontName = null;
		java.awt.Font javaFont = null;
		// Scripts not listed leave fontName null, and the method then returns null; for
		// Devanagari, installed fonts are preferred over the Noto fallback.
		switch (script) {
			case ARABIC: case CYRILLIC: case GREEK: fontName = "Tahoma"; break;
			case HAN: fontName = "SimSun"; break;
			case HEBREW: fontName = "Arial"; break;
			case HIRAGANA: case KATAKANA: fontName = "Noto Sans JP"; break;
			case KHMER: fontName = "Busra"; break;
			case MYANMAR: fontName = "Padauk"; break;
			case TIBETAN: fontName = "Noto Serif Tibetan"; break;
			case DEVANAGARI:
				if (FontUtils.isFontInstalled("Annapurna SIL"))
					fontName = "Annapurna SIL";
				else if (FontUtils.isFontInstalled("Mangal"))
					fontName = "Mangal";
				else
					fontName = "Noto Sans Devanagari";
				break;
			case ARMENIAN: fontName = "Noto Sans Armenian"; break;
			case BENGALI: fontName = "Noto Sans Bengali"; break;
			case ETHIOPIC: fontName = "Noto Sans Ethiopic"; break;
			case GEORGIAN: fontName = "Noto Sans Georgian"; break;
			case GUJARATI: fontName = "Noto Sans Gujarati"; break;
			case GURMUKHI: fontName = "Noto Sans Gurmukhi"; break;
			case KANNADA: fontName = "Noto Sans Kannada"; break;
			case LAO: fontName = "Noto Sans Lao"; break;
			case MALAYALAM: fontName = "Noto Sans Malayalam"; break;
			case ORIYA: fontName = "Noto Sans Oriya"; break;
			case SINHALA: fontName = "Noto Sans Sinhala"; break;
			case TAMIL: fontName = "Noto Sans Tamil"; break;
			case TELUGU: fontName = "Noto Sans Telugu"; break;
			case THAI: fontName = "Noto Sans Thai"; break;
			default: break;
		}
		if (StringUtils.isNotBlank(fontName))
			javaFont = createFont(fontName, fontSize);
		return javaFont;
	}

	private java.awt.Font createFont(String fontName, int fontSize) {
		Settings settings = getSettings();
		// The cache is keyed by name and size. An installed font is built directly; otherwise the
		// first file of a settings font group with that name is loaded. Only non-null results are
		// cached, so a miss is retried on the next call.
		java.awt.Font javaFont = settings.getFontCache().getFont(fontName, fontSize);
		if (javaFont == null) {
			if (FontUtils.isFontInstalled(fontName))
				javaFont = new java.awt.Font(fontName, java.awt.Font.PLAIN, fontSize);
			else {
				FontGroup fontGroup = settings.getFontGroups().getFromName(fontName);
				if (fontGroup != null) {
					String filename = fontGroup.getFonts().get(0).getFilename();
					javaFont = createFontFromFile(filename, fontSize);
				}
			}
			if (javaFont != null)
				settings.getFontCache().add(fontName, fontSize, javaFont);
		}
		return javaFont;
	}

	private java.awt.Font createFontFromFile(String filename, int fontSize) {
		java.awt.Font javaFont = null;
		// The filename is resolved against the font source folder, and registering the loaded font
		// lets later lookups by name find it.
		File fontFile = new File(FileUtils.fileSep(getSettings().getFontSourceDir(), filename));
		try {
			java.awt.Font baseFont = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, fontFile);
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			ge.registerFont(baseFont);
			javaFont = baseFont.deriveFont(java.awt.Font.PLAIN, fontSize);
		} catch (FontFormatException | IOException e) {
			// leave the javaFont null
		}
		return javaFont;
	}
}
