/*
 * Every method synchronizes on the instance, so among racing trySetResult and trySetException
 * calls exactly one returns true and the others change nothing. Both getters return null until
 * completion, so a null result looks the same as one not yet set.
 */
package tasks;

/**
 * Completed once, with a result or an exception; the first completion wins.
 */
public class CompletionSource
{
    private boolean complete;
    private Object result;
    private Exception exception;

    /**
     * Returns whether this call completed the source.
     */
    public synchronized boolean trySetResult(Object value)
    {
        if (complete)
        {
            return false;
        }
        complete = true;
        result = value;
        return true;
    }

    public synchronized boolean trySetException(Exception error)
    {
        if (complete)
        {
            return false;
        }
        complete = true;
        exception = error;
        return true;
    }

    public synchronized Object getResult()
    {
        return result;
    }

    public synchronized Exception getException()
    {
        return exception;
    }
}
