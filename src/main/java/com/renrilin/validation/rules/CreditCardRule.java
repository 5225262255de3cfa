/*
 * Static checks for card payment input; each returns false rather than throwing on null or
 * malformed text. The number checks share digits, which strips spaces and dashes and rejects
 * anything else.
 */
package com.renrilin.validation.rules;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Checks payment card numbers (length and check digit), expiration dates and card types.
 */
public class CreditCardRule {

  public static final String VISA = "visa";
  public static final String MASTERCARD = "mastercard";
  public static final String AMEX = "amex";
  public static final String DISCOVER = "discover";

  /**
   * 13 to 19 digits, spaces and dashes aside, with a valid Luhn check digit.
   */
  public static boolean isValidNumber(String number) {
    // digits gives null for null input or for any character other than digits, spaces and dashes;
    // "4111-1111" gives "41111111".
    String digits = digits(number);
    if (digits == null || digits.length() < 13 || digits.length() > 19) {
      return false;
    }
    int sum = 0;
    // Luhn: walking from the right, every second digit is doubled, and a doubled digit above 9
    // loses 9, so a 7 counts as 14 - 9 = 5; the number passes when the sum ends in 0.
    boolean dbl = false;
    for (int i = digits.length() - 1; i >= 0; i--) {
      int d = digits.charAt(i) - '0';
      if (dbl) {
        d *= 2;
        if (d > 9) {
          d -= 9;
        }
      }
      sum += d;
      dbl = !dbl;
    }
    return sum % 10 == 0;
  }

  /**
   * True when the date, read strictly in the given format (e.g. "MM/yy"), is in this month or
   * later.
   */
  public static boolean isValidExpiration(String exp, String format) {
    if (exp == null || format == null) {
      return false;
    }
    SimpleDateFormat df = new SimpleDateFormat(format);
    // Strict parsing rejects values such as month 13 instead of rolling them into the next year.
    df.setLenient(false);
    Date date;
    try {
      date = df.parse(exp.trim());
    } catch (ParseException e) {
      return false;
    }
    Calendar end = Calendar.getInstance();
    end.setTime(date);
    // Moves to the last second of the parsed month, so a card stays valid through the whole month
    // printed on it.
    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
    end.set(Calendar.HOUR_OF_DAY, 23);
    end.set(Calendar.MINUTE, 59);
    end.set(Calendar.SECOND, 59);
    return !end.getTime().before(new Date());
  }

  /**
   * True when the type is one of the accepted types (any letter case) and, for the card brands
   * known here, the number starts as that brand's numbers do.
   */
  public static boolean isValidType(String number, String type, String[] types) {
    if (type == null || types == null) {
      return false;
    }
    boolean accepted = false;
    for (String t : types) {
      if (type.equalsIgnoreCase(t)) {
        accepted = true;
        break;
      }
    }
    if (!accepted) {
      return false;
    }
    String digits = digits(number);
    if (digits == null) {
      return false;
    }
    String t = type.toLowerCase();
    if (t.equals(VISA)) {
      return digits.startsWith("4");
    } else if (t.equals(MASTERCARD)) {
      return digits.matches("^(5[1-5]|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720).*");
    } else if (t.equals(AMEX)) {
      return digits.matches("^3[47].*");
    } else if (t.equals(DISCOVER)) {
      return digits.matches("^(6011|65|64[4-9]).*");
    }
    // An accepted type with no prefix rule here passes on any all-digit number.
    return true;
  }

  private static String digits(String number) {
    if (number == null) {
      return null;
    }
    String d = number.replaceAll("[ -]", "");
    return d.matches("[0-9]+") ? d : null;
  }
}
