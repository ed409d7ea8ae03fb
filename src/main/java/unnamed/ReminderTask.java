package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.TimerTask;


/**
 * Timer of the reminders: kind 1 is the alarm itself, kind 2 goes off ten seconds before it and
 * brings the client to the front, kind 4 is the hourly refresh of the reminder window, and kind 5
 * measures again how the phone's calendar shifts stored times.
 */
final class ReminderTask extends TimerTask {

	private final ReminderManager manager;
	private final int kind;

	ReminderTask(ReminderManager manager, int kind) {
		this.manager = manager;
		this.kind = kind;
	}

	public final void run() {
		switch (kind) {
		case 1:
			manager.fireAlarms();
			break;
		case 2:
			Z7Socrates.activeApp.resumeRequest();
			break;
		case 4:
			manager.refresh(false);
			break;
		default:
			manager.onReminderCleared(kind);
			break;
		}
	}
}
