package app;

/**
 * Where a login identity comes from.
 */
public interface IdentitySource
{
}
