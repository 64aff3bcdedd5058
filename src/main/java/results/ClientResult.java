/*
 * Passed to ApiClientBase.postResult. deliverResult reads the ConnectResult first and uses the
 * access only when the code is 0, so a failed result may carry a null access.
 */
package results;

import common.AccountAccess;
import connection.ConnectResult;

/**
 * What a client's connection came to: its ConnectResult, and the access it granted.
 */
public final class ClientResult
{
    private final ConnectResult connectResult;
    private final AccountAccess access;

    public ClientResult(ConnectResult connectResult, AccountAccess access)
    {
        this.connectResult = connectResult;
        this.access = access;
    }

    public ConnectResult getConnectResult()
    {
        return connectResult;
    }

    public AccountAccess getAccess()
    {
        return access;
    }
}
