package com.solberen.android.easyapp.base.fragments.helpers;

/**
 * The Luhn (mod 10) check that card numbers carry in their last digit.
 */
public class Luhn {

    /**
     * True when the digits pass the Luhn check: from the right, every second digit is doubled (a
     * two-digit result counts as the sum of its digits, i.e. minus 9) and the total is a multiple
     * of 10. For example "4111111111111111" passes and "4111111111111112" fails. The caller strips
     * spaces first; any other non-digit, or an empty string, fails.
     */
    public static boolean Check(String digitsOnly) {
        if (digitsOnly == null || digitsOnly.length() == 0) {
            return false;
        }
        int sum = 0;
        // The rightmost digit, the check digit, is not doubled; every second digit to its left is.
        boolean doubled = false;
        for (int i = digitsOnly.length() - 1; i >= 0; i--) {
            char c = digitsOnly.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            int digit = c - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    // For example 8 doubles to 16, which counts as 1 + 6 = 7, that is 16 - 9.
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
