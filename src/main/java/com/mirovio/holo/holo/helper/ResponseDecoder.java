package com.mirovio.holo.holo.helper;

import android.graphics.Bitmap;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The codec of the protocol between the app and its API server.
 * Every reply body (and the security token) is DES/CBC/PKCS5Padding ciphertext of UTF-8 text,
 * written as Base64 without line breaks; passwords travel to the server in the same form.
 * decode(encode(x)) equals x. The bitmap methods name an image by the MD5 of its pixels.
 */
public class ResponseDecoder {

	private static final String DES_KEY = "h0l0W@0k";
	private static final String DES_IV = "20160501";
	private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY.getBytes("UTF-8"))),
				new IvParameterSpec(DES_IV.getBytes("UTF-8")));
		return cipher;
	}

	/** Plain text to wire form: Base64(DES(UTF-8 bytes)). */
	public static String encryptDes(String plain) throws Exception {
		byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8"));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** Wire form back to plain text; throws on null or malformed input. */
	public static String decryptDes(String cipherText) throws Exception {
		byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(cipherText.trim(), Base64.NO_WRAP));
		return new String(data, "UTF-8");
	}

	public static String encode(String plain) throws Exception {
		return encryptDes(plain);
	}

	public static String encrypt(String plain) throws Exception {
		return encryptDes(plain);
	}

	public static String decode(String cipherText) throws Exception {
		return decryptDes(cipherText);
	}

	public static String decodeResponse(String cipherText) throws Exception {
		return decryptDes(cipherText);
	}

	public static String decodeBody(String cipherText) throws Exception {
		return decryptDes(cipherText);
	}

	public static String parseResult(String cipherText) throws Exception {
		return decryptDes(cipherText);
	}

	/** MD5 hex of the bitmap's pixels; null for a null bitmap. The second argument is unused. */
	public static String hashBitmap(Bitmap bitmap, String extra) {
		if (bitmap == null) {
			return null;
		}
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			ByteBuffer buffer = ByteBuffer.allocate(pixels.length * 4);
			buffer.asIntBuffer().put(pixels);
			byte[] digest = MessageDigest.getInstance("MD5").digest(buffer.array());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String bitmapToFileName(Bitmap bitmap, String extra) {
		return hashBitmap(bitmap, extra);
	}

	public static String createImageName(Bitmap bitmap, String extra) {
		return hashBitmap(bitmap, extra);
	}

	public static String encodeBitmapName(Bitmap bitmap, String extra) {
		return hashBitmap(bitmap, extra);
	}

	public static String handleBitmap(Bitmap bitmap, String extra) {
		return hashBitmap(bitmap, extra);
	}
}
