/*
 * Encodes bytes three at a time into four alphabet characters, putting '=' for each missing input
 * byte, so the output length is always a multiple of four.
 */
package unnamed;

/**
 * Base64 (standard alphabet, '=' padding) for HTTP Basic credentials and the Digest nonce.
 */
public class Base64 {
	private static final String ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(byte[] data) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < data.length; i += 3) {
			int group = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				group |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				group |= data[i + 2] & 0xff;
			}
			out.append(ALPHABET.charAt((group >> 18) & 63));
			out.append(ALPHABET.charAt((group >> 12) & 63));
			// With one byte left in the last group, both final characters become '=', so "f" gives
			// "Zg==".
			out.append(i + 1 < data.length ? ALPHABET.charAt((group >> 6) & 63) : '=');
			out.append(i + 2 < data.length ? ALPHABET.charAt(group & 63) : '=');
		}
		return out.toString();
	}
}
