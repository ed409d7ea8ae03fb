/*
 * Callback for a typed event on an item of an item list screen.
 */
package unnamed;

public interface EventHandler {

  public abstract void onEvent(ItemListScreen source, BaseItem target, int type);

}
