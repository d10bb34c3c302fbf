package app;

import arc.export.matching.ObjectRefCompiler;
import arc.gui.swing.toolkit.StyleSet;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.net.MalformedURLException;

/**
 * Construct that hands the next entry to the compiler, or walks into it when the entry is a collection.
 */
public abstract class ExportRule extends Construct
{
  public ExportRule(String name)
  {
    super(name);
  }

  @Override
  public final boolean walk(ObjectRefCompiler compiler, EntryIterator cursor, EntryFilter filter, boolean throwErrors, boolean reportErrors) throws ObjectRefCompiler.ExTerminated, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, MalformedURLException
  {
    Entry entry = cursor.next();

    if (isTerminal())
    {
      compiler.processElement(this, entry, filter, new StyleSet(), throwErrors, reportErrors);

      return true;
    }

    if (!entry.collection) return false;

    return compiler.walk(new EntryCursor(entry), filter, throwErrors, reportErrors);
  }
}
