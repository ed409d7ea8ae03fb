/*
 * Singleton that copies reminders into the device calendar through the JSR 75 PIM event list and
 * removes them again. Titles, notes and descriptions are cut to per-platform lengths chosen in the
 * constructor. Every date written is shifted by lastSyncTime, an offset measured by storing a
 * probe event and reading it back. Scheduled reminders are also filed in the inherited store by
 * item type and reminder time and committed. onMessage turns account option bits into a shown
 * message, a tone and vibration.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class Session extends ReminderManager {
    /**
     * Holds the measured device time offset in milliseconds, not a sync time; it is added to every
     * event date this class writes.
     */
    private static long lastSyncTime = 0;
    private static int maxTitleLength;
    private static int maxNoteLength;
    private static int maxDescriptionLength;
    private static Session instance;

    /**
     * Limits start at 50 and are changed by platform flags; -1 means no limit for notes and
     * descriptions, while titles always have a limit. Text over a limit keeps limit - 3 characters
     * plus "...", so with a limit of 14 a 20-character title becomes 11 characters plus "...".
     */
    private Session() {
        maxDescriptionLength = 50;
        maxNoteLength = 50;
        maxTitleLength = 50;
        if (PlatformInfo.sonyEricsson) {
            maxTitleLength = 100;
            maxNoteLength = 50;
            maxDescriptionLength = 128;
        } else if (PlatformInfo.nokia) {
            maxNoteLength = 50;
            maxTitleLength = 50;
            maxDescriptionLength = -1;
        } else if (PlatformInfo.samsung) {
            maxTitleLength = (byte) 32;
            maxDescriptionLength = -1;
            maxNoteLength = -1;
        } else if (PlatformInfo.motorola) {
            maxNoteLength = (byte) 32;
            maxTitleLength = (byte) 32;
            maxDescriptionLength = -1;
        } else if (PlatformInfo.sanyo) {
            maxNoteLength = (byte) 14;
            maxTitleLength = (byte) 14;
            maxDescriptionLength = -1;
        } else if (PlatformInfo.lg) {
            maxTitleLength = 38;
            maxDescriptionLength = -1;
            maxNoteLength = -1;
        }
        lastSyncTime = queryDeviceOffset();
    }

    public static synchronized Session getInstance() {
        Session session;
        if (instance != null) {
            session = instance;
        } else {
            session = instance = new Session();
        }
        return session;
    }

    /**
     * Rebuilds the event as onReminderScheduled would have written it (same start, end and cut
     * title) and uses it as a match template, removing every stored event that matches. The
     * one-minute bump for equal start and end must stay the same in both methods or nothing will
     * match.
     */
    protected final synchronized void onRecordRemoved(Record record) {
        EventList eventList = null;
        try {
            long startDate = record.getLong(106, -1);
            long dueDate = record.getLong(102, -1);
            if (PlatformInfo.nokia && startDate == dueDate) {
                dueDate = 60000 + dueDate;
            }
            // Opens the event list (PIM.EVENT_LIST is 2) in READ_WRITE mode (3); fields 106, 102
            // and 107 are Event.START, Event.END and Event.SUMMARY.
            eventList = (EventList) PIM.getInstance().openPIMList(2, 3);
            Event createEvent = eventList.createEvent();
            createEvent.addDate(106, 0, lastSyncTime + startDate);
            // On one platform flag, the end date joins the template only when start and end fall
            // on the same day.
            if (!PlatformInfo.lg || DateUtils.isSameDay(new Date(startDate), new Date(dueDate), DateUtils.defaultZone())) {
                createEvent.addDate(102, 0, lastSyncTime + dueDate);
            }
            String toDoTitle = record.getString(107, null);
            if (toDoTitle.length() > maxTitleLength) {
                toDoTitle = new StringBuffer().append(toDoTitle.substring(0, maxTitleLength - 3)).append("...").toString();
            }
            createEvent.addString(107, 0, toDoTitle);
            // Remove every stored event that matches the reminder's fields
            Enumeration items = eventList.items(createEvent);
            while (items.hasMoreElements()) {
                eventList.removeEvent((Event) items.nextElement());
            }
        } catch (Exception e) {
            Log.error(new StringBuffer().append("Could not delete reminder: ").append(record.getString(107, null)).toString(), e);
        } finally {
            try {
                if (eventList != null) {
                    eventList.close();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Only reminders whose start is now or later are written; past ones are neither added to the
     * calendar nor filed. A PIMException propagates after the list is closed and skips the filing
     * step.
     */
    public final synchronized void onReminderScheduled(int itemType, int remindTime, Record reminder) throws PIMException {
        long remindDate = reminder.getLong(106, -1);
        if (remindDate >= System.currentTimeMillis()) {
            long dueDate = reminder.getLong(102, -1);
            if (PlatformInfo.nokia && remindDate == dueDate) {
                dueDate += 60000;
            }
            EventList eventList = (EventList) PIM.getInstance().openPIMList(2, 3);
            try {
            Event createEvent = eventList.createEvent();
            createEvent.addDate(106, 0, lastSyncTime + remindDate);
            if (PlatformInfo.lg) {
                Date date = new Date(dueDate);
                Date remindDay = new Date(remindDate);
                TimeZone defaultZone = DateUtils.defaultZone();
                // Example: a reminder starting 22:00 on day 1 and due 01:00 on day 2 ends at 23:59
                // on day 1; only the hour (field 11) and minute (field 12) are set, so seconds and
                // milliseconds come from the start time.
                if (!DateUtils.isSameDay(remindDay, date, defaultZone)) {
                    // Keep the end on the start day
                    Calendar instance = Calendar.getInstance(defaultZone);
                    instance.setTime(remindDay);
                    instance.set(11, 23);
                    instance.set(12, 59);
                    dueDate = instance.getTime().getTime();
                }
            }
            createEvent.addDate(102, 0, lastSyncTime + dueDate);
            String reminderTitle = reminder.getString(107, null);
            createEvent.addString(107, 0, reminderTitle.length() > maxTitleLength ? new StringBuffer().append(reminderTitle.substring(0, maxTitleLength - 3)).append("...").toString() : reminderTitle);
            // Event.NOTE (103), with the note limit applied only when it is not -1.
            if (eventList.isSupportedField(103)) {
                String reminderNote = reminder.getString(103, null);
                if (maxNoteLength >= 0 && reminderNote.length() > maxNoteLength) {
                    reminderNote = new StringBuffer().append(reminderNote.substring(0, maxNoteLength - 3)).append("...").toString();
                }
                createEvent.addString(103, 0, reminderNote);
            }
            // A matching event already in the calendar means a duplicate request, so alarm and
            // description are added only to new events.
            if (!eventList.items(createEvent).hasMoreElements()) {
                if (eventList.isSupportedField(100)) {
                    int remindSeconds = reminder.getInt(100, 0);
                    long systemOffset = ReminderManager.computeOffset(remindDate, remindSeconds * 1000);
                    long currentTime = System.currentTimeMillis();
                    // If the alarm point, after subtracting the current time and the offset from
                    // computeOffset, is already reached, the alarm becomes 0 seconds instead of a
                    // lead time that has passed.
                    long absoluteRemindTime = remindDate - (currentTime + systemOffset);
                    if (absoluteRemindTime <= 0) {
                        remindSeconds = 0;
                    }
                    createEvent.addInt(100, 0, remindSeconds);
                }
                // Field 104 is Event.LOCATION, which carries the explanatory text here.
                if (eventList.isSupportedField(104)) {
                    String reminderDescription = MessageFormatter.formatTemplate("This is a reminder created by {0}. Please launch {1} to see the appointment's details.", new String[]{"Pocket Mail", "Pocket Mail"});
                    if (maxDescriptionLength >= 0 && reminderDescription.length() > maxDescriptionLength) {
                        reminderDescription = new StringBuffer().append(reminderDescription.substring(0, maxDescriptionLength - 3)).append("...").toString();
                    }
                    createEvent.addString(104, 0, reminderDescription);
                }
                createEvent.commit();
            } else {
                Log.debug(new StringBuffer().append("Duplicate add request: ").append(reminderTitle).toString());
            }
            } finally {
                if (eventList != null) {
                    eventList.close();
                }
            }
            // Remember the reminder under its type and time
            Record typeReminders = super.store.getRecord(itemType);
            if (typeReminders == null) {
                typeReminders = new Record();
                super.store.put(itemType, typeReminders);
            }
            ArrayItemList timeReminders = (ArrayItemList) typeReminders.get(remindTime);
            if (timeReminders == null) {
                timeReminders = new ArrayItemList();
            }
            timeReminders.addUnique(reminder);
            typeReminders.put(remindTime, timeReminders);
            commit();
        }
    }

    public final void scheduleRefresh() {
        ClientCore.scheduleTask(new ReminderTask(this, 5), 0);
    }

    /**
     * Runs only when the last syncing account has the flag at (0, -1) of service 257 set;
     * otherwise the offset is 0. The probe starts two hours ahead (7200000 ms) and ends two
     * minutes later, is found again by its title and deleted. Example: written for 10:00 and read
     * back as 09:00 gives an offset of +3600000 ms.
     */
    private static synchronized long queryDeviceOffset() {
        long marker = 0;
        Account account = ClientCore.getDataStore().findLastSyncingAccount();
        boolean sync = account == null ? false : ((Boolean) account.getServiceContent((short) 257).lookup(0, -1)).booleanValue();
        if (sync) {
            EventList eventList = null;
            try {
                // Store a probe event and read it back to see how far the device shifts its times
                long alarm = System.currentTimeMillis() + 7200000L;
                String alarmTag = "XOHDLQTN";
                eventList = (EventList) PIM.getInstance().openPIMList(2, 3);
                Event createEvent = eventList.createEvent();
                createEvent.addDate(106, 0, alarm);
                createEvent.addDate(102, 0, 120000 + alarm);
                createEvent.addString(107, 0, alarmTag);
                createEvent.commit();
                // The list is closed and reopened so the read comes back as the device stored the
                // event.
                eventList.close();
                eventList = (EventList) PIM.getInstance().openPIMList(2, 3);
                Enumeration items = eventList.items(alarmTag);
                if (items.hasMoreElements()) {
                    Event event = (Event) items.nextElement();
                    marker = alarm - event.getDate(106, 0);
                    Log.warn(new StringBuffer().append("Device Offset: ").append(marker).toString());
                    eventList.removeEvent(event);
                }
            } catch (Exception e) {
                Log.error("GetOffset Failed", e);
            } finally {
                try {
                    if (eventList != null) {
                        eventList.close();
                    }
                } catch (Exception e2) {
                }
            }
        }
        return marker;
    }

    /**
     * Clearing type 5 measures the device offset again; other types need nothing.
     */
    protected final void onReminderCleared(int itemType) {
        switch (itemType) {
            case 5:
                lastSyncTime = queryDeviceOffset();
                return;
            default:
                return;
        }
    }

    public final void onMessage(String messageReason) {
        boolean showMessage;
        Bundle accounts = ClientCore.getStore().getAccounts();
        Account account = (Account) accounts.get(0);
        // The first account's option bits drive the alert: 8 shows the message, 16 plays a tone,
        // 32 vibrates. Example: 40 (8 + 32) shows and vibrates without sound.
        int optionSet = ((Integer) account.getServiceContent((short) 257).lookup(0, -3)).intValue();
        if ((optionSet & 8) != 0) {
            showMessage = true;
        } else {
            showMessage = false;
        }
        boolean playSound = (optionSet & 16) != 0;
        boolean vibrate = (optionSet & 32) != 0;
        if (showMessage && messageReason.length() != 0) {
            UiController.log(512, messageReason);
        }
        // The app is asked to resume before a tone or vibration.
        if (playSound || vibrate) {
            Z7Socrates.activeApp.resumeRequest();
        }
        if (playSound) {
            DateUtils.startThread(new ToneRunner(this, account));
        }
        if (vibrate) {
            // Vibrates for 1000 ms, the unit Display.vibrate takes.
            Display.getDisplay(Z7Socrates.activeApp).vibrate(1000);
        }
    }

    public final String formatReminder(Date timeToRemind, boolean relative) {
        return DateFormatter.getInstance().formatTime(timeToRemind, false);
    }
}
