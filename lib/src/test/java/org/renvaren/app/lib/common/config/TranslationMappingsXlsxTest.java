/*
 * Round-trips interface translations through an XLSX file. A source TranslationMappings with two
 * languages is written by TranslationMappingsXlsxWriter into a temporary folder.
 * TranslationMappingsXlsxReader then reads the file into a second mapping set that already holds
 * one French string. The checks cover text with markup characters and quotes, the merge with
 * existing strings, and French being reported as translated afterwards.
 */
package org.renvaren.app.lib.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Interface translations exported to XLSX and imported again (Appearance > Interface).
 */
public class TranslationMappingsXlsxTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void exportedSpreadsheetImportsIntoAnotherProject() throws Exception {
		TranslationMappings source = new TranslationMappings();
		source.addLanguage("en", "English");
		source.addLanguage("fr", "Français");
		// The value mixes angle brackets, an ampersand and double quotes, which need escaping
		// inside the spreadsheet's XML, so they must come back literally.
		source.addOrModifyTranslation("en", "Menu_Search", "Search <all> & \"more\"");
		source.addOrModifyTranslation("fr", "Menu_Search", "Rechercher");
		source.addOrModifyTranslation("en", "Menu_Share", "Share");
		String filename = new File(folder.getRoot(), "strings.xlsx").getPath();
		assertTrue(TranslationMappingsXlsxWriter.writeToFile(source, filename));

		TranslationMappings target = new TranslationMappings();
		target.addOrModifyTranslation("fr", "Menu_Share", "Partager");
		assertTrue(TranslationMappingsXlsxReader.readFromFile(target, filename));

		assertEquals("Search <all> & \"more\"", target.getTranslatedString("Menu_Search", "en"));
		assertEquals("Rechercher", target.getTranslatedString("Menu_Search", "fr"));
		assertEquals("Share", target.getTranslatedString("Menu_Share", "en"));
		// the empty French cell leaves the translation already in the project
		assertEquals("Partager", target.getTranslatedString("Menu_Share", "fr"));
		assertTrue(target.getLanguages().hasTranslation("fr"));
	}
}
