/*
 * Turns a failed Status into a plain Exception carrying only its code; for example, code 7 gives
 * "status 7".
 */
package common;

import com.google.android.gms.common.api.Status;

public final class StatusErrors
{
    /**
     * The exception a failed status completes a task with; its message names the status code.
     */
    public static Exception toException(Status status)
    {
        return new Exception("status " + status.getStatusCode());
    }
}
