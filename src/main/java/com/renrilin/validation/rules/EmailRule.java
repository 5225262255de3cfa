package com.renrilin.validation.rules;

import static java.lang.String.format;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class EmailRule {

  public static final int MAX_DNS_LENGTH = 253;
  public static final int MAX_LOCAL_PART = 64;
  private static final int MAX_EMAIL_LENGTH = 318;
  private static final String VALID_LOCAL_PART_CHARACTERS_FOR_REGEX = "a-zA-Z0-9.!#$%*/?|^{}`~&'+=_-";
  private static final Pattern VALID_LOCAL_PART_CHARACTERS_REGEX = Pattern
      .compile(format("^[%s]+$", VALID_LOCAL_PART_CHARACTERS_FOR_REGEX));
  private static final Pattern INVALID_LOCAL_PART_CHARACTER_BLOCK_REGEX = Pattern
      .compile(format("[^%s]+", VALID_LOCAL_PART_CHARACTERS_FOR_REGEX));
  private static final String DEACTIVATED_PREFIX = "deactivated_self_";
  /**
   * 17 prefix chars + 10 for the date + 1 separator = 28, so a prefixed address may be up to 28 +
   * 318 = 346 characters.
   */
  private static final int DEACTIVATED_PREFIX_LENGTH = DEACTIVATED_PREFIX.length() + "yyyy-MM-dd".length() + "_".length();
  private static final int MAX_FIELD_LENGTH = DEACTIVATED_PREFIX_LENGTH + MAX_EMAIL_LENGTH;

  public static boolean isValidEmail(String email) {
    // Addresses carrying the deactivation prefix get the extra 28 characters; all others are
    // capped at 318.
    if (StringUtils.isBlank(email) || (email.startsWith(DEACTIVATED_PREFIX) ? email.length() > MAX_FIELD_LENGTH
        : email.length() > MAX_EMAIL_LENGTH)) {
      return false;
    }
    // Keep trailing empty parts so that a trailing '@' is not silently dropped
    String[] parts = email.split("@", -1);
    // This rejects any address with no '@' or with more than one.
    if (parts.length != 2) {
      return false;
    }

    if (!isValidLocalPart(parts[0])) {
      return false;
    }

    if (!isValidDomainPart(parts[1])) {
      return false;
    }
    return true;
  }

  public static boolean isValidLocalPart(String local) {
    if (StringUtils.isBlank(local) || local.startsWith(".") || local.endsWith(".")) {
      return false;
    }
    if (local.indexOf("..") >= 0) {
      return false;
    }
    // Deactivated accounts may exceed the usual limit by the length of the deactivation prefix
    if (local.length() > MAX_LOCAL_PART
        && (!local.startsWith(DEACTIVATED_PREFIX) || local.length() > MAX_LOCAL_PART + DEACTIVATED_PREFIX_LENGTH)) {
      return false;
    }

    return VALID_LOCAL_PART_CHARACTERS_REGEX.matcher(local).matches();
  }

  /**
   * Ensures that the domain part does not start or end with a dot, contains no two consecutive dots, has a length
   * of at most 253, and matches the specified pattern.
   *
   * @param domain the string to be validated
   * @return true if the string meets the criteria; false otherwise
   */
  public static boolean isValidDomainPart(String domain) {
    if (StringUtils.isBlank(domain) || domain.startsWith(".") || domain.endsWith(".")) {
      return false;
    }
    if (domain.indexOf("..") >= 0) {
      return false;
    }
    if (domain.length() > MAX_DNS_LENGTH) {
      return false;
    }

    // The domain must end in a label of at least two letters, so a single-label domain fails.
    return domain.matches("^[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$");
  }

  /**
   * Given an un-sanitized string, return a sanitized version of the string.
   *
   * @param dirtyString An un-sanitized string. Leading periods are removed and each block of invalid characters is
   * replaced with an underscore.
   * @return The sanitized string.
   * @throws IllegalArgumentException if the result is not a valid local part
   */
  public static String sanitizeLocalPart(String dirtyString) {
    // Each run of disallowed characters becomes one underscore, e.g. " .a b@c" gives "a_b_c".
    // Trailing dots are kept, so "name." still throws.
    String sanitizedString = INVALID_LOCAL_PART_CHARACTER_BLOCK_REGEX
        .matcher(StringUtils.stripStart(dirtyString.trim(), "."))
        .replaceAll("_")
        .toLowerCase();
    if (!isValidLocalPart(sanitizedString)) {
      throw new IllegalArgumentException("Provided string cannot be sanitized for use as a username.");
    }
    return sanitizedString;
  }

}
