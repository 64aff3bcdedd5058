/*
 * Wraps an activity: a null activity is rejected when the host is built, and the host reports
 * itself as an activity host rather than a fragment host.
 */
package lifecycle;

import android.app.Activity;

import common.Guards;
import util.Checks;

public class LifecycleHost
{

    private final Object activity;

    public LifecycleHost(Activity activity)
    {
        Guards.notNull(activity, "Activity must not be null");
        this.activity = activity;
    }

    /**
     * The field is stored as an Object, but the constructor only accepts an Activity, so this cast
     * always holds.
     */
    public final Activity getActivity()
    {
        return (Activity) activity;
    }

    public final androidx.fragment.app.FragmentManager getSupportFragmentManager()
    {
        Checks.check(activity);
        return null;
    }

    public final boolean isActivity()
    {
        return activity instanceof Activity;
    }

    public final boolean isFragment()
    {
        return false;
    }
}
