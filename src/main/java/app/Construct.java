package app;

import arc.export.matching.ObjectRefCompiler;
import arc.http.Http;
import arc.http.soap.HTTPSoapDestination;
import arc.lock.Lock$Request;

/**
 * One rule of a scope: which entries it takes and how they are written. Subclasses decide the
 * matching; the settings are public fields read through the getters.
 */
public abstract class Construct
{
   private final String name;

   public boolean enabled = true;
   public boolean ignored;
   public boolean traversable = true;
   public boolean terminal = true;
   public ContextFilter context;
   public PathSpec pathSpec;
   public Http http;
   public boolean extractArchives;
   public boolean entryFolder;
   public Lock$Request nameRequest;
   /** 0 skips an existing file, 1 picks a numbered name, any other replaces it. */
   public int mode;
   public MetaSpec metaSpec;
   public HTTPSoapDestination destination;

   public Construct(String name)
   {
      this.name = name;
   }

   /**
    * Whether the next entry of the iterator matches; only peeks.
    */
   public abstract boolean matches(ObjectRefCompiler compiler, EntryIterator iter) throws Exception;

   /**
    * Handles the next entry of the iterator and consumes it. False stops the walk.
    */
   public abstract boolean walk(ObjectRefCompiler compiler, EntryIterator iter, EntryFilter filter, boolean throwErrors, boolean reportErrors) throws Exception;

   /**
    * Final acceptance of an entry before it is exported.
    */
   public boolean accepts(ObjectRefCompiler compiler, Entry entry)
   {
      return true;
   }

   public String getName()
   {
      return name;
   }

   public boolean isEnabled()
   {
      return enabled;
   }

   public boolean isIgnored()
   {
      return ignored;
   }

   public boolean isTraversable()
   {
      return traversable;
   }

   public boolean isTerminal()
   {
      return terminal;
   }

   public ContextFilter context()
   {
      return context;
   }

   public PathSpec getPathSpec()
   {
      return pathSpec;
   }

   public Http getHttp()
   {
      return http;
   }

   public boolean extractArchives()
   {
      return extractArchives;
   }

   public boolean createsEntryFolder()
   {
      return entryFolder;
   }

   public Lock$Request getNameRequest()
   {
      return nameRequest;
   }

   public int getMode()
   {
      return mode;
   }

   public MetaSpec getMetaSpec()
   {
      return metaSpec;
   }

   public HTTPSoapDestination destination()
   {
      return destination;
   }
}
