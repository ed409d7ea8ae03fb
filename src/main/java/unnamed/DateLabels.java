/*
 * Builds display strings for dates, times, month headings, sent timestamps and the exit prompt. It
 * gets the pieces from the shared DateFormatter instance and joins them with MessageFormatter
 * templates. formatRelativeDate is the one method that does calendar arithmetic. It uses
 * clearedCalendar to find the start of today in the default zone, then steps back six days to
 * choose between a time-only label, a day-name-plus-time label and a full-date label. The two
 * static tables are read-only lookups shared by the methods.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateLabels
{
	/**
	 * Indexed directly by a Calendar month constant, so JANUARY (0) maps to the first entry.
	 */
	private static final String[] upperMonthNames =
	           {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
	/**
	 * Time-of-day fields that are zeroed to move a Calendar to the start of its day;
	 * clearedCalendar and formatRelativeDate both apply them.
	 */
	private static final int[] clearedFieldIds = {
	    Calendar.HOUR_OF_DAY,
	    Calendar.MINUTE,
	    Calendar.SECOND,
	    Calendar.MILLISECOND
	};
	 
	 /**
	  * Joins the abbreviated day name and the formatted date as "day, date".
	  */
	 public static String formatDateHeader(final Date date)
	   {
	     final DateFormatter formatter = DateFormatter.getInstance();
	     return MessageFormatter.formatTemplate(
	         "{0}, {1}",
	         new String[] { formatter.getShortDayName(date), formatter.formatDate(date) });
	   }

	 
	 /**
	  * Returns the formatted time alone when is24Hours is true; otherwise it appends a space and
	  * the ID of displayZone.
	  */
	 public static String formatZonedDate(
	     final Date date,
	     final TimeZone displayZone,
	     final boolean is24Hours)
	   {
	     String ret = DateFormatter.getInstance().formatTime(date, false);
	     if (!is24Hours)
	       ret = MessageFormatter.formatTemplate(
	           "{0} {1}", new String[] { ret, displayZone.getID() });
	     return ret;
	   }

	 
	 /**
	  * A month outside JANUARY..DECEMBER passes null as the first template argument instead of
	  * indexing past the table; the year text comes from formatYearOf.
	  */
	 public static String formatMonthAndYear(final int month, final int year)
	   {
	     return MessageFormatter.formatTemplate(
	         "{0} - {1}",
	         new String[] { 
	             month < Calendar.JANUARY || month > Calendar.DECEMBER
	                 ? null : upperMonthNames[month],
	             DateFormatter.getInstance().formatYearOf(year) });
	   }

	    /**
	     * Dates after today's midnight show only the time, dates after midnight six days ago show
	     * the day name and time, and older dates show the full date.
	     */
	    public static String formatRelativeDate(final Date date)
	    {
	        final DateFormatter formatter = DateFormatter.getInstance();
	        final Calendar cal = Calendar.getInstance(DateUtils.defaultZone());
	        cal.setTime(date);

	        // Compares instants against a fresh start-of-today calendar.
	        if (cal.after(clearedCalendar()))
	            return formatter.formatTime(date, false);
	        else
	        {
	            // Subtracts six from today's day of month and borrows from the previous month if
	            // that drops below 1; for example, March 3 gives -3, and adding February's 28 days
	            // gives day 25.
	            int day = clearedCalendar().get(Calendar.DAY_OF_MONTH) - 6;
	            int month = clearedCalendar().get(Calendar.MONTH);
	            int year = clearedCalendar().get(Calendar.YEAR);
	            if (day < 1)
	            {
	                // January rolls back to December of the previous year, so daysInMonth gets the
	                // right month and year.
	                if (month == Calendar.JANUARY)
	                {
	                    month = Calendar.DECEMBER;
	                    year--;
	                }
	                else
	                    month--;
	                day += DateUtils.daysInMonth(month, year);
	            }
	            // Starts from the current instant, so every time field must be zeroed after the
	            // date is set.
	            final Calendar sixDays = Calendar.getInstance(DateUtils.defaultZone());
	            sixDays.set(Calendar.YEAR, year);
	            sixDays.set(Calendar.MONTH, month);
	            sixDays.set(Calendar.DAY_OF_MONTH, day);
	            for (int i = 0; i < clearedFieldIds.length; i++)
	                sixDays.set(clearedFieldIds[i], 0);
	            // Moves forward by 4320000 ms and zeroes the time fields again, so the boundary
	            // becomes the start of whichever day the shifted instant lands on.
	            sixDays.setTime(new Date(sixDays.getTime().getTime() + 4320000L));
	            for (int i = 0; i < clearedFieldIds.length; i++)
	                sixDays.set(clearedFieldIds[i], 0);

	            if (cal.after(sixDays))
	                return (new StringBuffer()).append(formatter.getShortDayName(date)).append(" ").append(formatter.formatTime(date, false)).toString();
	            else
	                return formatter.formatDate(date);
	        }
	    }

	    /**
	     * Returns a new calendar at the start of the current day in the default zone; each call
	     * reads the clock anew.
	     */
	    private static Calendar clearedCalendar()
	    {
	        final Calendar cal = Calendar.getInstance(DateUtils.defaultZone());
	        for (int i = 0; i < clearedFieldIds.length; i++)
	            cal.set(clearedFieldIds[i], 0);

	        return cal;
	    }
	
	/**
	 * Picks the menu name from PlatformInfo.vendor, keeping the default for an unlisted or null
	 * vendor, then appends the exit question after a blank line.
	 */
	public static String getExitMessage()
	   {
	     String appMenu = "Games or Applications";
	     final String vendor = PlatformInfo.vendor;
	     if ("Sony Ericsson".equals(vendor))
	     appMenu = "Games or Applications";
	     else if ("Nokia".equals(vendor))
	     appMenu = "Applications";
	     else if ("Motorola".equals(vendor))
	     appMenu = "Applications";
	     else if ("Samsung".equals(vendor))
	     appMenu = "Applications";
	     else if ("LG".equals(vendor))
	     appMenu = "Applications";
	     return MessageFormatter.formatTemplate(
	         "Thank you for using MAILPORT. Please select MAILPORT from {0} " +
	         "when you want to use it again.",
	         new String[] { appMenu }) +
	         "\n\n" + "Exit the Application?";
	   }
	
	/**
	 * Uses the full date-and-time format of the header timestamp.
	 */
	public static String formatSentDate(final MailHeader header)
	{
		DateFormatter dateformatter = DateFormatter.getInstance();
		return dateformatter.formatFullDateTime(header.timestamp);
	}
}
