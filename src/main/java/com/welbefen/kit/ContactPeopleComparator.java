package com.welbefen.kit;

import com.welbefen.kit.internal.common.bean.contact.ContactPeople;

import java.util.Comparator;

/**
 * Orders people by short pinyin, the source of the A-Z index letters, so that each letter's
 * people are adjacent; people with the same short pinyin are ordered by full pinyin. Case is
 * ignored, and a missing pinyin counts as empty.
 */
public class ContactPeopleComparator implements Comparator<ContactPeople> {

	@Override
	public int compare(ContactPeople lhs, ContactPeople rhs) {
		int result = String.CASE_INSENSITIVE_ORDER.compare(valueOf(lhs.getShort_pinyin()),
				valueOf(rhs.getShort_pinyin()));
		if (result == 0) {
			result = String.CASE_INSENSITIVE_ORDER.compare(valueOf(lhs.getPinyin()),
					valueOf(rhs.getPinyin()));
		}
		return result;
	}

	private static String valueOf(String value) {
		return value == null ? "" : value;
	}
}
