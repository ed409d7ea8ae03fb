package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

/**
 * Timer task that hands itself over to the UI thread and there shows the
 * owner's pending view.
 */
final class CalendarViewTask extends TimerTask
{

    private final CalendarManager owner;

    /**
     * Whether this task has already been handed to the UI thread.
     */
    private boolean fired;

    CalendarViewTask(CalendarManager owner)
    {
        super();
        this.owner = owner;
        fired = false;
    }

    /**
     * The first run passes the task to the UI thread; the second run shows
     * the view and clears the owner's task.
     */
    public final void run()
    {
        // Locks the owner so the check and the handoff cannot interleave with a task change.
        synchronized (owner)
        {
            // A task that was replaced or whose owner is inactive does nothing, even after being
            // queued.
            if (!CalendarManager.isActive(owner)
                    || CalendarManager.getPendingTask(owner) != this)
            {
                // this task is no longer the owner's current one
                return;
            }

            if (!fired)
            {
                fired = true;
                // callSerially runs this same object on the UI thread, where fired sends it to the
                // else branch.
                Display.getDisplay(Z7Socrates.activeApp).callSerially(this);
            }
            else
            {
                int viewId = CalendarManager.getCurrentView(owner);
                switch (viewId)
                {
                    case 1:
                        // View 1 first records the agenda's selected date, then shows the view as
                        // view 2 does.
                        if (CalendarManager.getAgendaView(owner) != null)
                        {
                            CalendarManager.setSelectedDate(owner, CalendarManager.getAgendaView(owner).getDate());
                        }
                        // fall through
                    case 2:
                        CalendarManager.launchView(owner, viewId);
                        break;
                    default:
                        break;
                }
                // Clearing the task makes any stale run stop at the identity check above.
                CalendarManager.setPendingTask(owner, null);
            }
        }
    }
}
