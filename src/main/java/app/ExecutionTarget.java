package app;

/**
 * Where a service runs: mode 1 is the connected server, 2 the first node able to, any other all
 * nodes; target() names a node, or is null.
 */
public interface ExecutionTarget
{
   int mode();

   String target();
}
