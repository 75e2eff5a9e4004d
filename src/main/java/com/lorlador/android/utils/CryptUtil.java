package com.lorlador.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signing for the requests that carry an "Authorization: BCS &lt;app id&gt;:&lt;signature&gt;" header.
 */
public class CryptUtil {

	private static final String HMAC_SHA1 = "HmacSHA1";

	/**
	 * HMAC-SHA1 of text keyed with key, both taken as UTF-8, returned as 40 lowercase hex digits.
	 */
	public static String sha1(String text, String key) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance(HMAC_SHA1);
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1));
		byte[] digest = mac.doFinal(text.getBytes("UTF-8"));

		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Two digits per byte, so a leading zero is kept.
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}
}
