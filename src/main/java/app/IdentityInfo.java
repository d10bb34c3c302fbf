package app;

/**
 * What a login identity is configured from.
 */
public interface IdentityInfo
{
}
