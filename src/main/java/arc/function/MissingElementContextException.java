package arc.function;

/**
 * A function needs an element to be evaluated against and has none.
 */
public class MissingElementContextException extends Exception
{
}
