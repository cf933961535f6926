/*
 * Runs JsonParser on text built by JsonObject and JsonArray and on literal strings: nested data,
 * brackets inside strings, a truncated document and a top-level array. Failures are read from
 * hasError after parse instead of being caught as exceptions.
 */
package org.renvaren.app.lib.common.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The indented JSON that stored queues are written as is read back by the parser, and text
 * cut short is reported as an error.
 */
public class JsonRoundTripTest {

	@Test
	public void indentedJsonParsesBack() {
		JsonObject root = new JsonObject();
		root.add("version", 3);
		root.add("name", "A \"quoted\" word");
		JsonObject item = new JsonObject();
		item.add("size", 12L);
		JsonArray items = new JsonArray();
		items.add(item);
		root.add("items", items);

		JsonParser parser = new JsonParser();
		// toJsonString(2) gives the indented form, so the parser must skip the added whitespace
		// and line breaks.
		JsonObject back = parser.parse(root.toJsonString(2));
		assertFalse(parser.hasError());
		assertEquals(3, back.getValueAsInteger("version"));
		assertEquals("A \"quoted\" word", back.getValueAsString("name", ""));
		assertEquals(12L, back.getValueAsArray("items").getAsJsonObject(0).getValueAsLong("size", 0));
		// A missing key yields the supplied default instead of failing.
		assertEquals("none", back.getValueAsString("missing", "none"));
	}

	@Test
	public void bracesAndBracketsInStringsAreText() {
		JsonObject object = new JsonParser().parse("{\"a\": \"x {y} [z]\", \"b\": [\"c\"]}");
		assertEquals("x {y} [z]", object.getValueAsString("a", ""));
		assertEquals(1, object.getValueAsArray("b").size());
	}

	@Test
	public void truncatedJsonIsAnError() {
		JsonParser parser = new JsonParser();
		// Two opening braces but only one closing brace.
		parser.parse("{\"a\": {\"b\": \"c\"}");
		assertTrue(parser.hasError());
	}

	@Test
	public void topLevelArray() {
		JsonArray array = new JsonParser().parseArray("[{\"id\": 5}, {\"id\": 7}]");
		assertEquals(2, array.size());
		assertEquals(7, array.getAsJsonObject(1).getValueAsInteger("id"));
		// Index 2 is past the end of the two-element array and gives null, not an exception.
		assertNull(array.getAsJsonObject(2));
	}
}
