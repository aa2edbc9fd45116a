package cn.lanvevia.org.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Passwords travel and are stored only as their MD5.
 */
public class MD5Util {

	/**
	 * @return the MD5 digest of the UTF-8 bytes of s, as 32 lowercase hex digits.
	 */
	public static String MD5(String s) {
		// The same text always yields the same digest, so values can be compared directly.
		return DigestUtils.md5Hex(s);
	}
}
