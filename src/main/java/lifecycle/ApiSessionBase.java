/*
 * Holds three public, mutable fields and no behaviour, so any holder may read or replace them.
 */
package lifecycle;

public abstract class ApiSessionBase
{
    public com.google.android.gms.common.api.internal.e_2 listener;
    public com.google.android.gms.common.api.internal.c_2 apiClient;
    public Runnable pendingCallback;
}
