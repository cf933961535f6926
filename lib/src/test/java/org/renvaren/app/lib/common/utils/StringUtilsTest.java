package org.renvaren.app.lib.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The string rules that links, references, file names and settings rest on.
 */
public class StringUtilsTest {

    @Test
    public void readsNumbersOutOfLinksAndReferences() {
        assertEquals(3, StringUtils.getIntFromString("ITEM-3"));
        assertEquals(-2, StringUtils.getIntFromString(" -2 "));
        assertEquals(0, StringUtils.getIntFromString("none"));
        assertEquals(2, StringUtils.getFirstDigitsAsInt("G-2-15"));
        assertEquals(15, StringUtils.getLastDigitsAsInt("G-2-15"));
        assertEquals(7, StringUtils.parseToInt("x", 7));
        assertEquals("3-5", StringUtils.stripAllExceptDigitsAndHyphens("v3\u20135".replace('\u2013', '-')));
    }

    @Test
    public void splitsKeepingEmptyItemsAndTrimsOnRequest() {
        assertEquals(Arrays.asList("a", "", " b"), StringUtils.split("a,, b", ','));
        assertEquals(Arrays.asList("GEN", "EXO"), StringUtils.split(" GEN , EXO ".trim(), ',', true));
        assertTrue(StringUtils.split("", ',').isEmpty());
        assertEquals(Arrays.asList("a", "b", ""), StringUtils.splitByNewLine("a\r\nb\n"));
    }

    @Test
    public void comparesVersionsNumerically() {
        assertTrue(StringUtils.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, StringUtils.compareVersions("27", "27.0.0"));
        assertTrue(StringUtils.compareVersions("14.0", "14.2") < 0);
    }

    @Test
    public void handlesFilenamesAndUrls() {
        assertEquals("song.mp3", StringUtils.filenameWithoutPath("C:\\audio\\song.mp3"));
        assertEquals("/a/b.c/song", StringUtils.filenameWithoutExt("/a/b.c/song"));
        assertEquals("mp3", StringUtils.getFilenameExt("/a/song.mp3"));
        assertTrue(StringUtils.hasFilenameExt("Book.SFM", "sfm"));
        assertEquals("ITEM-3", StringUtils.removePathFromUrl("file:///android_asset/ITEM-3"));
        assertEquals("pic.jpg", StringUtils.removePathAndQueryFromUrl("https://x.org/img/pic.jpg?size=2"));
        assertEquals("x.org", StringUtils.getDomainFromWebAddress("https://x.org:8080/a"));
    }

    @Test
    public void encodesAndDecodesText() {
        assertEquals("a &amp; &lt;b&gt; &quot;c&quot; &apos;d&apos;", StringUtils.encodeForXml("a & <b> \"c\" 'd'"));
        assertEquals("line\\n\\\"q\\\"", StringUtils.encodeForJson("line\n\"q\""));
        // a code is converted, an escaped backslash keeps the code as text
        assertEquals("\u00e9 \\\\u00e9", StringUtils.convertCharCodesToString("\\u00e9 \\\\u00e9"));
        assertEquals("<b>x</b> &lt;3", StringUtils.convertAngleBracketsForXml("<b>x</b> <3", new String[] {"b"}, null));
        assertEquals("Creme", StringUtils.stripAccents("Cr\u00e8me"));
        assertEquals("ab", StringUtils.removeInvalidXmlChars("a\u0001b"));
    }

    @Test
    public void formatsSizesAndTimes() {
        assertEquals("1.5 MB", StringUtils.getFileSizeAsString(1572864L));
        assertEquals("2:05", StringUtils.formatMillisecondsAsMinutesSeconds(125000));
        assertEquals("1:01:05", StringUtils.formatMillisecondsAsHoursMinutesSeconds(3665000));
        assertEquals(12345, StringUtils.getMillisecondsFromSecondsString("12.345"));
        assertEquals("007", StringUtils.padWithInitialZeros(7, 3));
    }
}
