/*
 * A Runnable that, when run, reports a failure carrying a fixed ConnectResult code to the owner's
 * callbacks.
 */
package lifecycle;

import connection.ConnectResult;

final class ConnectionFailedNotifier implements Runnable
{
    final ApiClientBase owner;

    ConnectionFailedNotifier(final ApiClientBase owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // The callbacks are looked up only when run is called, not when the notifier is built.
        ApiClientBase.getCallbacks(owner).onFailed(new ConnectResult(4));
    }
}
