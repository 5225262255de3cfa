package com.renrilin.utils;

import com.renrilin.validation.rules.CreditCardRule;
import com.renrilin.validation.rules.EmailRule;
import com.renrilin.validation.rules.InetAddressRule;
import com.renrilin.validation.rules.PhoneNumberRule;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used for basic validation of the web forms. <br>
 * <p>
 * So, for instance, if you have a form field in your form named "partnerCode"
 * that is required, you would add the following to your classes validate()
 * method:
 *
 * <p>
 * <code>String partnerCode = Validate.requiredString("partnerCode",
 *                                                    request.getParameterMap(),
 *                                                    errors);</code>
 * </p>
 *
 * <p>
 * This tests for a non-null request parameter value named partnerCode. errors
 * is a Map which you instantiate in your class validate() method. If there is
 * not value found for the request parameter partnerCode, the hash map is
 * populated with errors.put(paramKey, paramKey). In this case, errors.put
 * ("partnerCode", "partnerCode"). On the client side, you can test this like
 * this in JSTL: <code>&lt;c:if test=&quot;${errors.partnerCode != null}&quot;&gt;
 * &lt;font color=&quot;red&quot;&gt;Partner code is required.&lt;/font&gt;
 * &lt;/c:if&gt;</code>
 * </p>
 *
 * <p>
 * <b>Note:</b> After calling validate(), you should test for the non-null value
 * of errors using something like this:
 * </p>
 * <code>if(!errors.isEmpty()) {<br>
 *           return mapping.getInputForward();<br>
 *       }</code>
 *
 */
public class Validate
{

    /**
     * Tests for the existence of a String parameter value in the given params
     * map using the given paramKey. If the value is missing or is of 0 length
     * after trimming, the errors map populated paramKey = paramKey.
     *
     * @param paramKey Key used to find the String value in the params map.
     * @param params Request parameter map.
     * @param errors Map into which validation errors are placed.
     * @return String with underlying character array. Is null if there is no
     *         length.
     */
    public static String requiredString(String paramKey,
                                        Map params,
                                        Map errors)
    {
        String paramValue = getParam(paramKey, params);

        if (paramValue == null || paramValue.length() < 1)
        {
            errors.put(paramKey, paramKey);
        }

        return paramValue;
    }

    /**
     * Tests for the existence and size of a String parameter value in the given
     * params map using the given paramKey. If the value is missing or is of 0
     * length after trimming, the errors map populated paramKey = paramKey.
     * 
     * Is the string is less than minLength or greater than maxLength the errors
     * map is populated.
     *
     * @param paramKey Key used to find the String value in the params map.
     * @param params Request parameter map.
     * @param errors Map into which validation errors are placed.
     * @return String with underlying character array. Is null if there is no
     *         length.
     */
    public static String requiredString(String paramKey,
                                        Map params,
                                        Map errors,
                                        int minLength,
                                        int maxLength)
    {
        String paramValue = getParam(paramKey, params);

        // Lengths are measured after getParam trims, so "  abc " counts as 3. A blank value is
        // null here and fails even when minLength is 0. Both bounds are inclusive: min 6 and max 6
        // accept exactly six characters only.
        if (paramValue == null ||
            paramValue.length() < minLength ||
            paramValue.length() > maxLength)

        {
            errors.put(paramKey, paramKey);
        }

        return paramValue;
    }

    /**
     * This has been provided to make requiring/optional clearer in the code
     * since it only returns the value for the given paramKey from the given
     * params map.
     *
     * Since this is meant to clear things up and add readability to how we
     * validate forms, it does nothing with the errors map.
     *
     * See getParam() to provide logic in trimming a string value.
     *
     * @param paramKey Key used to find the String value in the params map.
     * @param params Request parameter map.
     * @param errors Map into which validation errors are placed.
     * @return String value or null
     */
    public static String optionalString(String paramKey,
                                        Map params,
                                        Map errors)
    {
        // Never writes to errors, whatever the input.
        return getParam(paramKey, params);
    }

    /**
     * Returns the value for the given paramKey from the given params map. If a
     * value is found and {@code value.length() < minLength} or
     * {@code value.length() > maxLength}, the errors map is populated
     * paramKey = paramKey. A missing value is not an error.
     *
     * See getParam() to provide logic in trimming a string value.
     *
     * @param paramKey Key used to find the String value in the params map.
     * @param params Request parameter map.
     * @param errors Map into which validation errors are placed.
     * @return String value or null
     */
    public static String optionalString(String paramKey,
                                        Map params,
                                        Map errors,
                                        int minLength,
                                        int maxLength)
    {
        String paramValue = getParam(paramKey, params);

        // A missing value is allowed. Only a present value must fit between minLength and
        // maxLength, inclusive.
        if (paramValue != null &&
            (paramValue.length() < minLength ||
             paramValue.length() > maxLength))
        {
            errors.put(paramKey, paramKey);
        }

        return paramValue;
    }

    /**
     * This has been provided to make requiring/optional clearer in the code. If
     * there is no length for the given paramKey then the defaultValue is
     * returned.
     *
     * See getParam() to provide logic in trimming a string value.
     *
     * @param paramKey Key used to find the String value in the params map.
     * @param defaultValue Default to use when there is nothing in the params.
     * @param params Request parameter map.
     * @param errors Map into which validation errors are placed. (Not used
     *            here)
     * @return String value or defaultValue.
     */
    public static String optionalString(String paramKey,
                                        String defaultValue,
                                        Map params,
                                        Map errors)
    {
        String paramValue = getParam(paramKey, params);

        // getParam maps blank input to null, so a whitespace-only value also yields defaultValue.
        if (paramValue == null)
            return defaultValue;
        return paramValue;
    }

    /**
     * A missing value records an error and returns false. Browsers do not submit an unchecked
     * checkbox at all, so an unchecked box fails here. Callers can only tell a real false from a
     * missing value by looking in errors.
     */
    public static boolean requiredBoolean(String paramKey,
                                          Map params,
                                          Map errors)
    {
        String paramValue = null;
        boolean returnValue = false;

        paramValue = getParam(paramKey, params);
        if (paramValue == null)
        {
            errors.put(paramKey, paramKey);
        }
        else
        {
            // "on" is what a browser sends for a checked checkbox that has no value attribute.
            if ("on".equals(paramValue))
                paramValue = "true";
            // Boolean.valueOf gives true only for "true", ignoring case. Any other text becomes
            // false and adds no error.
            returnValue = Boolean.valueOf(paramValue).booleanValue();
        }
        return returnValue;
    }

    /**
     * Parses the boolean value for the given key; returns defaultValue when no
     * value is present. "on" is treated as true.
     */
    public static boolean optionalBooleanWithDefault(String paramKey,
                                                     Map params,
                                                     Map errors,
                                                     boolean defaultValue)
    {

        boolean returnValue = defaultValue;
        String paramValue = getParam(paramKey, params);
        if (paramValue != null)
        {
            if ("on".equals(paramValue))
                paramValue = "true";
            returnValue = Boolean.valueOf(paramValue).booleanValue();
        }
        return returnValue;
    }

    /**
     * if value trimmed is > 0 length, then parse boolean if it's there
     *
     * @return Boolean or null
     */
    public static Boolean optionalBoolean(String paramKey,
                                          Map params,
                                          Map errors)
    {
        // Null means the field was absent, so callers get three states instead of two.
        Boolean returnValue = null;
        String paramValue = getParam(paramKey, params);
        if (paramValue != null && paramValue.length() > 0)
        {
            if ("on".equals(paramValue))
                paramValue = "true";
            returnValue = Boolean.valueOf(paramValue);
        }
        return returnValue;
    }

    public static java.sql.Timestamp requiredDate(String paramKey,
                                                  Map params,
                                                  Map errors)
    {
        // The default pattern is two-digit month, two-digit day, four-digit year.
        return requiredDate(paramKey, "MM/dd/yyyy", params, errors);
    }

    public static java.sql.Timestamp requiredDate(String paramKey,
                                                  String format,
                                                  Map params,
                                                  Map errors)
    {
        String paramValue = getParam(paramKey, params);
        java.util.Date date = null;

        if (paramValue == null)
        {
            // An absent value stops here, so the parser never sees null.
            errors.put(paramKey, paramKey);
            return null;
        }

        try
        {
            date = Time.parseDateFromString(format, paramValue);
        }
        catch (Exception e)
        {
            // A parse failure leaves date null, so the method returns null along with the error
            // entry.
            errors.put(paramKey, paramKey);
        }

        java.sql.Timestamp d = null;
        if (date != null)
        {
            d = new java.sql.Timestamp(date.getTime());
        }

        return d;
    }

    public static java.sql.Timestamp optionalDate(String paramKey,
                                                  Map params,
                                                  Map errors)
    {
        return optionalDate(paramKey, "MM/dd/yyyy", params, errors);
    }

    public static java.sql.Timestamp optionalDate(String paramKey,
                                                  String format,
                                                  Map params,
                                                  Map errors)
    {
        String paramValue = getParam(paramKey, params);
        if (paramValue == null)
            return null;
        java.util.Date date = null;

        try
        {
            date = Time.parseDateFromString(format, paramValue);
        }
        catch (Exception e)
        {
            errors.put(paramKey, paramKey);
            return null;
        }

        java.sql.Timestamp d = null;
        if (date != null)
        {
            d = new java.sql.Timestamp(date.getTime());
        }

        return d;
    }

    public static String optionalTime(final String paramKey,
                                      final Map params,
                                      final Map errors)
    {
        String returnValue = null;
        String paramValue = getParam(paramKey, params);
        if (paramValue != null && paramValue.length() > 0)
        {
            try
            {
                Time.parseDateFromString("HH:mm", paramValue);
                // The parse alone does not bound the input. This test rejects anything longer than
                // the five characters of "HH:mm", such as a value with seconds. The trimmed string
                // is returned, not a parsed time.
                if (paramValue.length() > 5)
                {
                    throw new Exception("Length cannot be greater than 5");
                }

                returnValue = paramValue;
            }
            catch (Exception e)
            {
                errors.put(paramKey, paramKey);
            }
        }
        return returnValue;
    }

    public static int requiredInt(String key, Map params, Map errors)
    {
        String paramValue = getParam(key, params);
        int returnValue = 0;

        try
        {
            // A missing value reaches parseInt as null, which throws NumberFormatException.
            // Absence and bad input therefore both record an error and return 0. Values beyond int
            // range, such as "2147483648", also fail. Check errors before trusting a 0.
            returnValue = Integer.parseInt(paramValue);
        }
        catch (Exception e)
        {
            errors.put(key, key);
        }

        return returnValue;
    }

    public static long requiredLong(String key, Map params, Map errors)
    {
        String paramValue = getParam(key, params);
        long returnValue = 0;

        try
        {
            returnValue = Long.parseLong(paramValue);
        }
        catch (Exception e)
        {
            errors.put(key, key);
        }

        return returnValue;
    }

    public static Long optionalLong(String key, Map params, Map errors)
    {
        String paramValue = getParam(key, params);
        Long returnValue = null;

        if (paramValue != null)
        {
            try
            {
                returnValue = Long.valueOf(paramValue);
            }
            catch (Exception e)
            {
                errors.put(key, key);
            }
        }

        return returnValue;
    }

    public static int requiredInt(String paramKey,
                                  Map params,
                                  Map errors,
                                  int min,
                                  int max)
    {
        String paramValue = getParam(paramKey, params);
        int rv = 0;

        try
        {
            rv = Integer.parseInt(paramValue);
            // Bounds are inclusive. An out-of-range number is still returned along with the error
            // entry.
            if (rv < min || rv > max)
            {
                errors.put(paramKey, paramKey);
            }
        }
        catch (Exception e)
        {
            errors.put(paramKey, paramKey);
        }

        return rv;
    }

    public static Integer optionalInt(String key, Map params, Map errors)
    {
        Integer returnValue = null;
        String paramValue = getParam(key, params);

        if (paramValue != null)
        {
            try
            {
                returnValue = Integer.valueOf(paramValue);
            }
            catch (Exception e)
            {
                errors.put(key, key);
            }
        }

        return returnValue;
    }

    public static int optionalIntWithDefault(final String key,
                                             final Map params,
                                             final Map errors,
                                             final int defaultValue)
    {
        Integer retVal = optionalInt(key, params, errors);
        // A malformed value records an error and still yields defaultValue, so the caller gets a
        // usable number either way.
        return retVal != null ? retVal.intValue() : defaultValue;
    }

    public static Integer optionalInt(String paramKey,
                                      Map params,
                                      Map errors,
                                      int min,
                                      int max)
    {
        Integer rv = null;
        String paramValue = getParam(paramKey, params);

        if (paramValue != null)
        {
            try
            {
                rv = Integer.valueOf(paramValue);
                // The range check is left to requiredInt, which reads and parses the same
                // parameter again and writes to the same errors key. Its return value is dropped
                // because rv already holds the number.
                requiredInt(paramKey, params, errors, min, max);
            }
            catch (Exception e)
            {
                errors.put(paramKey, paramKey);
            }
        }

        return rv;
    }

    public static double requiredDouble(String paramKey,
                                        Map params,
                                        Map errors)
    {
        String paramValue = getParam(paramKey, params);
        double returnValue = 0;

        try
        {
            // Double.parseDouble also accepts forms such as "NaN", "Infinity" and "1e3", so these
            // pass with no error.
            returnValue = Double.parseDouble(paramValue);
        }
        catch (Exception e)
        {
            errors.put(paramKey, paramKey);
        }

        return returnValue;
    }

    public static Double optionalDouble(String paramKey,
                                        Map params,
                                        Map errors)
    {
        Double returnValue = null;
        String paramValue = getParam(paramKey, params);

        if (paramValue != null)
        {
            try
            {
                returnValue = Double.valueOf(paramValue);
            }
            catch (Exception e)
            {
                errors.put(paramKey, paramKey);
            }
        }

        return returnValue;
    }

    public static float requiredFloat(String paramKey,
                                      Map params,
                                      Map errors,
                                      float min,
                                      float max)
    {
        String paramValue = getParam(paramKey, params);
        float rv = 0;

        try
        {
            rv = Float.parseFloat(paramValue);
            // NaN compares false against both bounds, so "NaN" parses and passes this range test
            // with no error. "Infinity" fails whichever bound is finite.
            if (rv < min || rv > max)
            {
                errors.put(paramKey, paramKey);
            }
        }
        catch (Exception e)
        {
            errors.put(paramKey, paramKey);
        }

        return rv;
    }

    public static Float optionalFloat(String paramKey,
                                      Map params,
                                      Map errors)
    {
        Float returnValue = null;
        String paramValue = getParam(paramKey, params);

        if (paramValue != null)
        {
            try
            {
                returnValue = Float.valueOf(paramValue);
            }
            catch (Exception e)
            {
                errors.put(paramKey, paramKey);
            }
        }

        return returnValue;
    }

    /**
     * Every reader in this class goes through here, so each one treats a missing key, an empty
     * value and a whitespace-only value alike: all come back as null. An array value, as a servlet
     * parameter map holds String[], is turned into one string by ArrayUtils before trimming. Any
     * other non-null value uses toString().
     */
    public static String getParam(String key, Map params)
    {
        Object paramObj = params.get(key);
        String paramValue = null;

        if (paramObj instanceof Object[])
        {
            paramValue = ArrayUtils.toString((Object[]) paramObj);
        }
        else
        {
            paramValue = paramObj != null ? paramObj.toString() : null;
        }

        // test string for length if it exists
        if (paramValue != null)
        {
            paramValue = paramValue.trim();
            if (paramValue != null && paramValue.length() == 0)
            {
                paramValue = null;
            }
        }

        return paramValue;
    }

    public static String requiredPhoneNumber(String key, Map params, Map errors)
    {
        String phoneNumber = requiredString(key, params, errors);

        // requiredString has already recorded a missing value, so the rule check runs only on a
        // present one. Every failure puts the same key, and a repeated put overwrites, so a field
        // has at most one errors entry.
        if (phoneNumber != null)
        {
            if (!PhoneNumberRule.isValidNumber(phoneNumber))
            {
                errors.put(key, key);
            }
        }

        return phoneNumber;
    }

    public static String requiredEmailAddress(String key, Map params, Map errors)
    {
        String email = requiredString(key, params, errors);

        if (email != null)
        {
            if (!EmailRule.isValidEmail(email))
            {
                errors.put(key, key);
            }
        }
        else
        {
            errors.put(key, key);
        }

        return email;
    }

    public static String requiredCreditCardNumber(String key,
                                                  Map params,
                                                  Map errors)
    {
        String number = requiredString(key, params, errors);

        if (number != null)
        {
            if (!CreditCardRule.isValidNumber(number))
            {
                errors.put(key, key);
            }
        }

        return number;

    }

    public static String requiredCreditCardExpireDate(String key,
                                                      Map params,
                                                      Map errors,
                                                      String format)
    {
        String exp = requiredString(key, params, errors);

        if (exp != null)
        {
            if (!CreditCardRule.isValidExpiration(exp, format))
            {
                errors.put(key, key);
            }
        }

        return exp;

    }

    public static String requiredCreditCardType(String key,
                                                Map params,
                                                Map errors,
                                                String num,
                                                String[] types)
    {
        String type = requiredString(key, params, errors);

        if (type != null)
        {
            if (!CreditCardRule.isValidType(num, type, types))
            {
                errors.put(key, key);
            }
        }

        return type;
    }

    public static String getInetAddress(String key,
                                        Map params,
                                        Map errors,
                                        boolean required,
                                        boolean requirePort,
                                        boolean allIPsAllowed)
    {
        String addressPort = optionalString(key, params, errors);

        if (LangUtils.hasValue(addressPort))
        {
            // The trimmed host/port form is both validated and returned, so the caller gets it
            // instead of the raw input. An empty value is an error only when required is true.
            addressPort = InetAddressRule.getTrimmedHostPort(addressPort);
            if (!InetAddressRule.isValidAddress(addressPort,
                                                requirePort,
                                                allIPsAllowed))
            {
                errors.put(key, key);
            }
        }
        else if (required)
        {
            errors.put(key, key);
        }

        return addressPort;
    }

    /**
     * Console self-check of the string length rules. It prints expected and actual error counts
     * and asserts nothing. errors and params are cleared between cases so counts do not carry
     * over.
     */
    public static void main(String args[])
    {
        HashMap errors = new HashMap();
        HashMap params = new HashMap();
        String key = "testString";
        String result = "";

        // test 1
        params.put("testString", "123456");
        result = requiredString(key, params, errors, 6, 6);
        System.out.println("Testing required string w/ min and max : expected error count: 0; actual="
                           + errors.size() + "; result=" + result);
        errors.clear();
        params.clear();

        // test 2
        params.put("testString", "12345");
        result = requiredString(key, params, errors, 6, 6);
        System.out.println("Testing required string w/ min and max : expected error count: 1; actual="
                           + errors.size() + "; result=" + result);
        errors.clear();
        params.clear();

        // test 3
        params.put("testString", "123456");
        result = optionalString(key, params, errors, 6, 6);
        System.out.println("Testing optional string w/ min and max : expected error count: 0; actual="
                           + errors.size() + "; result=" + result);
        errors.clear();
        params.clear();

        // test 4
        result = optionalString(key, params, errors, 6, 6);
        System.out.println("Testing optional string w/ min and max : expected error count: 0; actual="
                           + errors.size() + "; result=" + result);
        errors.clear();
        params.clear();

        // test 5
        params.put("testString", "12345");
        result = optionalString(key, params, errors, 6, 6);
        System.out.println("Testing optional string w/ min and max : expected error count: 1; actual="
                           + errors.size() + "; result=" + result);
    }
}
