/*
 * Computes XOR check codes over hex text. Each hex value is turned into an 8-character binary
 * string, the two strings are compared bit by bit, and the result is returned as lowercase hex
 * without leading zeros. checkCodeXor20 and checkCodeXor12 split their input into two-character
 * pairs and fold them through xor, while getXor folds raw bytes directly.
 */
package com.velderix.reid.utils;

import android.util.Log;

public class YiHuoUtil {

    /**
     16 进制数据异或运算 固定长度8
     *
     * @param hex1
     *            参数一
     * @param hex2
     *            参数二
     * @return 参数一与参数二的异或结果（十六进制）
     */
    public static String xorString(String hex1, String hex2) {
        // Example: "3A" and "5C" become 00111010 and 01011100, which gives 01100110, returned as
        // "66".
        String code = "";
        String u1 = Integer.toBinaryString(Integer.valueOf(hex1, 16));
        String u2 = Integer.toBinaryString(Integer.valueOf(hex2, 16));

        // Pads on the left, so "0A" turns from 1010 into 00001010. Both strings end up 8 long only
        // when each value is at most 0xFF.
        if (u1.length() != 8) {
            for (int j1 = u1.length(); j1 < 8; j1++) {
                u1 = "0" + u1;
            }
        }
        if (u2.length() != 8) {
            for (int j1 = u2.length(); j1 < 8; j1++) {
                u2 = "0" + u2;
            }
        }
        for (int j2 = 0; j2 < u1.length(); j2++) {
            if (u2.charAt(j2) == u1.charAt(j2)) {
                code += "0";
            } else {
                code += "1";
            }
        }
        Log.e("code",code);
        Log.i("YiHuoUtil=", String.valueOf(Integer.parseInt(code, 2)));
        // toHexString drops leading zeros: "0F" with "0A" gives 00000101, returned as "5", not
        // "05".
        return Integer.toHexString(Integer.valueOf(code, 2));
    }

    /**
     * 获取20位数据异或校验码
     *
     * @param data
     *            待校验数据
     */
    public static String checkCodeXor20(String data) {
        // Reads exactly 20 characters as ten pairs and ignores any extra characters. A shorter
        // string makes substring throw, the catch leaves the later pairs null, and the first xor
        // on a null pair throws NumberFormatException.
        String[] datas = new String[10];
        String endStr = "";
        try {
            datas[0] = data.substring(0, 2);
            datas[1] = data.substring(2, 4);
            datas[2] = data.substring(4, 6);
            datas[3] = data.substring(6, 8);
            datas[4] = data.substring(8, 10);
            datas[5] = data.substring(10, 12);
            datas[6] = data.substring(12, 14);
            datas[7] = data.substring(14, 16);
            datas[8] = data.substring(16, 18);
            datas[9] = data.substring(18, 20);
        } catch (Exception e) {
        }
        // Folds left: pair 0 XOR pair 1, then the running result XOR each later pair, nine calls
        // in all.
        for (int i = 0; i < datas.length - 1; i++) {
            if (i == 0) {
                endStr = xor(datas[i], datas[1 + i]);
            } else {
                endStr = xor(endStr, datas[1 + i]);
            }
        }
        return endStr;
    }

    /**
     * 获取12位数据异或校验码
     *
     * @param data
     *            待校验数据
     */
    public static String checkCodeXor12(String data) {
        // Same as checkCodeXor20 over 12 characters: six pairs folded with five xor calls.
        String[] datas = new String[6];
        String endStr = "";
        try {
            datas[0] = data.substring(0, 2);
            datas[1] = data.substring(2, 4);
            datas[2] = data.substring(4, 6);
            datas[3] = data.substring(6, 8);
            datas[4] = data.substring(8, 10);
            datas[5] = data.substring(10, 12);
        } catch (Exception e) {
        }
        for (int i = 0; i < datas.length - 1; i++) {
            if (i == 0) {
                endStr = xor(datas[i], datas[1 + i]);
            } else {
                endStr = xor(endStr, datas[1 + i]);
            }
        }
        return endStr;
    }

    /**
     * 16 进制数据异或运算
     *
     * @param hex1
     *            参数一
     * @param hex2
     *            参数二
     * @return 参数一与参数二的异或结果（十六进制）
     */
    private static String xor(String hex1, String hex2) {
        // Same bit-string method as xorString, without the decimal log.
        String code = "";
        String u1 = Integer.toBinaryString(Integer.valueOf(hex1, 16));
        String u2 = Integer.toBinaryString(Integer.valueOf(hex2, 16));

        if (u1.length() != 8) {
            for (int j1 = u1.length(); j1 < 8; j1++) {
                u1 = "0" + u1;
            }
        }
        if (u2.length() != 8) {
            for (int j1 = u2.length(); j1 < 8; j1++) {
                u2 = "0" + u2;
            }
        }
        for (int j2 = 0; j2 < u1.length(); j2++) {
            if (u2.charAt(j2) == u1.charAt(j2)) {
                code += "0";
            } else {
                code += "1";
            }
        }
        Log.e("code",code);
        return Integer.toHexString(Integer.parseInt(code, 2));
    }
    /**
     * 校验和
     */
    public static byte getXor(byte[] bs) {
        // XORs bytes from index 0 through bs.length - 3, leaving out the last two; for a 5-byte
        // array that is bytes 0, 1 and 2. With one or two bytes the loop does not run and bs[0] is
        // returned, and an empty array throws ArrayIndexOutOfBoundsException.
        byte ret = bs[0];
        for (int i = 1; i < bs.length - 2; i++) {
            ret ^= bs[i];
        }
        return ret;
    }
}
