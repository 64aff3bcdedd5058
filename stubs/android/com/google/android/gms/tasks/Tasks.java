// Stand-in for Google Play services' Tasks (not served by any registry here). Tasks here are
// complete when made, so await returns the result at once.
package com.google.android.gms.tasks;

import java.util.concurrent.TimeUnit;

public final class Tasks {
    private Tasks() {}

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit) {
        return task.result;
    }
}
