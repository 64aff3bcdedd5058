/*
 * notifyConnectionFailed and postResult may be called from any thread, because each one posts a
 * runnable to the main looper's Handler. deliverResult sends a ClientResult to onAccessResolved or
 * onFailed. The static getCallbacks and deliverResult take the client as an argument, which gives
 * code in this package access to its private callbacks and scopes.
 */
package lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;

import connection.ConnectResult;
import results.ClientResult;

/**
 * A client that tells its ClientCallbacks, always on the main thread, how its connection went.
 */
public class ApiClientBase
{
    /**
     * A single Handler on the main looper serves every client, so all posts run on the main thread
     * in the order they were posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ClientCallbacks callbacks;
    private final Set scopes;

    public ApiClientBase(ClientCallbacks callbacks, Set scopes)
    {
        this.callbacks = callbacks;
        this.scopes = scopes;
    }

    public void notifyConnectionFailed()
    {
        mainHandler.post(new ConnectionFailedNotifier(this));
    }

    public void postResult(ClientResult result)
    {
        mainHandler.post(new ResultDeliverer(this, result));
    }

    static ClientCallbacks getCallbacks(ApiClientBase client)
    {
        return client.callbacks;
    }

    /**
     * A connection that succeeded (code 0) resolves the access with the client's scopes; any
     * other code is a failure.
     */
    static void deliverResult(ApiClientBase client, ClientResult result)
    {
        ConnectResult connectResult = result.getConnectResult();
        if (connectResult.getCode() == 0)
        {
            // The scopes from the constructor go along with the access; a failure reports only the
            // ConnectResult.
            client.callbacks.onAccessResolved(result.getAccess(), client.scopes);
        } else
        {
            client.callbacks.onFailed(connectResult);
        }
    }
}
