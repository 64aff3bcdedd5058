/*
 * Inherits get, the state numbers and the saved bundle unchanged. Since registerCallback goes
 * through replay, overriding replay alone switches the late replay to LifecycleRunnableB.
 */
package lifecycle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 * The support-library variant of LifecycleFragment: the same lifecycle, replayed to late
 * callbacks through LifecycleRunnableB.
 */
public class LifecycleFragmentSupport extends LifecycleFragment
{
    @Override
    Runnable replay(LifecycleCallback callback, String tag)
    {
        return new LifecycleRunnableB(this, callback, tag);
    }
}
