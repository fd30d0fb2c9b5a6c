package com.pridero.dvr.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The password hash the app sends. */
@RunWith(RobolectricTestRunner.class)
public class EncoderDataTest {

	@Test
	public void md5AsLowerHex() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", EncoderData.EncoderByMd5(""));
		assertEquals("e10adc3949ba59abbe56e057f20f883e", EncoderData.EncoderByMd5("123456"));
		// leading zero bytes keep their two digits; non-ASCII is hashed as UTF-8
		assertEquals("0000000018e6137ac2caab16074784a6", EncoderData.EncoderByMd5("jk8ssl"));
		assertEquals("a8105204604a0b11e916f3879aae3b0b", EncoderData.EncoderByMd5("\u5bc6\u7801"));
	}
}
