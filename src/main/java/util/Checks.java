/*
 * Makes the same check as Guards.notNull with a fixed message, and returns the value for chaining.
 */
package util;

public final class Checks
{
    /**
     * Throws a NullPointerException when the value is null.
     */
    public static <T> T check(T value)
    {
        if (value == null)
        {
            throw new NullPointerException("null reference");
        }
        return value;
    }
}
