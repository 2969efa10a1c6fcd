/*
 * Orders ContactSortModel entries by their sort letters, handling the two special keys before
 * falling back to String.compareTo.
 */
package com.alvavel.oaclient.bean.crm;

import java.util.Comparator;

public class PinyinComparator implements Comparator<ContactSortModel> {

	@Override
	public int compare(ContactSortModel o1, ContactSortModel o2) {
		// "@" 排在最前，"#" 排在最后
		String sort1 = o1.getSortLetters();
		String sort2 = o2.getSortLetters();

		// Equal keys, including two "@" or two "#", return 0 here before either special branch can
		// run.
		if (sort1.equals(sort2)) {
			return 0;
		} else if (sort1.equals("@") || sort2.equals("#")) {
			return -1;
		} else if(sort1.equals("#") || sort2.equals("@")){
			return 1;
		} else {
			// For example, "A" against "B" gives a negative value, so "A" sorts first.
			return sort1.compareTo(sort2);
		}
	}
}
