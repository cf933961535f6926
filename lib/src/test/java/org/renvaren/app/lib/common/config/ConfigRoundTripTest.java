/*
 * Builds an app project in memory, saves its configuration as XML with the scripture config
 * writer, then parses that XML into a fresh library and checks each value survived. The writer and
 * parser share only the XML string, so every assertion after the parse covers both sides. The
 * ampersand in the app name and the guillemets in the translation test that special characters
 * survive the round trip.
 */
package org.renvaren.app.lib.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.writer.ConfigWriter;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.parser.config.ConfigParser;
import org.renvaren.app.lib.scripture.writer.ScriptureConfigWriter;

/**
 * An app project saved by the config writer and opened again keeps its app names,
 * colour themes, colours, styles, interface translations and image text areas.
 */
public class ConfigRoundTripTest {

	@Test
	public void writtenConfigReadsBackTheSame() {
		AppLibrary app = new AppLibrary(AppBuilderProgram.SAB);
		app.getAppNames().addOrModify("en", "Good News & Psalms");
		app.getAppNames().addOrModify("fr", "Bonne Nouvelle");
		AppConfig config = app.getAppConfig();

		// Sepia becomes the default theme and Dark is disabled; both flags are checked again after
		// the read.
		config.setDefaultColorTheme("Sepia");
		config.getColorThemes().getFromName("Dark").setEnabled(false);
		ColorDef color = config.getColorDefs().add("VerseNumberColor2");
		color.addColorMapping("Normal", "#123456");
		color.addColorMapping("Sepia", "#654321");

		// The colour property names the custom colour defined above rather than a hex value, and
		// must come back unchanged.
		config.getStyles().addStyle("div.custom-note", "font-size: 18px; color: VerseNumberColor2;");

		// only translations of the enabled interface languages are saved
		config.addInterfaceLanguage("fr");
		config.getTranslationMappings().addOrModifyTranslation("fr", "Menu_Search", "Rechercher « mot »");

		Image image = config.getIllustrations().add("pic.jpg", 800, 600);
		image.setTextAreaRect(new ImageRect(0.2f, 0.25f, 0.6f, 0.5f));

		// The XML is produced in the form used by the app builder.
		String xml = new ScriptureConfigWriter(app, "1.0", null).getConfigXml(false, ConfigWriter.FOR_APP_BUILDER);

		AppLibrary read = new AppLibrary(AppBuilderProgram.SAB);
		ConfigParser parser = new ConfigParser();
		parser.setLibrary(read);
		parser.setBuilderProgram(AppBuilderProgram.SAB);
		// The parser reads from a stream, so the XML string is turned back into UTF-8 bytes.
		parser.setInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// A false result means the XML was not read, and the checks below would then fail on empty
		// data.
		assertTrue(parser.parse());
		AppConfig readConfig = read.getAppConfig();

		assertEquals("Good News & Psalms", read.getAppNames().getString("en"));
		assertEquals("Bonne Nouvelle", read.getAppNames().getString("fr"));

		ColorTheme sepia = readConfig.getColorThemes().getFromName("Sepia");
		assertTrue(sepia.isDefault());
		// Only one theme is default: marking Sepia must leave Normal unmarked after the read.
		assertFalse(readConfig.getColorThemes().getFromName("Normal").isDefault());
		assertFalse(readConfig.getColorThemes().getFromName("Dark").isEnabled());
		assertEquals("Sepia", readConfig.getDefaultAvailableColorTheme().getName());

		ColorDef readColor = readConfig.getColorDefs().getFromName("VerseNumberColor2");
		assertNotNull(readColor);
		assertEquals("#123456", readColor.getColorString("Normal"));
		assertEquals("#654321", readColor.getColorString("Sepia"));

		Style style = readConfig.getStyles().getStyle("div.custom-note");
		assertNotNull(style);
		// The value written as "18px" is read back as the integer 18.
		assertEquals(18, style.getPropertyIntegerValue("font-size"));
		assertEquals("VerseNumberColor2", style.getPropertyValue("color"));

		assertEquals("Rechercher « mot »", readConfig.getTranslationMappings().getTranslatedString("Menu_Search", "fr"));

		Image readImage = readConfig.getIllustrations().getImageFromFilename("pic.jpg");
		assertNotNull(readImage);
		assertTrue(readImage.hasTextAreaRect());
		// The rectangle comes back as its four values joined by commas, in the order passed to its
		// constructor.
		assertEquals("0.2,0.25,0.6,0.5", readImage.getTextAreaRect().getAsString());
	}
}
