/*
 * An immutable holder of two values, with value-based equals and hashCode, created through of().
 */
package com.renrilin.utils;

/**
 * Two values kept together.
 */
public final class Pair<A, B> {

    private final A one;
    private final B two;

    private Pair(A one, B two) {
        this.one = one;
        this.two = two;
    }

    public static <A, B> Pair<A, B> of(A one, B two) {
        return new Pair<A, B>(one, two);
    }

    public A getOne() {
        return one;
    }

    public B getTwo() {
        return two;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        // A null member equals only a null member in the same position.
        return (one == null ? p.one == null : one.equals(p.one)) && (two == null ? p.two == null : two.equals(p.two));
    }

    @Override
    public int hashCode() {
        // E.g. members hashing to 2 and 3 give 2 * 31 + 3 = 65; a null member counts as 0.
        return (one == null ? 0 : one.hashCode()) * 31 + (two == null ? 0 : two.hashCode());
    }

    @Override
    public String toString() {
        return "(" + one + ", " + two + ")";
    }
}
