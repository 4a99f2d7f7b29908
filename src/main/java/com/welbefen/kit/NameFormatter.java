package com.welbefen.kit;

import android.icu.text.Transliterator;

/**
 * Turns a display name into the Latin letters that the A-Z index is built from: Chinese
 * characters become their pinyin ("张三" gives "zhang san"), accents are dropped and other
 * characters are kept.
 */
public class NameFormatter {

	private static Transliterator transliterator;

	/**
	 * A null name gives "".
	 */
	public static synchronized String format(String name) {
		if (name == null) {
			return "";
		}
		if (transliterator == null) {
			transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII");
		}
		return transliterator.transliterate(name.trim());
	}
}
