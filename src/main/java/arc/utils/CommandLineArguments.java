package arc.utils;

/**
 * The arguments a converter was started with.
 */
public class CommandLineArguments
{
}
