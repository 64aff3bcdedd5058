package lifecycle;

import com.google.android.gms.common.api.Status;

import common.StatusErrors;
import tasks.CompletionSource;

public abstract class StatusResultUtils
{

    /**
     * Completes the source with the result when status.isSuccess() holds, and otherwise with an
     * exception made from the status. It returns what the try call returns.
     */
    public static boolean dispatchResult(Status status, Object result, CompletionSource source)
    {
        if (status.isSuccess())
        {
            return source.trySetResult(result);
        } else
        {
            return source.trySetException(StatusErrors.toException(status));
        }
    }
}
