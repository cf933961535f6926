package org.renvaren.app.lib.scripture.parser.dbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reading the metadata.xml of a Digital Bible Library bundle, as the DBL import does. */
public class DblMetadataParserTest {

	private static DblMetadata load() {
		DblMetadata metadata = new DblMetadata();
		DblMetadataParser parser = new DblMetadataParser();
		parser.setMetadata(metadata);
		// The metadata file is read from this test class's package.
		parser.setInputStream(DblMetadataParserTest.class.getResourceAsStream("metadata.xml"));
		assertTrue(parser.getErrorMessage(), parser.parse());
		return metadata;
	}

	@Test
	public void readsLanguageBookNamesCopyrightAndVersification() {
		DblMetadata metadata = load();

		assertEquals("xyz", metadata.getLanguage().getIso());
		assertEquals("Xyzian", metadata.getLanguage().getName());
		// names are listed by id; the publication structure links the book code to the id
		DblBookName name = metadata.getBookNameFromCode("JHN");
		assertEquals("John", name.getShortName());
		assertEquals("Jn", name.getAbbrev());
		assertTrue(metadata.getCopyright().hasFullStatement());
		// The full statement keeps its line break between sentences.
		assertEquals("Copyright 2020 Test Society.\nAll rights reserved.",
				metadata.getCopyright().getFullStatement().getContent());
		assertEquals("release/versification.vrs", metadata.getManifest().getVersificationResource().getUri());
	}

	@Test
	public void bookMissingFromMetadataHasNoNames() {
		// A book not in the metadata gives null, not an exception.
		assertNull(load().getBookNameFromCode("GEN"));
	}
}
