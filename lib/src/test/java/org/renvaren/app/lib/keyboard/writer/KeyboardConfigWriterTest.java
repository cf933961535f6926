/*
 * Round-trips keyboard definitions through KeyboardConfigWriter and the keyboard ConfigParser. A
 * KeyboardAppDefinition holding one keyboard is written to XML and parsed into a new definition.
 * That definition must then report itself loaded and hold the same package file, id, name and
 * language. createParser wires an app definition and a UTF-8 byte stream into a parser, and each
 * test calls parse so it can check the result and the error message.
 */
package org.renvaren.app.lib.keyboard.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.renvaren.app.lib.keyboard.parser.config.ConfigParser;

/** Writing a keyboard project's config and reading it back, as the keyboard builder and app do. */
public class KeyboardConfigWriterTest {

	/**
	 * The parser stores what it reads in the given app definition, so callers inspect that object
	 * after parse.
	 */
	private static ConfigParser createParser(KeyboardAppDefinition app, String xml) {
		ConfigParser parser = new ConfigParser();
		parser.setApp(app);
		parser.setInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return parser;
	}

	@Test
	public void keyboardsAreReadBack() {
		KeyboardAppDefinition app = new KeyboardAppDefinition();
		// The package filename has its own setter; id, name and language are stored with put under
		// Keyboard's keys and read back through their getters.
		Keyboard keyboard = new Keyboard();
		keyboard.setPackageFilename("sample.kmp");
		keyboard.put(Keyboard.KEYBOARD_ID, "sample_kb");
		keyboard.put(Keyboard.KEYBOARD_NAME, "Sample");
		keyboard.put(Keyboard.LANGUAGE_ID, "abc");
		app.getConfig().getKeyboards().add(keyboard);

		String xml = new KeyboardConfigWriter(app, "1.0", (feature, isForApp) -> feature).getConfigXml(false, 0);
		KeyboardAppDefinition copy = new KeyboardAppDefinition();
		ConfigParser parser = createParser(copy, xml);

		assertTrue(parser.getErrorMessage(), parser.parse());
		// A successful parse is expected to leave the definition marked as loaded.
		assertTrue(copy.isLoaded());
		Keyboard read = copy.getConfig().getKeyboards().get(0);
		assertEquals("sample.kmp", read.getPackageFilename());
		assertEquals("sample_kb", read.getKeyboardId());
		assertEquals("Sample", read.getKeyboardName());
		assertEquals("abc", read.getLanguageId());
	}

	@Test
	public void truncatedConfigFails() {
		ConfigParser parser = createParser(new KeyboardAppDefinition(), "<app-definition><keyboards><keyboard>");

		assertFalse(parser.parse());
		assertTrue(parser.getErrorMessage().startsWith("Line 1"));
	}
}
