/*
 * Builds a signed score URL from the session fields, hands it to the phone and shows the outcome
 * in a menu page. sign() joins the session digits, a checksum-masked value and a sum byte.
 * nextRandom() is a separate pseudo-random source.
 */
package app.menu;

import wrapper.WrapperMIDlet;

public final class Store {
	public static String communityUrl = null;
	public static long sessionKey = 0L;
	public static int userId = 0;
	public static int requestCounter = 0;
	private static long randomState = System.currentTimeMillis();

	/**
	 * Result: communityUrl, "=", 32 hex digits of session key, user id and counter, then l and s.
	 */
	public static String sign(int value, String sessionTicket) {
		char sessionChars[] = new char[32];
		// 16 hex digits of sessionKey, then 8 each of userId and requestCounter, make 32
		// characters.
		writeHex(sessionChars, 0, 16, sessionKey);
		writeHex(sessionChars, 16, 8, userId);
		writeHex(sessionChars, 24, 8, requestCounter);
		String sessString = new String(sessionChars);
		int checksum = computeChecksum(sessString);
		int l = value ^ checksum;
		// mix is the byte sum of l modulo 256, and 256 - mix goes in front as two hex digits. The
		// prefix and the byte sum then add up to 0 modulo 256. A sum of 0x130 gives 0xd0.
		int mix = ((l) & 0xFF) + ((l >> 8 ) & 0xFF) + (( l >> 16 ) & 0xFF) + ((l >> 24 ) & 0xFF) & 0xFF;
		StringBuffer buff = new StringBuffer();
		String str = Integer.toHexString( 256 - mix & 0xff);
		if( str.length() != 2 ) {
			buff.append( '0' );
		}
		buff.append(str);
		// Written with no leading zeros, so a negative l takes 8 digits.
		buff.append( Integer.toHexString(l));
		
		String hexstr = buff.toString();
		StringBuffer buffer = new StringBuffer();
		buffer.append(communityUrl);
		buffer.append("=");
		buffer.append(sessString);
		buffer.append("&l=");
		buffer.append(sessionTicket);
		buffer.append("&s=");
		buffer.append(hexstr);
		return buffer.toString();
	}
	
	private static int computeChecksum(String str) {
		long key = 0;
		// Only the first 16 hex digits count. After the trailing shift, the low 32 bits that
		// (int)key keeps hold the 10th to 16th digits above a zero nibble.
		for(int i = 0; i < str.length() && i < 16; i++) {
				key |= ("0123456789abcdef".indexOf(str.charAt(i)) & 0xf);
				key <<= 4;
		}
		int seed = (int)key + 19760418;
		if (0 == seed) {
			seed = 19760418;
		}
		int multiplier = seed * seed * 3 + seed;
		int addAmount = seed * seed * 7 + seed;
		
		// A numeric GID in the URL sets how many mixing rounds run. Without one, no rounds run.
		int idx = communityUrl.indexOf("GID=");
		int mod = 0;
		if (idx >= 0) {
			int endIdx;
			idx += 4;
			endIdx = communityUrl.indexOf("&", idx);
			if (endIdx < 0) {
				endIdx =  communityUrl.length();
			}
			// communityUrl must be set; a non-numeric GID throws.
			mod = Integer.parseInt(communityUrl.substring( idx, endIdx));
		}
		for(int i = 0; i < mod; i++) {
			seed = (seed * multiplier + addAmount) >> 4;
		}
		return seed;
	}
	
	private static void writeHex(char result[], int resIdx, int nibbleCnt, long val) {
		for(int i = nibbleCnt - 1; i >= 0; i--) {
			// Writes the most significant nibble first, in lowercase.
			result[resIdx++] = "0123456789abcdef".charAt((int)(val >>> (i<<2)) & 0xf);
		}
	}

	/**
	 * Hands the signed score URL to the phone and returns a page that tells how that went; its
	 * back command leads to the main menu.
	 */
	public static MenuPanel createShareMenu(int score, String lang) {
		MenuPanel menu = new MenuPanel(GameCanvas.canvasWidth - 23, GameCanvas.canvasHeight, -1, -1);
		menu.style = 13;
		menu.flags = 10;
		try {
			WrapperMIDlet.getInstance().handlePlatformRequest(sign(score, lang));
			menu.addEntry(2, 54, null);
		} catch (Exception e) {
			menu.addLabel(2, "Error!");
		}
		menu.rightCommand = new UiElement(3, 5, MenuPanel.display.mainMenu);
		// Leaves room below the content for image 41 and a 15-pixel margin.
		menu.fixedHeight = menu.height - menu.offsetY - 15 - GMIDlet.getImageHeight(41);
		menu.listener = MenuPanel.display;
		menu.layout();
		return menu;
	}

	public static int nextRandom(int max) {
		// Uses the multiplier and increment of java.util.Random, kept to 48 bits. Taking bits 17
		// and up gives a non-negative int, so the result lies in 0 to max - 1, and a max of 0
		// throws.
		randomState = randomState * 0x5DEECE66DL + 0xBL & 0xffffffffffffL;
		return (int)(randomState >>> 17) % max;
	}
}
