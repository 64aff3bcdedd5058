package api;

/**
 * Names the API that a feature entry belongs to.
 */
public class ApiHandle
{
}
