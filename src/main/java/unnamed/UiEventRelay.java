/*
 * Delivers a UI event by id: the pending entry's second element goes to its first when that is an
 * EmailFolderView, and the entry is then removed whether delivered or not; unknown ids do nothing.
 */
package unnamed;

import com.sonyericsson.ui.UIEventListener;

final class UiEventRelay implements UIEventListener {
  UiEventRelay(EventMenuNotifier e) {}

  public final void eventAction(int id) {
    Object[] data;
    if((data = (Object[])(Object[])EventMenuNotifier.getPendingEvents()
       .get(id)) != null) {
      if(data[0] != null && data[0] instanceof EmailFolderView) {
        ((EmailFolderView)data[0]).onEvent(data[1]);
        Log.info("UIEvent with Data:" + data[1]);
      }
      EventMenuNotifier.getPendingEvents().remove(id);
    }
  }
}
