package com.dranotec.engine;

/**
 * Text codecs. Base64 wraps commons-codec (standard alphabet, padded, no line breaks).
 */
public final class Codec {

	public static final class Base64 {

		public static String encodeBase64(byte[] data) {
			return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
		}

		public static byte[] decodeBase64(String text) {
			return org.apache.commons.codec.binary.Base64.decodeBase64(text);
		}
	}
}
