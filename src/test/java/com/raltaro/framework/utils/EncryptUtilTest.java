package com.raltaro.framework.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncryptUtilTest {

	@Test
	public void shaIsBase64OfSha1() {
		assertEquals("fEqNCco3Yq9h5ZUglD3CZJT4lBs=", EncryptUtil.SHA("123456"));
	}
}
