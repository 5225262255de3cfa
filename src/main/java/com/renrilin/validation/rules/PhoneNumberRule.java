/*
 * Checks the overall shape with one pattern, then removes the extension and counts only the digits
 * left.
 */
package com.renrilin.validation.rules;

import java.util.regex.Pattern;

/**
 * Checks phone numbers: digits with optional spaces, dots, dashes, parentheses and a leading '+',
 * 7 to 15 digits in all, and optionally an extension such as " x123".
 */
public class PhoneNumberRule {

  private static final Pattern PHONE = Pattern
      .compile("^\\+?[0-9 ().-]+((\\s*(x|ext\\.?)\\s*)[0-9]{1,6})?$", Pattern.CASE_INSENSITIVE);

  public static boolean isValidNumber(String number) {
    if (number == null) {
      return false;
    }
    String n = number.trim();
    if (!PHONE.matcher(n).matches()) {
      return false;
    }
    // "+1 (555) 123-4567 x89" loses " x89", which leaves 11 digits, inside 7 to 15.
    String main = n.replaceAll("(?i)\\s*(x|ext\\.?)\\s*[0-9]{1,6}$", "");
    int digits = main.replaceAll("[^0-9]", "").length();
    return digits >= 7 && digits <= 15;
  }
}
