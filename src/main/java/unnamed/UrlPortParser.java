package unnamed;

/**
 * Helpers for a camera's URL: the path that Digest authentication sends as its uri, and hex
 * output of digests.
 */
public class UrlPortParser {
	/**
	 * The URL's path after host and port, without the leading '/' ("" when there is none).
	 */
	public static String extractPath(String url) {
		int start = url.indexOf("://");
		start = (start < 0) ? 0 : start + 3;
		int slash = url.indexOf('/', start);
		return (slash < 0) ? "" : url.substring(slash + 1);
	}

	public static String parse(String url) {
		return extractPath(url);
	}

	/**
	 * Lowercase hex, two digits a byte.
	 */
	public static String toHex(byte[] data) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			out.append("0123456789abcdef".charAt((data[i] >> 4) & 15));
			out.append("0123456789abcdef".charAt(data[i] & 15));
		}
		return out.toString();
	}
}
