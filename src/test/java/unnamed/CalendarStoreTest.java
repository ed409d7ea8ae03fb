package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The calendar store of one account, kept in MicroEmulator's in-memory record stores.
 */
public class CalendarStoreTest {

	private static CalendarStore openStore() {
		SyncMapDataStore stores = MailDataStoreTest.openStore(new Account("cal")).account;
		stores.initDataStore((short) 257);
		return (CalendarStore) stores.getDataStore(257);
	}

	private static Bookmark appointment(String subject, Date start) {
		Bookmark apt = new Bookmark();
		apt.put(1055745, subject);
		apt.setStartTime(start);
		apt.setEndTime(new Date(start.getTime() + 1800000L));
		return apt;
	}

	@Test
	public void aWeeklyAppointmentExpandsToItsDaysAndSkipsItsException() {
		CalendarStore store = openStore();

		// Tomorrow at 10:00, weekly on that weekday and two days later, for 14 days.
		TimeZone zone = DateUtils.defaultZone();
		Calendar c = Calendar.getInstance(zone);
		DateUtils.clearTime(c);
		Date today = c.getTime();
		Date first = new Date(today.getTime() + 86400000L + 10 * 3600000L);
		c.setTime(first);
		int day = c.get(Calendar.DAY_OF_WEEK) - 1;
		Record rule = new Record();
		rule.put(RecurrenceRule.FREQUENCY, new Integer(1));
		rule.put(RecurrenceRule.DAYS_OF_WEEK, new Integer((1 << day) | (1 << ((day + 2) % 7))));
		ArrayItemList exceptions = new ArrayItemList();
		exceptions.add(new Date(first.getTime() + 7 * 86400000L));

		Bookmark apt = appointment("Standup", first);
		apt.put(1055769, rule);
		apt.put(1055768, exceptions);
		apt.put(1055771, new TimeZoneRule((short) (zone.getRawOffset() / 60000)));
		assertEquals(Z7Result.NONE, store.addAppointment(apt));

		ArrayItemList found = store.getRecordsBetween(today, new Date(today.getTime() + 14 * 86400000L));
		int[] days = { 1, 3, 10 };
		assertEquals(days.length, found.size());
		for (int i = 0; i < days.length; i++) {
			Date start = ((Bookmark) found.get(i)).getDate(1055749);
			assertEquals(first.getTime() + (days[i] - 1) * 86400000L, start.getTime());
			assertEquals("Standup", ((Bookmark) found.get(i)).getString(1055745, null));
		}
	}

	@Test
	public void aWeeklyAppointmentMadeSingleAtTheSameTimesShowsOnce() {
		CalendarStore store = openStore();
		Calendar c = Calendar.getInstance(DateUtils.defaultZone());
		DateUtils.clearTime(c);
		Date today = c.getTime();
		Date first = new Date(today.getTime() + 86400000L + 10 * 3600000L);
		c.setTime(first);
		Record rule = new Record();
		rule.put(RecurrenceRule.FREQUENCY, new Integer(1));
		rule.put(RecurrenceRule.DAYS_OF_WEEK, new Integer(1 << (c.get(Calendar.DAY_OF_WEEK) - 1)));
		Bookmark apt = appointment("Review", first);
		apt.put(1055769, rule);
		apt.put(1055771, new TimeZoneRule((short) (DateUtils.defaultZone().getRawOffset() / 60000)));
		assertEquals(Z7Result.NONE, store.addAppointment(apt));
		Date end = new Date(today.getTime() + 14 * 86400000L);
		ArrayItemList found = store.getRecordsBetween(today, end);
		assertEquals(2, found.size());

		// The same times without the rule: only the first day is left.
		Session.getInstance(); // the reminder manager an update clears reminders through
		Bookmark single = appointment("Review", first);
		single.setRequestId(((Bookmark) found.get(0)).getRequestId());
		assertEquals(Z7Result.NONE, store.updateAppointment(single, true));
		found = store.getRecordsBetween(today, end);
		assertEquals(1, found.size());
		assertEquals(first, ((Bookmark) found.get(0)).getDate(1055749));
	}

	@Test
	public void aDaysAgendaListsThatDaysItemsByStartTime() {
		CalendarStore store = openStore();
		Calendar c = Calendar.getInstance(DateUtils.defaultZone());
		DateUtils.clearTime(c);
		long day = c.getTime().getTime() + 2 * 86400000L;
		store.addAppointment(appointment("Lunch", new Date(day + 12 * 3600000L)));
		store.addAppointment(appointment("Next day", new Date(day + 33 * 3600000L)));
		store.addAppointment(appointment("Breakfast", new Date(day + 8 * 3600000L)));

		ArrayItemList agenda = store.getRecordsBetween(new Date(day), new Date(day + 86400000L));
		assertEquals(2, agenda.size());
		assertEquals("Breakfast", ((Bookmark) agenda.get(0)).getString(1055745, null));
		assertEquals("Lunch", ((Bookmark) agenda.get(1)).getString(1055745, null));
	}

	@Test
	public void aReminderFiresItsLeadTimeBeforeTheStartAndAPastOneNot() {
		long now = System.currentTimeMillis();
		long offset = ReminderManager.computeOffset(now + 20 * 60000L, 15 * 60000L);
		assertEquals(5 * 60000L, offset, 2000L);
		offset = ReminderManager.computeOffset(now + 10 * 60000L, 15 * 60000L);
		assertEquals(10 * 60000L, offset, 2000L);
		assertEquals(0L, ReminderManager.computeOffset(now - 60000L, 15 * 60000L));
	}
}
