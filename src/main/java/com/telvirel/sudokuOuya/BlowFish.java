/*
 * Encrypts and decrypts strings with Blowfish in ECB mode through crypt, and can wrap the
 * ciphertext in Base64. Ciphertext moves between methods as a String built with ISO-8859-1, which
 * maps each byte to one char and back, so stringToBytes(bytesToString(b)) gives back the same
 * bytes. Any failure is printed, and the public methods return null instead of throwing.
 */
package com.telvirel.sudokuOuya;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

public class BlowFish {
	private static String SECRET_KEY = "BLOWFISH_KEY_PLACEHOLDER";

	public static String decrypt(String cryptext, boolean bPadded) {

		String value = null;

		try {
			// The decrypted bytes become text through ByteArrayOutputStream.toString, which uses
			// the platform default charset, the same one cleartext.getBytes() uses in encrypt.
			value = crypt(stringToBytes(cryptext), SECRET_KEY, Cipher.DECRYPT_MODE, bPadded).toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;

	}

	public static String decryptFromBase64(String crybase64, boolean bPadded) {

		String value = null;
		try {
			String cryptogram = bytesToString(Base64.decode(crybase64));
			value = decrypt(cryptogram, bPadded);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return value;
	}

	public static String encrypt(String cleartext) {
		return encrypt(cleartext, SECRET_KEY);
	}

	public static String encrypt(String cleartext, String key) {

		String result = null;

		try {
			boolean bPadding = true;
			// Encryption always pads with PKCS5, so its output must be decrypted with bPadded
			// true. A null key falls back to SECRET_KEY.
			result = bytesToString(crypt(cleartext.getBytes(), (key == null) ? SECRET_KEY : key, Cipher.ENCRYPT_MODE, bPadding).toByteArray());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String encryptToBase64(String cleartext) {
		return encryptToBase64(cleartext, null);
	}

	public static String encryptToBase64(String cleartext, String key) {
		String value = null;
		try {
			String cryptogram = encrypt(cleartext, key);
			value = Base64.encodeBytes(stringToBytes(cryptogram), Base64.NO_OPTIONS);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	private static String bytesToString(byte[] bytes) throws UnsupportedEncodingException {
		return new String(bytes, "ISO-8859-1");
	}

	/**
	 * Streams input through a CipherOutputStream into memory. Closing cos flushes the final block
	 * and its padding, so bos is complete only after the close. With NoPadding the input length
	 * must be a multiple of the 8-byte Blowfish block.
	 */
	private static ByteArrayOutputStream crypt(byte[] input, String key, int mode, boolean bPadded) throws Exception {

		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "Blowfish");

		Cipher cipher;
		if (bPadded) {
			cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		} else {
			cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
		}

		cipher.init(mode, skeySpec);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ByteArrayInputStream bis = new ByteArrayInputStream(input);

		CipherOutputStream cos = new CipherOutputStream(bos, cipher);

		final int BLOCKSIZE = 8192;
		
		byte[] buffer = new byte[BLOCKSIZE];
		
		int length;
		while ((length = bis.read(buffer)) != -1) {
			cos.write(buffer, 0, length);
		}

		bis.close();
		cos.close();

		return bos;
	}

	private static byte[] stringToBytes(String string) throws UnsupportedEncodingException {
		return string.getBytes("ISO-8859-1");
	}

}
