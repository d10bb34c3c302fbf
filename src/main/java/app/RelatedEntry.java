package app;

import arc.gui.swing.toolkit.StyleSet;

/**
 * A linked-file rule. Under the key "path", the value names a file relative to the entry's
 * folder; "{name}" in it stands for the entry's name.
 */
public class RelatedEntry
{
   private final String key;
   private final String value;
   private final StyleSet styles = new StyleSet();

   public RelatedEntry(String key, String value)
   {
      this.key = key;
      this.value = value;
   }

   public String getKey()
   {
      return key;
   }

   public String getValue()
   {
      return value;
   }

   public String resolve(String entryName)
   {
      return value.replace("{name}", entryName);
   }

   public StyleSet styles()
   {
      return styles;
   }
}
