package connection;

/**
 * A feature that an API call may require of its target.
 */
public class Feature
{
}
