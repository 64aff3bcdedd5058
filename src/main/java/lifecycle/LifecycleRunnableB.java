package lifecycle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

// Replays on a callback the lifecycle steps its owner has already gone through.
final class LifecycleRunnableB implements Runnable
{
    final LifecycleFragmentSupport owner;

    final LifecycleCallback callback;

    final String bundleKey;

    LifecycleRunnableB(final LifecycleFragmentSupport owner, final LifecycleCallback callback, final String bundleKey)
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
        if (LifecycleFragmentSupport.getState(owner) > 0)
        {
            // Without a saved bundle, onCreate gets null.
            callback.onCreate(LifecycleFragmentSupport.getSavedBundle(owner) != null ? LifecycleFragmentSupport.getSavedBundle(owner).getBundle(bundleKey) : null);
        }
        if (LifecycleFragmentSupport.getState(owner) >= 2)
        {
            callback.onStart();
        }
        if (LifecycleFragmentSupport.getState(owner) >= 3)
        {
            callback.onResume();
        }
        if (LifecycleFragmentSupport.getState(owner) >= 4)
        {
            callback.onStop();
        }
        if (LifecycleFragmentSupport.getState(owner) >= 5)
        {
            callback.onDestroy();
        }
    }
}
