// Stand-in for Google Play services' Task (not served by any registry here): a task that is
// complete from the start and holds its result.
package com.google.android.gms.tasks;

public final class Task<T> {
    final T result;

    public Task(T result) {
        this.result = result;
    }
}
