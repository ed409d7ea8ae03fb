package unnamed;

import java.util.TimerTask;

/**
 * Periodic redraw of a running animation: kind 1 moves the progress bar of a playing media
 * screen, kind 2 advances the animated logo of an info dialog.
 */
final class PlayerTimerTask extends TimerTask {

	private final int kind;
	private final Object target;

	PlayerTimerTask(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	public final void run() {
		if (kind == 1) {
			((MediaPlayerScreen) target).repaint();
		} else if (kind == 2) {
			((InfoDialog) target).render(true);
			UiController.flushSink();
		}
	}
}
