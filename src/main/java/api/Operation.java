package api;

/**
 * Base of the operations an API client runs.
 */
public abstract class Operation
{
}
