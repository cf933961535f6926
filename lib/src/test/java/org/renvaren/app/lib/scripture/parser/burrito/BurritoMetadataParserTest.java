package org.renvaren.app.lib.scripture.parser.burrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** Reading the metadata.json of a Scripture Burrito, as the Burrito import does. */
public class BurritoMetadataParserTest {

	@Test
	public void readsIdentificationLanguageNamesAndIngredients() throws Exception {
		String json;
		// try-with-resources closes the resource stream once all its bytes are read.
		try (InputStream is = getClass().getResourceAsStream("metadata.json")) {
			json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
		BurritoMetadata metadata = new BurritoMetadataParser().parse(json);

		assertTrue(metadata.isScriptureBurrito());
		assertTrue(metadata.getFlavorType().isScripture());
		// localized values are taken in the default locale, not the first one listed
		assertEquals("Test Bible", metadata.getIdentification().getName());
		assertEquals("TB", metadata.getIdentification().getAbbreviation());
		assertEquals("xyz", metadata.getFirstLanguage().getTag());
		assertTrue(metadata.getFirstLanguage().isRightToLeft());
		assertEquals("John", metadata.getBookNames().getFromCode("JHN").getShortName());
		List<BurritoIngredient> books = metadata.getIngredients().getScriptureIngredients();
		// Exactly one scripture ingredient, JHN at ingredients/JHN.usfm, is expected; the license
		// ingredient is checked separately through hasLicenseIngredient.
		assertEquals(1, books.size());
		assertEquals("ingredients/JHN.usfm", books.get(0).getPath());
		assertEquals("JHN", books.get(0).getFirstScopeCode());
		assertTrue(metadata.getIngredients().hasLicenseIngredient());
		assertEquals("Copyright 2020 Test Society", metadata.getCopyright().getFirstStatement());
	}

	@Test
	public void otherFormatIsNotScriptureBurrito() {
		// The identification object is present but empty, so hasName is expected to be false.
		BurritoMetadata metadata = new BurritoMetadataParser().parse("{\"format\": \"other\", \"identification\": {}}");

		assertFalse(metadata.isScriptureBurrito());
		assertFalse(metadata.getIdentification().hasName());
	}
}
