/*
 * Builds a small XLSX workbook by hand as a zip of four XML parts and parses it with
 * XlsxFileParser. The sheet is reached only through a relationship id whose target is an absolute
 * path with a parent-directory step, so the parser must resolve and normalise it. An empty file
 * with an .xlsx name must fail.
 */
package org.renvaren.app.lib.common.parser.xlsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A workbook as spreadsheet programs write it: shared strings, a sheet found through the
 * workbook relationships, and sparse cells.
 */
public class XlsxFileParserTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsSheetThroughRelationshipsWithSharedStrings() throws Exception {
		File file = new File(folder.getRoot(), "book.xlsx");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			put(zip, "xl/workbook.xml", "<workbook xmlns:r=\"r\"><sheets>"
					+ "<sheet name=\"Data\" sheetId=\"7\" r:id=\"rId3\"/></sheets></workbook>");
			put(zip, "xl/_rels/workbook.xml.rels", "<Relationships>"
					+ "<Relationship Id=\"rId3\" Type=\"worksheet\" Target=\"/xl/worksheets/../worksheets/data.xml\"/>"
					+ "</Relationships>");
			// The second shared string is split into two rich-text runs, which must be joined into
			// one value.
			put(zip, "xl/sharedStrings.xml", "<sst><si><t>id</t></si><si><r><t>Hel</t></r><r><t>lo</t></r></si></sst>");
			// Row 1 uses shared-string indices 0 and 1, row 2 holds only whitespace, and row 3
			// holds a boolean cell.
			put(zip, "xl/worksheets/data.xml", "<worksheet><sheetData>"
					+ "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"AB1\" t=\"s\"><v>1</v></c></row>"
					+ "<row r=\"2\"><c r=\"B2\"><v> </v></c></row>"
					+ "<row r=\"3\"><c r=\"C3\" t=\"b\"><v>1</v></c></row>"
					+ "</sheetData></worksheet>");
		}

		XlsxFileParser parser = new XlsxFileParser();
		assertTrue(parser.parseFile(file.getPath()));
		XlsxSheet sheet = parser.getFirstSheet();
		assertEquals("Data", sheet.getName());
		// the blank row is dropped
		assertEquals(2, sheet.getRows().size());
		XlsxRow first = sheet.getRows().get(0);
		assertEquals("id", first.getCell("A"));
		// Columns are counted from 1: A to Z are 1 to 26, AA is 27 and AB is 28.
		assertEquals("Hello", first.getCell(28));
		// Column B was never written in row 1, and absent cells read as empty strings.
		assertEquals("", first.getCell("B"));
		assertEquals("true", sheet.getRows().get(1).getCell("C"));
	}

	@Test
	public void notAnXlsxFileFails() throws Exception {
		File file = folder.newFile("plain.xlsx");
		assertFalse(new XlsxFileParser().parseFile(file.getPath()));
	}

	private static void put(ZipOutputStream zip, String name, String xml) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(xml.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
