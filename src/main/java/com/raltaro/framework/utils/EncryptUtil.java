/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the digest as Base64 text.
 */
package com.raltaro.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import com.sun.mail.util.BASE64EncoderStream;

public class EncryptUtil{



	public static void main(String[] args) {
		
		System.out.println(SHA("123456"));
	}
	
	public static String SHA(String inStr) {
		MessageDigest md = null;
		String outStr = null;
		try {
			md = MessageDigest.getInstance("SHA"); // 选择SHA-1，也可以选择MD5
			byte[] digest = md.digest(inStr.getBytes("UTF-8")); // 返回的是byet[]，要转化为String存储比较方便
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			OutputStream b64 = new BASE64EncoderStream(s);
			b64.write(digest);
			// Flushing encodes the buffered tail, so the 20-byte digest yields 28 padded
			// characters in s.
			b64.flush();
			// Base64 output is ASCII, so ISO-8859-1 maps each byte to one character.
			outStr = s.toString("iso-8859-1");
		} catch (Exception ex) {
			// Checked failures become unchecked, so a null result is never returned.
			throw new RuntimeException(ex);
		}
		return outStr;
	}
}
