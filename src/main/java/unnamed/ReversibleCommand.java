/*
 * A command that can be run, undone and redone, each step reporting a Z7Result.
 */
package unnamed;

public interface ReversibleCommand
{
  Z7Result execute();

  Z7Result undo();

  Z7Result redo();
}
