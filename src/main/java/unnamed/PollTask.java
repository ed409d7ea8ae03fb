/*
 * Timer task that refreshes the time string shown by CommandScreen on each run; its constructor
 * ignores its argument.
 */
package unnamed;

import java.util.TimerTask;

final class PollTask extends TimerTask {

    PollTask(ClientCore2 owner) {
    }

    public final void run() {
        CommandScreen.refreshTimeString();
    }
}
