package app;

/**
 * Archive format of an entry's content.
 */
public enum ArchiveType
{
   ZIP
}
