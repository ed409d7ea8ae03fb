package unnamed;

/**
 * A command that can be undone and then done again.
 */
public interface ReversibleCommand
{
  ResultCode2 execute();

  ResultCode2 undo();

  ResultCode2 redo();
}
