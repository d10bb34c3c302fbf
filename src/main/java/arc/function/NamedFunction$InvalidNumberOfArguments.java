package arc.function;

/**
 * A function is called with the wrong number of arguments.
 */
public class NamedFunction$InvalidNumberOfArguments extends Exception
{
}
