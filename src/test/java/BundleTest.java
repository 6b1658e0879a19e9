/*
 * Checks Bundle against two resources: a small file that probes the parsing rules, and the shipped
 * language list with each language's text and portal files. A whole section comes from getArray,
 * and single values from get with either a dotted section.key or a section and an index.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The bracketed-section text format that the launcher reads its languages and strings from. */
public class BundleTest {

    @Test
    public void sectionsKeepNonBlankLinesUntrimmedAndLookupsTrimValues() throws Exception {
        Bundle b = new Bundle("bundle.txt");
        assertArrayEquals(new String[] {"  padded = value  ", "plain"}, b.getArray("one"));
        assertEquals("value", b.get("one.padded"));
        assertEquals("plain", b.get("one", 1));
        // An index past the section's end returns a marker string that names the section and the
        // index, rather than throwing.
        assertEquals("out: one[2]", b.get("one", 2));
        // UTF-8 is decoded, and the last line keeps every character without a newline.
        assertArrayEquals(new String[] {"k=caf\u00e9", "last line"}, b.getArray("two"));
        assertEquals("caf\u00e9", b.get("two.k"));
        // A missing section still gives a one-entry array that holds a marker, so reading entry 0
        // returns text.
        assertArrayEquals(new String[] {"null: three"}, b.getArray("three"));
        assertEquals("null: one.missing", b.get("one.missing"));
        assertFalse(b.isKey("junk before the first section"));
    }

    @Test
    public void theShippedLanguageListAndUrls() throws Exception {
        Bundle b = new Bundle("lang.txt");
        assertArrayEquals(new String[] {"en,English", "fr,Francais"}, b.getArray("lang"));
        assertEquals("http://127.0.0.1:8080/community?GID=12&sid", b.get("urls.community"));
        // Each language entry begins with its two-letter code, which then names that language's
        // text and portal resources.
        for (int i = 0; i < 2; i++) {
            String code = b.getArray("lang")[i].substring(0, 2);
            Bundle text = new Bundle("/text__" + code + ".txt");
            assertEquals(2, text.getArray("names").length);
            assertEquals(3, text.getArray("softkeys").length);
            assertTrue(text.getArray("messages")[0].indexOf('%') > 0);
            assertEquals(1, new Bundle("/portal__" + code + ".txt").getArray("portal").length);
        }
    }
}
