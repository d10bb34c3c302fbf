package app;

/**
 * A metadata record and its value.
 */
public class MetaRecord
{
   public Object value;
}
