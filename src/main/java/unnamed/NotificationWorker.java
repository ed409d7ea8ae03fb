/*
 * Runs a background loop that drains a message queue owned by the calendar manager while its
 * loading flag stays set, and reacts to each calendar change in the light of the view currently
 * shown. Each message is an Object array holding a change record, a change type and an account id.
 * The queue's monitor guards both taking and waiting, so a producer must notify on it to wake the
 * worker. Handling runs under the manager's own lock. Depending on the view, a message schedules a
 * refresh task, shows an alert that returns the user to the agenda, or, for type 4, calls
 * disableView with view 8 or turns the calendar off.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

final class NotificationWorker implements Runnable {
    private final CalendarManager parent;

    private NotificationWorker(CalendarManager calendarManager, byte unused) {
        parent = calendarManager;
    }

    NotificationWorker(CalendarManager calendarManager) {
        this(calendarManager, (byte) 0);
    }

    public final void run() {
        // isLoading is re-read on each pass; once it is false here, the loop falls through to
        // clearing the queue.
        while (CalendarManager.isLoading(parent)) {
            Object[] message;
            synchronized (CalendarManager.getMessageQueue(parent)) {
                // Waits on the queue's monitor until an element is present. Only that monitor
                // guards the take, so producers must add and notify under the same lock.
                while (true) {
                    if (!CalendarManager.getMessageQueue(parent).isEmpty()) {
                        message = (Object[]) CalendarManager.getMessageQueue(parent).firstElement();
                        CalendarManager.getMessageQueue(parent).removeElementAt(0);
                        break;
                    }
                    try {
                        CalendarManager.getMessageQueue(parent).wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker only when loading has stopped; otherwise
                        // the worker goes back to waiting.
                        if (!CalendarManager.isLoading(parent)) {
                            return;
                        }
                        continue;
                    } catch (Throwable e) {
                        if (!CalendarManager.isLoading(parent)) {
                            return;
                        }
                        throw e;
                    }
                    // After each wake-up, a stopped manager ends the worker and leaves queued
                    // messages in place.
                    if (!CalendarManager.isLoading(parent)) {
                        return;
                    }
                }
            }
            // A null queued element stops the worker; this return skips the queue clear.
            if (message == null) {
                return;
            }
            // The message layout is record, Integer type, Integer account id. Any other shape
            // throws out of run and ends the thread.
            ChangeRecord mapitem = (ChangeRecord) message[0];
            int type = ((Integer) message[1]).intValue();
            int accountId = ((Integer) message[2]).intValue();
            synchronized (parent) {
                // Messages for another account, or any message while isReady(true) is false, are
                // dropped.
                if (parent.isReady(true) && CalendarManager.getCurrentSource(parent).accountId == accountId) {
                    int viewId = CalendarManager.getCurrentView(parent);
                    // Type 4 is handled whether or not a record came with it, and continue skips
                    // the view handling below.
                    if (type == 4) {
                        if (CalendarManager.isActive(parent)) {
                            if (viewId != 8) {
                                CalendarManager.disableView(parent, 8, CalendarManager.getShowAsLabels());
                            }
                        } else {
                            // With the manager inactive, the calendar of the current account is
                            // turned off and the user is told to reduce the data.
                            Account.enableCalendar(CalendarManager.getCurrentSource(parent), false);
                            CommandScreen.showTimedAlert("Too much calendar data. Please reduce the number of days of data you want on your phone and then re-enable the calendar.", 512, null);
                        }
                        continue;
                    }
                    // All other types need both a record and an active manager.
                    if (mapitem != null && CalendarManager.isActive(parent)) {
                        String alert = null;
                        switch (viewId) {
                            case 1:
                            case 2:
                                // At most one refresh task is pending. While one is set, further
                                // messages in views 1 and 2 schedule nothing; a new task runs 5000
                                // ms after it is scheduled.
                                if (CalendarManager.getPendingTask(parent) == null) {
                                    CalendarManager.setPendingTask(parent, new CalendarViewTask(parent));
                                    ClientCore.scheduleTask(CalendarManager.getPendingTask(parent), 5000L);
                                }
                                break;

                            case 3:
                                switch (type) {
                                    case 1:
                                    case 2:
                                        Z7Socrates.getPlatform();
                                        // View 3 is assumed to show a DetailScreen; a different
                                        // current screen would raise a ClassCastException here.
                                        DetailScreen form = (DetailScreen) ScreenController.getCurrentDisplayable();
                                        Integer integer = CalendarManager.getNativeId(mapitem);
                                        // Compares the record's native id with the request id of
                                        // the shown record, and a null native id yields no alert.
                                        // Type 2 gets the update text and type 1 the deletion
                                        // text.
                                        if (integer != null && integer.equals(form.record.getRequestId())) {
                                            alert = type == 2 ? "An event update was received. You will be returned to the Agenda." : "This event may have been deleted remotely. You will be returned to the Agenda.";
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case 4:
                                switch (type) {
                                    case 1:
                                    case 2:
                                        // View 4 matches records through hasSameNativeId, and view
                                        // 6 below does the same but gives both types one text.
                                        if (CalendarManager.hasSameNativeId(parent, mapitem)) {
                                            alert = type == 2 ? "An event update was received. You will be returned to the Agenda." : "This event may have been deleted remotely. You will be returned to the Agenda.";
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case 6:
                                switch (type) {
                                    case 1:
                                    case 2:
                                        if (CalendarManager.hasSameNativeId(parent, mapitem)) {
                                            alert = "An event update was received. You will be returned to the Agenda.  Please try again if you still want to delete.";
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case 7:
                                // View 7 reacts to type 2 only.
                                if (type == 2 && CalendarManager.hasSameNativeId(parent, mapitem)) {
                                    alert = "An event update was received. You will be returned to the Agenda.  Please try again if you still want to delete.";
                                }
                                break;

                            default:
                                break;
                        }
                        if (alert != null) {
                            // At most one alert is shown per message, and it receives the manager
                            // as its third argument, unlike the type-4 alert, which passes null.
                            CommandScreen.showTimedAlert(alert, 512, parent);
                        }
                    }
                }
            }
        }
        // Reached only when the loop condition fails; any pending messages are discarded.
        CalendarManager.getMessageQueue(parent).removeAllElements();
    }
}
