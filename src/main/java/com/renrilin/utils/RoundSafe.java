/*
 * Rounds doubles to a decimal place chosen by a power-of-ten multiplier, and uses that rounding to
 * convert dollars to pennies and percentages to fractions.
 */
package com.renrilin.utils;

public class RoundSafe {

    /**
     * Multipliers for round: TENTHS keeps one decimal place, ONES gives whole numbers, and
     * NEGATIVE_ONES rounds to tens, so 57 becomes 5.7, then 6, then 60.
     */
    public static interface Digit {
        public static final double ONES                = 1;

        public static final double TENTHS              = 10;

        public static final double HUNDRETHS           = 100;

        public static final double THOUSANDTHS         = 1000;

        public static final double TEN_THOUSANDTHS     = 10000;

        public static final double HUNDRED_THOUSANDTHS = 100000;

        public static final double MILLIONTHS          = 1000000;

        public static final double NEGATIVE_ONES       = 0.1;

        public static final double NEGATIVE_TENTHS     = 0.01;
    }

    /**
     * Scales, rounds halves up to a long with Math.round, and scales back: round(5.89422398, 100)
     * turns 589.422398 into 589, giving 5.89.
     */
    public static double round(double src, double decimalDigits) {
        return Math.round(src * decimalDigits) / decimalDigits;
    }

    ////// convenience codes for working with dollars and pennies

    public static double dollarsToPennies(float dollars) {
        // The float widens, so 153.43f becomes 153.42999267578125; times 100 that is 15342.999...,
        // which rounds to 15343.
        return round(dollars * Digit.HUNDRETHS, Digit.ONES);
    }

    public static double dollarsToPennies(double dollars) {
        return round(dollars * Digit.HUNDRETHS, Digit.ONES);
    }

    public static double penniesToDollars(Integer pennies) {
        if (pennies == null) {
            return 0;
        }
        return penniesToDollars(pennies.intValue());
    }

    public static double penniesToDollars(int pennies) {
        // The quotient of 1999 / 100 is rounded again to two places, which drops binary error and
        // gives 19.99.
        return round(pennies / 100.00, Digit.HUNDRETHS);
    }

    public static double round(double pennies) {
        return round(pennies, Digit.ONES);
    }

    ////// convenience codes for working with decimal percentages

    public static double percentageToDecimal(Float percentage) {
        if (percentage == null) {
            return 0;
        }
        // A null percentage gives 0; 6.5 becomes 0.065, kept to six places.
        return round(percentage.floatValue() / 100.00, Digit.MILLIONTHS);
    }

    public static double decimalToPercentage(double percentage, double decimalDigits) {
        // decimalToPercentage(.0238, TENTHS) gives 2.38, which rounds at one place to 2.4.
        return round(percentage * 100.00, decimalDigits);
    }

    public static void main(String[] args) {
        System.out.println(round(5.89422398, Digit.ONES));
        System.out.println(round(5.89422398));
        System.out.println(round(5.89422398, Digit.TENTHS));
        System.out.println(round(5.89422398, Digit.HUNDRETHS));
        System.out.println(round(5.89422398, Digit.THOUSANDTHS));
        System.out.println(penniesToDollars(1999));
        System.out.println(dollarsToPennies(153.43f));
        System.out.println(percentageToDecimal(new Float(6.5)));
        System.out.println(percentageToDecimal(new Float(7.15)));
        System.out.println(percentageToDecimal(new Float(100)));
        System.out.println(decimalToPercentage(.065, Digit.TENTHS));
        System.out.println(decimalToPercentage(.60, Digit.TENTHS));
        System.out.println(decimalToPercentage(.0238, Digit.TENTHS));
    }

}
