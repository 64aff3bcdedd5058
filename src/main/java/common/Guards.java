/*
 * Returns the value unchanged so the check can wrap an assignment; a null message gives the text
 * "null".
 */
package common;

public final class Guards
{
    /**
     * Throws a NullPointerException with the message when the value is null.
     */
    public static <T> T notNull(T value, Object message)
    {
        if (value == null)
        {
            throw new NullPointerException(String.valueOf(message));
        }
        return value;
    }
}
