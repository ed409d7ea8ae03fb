/*
 * Timer task that, on each run, wakes the waiter of the ClientCore2 instance it was created with.
 */
package unnamed;

import java.util.TimerTask;

final class PeriodicTask extends TimerTask {

    private final ClientCore2 t;

    PeriodicTask(ClientCore2 t) {
        super();
        this.t = t;
    }

    public final void run() {
        t.wakeWaiter();
    }
}
