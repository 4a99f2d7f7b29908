package com.welbefen.kit;

import com.welbefen.kit.internal.common.bean.contact.ContactPeople;

import java.util.Comparator;

/**
 * Orders people by the A-Z index letter of their short pinyin ("#" first, as on the index bar),
 * then by short pinyin and full pinyin, so that each letter's people are adjacent. Case is
 * ignored, and a missing pinyin counts as empty.
 */
public class ContactPeopleComparator implements Comparator<ContactPeople> {

	@Override
	public int compare(ContactPeople lhs, ContactPeople rhs) {
		String lhsLetter = StringUtils.getFirstLetter(lhs.getShort_pinyin());
		String rhsLetter = StringUtils.getFirstLetter(rhs.getShort_pinyin());
		if (!lhsLetter.equals(rhsLetter)) {
			if ("#".equals(lhsLetter)) {
				return -1;
			}
			if ("#".equals(rhsLetter)) {
				return 1;
			}
			return lhsLetter.compareTo(rhsLetter);
		}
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
