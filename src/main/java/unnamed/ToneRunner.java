/*
 * Plays three tones at notes 80, 90 and 100, each for 300 ms, at a volume read from the mail
 * service content, with a 200 ms pause after each tone.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

final class ToneRunner implements Runnable {
    private final Account account;

    ToneRunner(Session session, Account account) {
        this.account = account;
    }

    @Override
    public final void run() {
        try {
            int intMapObject = (Integer) account.getServiceContent((short) 256).lookup(0, -2);

            for (int x = 0; x < 3; x++) {
                Manager.playTone(80 + (x * 10), 300, intMapObject);
                Thread.sleep(200);
            }
        } catch (MediaException media) {
        } catch (InterruptedException interrupted) {
            interrupted.printStackTrace();
        }
    }
}
