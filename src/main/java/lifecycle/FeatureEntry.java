/*
 * Ties a call to its integer code and API handle; the fields are final, so none of them can be
 * reassigned after construction.
 */
package lifecycle;

import com.google.android.gms.common.api.internal.x_2;

import api.ApiHandle;

public final class FeatureEntry
{

    public final x_2 call;
    public final int code;
    public final ApiHandle handle;

    public FeatureEntry(x_2 call, int code, ApiHandle handle)
    {
        this.call = call;
        this.code = code;
        this.handle = handle;
    }

}
