/*
 * Callbacks for a client that is suspended with a cause code, fails with a result, or resolves
 * account access with its scopes.
 */
package lifecycle;

import java.util.Set;

import common.AccountAccess;
import connection.ConnectResult;

public interface ClientCallbacks
{
    void onSuspended(int cause);

    void onFailed(ConnectResult result);

    void onAccessResolved(AccountAccess connection, Set scopes);
}
