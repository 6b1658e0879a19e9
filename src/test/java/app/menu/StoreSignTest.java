package app.menu;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The share URL's signature: session id, language, and a score hidden under a checksum; the
 * random numbers behind the session's token.
 */
public class StoreSignTest {

    private static void session(String url) {
        Store.communityUrl = url;
        // With fixed values the session id is predictable: 16 hex digits of key, then 8 of user
        // id, then 8 of counter.
        Store.sessionKey = 0x0123456789abcdefL;
        Store.userId = 0x11223344;
        Store.requestCounter = 7;
    }

    private static String param(String url, String name) {
        // The parameter must be present and must not be the first one, since the search is for
        // "&name=". The value runs to the next '&' or to the end.
        int i = url.indexOf("&" + name + "=") + name.length() + 2;
        int j = url.indexOf('&', i);
        return url.substring(i, j < 0 ? url.length() : j);
    }

    @Test
    public void urlCarriesSessionLanguageAndCheckedScore() {
        // The base URL ends with the sid key; sign appends its value and the other parameters.
        session("http://127.0.0.1:8080/community?GID=12&sid");
        String url = Store.sign(9000, "fr");
        assertTrue(url, url.startsWith("http://127.0.0.1:8080/community?GID=12&sid=0123456789abcdef1122334400000007&l=fr&s="));
        String s = param(url, "s");
        // two hex digits of check, then the scrambled score; all bytes sum to 0 mod 256
        int sum = Integer.parseInt(s.substring(0, 2), 16);
        long l = Long.parseLong(s.substring(2), 16);
        for (int k = 0; k < 4; k++) {
            sum += (int) (l >> (8 * k)) & 0xFF;
        }
        // The check byte plus the four score bytes sum to a multiple of 256.
        assertEquals(0, sum & 0xFF);
        assertFalse(Long.toHexString(9000).equals(s.substring(2)));

        // the same session scrambles every score with the same mask
        long l2 = Long.parseLong(param(Store.sign(12345, "fr"), "s").substring(2), 16);
        // XOR of two scrambled scores cancels the mask: 9000 ^ 12345 is all that is left.
        assertEquals(9000 ^ 12345, (int) (l ^ l2));
    }

    @Test
    public void gameIdAndSessionChangeTheMask() {
        session("http://127.0.0.1:8080/community?GID=12&sid");
        String a = param(Store.sign(9000, "en"), "s");
        session("http://127.0.0.1:8080/community?GID=13&sid");
        assertFalse(a.equals(param(Store.sign(9000, "en"), "s")));
        session("http://127.0.0.1:8080/community?GID=12&sid");
        Store.sessionKey++;
        assertFalse(a.equals(param(Store.sign(9000, "en"), "s")));
    }

    @Test
    public void randomNumbersStayBelowTheirBound() {
        for (int i = 0; i < 50; i++) {
            // A bound of 10 must give 0..9.
            int r = Store.nextRandom(10);
            assertTrue(r + " is not in 0..9", r >= 0 && r < 10);
        }
    }
}
