/*
 * Sorts UserSortModel entries by sortLetters. Both keys must be non-null, or compare throws
 * NullPointerException.
 */
package com.alvavel.oaclient.bean;

import java.util.Comparator;

public class UserPinyinComparator implements Comparator<UserSortModel> {

	@Override
	public int compare(UserSortModel o1, UserSortModel o2) {
		// "@" 排在最前，"#" 排在最后
		String sort1 = o1.getSortLetters();
		String sort2 = o2.getSortLetters();

		// Checked first so that two "@" or two "#" keys compare as equal instead of -1.
		if (sort1.equals(sort2)) {
			return 0;
		} else if (sort1.equals("@") || sort2.equals("#")) {
			return -1;
		} else if (sort1.equals("#") || sort2.equals("@")) {
			return 1;
		} else {
			return sort1.compareTo(sort2);
		}
	}
}
