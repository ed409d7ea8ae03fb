/*
 * Waits in two-second sleeps while the scheduler queue is non-empty, up to five uninterrupted
 * sleeps, then calls ClientCore.shutdownInternal.
 */
package unnamed;

final class DelayedSyncStart implements Runnable {
	DelayedSyncStart(final WaitCommandListener listener) { }

	public final void run() {
		int i = 0;
		do {
			try {
				Thread.sleep(2000L);
				i++;
			} catch (InterruptedException e) {}
		} while (TaskScheduler.getInstance().getQueueSize() > 0 &&  i < 5);

		ClientCore.shutdownInternal(ClientCore2.isAlarmEnabled(), false);
	}
}
