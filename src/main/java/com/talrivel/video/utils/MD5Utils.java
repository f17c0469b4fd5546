/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lowercase hex characters. One
 * prototype digest is created lazily with double-checked locking on a volatile field and cloned
 * for each call, so concurrent calls never share digest state.
 */
package com.talrivel.video.utils;

import androidx.annotation.NonNull;

import com.utils.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	private static final String TAG = "MD5Utils";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final char[] DIGITS_LOWER = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	private static volatile MessageDigest sMD5Digest = null;

	@NonNull
	private static String encodeHex(byte[] data) {
		final int l = data.length;
		final char[] out = new char[l << 1];
		for (int i = 0, j = 0; i < l; i++) {
			out[j++] = DIGITS_LOWER[(0xF0 & data[i]) >>> 4];
			out[j++] = DIGITS_LOWER[0x0F & data[i]];
		}
		return String.valueOf(out);
	}

	// ---------------------------------------------------------------

	/**
	 * Singleton pattern for MD5 instance.
	 */
	private static MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
		if (sMD5Digest == null) {
			synchronized (MD5Utils.class) {
				if (sMD5Digest == null) {
					sMD5Digest = MessageDigest.getInstance("MD5");
				}
			}
		}

		// Cloning keeps the shared prototype unused. If cloning is unsupported, a fresh instance
		// is made on every call.
		try {
			return (MessageDigest) sMD5Digest.clone();
		} catch (CloneNotSupportedException e) {
			Log.w(TAG, "MD5 digest clone not supported");
			return MessageDigest.getInstance("MD5");
		}
	}

	/**
	 * A missing algorithm is rethrown as an unchecked IllegalStateException, so callers need no
	 * checked handling.
	 */
	public static String toMD5(@NonNull String url) {
		try {
			return encodeHex(getMD5Digest().digest(url.getBytes(UTF8)));
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.getMessage(), e);
			throw new IllegalStateException("MD5 digest not found", e);
		}
	}
}
