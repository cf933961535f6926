/*
 * Writes a header row and rows of strings to a file whose format is chosen by its lower-cased
 * extension: xlsx through XlsxTableWriter, Markdown as a pipe table, and anything else as CSV. The
 * text formats are built fully in memory with CRLF line ends, then written as UTF-8.
 */
package org.renvaren.app.builder.common.reader.biblebrain;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.xlsx.XlsxTableWriter;

public final class TableExporter {

	public static final String EXTENSION_XLSX = "xlsx";
	public static final String EXTENSION_CSV = "csv";
	public static final String EXTENSION_MARKDOWN = "md";
	private static final String CRLF = "\r\n";
	/**
	 * Written only at the start of CSV output; Markdown files get none.
	 */
	private static final char BOM = '\ufeff';

	private TableExporter() {
	}

	public static boolean isSupportedFilename(String filename) {
		String extension = getExtension(filename);
		return extension.equals(EXTENSION_XLSX) || extension.equals(EXTENSION_CSV) || extension.equals(EXTENSION_MARKDOWN);
	}

	public static void export(String filename, String title, List<String> headers, List<List<String>> rows)
			throws IOException {
		String extension = getExtension(filename);
		if (extension.equals(EXTENSION_XLSX)) {
			XlsxTableWriter.writeToFile(filename, title, headers, rows);
		} else if (extension.equals(EXTENSION_MARKDOWN)) {
			writeText(filename, getMarkdown(title, headers, rows), false);
		} else {
			// Any other extension, including one that isSupportedFilename rejects, is written as
			// CSV.
			writeText(filename, getCsv(headers, rows), true);
		}
	}

	public static String getCsv(List<String> headers, List<List<String>> rows) {
		StringBuilder sb = new StringBuilder();
		appendCsvLine(sb, headers);
		for (List<String> row : rows) {
			appendCsvLine(sb, row);
		}
		return sb.toString();
	}

	public static String getMarkdown(String title, List<String> headers, List<List<String>> rows) {
		StringBuilder sb = new StringBuilder();
		if (title != null && !title.isEmpty()) {
			sb.append("# ").append(escapeMarkdown(title)).append(CRLF).append(CRLF);
		}
		appendMarkdownLine(sb, headers, true);
		// The separator row has one " --- |" cell per header, so two headers give "| --- | --- |".
		sb.append('|');
		for (int i = 0; i < headers.size(); i++) {
			sb.append(" --- |");
		}
		sb.append(CRLF);
		// Rows are neither padded nor cut to the header count, so a short row yields fewer cells.
		for (List<String> row : rows) {
			appendMarkdownLine(sb, row, false);
		}
		return sb.toString();
	}

	private static void appendCsvLine(StringBuilder sb, List<String> values) {
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(quoteCsv(values.get(i)));
		}
		sb.append(CRLF);
	}

	private static String quoteCsv(String value) {
		String result = value != null ? value : "";
		// A field is quoted only when it holds a comma, quote or line break, with inner quotes
		// doubled: "a" b becomes """a"" b". Null becomes an empty field.
		if (result.indexOf(',') >= 0 || result.indexOf('"') >= 0 || result.indexOf('\n') >= 0 || result.indexOf('\r') >= 0) {
			result = '"' + result.replace("\"", "\"\"") + '"';
		}
		return result;
	}

	private static void appendMarkdownLine(StringBuilder sb, List<String> values, boolean bold) {
		sb.append('|');
		for (String value : values) {
			String text = escapeMarkdown(value);
			// Empty header cells stay empty instead of becoming "****".
			if (bold && !text.isEmpty()) {
				text = "**" + text + "**";
			}
			sb.append(' ').append(text).append(" |");
		}
		sb.append(CRLF);
	}

	private static String escapeMarkdown(String value) {
		String result = value != null ? value : "";
		// Backslashes are doubled first, so the backslashes added before pipes are not doubled
		// again. CRLF is replaced with one space before lone CR and LF are, so "a\r\nb" becomes "a
		// b", not "a  b".
		return result.replace("\\", "\\\\").replace("|", "\\|").replace(CRLF, " ").replace('\n', ' ').replace('\r', ' ');
	}

	private static void writeText(String filename, String text, boolean withBom) throws IOException {
		// Files.newOutputStream creates or truncates the file, and try-with-resources closes the
		// writer even when a write fails.
		try (Writer writer = new OutputStreamWriter(Files.newOutputStream(Paths.get(filename)), StandardCharsets.UTF_8)) {
			if (withBom) {
				writer.write(BOM);
			}
			writer.write(text);
		}
	}

	private static String getExtension(String filename) {
		return StringUtils.getFilenameExt(filename).toLowerCase(Locale.ROOT);
	}
}
