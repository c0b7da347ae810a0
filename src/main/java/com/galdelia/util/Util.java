/*
 * Wraps Android logging, reads and writes the app's private files as UTF-8 text, and encrypts
 * strings with AES-CBC. encrypt and decrypt share the key built by key() and the layout of IV then
 * cipher text. Because of that shared layout, decrypt can read only what encrypt wrote. Failures
 * are logged or swallowed and come back as null rather than as exceptions.
 */
package com.galdelia.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Logging, the SDK's private files and their encryption.
 */
public class Util {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	/**
	 * AES works on 16-byte blocks, so the IV is 16 bytes. decrypt also uses this length to split
	 * its input.
	 */
	private static final int IV_LENGTH = 16;

	public static void logD(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logV(String tag, String message) {
		Log.v(tag, message);
	}

	/**
	 * Encrypts text with AES; the result is the Base64 of a random IV followed by the cipher text.
	 */
	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A new random IV on each call means the same text encrypts to different output each
			// time.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			// PKCS5 padding rounds up to whole blocks. For example, 5 UTF-8 bytes become 16 bytes
			// of cipher text, so 32 bytes with the IV, which is 44 Base64 characters.
			byte[] body = cipher.doFinal(text.getBytes(UTF8));
			byte[] all = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(body, 0, all, iv.length, body.length);
			// NO_WRAP keeps the result on one line, matching the flag that decrypt decodes with.
			return Base64.encodeToString(all, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e("Util", "encrypt", e);
			return null;
		}
	}

	/**
	 * Gives back what encrypt wrote, or null for null or for text that it did not write.
	 */
	public static String decrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] all = Base64.decode(text, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The first 16 decoded bytes are the IV. Input shorter than that, or input that is not
			// Base64, throws, and the catch returns null.
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, IV_LENGTH));
			return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), UTF8);
		} catch (Exception e) {
			return null;
		}
	}

	private static SecretKeySpec key() throws Exception {
		// The key depends only on this class's name. Renaming or moving the class gives a
		// different key, and text written before can then no longer be decrypted.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(Util.class.getName().getBytes(UTF8));
		// Only the first 16 of the digest's 32 bytes are used, which gives a 128-bit AES key.
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	/**
	 * Reads an app-private file; a missing file reads as null.
	 */
	public static String readFile(Context context, String fileName) {
		try (InputStream in = context.openFileInput(fileName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return new String(out.toByteArray(), UTF8);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			Log.e("Util", "readFile " + fileName, e);
			return null;
		}
	}

	public static void writeFile(Context context, String data, String fileName) {
		// MODE_PRIVATE without MODE_APPEND replaces any earlier content of the file.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			// data must not be null; only IOException is caught here.
			out.write(data.getBytes(UTF8));
		} catch (IOException e) {
			Log.e("Util", "writeFile " + fileName, e);
		}
	}

	public static String bin2hex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Masking with 255 turns the signed byte into 0 to 255, so byte -1 prints as "ff"
			// rather than a longer value. Each byte always gives exactly two lowercase digits.
			sb.append(String.format("%02x", b & 255));
		}
		return sb.toString();
	}
}
