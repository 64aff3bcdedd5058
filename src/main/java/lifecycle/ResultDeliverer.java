/*
 * Captures an owner and a result so that they can be delivered later through
 * ApiClientBase.deliverResult, whenever run is called.
 */
package lifecycle;

import results.ClientResult;

final class ResultDeliverer implements Runnable
{
    final ApiClientBase owner;
    final ClientResult result;

    ResultDeliverer(final ApiClientBase owner, final ClientResult result)
    {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run()
    {
        ApiClientBase.deliverResult(owner, result);
    }
}
