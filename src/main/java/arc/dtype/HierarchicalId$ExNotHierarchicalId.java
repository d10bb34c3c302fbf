package arc.dtype;

/**
 * A value is not a hierarchical id.
 */
public class HierarchicalId$ExNotHierarchicalId extends Exception
{
}
