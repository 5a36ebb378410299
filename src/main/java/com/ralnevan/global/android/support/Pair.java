/*
 * Mutable two-value holder with value-based equality. Two Pairs are equal when each slot pair is
 * both null or equal. hashCode gives the null cases small offsets.
 */
package com.ralnevan.global.android.support;

public final class Pair<A, B>
{
    public A first;
    public B second;

    public Pair(final A left, final B right)
    {
        this.first = left;
        this.second = right;
    }

    @Override
    public final String toString() {
        return "Pair[" + this.first + "," + this.second + "]";
    }

    private static boolean valuesEqual(final Object one, final Object two)
    {
        return (one == null && two == null) || (one != null && one.equals(two));
    }

    @Override
    public final boolean equals(final Object that)
    {
        return (that instanceof Pair)
                && valuesEqual(this.first, ((Pair<?, ?>)that).first)
                && valuesEqual(this.second, ((Pair<?, ?>)that).second);
    }

    @Override
    public final int hashCode()
    {
        // With first null, hashes to 0 if second is also null and to second's hash plus 1
        // otherwise. With only second null, adds 2, so a first hash of 5 gives 7.
        if (this.first == null) {
            return (this.second == null) ? 0 : (this.second.hashCode() + 1);
        }
        else if (this.second == null) {
            return this.first.hashCode() + 2;
        }
        else {
            return this.first.hashCode() * 17 + this.second.hashCode();
        }
    }

    /**
     * Fills only the first slot and leaves second null.
     */
    public static <A, B> Pair<A, B> of(final A one) {
        return new Pair<A, B>(one, null);
    }
}
