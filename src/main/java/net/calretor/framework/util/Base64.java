/*
 * Wraps the platform codec: encoding yields one line without breaks, and decoding turns malformed
 * input into an IOException carrying the same message.
 */
package net.calretor.framework.util;

import java.io.IOException;

public class Base64 {
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String source) throws IOException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
