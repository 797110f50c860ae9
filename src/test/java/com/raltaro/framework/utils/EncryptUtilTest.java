/*
 * Pins EncryptUtil.SHA to fixed Base64 digest strings, one for an ASCII input and one for a
 * Chinese input.
 */
package com.raltaro.framework.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncryptUtilTest {

	@Test
	public void shaIsBase64OfSha1() {
		assertEquals("fEqNCco3Yq9h5ZUglD3CZJT4lBs=", EncryptUtil.SHA("123456"));
		// 中文按UTF-8取字节，不同的中文不会得到相同的摘要
		assertEquals("RA7ghTrR6Z+WK2PkWe+ZLXwhFyI=", EncryptUtil.SHA("\u4f60\u597d"));
	}
}
