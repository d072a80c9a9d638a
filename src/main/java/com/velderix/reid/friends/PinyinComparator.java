/*
 * Orders contacts by their sort letters: equal letters tie, "@" goes before every other letter,
 * "#" after every other, and the rest compare as strings, so "A" comes before "B".
 */
package com.velderix.reid.friends;

import com.velderix.reid.bean.ContactSortModel;

import java.util.Comparator;

public class PinyinComparator implements Comparator<ContactSortModel> {

	@Override
	public int compare(ContactSortModel o1, ContactSortModel o2) {
		//这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
		if (o1.getSortLetters().equals(o2.getSortLetters())) {
			return 0;
		} else if (o1.getSortLetters().equals("@")|| o2.getSortLetters().equals("#")) {
			return -1;
		} else if (o1.getSortLetters().equals("#") || o2.getSortLetters().equals("@")) {
			return 1;
		} else{
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}
	}

}
