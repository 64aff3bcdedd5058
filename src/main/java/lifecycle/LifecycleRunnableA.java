package lifecycle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

// Replays on a callback the lifecycle steps its owner has already gone through.
final class LifecycleRunnableA implements Runnable
{
    final LifecycleFragment owner;

    final LifecycleCallback callback;

    final String bundleKey;

    LifecycleRunnableA(final LifecycleFragment owner, final LifecycleCallback callback, final String bundleKey)
    {
        this.owner = owner;
        this.callback = callback;
        this.bundleKey = bundleKey;
    }

    @Override
    public final void run()
    {
        // Each step runs only once the owner's state has reached it. State 0 replays nothing, and
        // state 3 replays onCreate, onStart and onResume in that order.
        if (LifecycleFragment.getState(owner) > 0)
        {
            // Without a saved bundle, onCreate gets null.
            callback.onCreate(LifecycleFragment.getSavedBundle(owner) != null ? LifecycleFragment.getSavedBundle(owner).getBundle(bundleKey) : null);
        }
        if (LifecycleFragment.getState(owner) >= 2)
        {
            callback.onStart();
        }
        if (LifecycleFragment.getState(owner) >= 3)
        {
            callback.onResume();
        }
        if (LifecycleFragment.getState(owner) >= 4)
        {
            callback.onStop();
        }
        if (LifecycleFragment.getState(owner) >= 5)
        {
            callback.onDestroy();
        }
    }
}
