/*
 * Mutable holder for one value. It is equal to another Ref when both values are null or equal, and
 * hashes to 0 for null and to the value's hash otherwise.
 */
package com.ralnevan.global.android.support;

public final class Ref<A>
{
    public A value;

    @Override
    public final String toString() {
        return "Ref[" + this.value + "]";
    }

    @Override
    public final boolean equals(final Object o)
    {
        return (o instanceof Ref)
                && ((this.value == null && ((Ref<?>)o).value == null)
                    || (this.value != null && this.value.equals(((Ref<?>)o).value)));
    }

    @Override
    public final int hashCode() {
        return (this.value == null) ? 0 : this.value.hashCode();
    }

}
