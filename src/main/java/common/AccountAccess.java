package common;

/**
 * The account access a client is granted once its connection is resolved.
 */
public interface AccountAccess
{
}
