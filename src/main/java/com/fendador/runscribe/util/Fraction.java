package com.fendador.runscribe.util;

public class Fraction {

    private double decimal;
    private int numerator;
    private int denominator;

    /*
     * No need to instantiate numerator and denominator;
     * they will be set in convertDecimalToFraction()
     */
    public Fraction (double decimal) {
        this.decimal = decimal;
        convertDecimalToFraction(decimal);
    }

    /*
     * Converts the decimal number into a fraction
     */
    private void convertDecimalToFraction(double decimal) {
        double error = 0;
        // Values above 1 are inverted so the search works in (0, 1]. The numerator and denominator
        // are swapped back at the end.
        boolean isImproperFraction = (decimal > 1 ? true: false);
        int num, den;

        if (isImproperFraction) {
            decimal = 1 / decimal;
        }

        // iterate through different denominators
        for (double y = 256; y > 128; y--) {
            num = (int) (decimal * y + 0.5);
            double e = Math.abs((double) num / y - decimal);

            // if error is less than the current error, we have found a closer fraction
            if (y == 256 || e < error) {
                // set numerator and denominator
                numerator = num;
                denominator = (int) y;
                error = e;
            }
        }

        // reduce fraction
        int[] primes = new int[]{2, 3, 5, 7, 11, 13, 17};
        // Only factors 2 through 17 are removed. For example, 192/256 is divided by 2 six times to
        // give 3/4.
        for (int prime: primes) {
            while (numerator % prime == 0 && denominator % prime == 0) {
                numerator /= prime;
                denominator /= prime;
            }
        }

        if (isImproperFraction) {
            num = denominator;
            den = numerator;
            numerator = num;
            denominator = den;
        }

    }

    public double getDecimal() {
        return this.decimal;
    }

    public int getNumerator() {
        return this.numerator;
    }

    public int getDenominator() {
        return this.denominator;
    }
}
