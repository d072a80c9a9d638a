/*
 * Turns Chinese text into pinyin with the pinyin4j library. getAlpha and converterToFirstSpell run
 * the same loop: each char above code 128 becomes the first letter of its first uppercase,
 * toneless reading, so "中a" becomes "Za". getPingYin instead writes the full lowercase reading of
 * each char in the range U+4E00 to U+9FA5, with ü written as v. Every method builds a fresh output
 * format on each call and keeps no state between calls.
 */
package com.velderix.reid.friends;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 供外部调用的一些静态方法
 */
public class PinyinUtils {

	/**
	 * 取每个汉字拼音的第一个字符，其他字符原样保留
	 * 
	 * @Title: getAlpha
	 * @param chines
	 * @return String
	 */
	public static String getAlpha(String chines) {
		char[] input = chines.toCharArray();
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		String pinyin = "";
		// A char code of 128 or below, such as an ASCII letter, digit or space, is copied
		// unchanged; any higher code is looked up.
		for (int i = 0; i < input.length; i++) {
			// 判断是否是汉字
			if (input[i] > 128) {
				try {
					String[] temp = PinyinHelper.toHanyuPinyinStringArray(input[i],
							format);
					if (temp != null) {
						// A char with several readings contributes only the first letter of its
						// first reading.
						pinyin += temp[0].charAt(0);
					} else {
						// pinyin4j returns null for a char with no reading, such as a non-Chinese
						// symbol above 128, and that char is kept as it is.
						pinyin += input[i];
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					// On a format exception the char is left out of the result and the loop goes
					// on.
					e.printStackTrace();
				}
			} else {
				pinyin += input[i];
			}
		}
		return pinyin;
	}

	//汉字Unicode范围，也就是编码范围
	private static final String REGEX_CHINESE = "[\\u4E00-\\u9FA5]+";


	// 得到全拼
	public static String getPingYin(String src) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		// Null, empty or the literal text "null" all give "*"; a string of only spaces passes this
		// check and trims to an empty result.
		if (src != null && src.length() > 0  && !"null".equals(src)) {
			char[] srcCArray = src.trim().toCharArray();
			StringBuilder srcSB = new StringBuilder();
			String[] temp;
			// The try wraps the whole loop, so a format exception ends it and the pinyin built so
			// far is returned.
			try {
				for (int i = 0; i < srcCArray.length; i++) {
					// Chars outside U+4E00 to U+9FA5, like letters or digits, are appended as they
					// are; a char inside the range gets its first reading in full.
					if (Character.toString(srcCArray[i]).matches(REGEX_CHINESE)) {
						temp = PinyinHelper.toHanyuPinyinStringArray(
								srcCArray[i], format);
						srcSB.append(temp[0]);
					} else {
						srcSB.append((Character.toString(srcCArray[i])));
					}
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			return srcSB.toString();
		} else {
			return "*";
		}
	}

	/**
	 * Same conversion as getAlpha, char for char, so both give the same result for the same input.
	 */
	public static String converterToFirstSpell(String chines){
		char[] input = chines.toCharArray();
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		String pinyin = "";
		for (int i = 0; i < input.length; i++) {
			// 判断是否是汉字
			if (input[i] > 128) {
				try {
					String[] temp = PinyinHelper.toHanyuPinyinStringArray(input[i],
							format);
					if (temp != null) {
						pinyin += temp[0].charAt(0);
					} else {
						pinyin += input[i];
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				pinyin += input[i];
			}
		}

		return pinyin;
	}

}
