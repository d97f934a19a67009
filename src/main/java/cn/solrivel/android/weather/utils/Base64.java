package cn.solrivel.android.weather.utils;

/**
 * Base64 decoding of the server-address list.
 */
public class Base64 {

	/**
	 * DEFAULT accepts line breaks in data; input that isn't valid Base64 throws
	 * IllegalArgumentException.
	 */
	public static byte[] decode(byte[] data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
