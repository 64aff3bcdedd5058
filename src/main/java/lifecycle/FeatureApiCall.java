/*
 * Base for calls that, given a target, report whether they are available and which features they
 * require; the integer code is passed on to the superclass.
 */
package lifecycle;

import com.google.android.gms.common.api.internal.n_2;
import com.google.android.gms.common.api.internal.x_2;

import connection.Feature;

public abstract class FeatureApiCall extends x_2
{

    public FeatureApiCall(int code)
    {
        super(code);
    }

    public abstract boolean isAvailable(n_2 target);

    public abstract Feature[] getRequiredFeatures(n_2 target);
}
