package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.pim.PIMException;

/**
 * Single instance per process: the constructor publishes itself in a static field, and the task
 * fields are static and shared.
 */
public abstract class ReminderManager
{
	/*
	 * --------- Constants ---------
	 */

	private static final long FIFTEEN_SECS = 1000 * 15;

	private static final long TEN_SECS = 1000 * 10;

	private static final long ONE_SEC = 1000;

	private static final int PRIMARY_STORE = 11;

	/*
	 * --------- Timer Tasks ---------
	 */

	private static final int MAIN_TASK = 1;

	private static final int SECONDARY_TASK = 2;

	private static final int REFRESH_TASK = 4;

	/*
	 * --------- Fields ---------
	 */

	protected Record store = null;

	private Record alarms = new Record();

	private Date nextCheck;

	private static ReminderManager instance;

	private static ReminderTask mainTask = null;

	private static ReminderTask secondaryTask = null;

	private static ReminderTask refreshTask = null;

	protected ReminderManager()
	{
		ReminderManager.instance = this;
		// Reminders are scheduled 25 hours ahead, so hourly refreshes overlap the next window.
		this.nextCheck = new Date(System.currentTimeMillis() + (25 * 60 * 60 * 1000));
		try
		{
			// Retrieve Store and reset it to default state if not initialised
			if (Codec.open(PRIMARY_STORE, -1).isEmpty())
			{
				this.store = new Record();
				Codec.save(11, -1, 1, this.store);
			}
			else
			{
				this.store = (Record) Codec.load(PRIMARY_STORE, -1, 1);
			}
		}
		catch (Exception e)
		{
			Log.error("Reminder Store init failed.", e);
		}
		// Schedule this task to run every 60 minutes

		refreshTask = new ReminderTask(this, REFRESH_TASK);

		// Delay is one hour in milliseconds; refresh() replaces this task when timerReset is
		// false.
		ClientCore.scheduleTask(refreshTask, 1000 * 60 * 60);

	}

	public static synchronized ReminderManager getInstance()
	{
		Log.info("Returning reminderManager Instance " + ReminderManager.instance);
		return ReminderManager.instance;
	}

	/**
	 * Refresh the reminders on this device
	 *
	 */
	public final synchronized void refresh(boolean timerReset)
	{

		// Reset all alarms
		this.reset(timerReset);

		Account home = ClientCore.getDataStore().findLastSyncingAccount();
		if (home != null)
		{
			// Schedule the next check
			Date currentDate = new Date(System.currentTimeMillis());
			// The window covers now through now + 25 hours.
			this.nextCheck = new Date(currentDate.getTime() + (25 * 60 * 60 * 1000));

			// Get all the homes bookmarks for the next 25 hours

			CalendarStore calStore = (CalendarStore) home.getDataStore().getDataStore(257);
			ArrayItemList bookmarks = calStore.getRecordsBetween(currentDate, this.nextCheck);

			// Schedule the prospective reminders
			this.scheduleAll(home.accountId, bookmarks, System.currentTimeMillis(), timerReset);

			if (!timerReset)
			{

				// Cancels the old refresh task before creating a new one, so only one hourly task
				// stays live.
				if (ReminderManager.refreshTask != null)
				{
					ReminderManager.refreshTask.cancel();
				}

				ReminderManager.refreshTask = new ReminderTask(this, REFRESH_TASK);
				// Schedule this task to run every 60 minutes
				ClientCore.scheduleTask(ReminderManager.refreshTask, 1000 * 60 * 60);
			}
		}
	}

	/**
	 * Commits the currently uncommitted changes to the Reminder Store
	 * 
	 */
	protected final synchronized void commit()
	{
		try
		{
			Codec.save(PRIMARY_STORE, -1, 1, this.store);
		}
		catch (Exception e)
		{
			Log.error("ReminderIndex - Commit Failed", e);
		}
	}

	/**
	 * Returns the date up to which reminders have been scheduled
	 */
	public final Date getNextCheck()
	{
		return this.nextCheck;
	}

	/**
	 * Returns the milliseconds till the next reminder is scheduled. Returns 0
	 * indicating there is no next scheduled reminder
	 */
	public static long getMillisUntilNext()
	{
		if (ReminderManager.mainTask != null)
		{
			long timeLeft = ReminderManager.mainTask.scheduledExecutionTime() - System.currentTimeMillis() - ReminderManager.FIFTEEN_SECS;
			// Returns the absolute value, so an overdue alarm yields a positive number, and 0
			// means no task.
			return timeLeft > 0 ? timeLeft : -timeLeft;
		}
		return 0;
	}

	/**
	 * Delete all reminders and reset state for creating new reminders
	 * 
	 * @param timerReset
	 *        if set, only the alarms and timers are reset
	 */
	private synchronized void reset(boolean timerReset)
	{
		if (!timerReset)
		{
			// Keys are copied first because removeRecord mutates the store while iterating.
			int[] ids = new int[this.store.size()];
			for (int i = ids.length - 1; i >= 0; --i)
			{
				ids[i] = this.store.keyAt(i);
			}
			for (int i = ids.length - 1; i >= 0; --i)
			{
				this.removeRecord(ids[i], timerReset);
			}
		}

		this.alarms = new Record();
		if (ReminderManager.mainTask != null)
		{
			ReminderManager.mainTask.cancel();
			ReminderManager.mainTask = null;
			// secondaryTask may be null when an expired reminder was the first one scheduled,
			// because scheduleTimers then returns before creating secondaryTask.
			if (ReminderManager.secondaryTask != null)
			{
				ReminderManager.secondaryTask.cancel();
				ReminderManager.secondaryTask = null;
			}
		}
	}

	/**
	 * Remove all reminders associated with the uid
	 * 
	 * @param uid
	 */
	public final synchronized void removeRecord(int uid, boolean timerReset)
	{
		// If the record is currently scheduled, remove it from the queue
		alarms.remove(uid);
		if (alarms.size() == 0) // No alarms left, cancel the timers
		{
			if (ReminderManager.mainTask != null)
			{
				ReminderManager.mainTask.cancel();
				ReminderManager.mainTask = null;
				if (ReminderManager.secondaryTask != null)
				{
					ReminderManager.secondaryTask.cancel();
					ReminderManager.secondaryTask = null;
				}
			}
		}

		// reset all alarms
		if (!timerReset)
		{
			// The store maps uid to a Record of reminder lists; each list is handed to
			// onRecordRemoved before commit.
			Record bookmarkReminders = (Record) this.store.remove(uid);
			if (bookmarkReminders == null)
			{
				return;
			}

			// reset all bookmark alarms for Bookmark
			final int size = bookmarkReminders.size();
			for (int i = 0; i < size; i++)
			{
				ArrayItemList reminders = (ArrayItemList) bookmarkReminders.valueAt(i);
				for (int j = reminders.size() - 1; j >= 0; --j)
				{
					this.onRecordRemoved((Record) reminders.elementAt(j));
				}
			}

			// If the last reminder has been removed, reset the store and stop
			// refreshing
			if (this.store.size() == 0)
			{
				this.store = new Record();
				if (ReminderManager.refreshTask != null)
				{
					ReminderManager.refreshTask.cancel();
				}

				ReminderManager.refreshTask = null;
			}

			this.commit();
		}
	}

	/**
	 * Remove the specific reminder
	 * 
	 * @param uid
	 *        bookmark uid
	 * @param startTime
	 *        start time associated with the bookmark
	 */
	public final synchronized void removeItem(int uid, int startTime)
	{
		// Remove the scheduled reminder
		Record scheduled = (Record) this.alarms.remove(startTime);
		// Removed, then put back only if other uids remain, so empty time slots are dropped.
		if (scheduled != null)
		{
			scheduled.remove(uid);
			if (scheduled.size() != 0)
			{
				this.alarms.put(startTime, scheduled);
			}

		}

		Record reminders = this.store.getRecord(startTime);
		if (reminders == null)
		{
			return;
		}

		// Get the reminders record from the store
		ArrayItemList reminderRecords = (ArrayItemList) reminders.remove(uid);
		if (reminderRecords == null)
		{
			return;
		}

		for (int i = reminderRecords.size() - 1; i >= 0; --i)
		{
			this.onRecordRemoved((Record) reminderRecords.elementAt(i));
		}

		this.commit();

	}

	/**
	 * Deletes the stored reminder completely
	 * 
	 * @param reminderRecord
	 */
	private synchronized void removeReminder(int uid, int startTime, Record reminderRecord)
	{
		// Remove the reminder from the store as well
		ArrayItemList reminders = (ArrayItemList) this.store.getRecord(startTime).remove(uid);
		if (reminders == null)
		{
			return;
		}
		int j = findIndex(reminderRecord, reminders);
		if (j >= 0)
		{
			reminders.removeAt(j);
		}

		this.onRecordRemoved(reminderRecord);
		this.commit();
	}

	/**
	 * Takes an appropriate action to clear a reminder that was either dismissed
	 * or snoozed
	 * 
	 * @param reminderRecord
	 */
	protected abstract void onRecordRemoved(Record reminderRecord);

	/**
	 * Schedule the reminders of the bookmarks that are not yet due.
	 * 
	 * @param accountUid
	 * @param bookmarks
	 * @param currentMillis
	 * @param timerReset
	 */
	public final synchronized void scheduleAll(int accountUid, ArrayItemList bookmarks, long currentMillis, boolean timerReset)
	{

		// All reminders by bookmark
		final int size = bookmarks.size();
		for (int i = 0; i < size; i++)
		{
			Bookmark bookmark = (Bookmark) bookmarks.elementAt(i);

			if (bookmark.containsKey(1055755) && bookmark.getBoolean(1055755, false))
			{

				int uid = bookmark.getInt(1051663, -1); // bookmark uid

				// Create a reminder record and schedule it
				Record reminderRecord = toRecord(bookmark);

				try
				{
					// Skips reminders whose reminder time has already passed at currentMillis.
					if (reminderRecord.getLong(106, 0L) >= currentMillis)
					{
						this.scheduleReminder(accountUid, uid, reminderRecord, timerReset);
					}
				}
				catch (Exception e)
				{
					Log.error("Create Reminder (" + bookmark.getString(1055745, null) + ") Failed.", e);
				}
			}
		}
	}

	public final synchronized void scheduleReminder(int accountUid, int uid, Record reminderRecord, boolean timerReset) throws PIMException
	{
		this.scheduleTimers(accountUid, uid, reminderRecord);

		if (!timerReset)
		{
			this.onReminderScheduled(accountUid, uid, reminderRecord);
		}

	}

	public abstract void onReminderScheduled(int accountUid, int uid, Record reminderRecord) throws PIMException;

	/**
	 * This method schedules the timers for reminders. The lowest time is
	 * prioritised. Two timers are scheduled: the main alarm and a secondary
	 * timer shortly before it.
	 * 
	 * @param accountUid
	 * @param uid
	 * @param reminder
	 */
	private synchronized void scheduleTimers(int accountUid, int uid, Record reminder)
	{
		// Get the value of time to the reminder
		long reminderTime = reminder.getLong(106, -1L);
		int reminderMinutes = reminder.getInt(100, 0);
		// Field 100 holds minutes*60 from toRecord and is multiplied by 1000 here, so 15 minutes
		// becomes 900000 ms.
		long totalOffset = computeOffset(reminderTime, reminderMinutes * 1000);

		// If no main task is currently scheduled
		if (ReminderManager.mainTask == null)
		{
			// Add it to the alarms record
			ReminderManager.mainTask = new ReminderTask(this, MAIN_TASK);
			// alarms is replaced, dropping any earlier entries when a fresh main task starts.
			this.alarms = new Record();
			this.addToAlarms(accountUid, uid, reminder);

			// If this reminder has already expired, return now
			if (totalOffset <= 0)
			{
				return;
			}

			// Schedule the alarm
			ClientCore.scheduleTask(ReminderManager.mainTask, totalOffset);

			// Schedule a secondary timer that runs off 10 secs before the alarm
			// time.
			ReminderManager.secondaryTask = new ReminderTask(this, SECONDARY_TASK);

			// Create an offset in which the secondary task is raised. If the
			// reminder is greater than 10 secs, then its 10 secs before the
			// actual
			// alarm time, otherwise it will fire after a second
			long secondaryOffset = (totalOffset > TEN_SECS) ? (totalOffset - TEN_SECS)
				: ONE_SEC;
			ClientCore.scheduleTask(ReminderManager.secondaryTask, secondaryOffset);
		}
		else
		{
			// if this is an earlier reminder than the one currently scheduled,
			// put it in, otherwise do nothing
			Calendar cal = Calendar.getInstance(DateUtils.defaultZone());
			long timeToCurrent = 0;
			// scheduledExecutionTime is not positive before the first run, and then timeToCurrent
			// stays 0.
			if (ReminderManager.mainTask.scheduledExecutionTime() > 0)
			{
				timeToCurrent = ReminderManager.mainTask.scheduledExecutionTime() - cal.getTime().getTime();
			}

			Log.warn("Time before nextToken alert (" + reminder.getString(107, null) + ")= " + timeToCurrent);

			// Get the difference between the current main task reminder and
			// offset
			long differential = (totalOffset >= timeToCurrent) ? (totalOffset - timeToCurrent)
				: (timeToCurrent - totalOffset);

			// If this reminder is due within five seconds of the current main
			// reminder, add it to the alarms and return
			if (differential < 5000)
			{
				this.addToAlarms(accountUid, uid, reminder);
				return;
			}

			// if this reminder is sooner than the current main reminder,
			// cancel the current main reminder task, and reschedule
			if (((totalOffset < timeToCurrent) && totalOffset != 0) || ((timeToCurrent == 0) && totalOffset != 0))
			{
				// cancel and reset all alarms
				ReminderManager.mainTask.cancel();
				ReminderManager.mainTask = null;
				if (ReminderManager.secondaryTask != null)
				{
					ReminderManager.secondaryTask.cancel();
				}
				ReminderManager.secondaryTask = null;
				// alarms is null only briefly; the recursive call below takes the mainTask == null
				// path, which creates a new Record first.
				this.alarms = null;
				this.scheduleTimers(accountUid, uid, reminder);
			}
		}
	}

	/**
	 * The main timer went off: every reminder gathered for this moment is told to the user, and
	 * the timers are set again for the next one.
	 */
	final synchronized void fireAlarms()
	{
		for (int a = 0; a < this.alarms.size(); a++)
		{
			Record byUid = (Record) this.alarms.valueAt(a);
			for (int u = 0; u < byUid.size(); u++)
			{
				ArrayItemList due = (ArrayItemList) byUid.valueAt(u);
				for (int i = 0; i < due.size(); i++)
				{
					Record r = (Record) due.get(i);
					onMessage(r.getString(107, "") + " " + formatReminder(new Date(r.getLong(106, 0L)), true));
				}
			}
		}
		ReminderManager.mainTask = null;
		ReminderManager.secondaryTask = null;
		this.refresh(true);
	}

	/**
	 * Computes the correct time to schedule the alarm
	 * 
	 * @param reminderTime
	 * @param reminderOffset
	 * @return the delay until the alarm, or 0 if there is none
	 */
	protected static long computeOffset(long reminderTime, long reminderOffset)
	{
		long offset = reminderTime - System.currentTimeMillis();

		long totalOffset = 0;
		// E.g. a start 20 minutes away with a 15-minute lead gives 5 minutes. A start inside the
		// lead fires at the start, and a past start gives 0.
		if (offset >= reminderOffset)
		{
			totalOffset = offset - reminderOffset;
			Log.debug("Offset = Reminder Time");
		}
		else if (offset > 0)
		{
			totalOffset = offset;
			Log.debug("Offset = StartTime");
		}
		else
		{
			Log.debug("No reminder for this");
			totalOffset = 0;
		}

		return totalOffset;
	}

	/**
	 * Add this reminder to the list of all reminders that need to be alarmed.
	 * 
	 * @param accountUid
	 * @param uid
	 * @param reminder
	 */
	private synchronized void addToAlarms(int accountUid, int uid, Record reminder)
	{

		// Get the reminders at the given uid
		// Add the uid to the alarmed Records
		Record timeRemindersRecord = this.alarms.getRecord(accountUid);
		ArrayItemList startTimeReminders = null;
		if (timeRemindersRecord == null)
		{
			timeRemindersRecord = new Record();
		}
		else
		{
			// Duplicates are detected by equal reminder time (field 106) only.
			if (timeRemindersRecord.containsKey(uid))
			{
				startTimeReminders = (ArrayItemList) timeRemindersRecord.get(uid);

				if (startTimeReminders != null)
				{
					if (this.findIndex(reminder, startTimeReminders) >= 0)
					{
						return;
					}
				}
			}
		}

		// append the new reminder
		if (startTimeReminders == null)
		{
			startTimeReminders = new ArrayItemList();
		}
		startTimeReminders.add(reminder);
		// Add the new entries
		timeRemindersRecord.put(uid, startTimeReminders);
		this.alarms.put(accountUid, timeRemindersRecord);
	}

	/**
	 * Find the index of the specified reminder in the array of reminders
	 * provided.
	 * 
	 * @param reminder
	 * @param reminders
	 * @return the index, or -1 if not found
	 */
	private synchronized int findIndex(Record reminder, ArrayItemList reminders)
	{
		long rt = reminder.getLong(106, 0L);
		final int size = reminders.size();
		for (int i = 0; i < size; i++)
		{
			Record r = (Record) reminders.elementAt(i);
			long trt = r.getLong(106, 0L);
			if (trt == rt)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Converts the bookmark to an alarm reminder
	 * 
	 * @param b
	 * @return the reminder record
	 */
	public static synchronized Record toRecord(Bookmark b)
	{

		// Get the time of reminder
		int reminders = b.getInt(1055756, 15);
		// Despite the name, this is minutes * 60, i.e. seconds; scheduleTimers multiplies it by
		// 1000. The default is 15 minutes.
		int reminderInMilliSecs = reminders * 60;
		// getDate must not return null for either field, or this throws NullPointerException.
		long reminderInTime = b.getDate(1055749).getTime();
		long startTimeInMilliSecs = b.getDate(1055773).getTime();
		String title = b.getString(1055745, null);
		String loc = b.getString(1055748, null);
		String notes = b.getString(1055746, null);

		Record r = new Record();
		r.put(107, ((title == null) || (title.trim().length() == 0)) ? "<No Subject>"
			: title.trim());
		r.put(108, (notes == null) ? "" : notes.trim());
		r.put(103, (loc == null) ? "" : loc.trim());
		r.put(100, new Integer(reminderInMilliSecs));

		// Reminder time
		r.put(106, new Long(reminderInTime));

		// Start time
		r.put(102, new Long(startTimeInMilliSecs));

		return r;
	}

	protected abstract void onReminderCleared(int uid);

	public abstract void onMessage(String s);

	public abstract String formatReminder(Date time, boolean localize);

}
