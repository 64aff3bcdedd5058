/*
 * Holds one int code; ApiClientBase.deliverResult compares it with 0 to choose between success and
 * failure.
 */
package connection;

/**
 * The outcome of a connection attempt: code 0 is success, any other code a failure.
 */
public final class ConnectResult
{
    private final int code;

    public ConnectResult(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
