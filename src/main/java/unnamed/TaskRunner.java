/*
 * Each run makes one repaint request on the handler fixed at construction.
 */
package unnamed;

/**
 * AppEventHandler에 repaint 요청을 실행하는 Runnable.
 */
final class TaskRunner implements Runnable {
	private final AppEventHandler target;

	TaskRunner(AppEventHandler target) {
		this.target = target;
	}

	public final void run() {
		target.requestRepaint();
	}
}
