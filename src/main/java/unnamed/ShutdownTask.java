/*
 * Polls every 2 seconds, at most five counted times, for the task queue to empty, then clears
 * dialogs and removes the displayable; interrupted sleeps are not counted.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

final class ShutdownTask implements Runnable {
  ShutdownTask(ResourceCommandAction commandAction) {}

  public final void run() {
    int timeout = 0;
    while(TaskScheduler.getInstance().getQueueSize() > 0 
      && timeout < 5)
      try {
        Thread.sleep(2000L);
        timeout++;
      } catch(InterruptedException e) {}
    CommandScreen.clearDialogs();
    Z7Socrates.getPlatform().setDisplayable(null);
  }
}
