/*
 * Small helpers that normalise, check and compare phone number strings.
 */
package com.fenvitra.tipsupport.common;

import android.telephony.PhoneNumberUtils;

public class PhoneUtils {
    /**
     * A string of exactly ten characters gets "1" prepended via reverse, append, reverse, so
     * "5551234567" becomes "15551234567"; other lengths, including ones with separators, are
     * returned as given.
     */
    public static String ensureStartsWith1(String from) {
        String added = from;
        if (from == null) {
            return null;
        }
        StringBuilder nums = new StringBuilder(from);
        int len = nums.length();
        if (len == 10) {
            StringBuilder rev = nums.reverse();
            rev.append("1");
            added = rev.reverse().toString();
        }
        return added;
    }

    /**
     * Dashes are allowed but any other separator rejects the number; an empty string or one of
     * only dashes returns false.
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        boolean isLegit = false;
        for (int i=0; i<phoneNumber.length(); ++i) {
            char chr = phoneNumber.charAt(i);
            if (PhoneNumberUtils.isNonSeparator(chr)) {
                isLegit = true;
            }
            else if (chr != '-') {
                // valid separator except -
                return false;
            }
        }
        return isLegit; // returns true if at least 1 legit number within string
    }
    static boolean PhoneCompare(String phoneNumber1, String phoneNumber2) {
        boolean result = true;

        if (phoneNumber1 == null && phoneNumber2== null) return true;
        if (phoneNumber1 == null || phoneNumber2== null) return false;

        int len1 = phoneNumber1.length();
        int len2 = phoneNumber2.length();
        // When both are longer than ten characters only the last ten are compared, so
        // "+15551234567" matches "15551234567"; otherwise PhoneNumberUtils.compare gets a second
        // chance.
        if (len1>10 && len2>10) {
            result = phoneNumber1.substring(len1-10, len1).equals(phoneNumber2.substring(len2-10, len2));
        }
        else {
            result = phoneNumber1.equals(phoneNumber2);
        }
        if (!result) {
            result = PhoneNumberUtils.compare(phoneNumber1, phoneNumber2);
        }
        return result;
    }

    /**
     * Strips dashes, spaces, plus signs and parentheses, so "(555) 123-4567" becomes "5551234567".
     */
    public static String TrimPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        String number = phoneNumber;
        number = number.replaceAll("-", "");
        number = number.replaceAll(" ", "");
        number = number.replaceAll("[+]", "");
        number = number.replaceAll("\\(|\\)", "");
        return number;
    }
}
