package app;

import arc.export.matching.ObjectRefCompiler;

/**
 * Runs each task it is handed.
 */
public final class TaskRunner implements Handler
{
  public TaskRunner(ObjectRefCompiler compiler)
  {
  }

  @Override
  public void accept(Object t)
  {
    ((Task)t).run();
  }
}
