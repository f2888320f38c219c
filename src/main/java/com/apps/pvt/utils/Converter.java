/*
 * Rewrites decimal numeric character references in text as the characters they denote, in a single
 * regex pass that copies all other text unchanged.
 */
package com.apps.pvt.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Converter {
	/**
	 * At most seven digits, so the parsed value always fits in an int; "&#12345678;" has eight
	 * digits and is not matched.
	 */
	private static final Pattern DEC_NCR = Pattern.compile("&#(\\d{1,7});");

	/**
	 * Replaces decimal character references by their characters, e.g. "&#65;" by "A". A reference to
	 * no valid code point is left as it is.
	 */
	public static CharSequence convertDecNCR2Char(CharSequence pText) {
		Matcher _matcher = DEC_NCR.matcher(pText);
		StringBuffer _result = new StringBuffer();
		while (_matcher.find()) {
			int _codePoint = Integer.parseInt(_matcher.group(1));
			// Code points above U+FFFF become a surrogate pair through toChars. Values above
			// 0x10FFFF, such as "&#9999999;", keep their original text.
			String _replacement = Character.isValidCodePoint(_codePoint) ? new String(Character.toChars(_codePoint)) : _matcher.group();
			// quoteReplacement stops a "$" or "\" in the replacement from being read as a group
			// reference.
			_matcher.appendReplacement(_result, Matcher.quoteReplacement(_replacement));
		}
		_matcher.appendTail(_result);
		return _result.toString();
	}
}
