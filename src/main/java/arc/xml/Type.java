package arc.xml;

/**
 * The type of a compared value in XmlDiff.Difference.
 */
interface Type
{
}
