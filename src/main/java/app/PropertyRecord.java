package app;

/**
 * A property and its value.
 */
public class PropertyRecord
{
   public Object value;
}
