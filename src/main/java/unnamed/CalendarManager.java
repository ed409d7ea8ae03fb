/*
 * Runs the calendar tab of a MIDP-style UI built on javax.microedition.lcdui. It picks an account
 * with an active calendar service and registers itself as listener on that account's calendar
 * store. It then switches among a month picker, a day agenda, event details, an event editor, an
 * attendee list, a go-to chooser and a date form. Every view it opens is recorded in a small int
 * stack (viewStack and stackDepth) whose top, read through handleLeftSoftKey, is what
 * commandAction, handleKey, getKeyCommand, drawContent and onEvent dispatch on. Sync responses
 * come in through onResponse and are queued in messageQueue for a NotificationWorker thread
 * started by getInstance, which reads and drives this object through the static accessors at the
 * end. Saving runs from commandAction, through optional confirmation dialogs answered in
 * handleCommand, to saveEvent, which writes to the store and then checks the event against the
 * calendar window.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Calendar tab: month view, agenda, event details, editor and attendees.
 */
public final class CalendarManager extends CommandScreen
    implements ResponseCallback, AttachmentSource, EventHandler, CommandListener {

    //{{{ Constants
    
    /**
     * "Show time as" codes, in the order of SHOW_AS_LABELS.
     */
    private static final int[] SHOW_AS_CODES = new int[] {
        2,
        0,
        1,
        3
    };
    /**
     * Labels shown in the editor's "Show time as" list, index for index with SHOW_AS_CODES. For
     * example, index 2 shows "Out of office" and stands for code 1. launchEditView maps a stored
     * code to an index, and the Done handler maps the chosen index back to a code.
     */
    private static final String[] SHOW_AS_LABELS = new String[] {
        "Free", "Busy", "Out of office", "Tentative"
    };

    /**
     * View ids pushed onto viewStack and switched on by showView and the input handlers. They must
     * stay distinct and nonzero, because 0 marks an empty stack slot and popView treats a bottom
     * of 0 as "pop one entry".
     */
    private final static int UI_CALENDAR = 1;
    private final static int UI_AGENDA = 2;
    private final static int UI_EVENT = 3;
    private final static int UI_EDITOR = 4;
    private final static int UI_GOTO = 5;
    private final static int UI_ATTENDEES = 6;
    private final static int UI_DISABLED = 8;
    private final static int UI_GOTODATE = 9;
    
    /**
     * Capacity of viewStack. pushDisplay refuses to push past index 7, so the stack holds at most
     * eight views, the base view included.
     */
    private final static int UI_STACK_SIZE = 8;

    /**
     * Service id used both for the isServiceActive check (cast to short) in loadSource and to
     * fetch the CalendarStore from an account's data store.
     */
    private final static int SERVICE_CALENDAR = 0x101;

    // Calendar event field ids
    private final static int FIELD_UID = 1051663;
    /**
     * Keys into the Bookmark/Record field maps. FIELD_UID decides add versus update in saveEvent,
     * and FIELD_START/FIELD_END drive the calendar-window check there.
     */
    private final static int FIELD_SUBJECT = 1055745;
    private final static int FIELD_BODY = 1055746;
    private final static int FIELD_BODY_PARTIAL = 1055747;
    private final static int FIELD_LOCATION = 1055748;
    private final static int FIELD_START = 1055749;
    private final static int FIELD_FREEBUSY_STATUS = 1055753;
    private final static int FIELD_BUSY_STATUS = 1055754;
    private final static int FIELD_REMINDER = 1055755;
    private final static int FIELD_REMINDER_BEFORE = 1055756;
    private final static int FIELD_ALL_DAY = 1055757;
    private final static int FIELD_ATTENDEES = 1055761;
    private final static int FIELD_ATTENDEE_TOTAL = 1055762;
    private final static int FIELD_RECUR_ID = 1055766;
    private final static int FIELD_ALL_DAY_OFFSET = 1055771;
    private final static int FIELD_RECUR = 1055772;
    private final static int FIELD_END = 1055773;
    
    //}}}
    //{{{ Fields
    /** Thread that processes queued notifications */
    private Thread loaderThread;

    /**
     * Run flag read by the worker through isLoading. stop(true) clears it before posting the null
     * sentinel, and getInstance sets it back to true whenever it starts a new worker.
     */
    private boolean loading = true;        
    
    /**
     * Queue shared with the worker thread. postMessage appends to it and notifies under the
     * queue's own monitor. Entries are Object[]{notification, Integer procedure, Integer id}, or
     * null as a stop sentinel. Month view, agenda and settings empty it when they rebuild.
     */
    private final Vector messageQueue = new Vector();        

    /**
     * Task the worker registers through setPendingTask. cancelTask cancels it before every
     * showView and in stop, so a task started for one view does not outlive it.
     */
    private CalendarViewTask pendingTask;

    /**
     * Month picker, created on the first launchCalendarView and reused afterwards. Month
     * navigation, key handling and month painting all delegate to it.
     */
    private DatePicker agendaView;

    /**
     * Cursor over the events of selectedDate, built by launchAgendaView. Its position is the event
     * that details, editor, delete and previous/next act on. It is set to null when the month view
     * or the settings menu is opened.
     */
    private Cursor agendaList;

    /**
     * Account whose calendar is shown. getInstance compares a requested account against it to
     * decide whether to switch.
     */
    private Account currentSource;
    /**
     * Created by the first pushView. Slot 0 holds the base view, stackDepth indexes the top, and
     * popped slots are set back to 0.
     */
    private int[] viewStack;
    
    private int stackDepth;
    /** Calendar store we're currently displaying */
    private CalendarStore calendarStore;
        
    /** Ignore updates while we're not being displayed */
    private boolean active = false;

    /** Currently selected date. */
    private Date selectedDate;
    

    //}}}
    //{{{ Singletons
    private static CalendarManager instance;


    /**
     * Returns the single manager, creating it on first use under the class lock. Passing the
     * account already in use returns at once with no side effects. A null or different account
     * detaches the old store through stop(false), which posts no sentinel and leaves loading
     * alone. It then records the new account, starts a worker thread if none is alive, and calls
     * Session.refresh. The account is not loaded here: loadSource runs once the view gains focus
     * through onSelectionChanged.
     */
    synchronized public static CalendarManager getInstance(Account account) {
        if (instance == null) {
            instance = new CalendarManager();
        }
        
        // A missing or different account detaches the current store and
        // starts the loader thread if it is not running yet.
        if (account == null || !account.equals(instance.currentSource)) {
            // The instance lock is taken while the class lock is held. Methods synchronized on the
            // instance must therefore not call getInstance.
            synchronized (instance) {
                instance.stop(false);
                instance.currentSource = account;
                
                // loading is set back to true before a new worker starts, because an earlier
                // stop(true) may have cleared it.
                if (instance.loaderThread == null || !instance.loaderThread.isAlive()) {
                    instance.loading = true;
                    instance.loaderThread = DateUtils.startThread(
                        new NotificationWorker(instance));
                }
            }
            // Called after the instance lock is released, on every account switch.
            Session.getInstance().refresh(false);
        } 
        return instance; 
    }


    private CalendarManager() {
    }
    //}}}
    
    //{{{ CalendarManager methods
    
    //{{{ onSelectionChanged

    /**
     *  View receives the focus
     */
    protected final synchronized void onSelectionChanged(int oldIndex, boolean fromTouch) {
        // The source is reloaded only when the flag turns from false to true. active then simply
        // copies fromTouch, so a call with false marks the view inactive and the next call with
        // true reloads the account.
        if (fromTouch && !active) {
            loadSource(currentSource, true);
        }
        active = fromTouch;

    }

    //}}}
    //{{{ loadSource
    
    /**
     * Initialize a newly selected Account.
     */
    private synchronized void loadSource(Account newAccount, boolean refresh) {
        currentSource = newAccount;
        // When the given account is missing or has no valid calendar, the first account in
        // enumeration order with the calendar service active replaces it. If there is none,
        // currentSource stays as passed in, which may be null.
        if (currentSource == null || !currentSource.hasValidCalendar()) {
            final int serviceId = SERVICE_CALENDAR;
            AccountHolder accHolder = ClientCore.getDataStore();                        
            ArrayItemList accounts = new ArrayItemList();
            for (Enumerator en = accHolder.accounts.getAccounts().enumerate(); en.hasNext();) {     
                Account account = (Account) en.next();
                if (account.isServiceActive((short) serviceId)) {
                    accounts.add(account);
                }
            }
            if (!accounts.isEmpty()) {
                currentSource = (Account) accounts.elementAt(0);
            }
        }

        // Get the calendar store for the current account. It may be null.
        calendarStore = null;
        if (currentSource != null) {
            // The fallback account may still lack a valid calendar, in which case calendarStore
            // stays null and the disabled view follows.
            if (currentSource.hasValidCalendar()) {
                calendarStore = (CalendarStore) currentSource.getDataStore().getDataStore(
                        SERVICE_CALENDAR);    
            }
            if (calendarStore != null) {
                // Registers for store changes and for account-list changes. stop() later clears
                // store.listener again.
                calendarStore.listener = this;
                AccountList listener = ClientCore.getStore();
                if (listener != null) {
                    listener.addListener(this);
                }
            }
        }
        setCommandListener(this);        
        // -1 means not ready, 0 means the store is full, 1 means usable. isReady(true) skips the
        // fullness test, so a full store still reaches the 0 branch and gets its warning.
        int dateRangeStatus = -1;
        if (isReady(true)) {
            dateRangeStatus = calendarStore.isStoreFull() ? 0 : 1;
            if (dateRangeStatus == 1) {                
                // Start the calendar at today.
                pushView(UI_CALENDAR);
                selectedDate = DateUtils.startOfDay(null);
                showView(UI_CALENDAR, null);
                return;
            }
        }

        // Otherwise show the disabled view.
        showView(UI_DISABLED, null);
        // Warn the user if the store is full.
        if (((dateRangeStatus == 0) || 
             ((calendarStore != null) && calendarStore.isStoreFull()))) {
            // The message is shown without a listener, so pressing OK here does not reach
            // handleCommand's disable branch. The disabled view has already been shown at this
            // point.
            showMessage("Too much calendar data. Please reduce the number of days of"
                + " data you want on your phone and then re-enable the calendar.", 
                    512, null);
        }
    } 

    //}}}
    //{{{ isReady
    
    /**
     * True if this view is currently able to handle user interaction.
     */
    public final synchronized boolean isReady(boolean dateRangeCheck) {
        // True only with a store and an account whose calendar is valid. With dateRangeCheck false
        // a full store also makes it false, which is how drawContent switches to the disabled view
        // once the store fills up.
        return (calendarStore != null && (dateRangeCheck || !calendarStore.isStoreFull()) && 
                currentSource != null && currentSource.hasValidCalendar());
    }
    //}}}
    //{{{ Display view stack methods

    private int handleLeftSoftKey() {
        // Returns the view at the top of the stack, or 0 before the first pushView.
        if (viewStack != null && stackDepth >= 0) {
            return viewStack[stackDepth];
        }
        return 0;
    }

    /**
     * Resets the stack to a single base entry. When it is deeper, popView(viewStack[1]) unwinds
     * down to depth 0. For example, [1,2,3] at depth 2 pops 3, then pops 2 as the match, leaving
     * depth 0. Slot 0 is then overwritten.
     */
    private void pushView(int view) {
        if (viewStack == null) {
            viewStack = new int[UI_STACK_SIZE];
        } else if (stackDepth > 0) {
            popView(viewStack[1], false);
        }
        viewStack[0] = view;
        stackDepth = 0;
    }

    /**
     * Pops entries until the one equal to bottom has been removed. A bottom of 0 pops exactly one
     * entry, and an absent bottom unwinds to depth 0. Slot 0 is never popped. With doLaunch the
     * new top is launched again, and its launcher pushes it once more. pushDisplay first unwinds
     * to an existing copy, so the stack does not grow.
     */
    private void popView(int bottom, boolean doLaunch) {
        while (stackDepth > 0) {
            final int stackTop = viewStack[stackDepth];
            viewStack[stackDepth] = 0;
            stackDepth--;
            if (bottom == 0 || bottom == stackTop) {
                break;
            }
        }
        if (doLaunch) {
            showView(viewStack[stackDepth], null);
        }
    }

    /**
     * Pushes view and makes next the current displayable. If view is already on the stack, it and
     * everything above it are popped first. For example, pushing 3 onto [1,2,3,6] leaves [1,2,3].
     */
    private boolean pushDisplay(Displayable next, int view) {
        // If the view is already on the stack, unwind down to it first.
        for (int i = stackDepth; i >= 0; i--) {
            if (viewStack[i] == view) {
                popView(view, false);
                break;
            }
        }
        // When the stack is full, the display stays unchanged and false is returned.
        if (stackDepth < UI_STACK_SIZE - 1) {
            viewStack[++stackDepth] = view;
            Z7Socrates.setCurrent(next);
        } else {
            Log.info("CalendarManager display stack too small.");
            return false;
        }
        return true;
    }
    //}}}
    //{{{ showView

    /**
     * Launch the given view.
     */
    private void showView(int view, Object parm) {
        // Cancels any worker task and clears dialogs before switching views. Exceptions thrown by
        // a launcher end up in handleException, which shows a message dialog. parm is cast
        // according to the view: a Bookmark for attendees, a Boolean for the editor, any object
        // for the disabled view. Ids without a case only cancel and clear.
        try {
            cancelTask();
            CommandScreen.clearDialogs();
            switch (view) {
            case UI_AGENDA:
                launchAgendaView();
                break;
            case UI_CALENDAR:
                launchCalendarView();
                break;
            case UI_DISABLED:
                showDisabledView(parm);
                break;
            case UI_ATTENDEES:
                launchAttendeesView((Bookmark) parm);
                break;
            case UI_EVENT:
                launchDetailsView();
                break;
            case UI_EDITOR:
                launchEditView((Boolean) parm);
                break;        
            case UI_GOTO:
                launchGoToView();
                break;
            case UI_GOTODATE:
                launchGoToDateView();
                break;
            }            
        } catch (Exception ex) {
            handleException(ex);
        }
        
    }

    //}}}
  
    //{{{ launchCalendarView
    
    private void launchCalendarView() {
        // The month picker is created once. cmdOpenSecondary is both its only command and its fire
        // command.
        if (agendaView == null) {
            agendaView = new DatePicker(tabContainer, new Command[]{cmdOpenSecondary}, cmdOpenSecondary, this);
        }
        // Dropping queued notifications and the cursor means the next agenda highlights its first
        // event rather than the one selected before.
        messageQueue.removeAllElements();
        agendaList = null;
        // The picker receives the store's display entries for the default zone each time the month
        // view opens.
        agendaView.setListener(calendarStore.getDisplayEntries(DateUtils.defaultZone()));
        clearCommands();
        addCommand(cmdNextMonth);
        addCommand(cmdPrevMonth);
        addCommand(cmdNewItem);
        addCommand(cmdSyncNow);
        addCommand(cmdSettingsMenu);
        addCommand(cmdExit);

        agendaView.setDate(selectedDate);
        // pushView makes the month view the only stack entry before the tab container becomes
        // current.
        pushView(UI_CALENDAR);
        Z7Socrates.setCurrent(tabContainer);
    }
    //}}}
    //{{{ launchAgendaView
    private void launchAgendaView() {
        // The agenda screen uses cmdCancel as its back command. Its commands depend on whether any
        // events are listed.
        AgendaDisplay screen = new AgendaDisplay(tabContainer, cmdCancel);
        screen.setCommandListener(this);
        
        boolean isEmpty = true;
        final TimeZone timezone = DateUtils.defaultZone();
    
        // The agenda is only available if the selected date lies within the
        // calendar window, both ends moved back by one hour.
        Date[] dateRange = Account.getDateRange(timezone, false);
        // Accepted when windowStart - 3600000 <= selectedDate < windowEnd - 3600000 ms. For
        // example, a date equal to the window end, or one hour before it, is rejected.
        if (selectedDate.getTime() >= dateRange[0].getTime() - 60 * 60 * 1000L
            && selectedDate.getTime() < dateRange[1].getTime() - 60 * 60 * 1000L) {
          
            messageQueue.removeAllElements();
            Bookmark highlightEvent = null;
            // The previously current event is remembered so that a rebuilt agenda, after a sync or
            // on return from details, highlights the same event.
            if (agendaList != null) {
                highlightEvent = agendaList.getCurrent();
            }        
            Calendar cal = Calendar.getInstance(timezone);
            cal.setTime(selectedDate);
            DateUtils.clearTime(cal);
            Date dayStart = cal.getTime();
            // Fetches records from local midnight of selectedDate to a fixed 86400000 ms (24
            // hours) later.
            final ArrayItemList entries = calendarStore.getRecordsBetween(
                dayStart, new Date(dayStart.getTime() + 86400000L));        
            int highlight = (highlightEvent != null)
                ? findEventIndex(entries, highlightEvent) : 0;

            agendaList = new Cursor(entries, highlight);
            // A Cursor whose list is null counts as empty.
            int count = agendaList.list != null ? agendaList.list.size() : 0;
            if (count == 0) {
                screen.showMessage("No events scheduled for this date.");
            } else {
                isEmpty = false;
                screen.setSource(agendaList);
            }
        } else {
            screen.showMessage("Agenda for this date is not available on the device.");
        }

        // An empty day offers only navigation and New. A day with events offers delete, details
        // and go-to, with details as the fire command.
        if (isEmpty) {
            screen.addCommand(cmdNextDay);
            screen.addCommand(cmdPrevDay);
            screen.addCommand(cmdGoToToday);
            screen.addCommand(cmdGoToDate);
            screen.addCommand(cmdNewItem);
        } else {
            screen.addCommand(cmdDeleteSecondary);             
            screen.addCommand(cmdDetailsMore);
            screen.addCommand(cmdGoTo);   
            screen.setFireCommand(cmdDetailsMore);
            screen.addCommand(cmdNewSecondary);
        }
        screen.addCommand(cmdCancel);  
        screen.addCommand(cmdSyncNow);
        screen.addCommand(cmdSettingsMenu);

        screen.setTitle(DateLabels.formatDateHeader(selectedDate));
        // The title is the formatted selectedDate, and the agenda is pushed as UI_AGENDA.
        pushDisplay(screen, UI_AGENDA);
    }


    //}}}
    //{{{ findEventIndex
    
    /**
    * Search for an event in a set of candidate events.
    *
    * @param events List of events to search in.
    * @param event Event to search for.
    *
    * @return Index within events if the event is found, -1 if it is not
    * found or on error.
    */
    private static int findEventIndex(ArrayItemList events, Bookmark event) {
        // An event is identified by its request id plus, for recurring events, its recurrence-id
        // date, since every instance of a series shares the request id. Missing ids are logged and
        // give -1.
        final Integer eventNativeId = event.getRequestId();
        final boolean isRecurring =
                event.getBoolean(FIELD_RECUR, false);
        final Date eventRecurId =
                isRecurring ? event.getDate(FIELD_RECUR_ID) : null;
        if (eventNativeId == null || (isRecurring && eventRecurId == null)) {
            Log.fatal("Event has no native ID, or recurring event has no recurrence ID: "
                    + event);
            return -1;
        }
        int index;
        // Scans from the end and returns the last matching index. When nothing matches the loop
        // stops with index at -1, which is returned.
        for (index = events.size() - 1; index >= 0; --index) {
            final Bookmark candidate = (Bookmark) events.elementAt(index);
            if (eventNativeId.equals(candidate.getRequestId())) {
                if (!isRecurring || eventRecurId.equals(
                        candidate.getDate(FIELD_RECUR_ID))) {
                    return index;
                }
            }
        }
        return index;
    }
    //}}}
    //{{{ launchDetailsView
    
    /**
     * Show the details of the selected event.
     */
    private void launchDetailsView() {
        // The full command set is added first and then trimmed to fit the event type and its place
        // in the list.
        DetailScreen detials = new DetailScreen(this, tabContainer);        
        detials.addCommand(cmdCloseSecondary);
        detials.addCommand(cmdEditSecondary);
        detials.addCommand(cmdPrevAppt);
        detials.addCommand(cmdNextAppt);
        detials.addCommand(cmdGoToToday);    
        detials.setCommandListener(this);
        
        // Details need the agenda cursor. Without a current event it logs and returns without
        // pushing a screen.
        Bookmark event = (agendaList != null) ? agendaList.getCurrent() : null;
        if (event == null) {
            Log.fatal("launchDetailsView() can't get selected event!");
            return;
        }
        // The record must be set before any appendDetail call, because formatting the time range
        // reads screen.record.
        detials.record = event;
        detials.setTitle(DateLabels.formatDateHeader(selectedDate));
     
        // One scratch buffer is shared by all appendDetail calls and reset by each.
        StringBuffer sb = new StringBuffer();        
        boolean isMeeting = event.containsKey(FIELD_ATTENDEES);
        if (event.getBoolean(FIELD_RECUR, false)) {
            String recurs = "";
            appendDetail(detials, sb, "Recurs:",
                    recurs.length() > 0 ? recurs : "This is a recurring event.", false /*allDay*/);
        }

        if (isMeeting) {        
            // Status codes 3, 5 and 6 get text. Any other code gives null, and appendDetail drops
            // the line.
            Integer showAs = event.getSlot();
            if (showAs != null) {
                String showAsText;
                switch (showAs.intValue()) {
                case 3:
                    showAsText = "Accepted";
                    break;
                case 5:
                    showAsText = "Tentative";
                    break;
                case 6:
                    showAsText = "Canceled";
                    break;
                default:
                    showAsText = null;
                    break;
                }                
                appendDetail(detials, sb, "Status:", showAsText, false /*allday*/);
            }            
            UserSettings organiser = event.getSubRecord();
            String organiserText = null;
            if (organiser != null) {
                organiserText = organiser.getName();
                appendDetail(detials, sb, "Organizer:", organiserText, false /*allday*/);
            }            
        }        
        // Passing true makes appendDetail format the record's time range instead of using value,
        // and keeps the line even though value is null.
        appendDetail(detials, sb, "Time:", null, true /*allday*/);
        appendDetail(detials, sb, "Location:", event.getString(FIELD_LOCATION, null), false /*allday*/);        
        String subject = event.getString(FIELD_SUBJECT, null);
        if (DateUtils.isEmpty(subject)) {
            subject = "<No Subject>";
        }              
        appendDetail(detials, sb, "SUB:", subject, false /*allDay*/);

        // Add the body.
        int textToSelect = -1;
        String text = event.getString(FIELD_BODY, null);
        if (text != null) {
            // The partial-data record gives the body's full size. For example, 500 stored
            // characters against a full size of 2000 adds the truncation marker after a blank
            // line.
            SyncPartialData subData = new SyncPartialData(
                (Record) event.get(FIELD_BODY_PARTIAL));
            if (subData.getFullSize() > text.length()) {
                // Message has been truncated.
                sb.setLength(0);
                text = sb.append(text).append("\n\n").append("[Message Truncated]").toString();
            }
            if (text.length() > 0) {
                textToSelect = addDetailText(detials, text);
            }
        }
        
        // addDetailText returns the slot index from getItemCount. Selection goes to the
        // item before the body text, or to 0 when there is no body.
        detials.selectById(textToSelect > 0 ? (textToSelect - 1) : 0);
            
        // Add/Remove the attendees command.
        if (isMeeting) {
            // Meetings swap the edit command for the attendees command, and non-meetings swap it
            // back.
            if (!detials.isCommandActive(cmdAttendees)) {
                detials.addCommand(cmdAttendees);
                detials.removeCommand(cmdEditSecondary);
            }
        } else {
            if (detials.isCommandActive(cmdAttendees)) {
                detials.removeCommand(cmdAttendees);
                detials.addCommand(cmdEditSecondary);
            }
        }
        
        // Previous and next are removed at the ends of the day's list. With three events, position
        // 0 loses previous and position 2 loses next. A single event loses both.
        final int selected = agendaList.position;
        if (selected == 0) {
            detials.removeCommand(cmdPrevAppt);
        } else {
            detials.addCommand(cmdPrevAppt);
        }
        if (selected == agendaList.size() - 1) {
            detials.removeCommand(cmdNextAppt);
        } else {
            detials.addCommand(cmdNextAppt);
        }
        // Delete is added for every event before the screen is pushed as UI_EVENT.
        detials.addCommand(cmdDeleteSecondary);
        detials.repaint();
        pushDisplay(detials, UI_EVENT);
    }
    //}}}
    //{{{ launchEditView
    
    /**
     * Show an editor form and allow editing/creating a meeting
     */
    private void launchEditView(Boolean isNew) {
        // Defaults for a new event: empty text, no reminder, "Free" (index 0) shown as time.
        String subject = null;
        String location = null;
        String body = null;
        boolean rem = false;
        int showTimeIndex = 0;

        final TimeZone timezone = DateUtils.defaultZone();
        ItemListScreen editor = new ItemListScreen(tabContainer);
        int width = editor.getContentWidth();
        // Use either the agenda item details or a new blank item.
        Bookmark event;
        String heading;
        Date startDate, endDate;
        boolean allDay = false;
        // A null flag is treated as edit, like false.
        if (isNew == null || !isNew.booleanValue()) {
            if (agendaList == null) {
                Log.fatal("Tried to edit existing Calendar event without agenda list!");
                return;
            }        
            // The Bookmark from the cursor is the object the Done handler later writes into,
            // through movePayload[1].
            event = agendaList.getCurrent();
            heading = "Edit";
            subject = event.getString(FIELD_SUBJECT, null);
            location = event.getString(FIELD_LOCATION, null);
            body = event.getString(FIELD_BODY, null);
            int showTime = 0;
            // A tentative flag wins over a busy status left from an earlier code.
            if (event.getCount() != null
                    && !new Integer(1).equals(event.get(FIELD_FREEBUSY_STATUS))) {
                showTime = event.getCount().intValue();
            } else {
                // Reached when getCount is null or free/busy is 1. A free/busy of 1 maps to code
                // 3, and any other value leaves code 0.
                boolean freebusy = ((Integer) event.get(
                    FIELD_FREEBUSY_STATUS)).intValue() == 1;
                if (freebusy) {
                    showTime = 3;
                }
            }
            // Convert from showTime code to an index into SHOW_AS_LABELS
            for (int i = SHOW_AS_CODES.length - 1; i >= 0; --i) {
                if (SHOW_AS_CODES[i] == showTime) {
                    showTimeIndex = i;
                    break;
                }
            }
            // Start, end, reminder and all-day come straight from the event, the last two
            // defaulting to false.
            startDate = event.getDate(FIELD_START);
            endDate = event.getDate(FIELD_END);            
            rem = event.getBoolean(FIELD_REMINDER, false);
            allDay = event.getBoolean(FIELD_ALL_DAY, false);
        } else {
            // Round the current time up to the next half hour
            // (e.g. 8:10 becomes 8:30, 8:33 becomes 9:00).
            event = new Bookmark();
            heading = "New";
            Calendar cal = Calendar.getInstance(timezone);
            int min = cal.get(Calendar.MINUTE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // min / 30 is 0 exactly when the minute is below 30.
            if ((min / 30 == 0)) {
                // Between X:00 and X:29. If it's not X:00 go to X:30 
                if (min != 0) {
                    cal.set(Calendar.MINUTE, 30);
                }
            } else {
                // Between X:30 and X:59. Go to (X+1):00
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 1);
            }
            // The hour and minute of the rounded wall-clock time are added as an offset from
            // selectedDate, which is assumed to be midnight. For example, 14:30 adds 52200000 ms.
            // If rounding pushes the hour to 24, the start lands at midnight of the next day.
            long timeToAdd = (hour + min / 30) * 60 * 60 * 1000L
                + cal.get(Calendar.MINUTE) * 60 * 1000;
            // The start is built on selectedDate, so a new event lands on the chosen day at
            // today's rounded wall-clock time. The end is 30 minutes later.
            startDate = new Date(selectedDate.getTime() + timeToAdd);
            // Set end for 30 minutes after start
            endDate = new Date(startDate.getTime() + (30 * 60 * 1000L) /*30 minutes*/);
        }
        
        // Items 1001–1008 are the ids through which the Done handler, onEvent and hasSameNativeId
        // read the form back.
        editor.putItem(1001, new InputField(width, "Subject:", 
            (subject != null) ? subject : "", 1, 0, -5, true));

        // Time fields are inactive for all day events
        boolean activeTime = !allDay;
        
        // Keep the duration and the event with the start field so changes
        // from user interaction can be updated/validated.
        Object[] movePayload = new Object[2];
        // Slot 0 holds the duration in ms, which onEvent keeps consistent as start or end change.
        // Slot 1 is the event written on Done.
        movePayload[0] = new Long(endDate.getTime() - startDate.getTime());
        movePayload[1] = event;
        InputField startTime = new InputField(width, "Start Time", startDate, false);
        startTime.payload = movePayload;
        startTime.setListener(this);
        editor.putItem(1002, startTime);      
        // For all-day events the time fields are inactive from the start. The check item's
        // listener toggles them later.
        startTime.setActive(activeTime);
        InputField endTime = new InputField(width, "End Time", endDate, false);
        endTime.setListener(this);
        editor.putItem(1003, endTime);
        endTime.setActive(activeTime);
        CheckItem allDayItem = new CheckItem(width, "All day event", allDay, true);
        allDayItem.setListener(this);
        editor.putItem(1004, allDayItem);
        
        editor.putItem(1005, new InputField(width, "Location:", 
            (location != null) ? location : "", 5, 0, -5, true));
        editor.putItem(1006, new CheckItem(width, "Reminder", rem, true));
        editor.putItem(1007, new InputField(width, "Description", 
            (body != null) ? body : "", 10, 0, -5, true));
        // Exactly one label is preselected, at the index derived from the stored code.
        boolean[] defaultChoices = new boolean[SHOW_AS_LABELS.length];
        defaultChoices[showTimeIndex] = true; 
        editor.putItem(1008, new CheckableList("Show time as", 
            SHOW_AS_LABELS, defaultChoices, width, 1));
      
        editor.setTitle(heading);
        editor.setCommandListener(this);
        editor.addCommand(cmdDone);
        editor.addCommand(cmdAbort);
        pushDisplay(editor, UI_EDITOR);
    }        

    //}}}
    //{{{ launchAttendeesView
    
    /**
     * Show the attendees to a meeting.
     */
    private void launchAttendeesView(Bookmark event) {
        if (event == null) {
            Log.fatal("launchAttendeesView: No event");
            return;
        }
        // Attendees are a Bundle of Records under FIELD_ATTENDEES. Without any, an info message is
        // shown and no screen is pushed.
        Bundle attendees = (Bundle) event.get(FIELD_ATTENDEES);
        int size = (attendees == null) ? 0 : attendees.size();
        if (size == 0) {
            showMessage("There are no attendees for this meeting.", 
                512, null);
            return;
        }

        String[] names = new String[size];
        int index = 0;
        // Each attendee record is wrapped in UserSettings to get its name, and entries without a
        // name are skipped. For example, five entries with two unnamed ones give three names.
        for (int i = 0; i < size; ++i) {
            final int atteeIndex = i;
            Bundle attList = (Bundle) event.get(FIELD_ATTENDEES);                    
            Record attee = (attList == null) ? null : (Record) attList.get(atteeIndex);
            UserSettings settings = (attee != null) ? new UserSettings(attee) : null;
            String name = (settings != null) ? settings.getName() : null;
            if (name != null) {
              names[index++] = name;  
            }                        
        }
        if (index < size) {
            // Shrink array to fit, as some elements may be null.
            String[] nameTemp = new String[index];
            System.arraycopy(names, 0, nameTemp, 0, index);
            names = nameTemp;
        }
        ItemListScreen screen = new ItemListScreen(tabContainer);
        
        int width = screen.getContentWidth();
        screen.setTitle("Meeting attendees");     
        // Names start unchecked. The event is kept as payload so matchesNativeId(1009, …) can tell
        // which event the screen shows.
        CheckableList attendeeList = new CheckableList(names, new boolean[names.length], width, 3);
        attendeeList.payload = event;
        screen.putItem(1009, attendeeList);
        
        RecordTotal rTotal;
        int total;
        // When the attendee-total record reports more than were received, a note goes in as item
        // 0. For example, 10 received of 25 gives "First 10 out of 25 people shown."
        Object temp = event.get(FIELD_ATTENDEE_TOTAL);
        rTotal = (temp == null) ? null : new RecordTotal((Record) temp);
        if (rTotal != null && (total = rTotal.getTotal()) > size) {
            String[] params = new String[2];
            params[0] = Integer.toString(size);
            params[1] = Integer.toString(total);
            screen.putItem(0, new WrappedTextItem(width, null, 
                        MessageFormatter.formatTemplate("First {0} out of {1} people shown.", params), -1));
        }
        screen.addCommand(cmdBackSecondary);
        screen.setCommandListener(this);
        pushDisplay(screen, UI_ATTENDEES);
    }  

    //}}}
    //{{{ launchGoToView
    
    /**
     * Show the 'go to' selection view (Today, Next Day, Previous Day or a specific date)
     */
    private void launchGoToView() {
        ItemListScreen screen = new ItemListScreen(tabContainer);        
        screen.setTitle("Go To...");

        int width = screen.getContentWidth();
        // "Today" is preselected. The labels must match the strings commandAction compares when Ok
        // is pressed.
        boolean choices[] = new boolean[] {true, false, false, false};
        CheckableList checkList;
        checkList = new CheckableList("What do you want to do?", 
                    new String[] {"Today", "Next Day", "Previous Day", "Specific Date"}, choices, 
                        width, 3);
        screen.putItem(0, checkList);
        screen.addCommand(cmdOk);
        screen.addCommand(cmdAbort);
        // With the list's listener set, onEvent turns event code 8 from it into cmdOk, so picking
        // an entry acts at once.
        checkList.setListener(this);
        screen.setCommandListener(this);
        pushDisplay(screen, UI_GOTO);
    }  

    //}}}
    //{{{ launchGoToDateView
    
    /**
     * Show a date field for going to a specific date.
     */
    private void launchGoToDateView() {
        // Copy date to use as a start date for the dialog.
        Date newDate = new Date(selectedDate.getTime());
        // The field edits a copy of selectedDate in the default zone. commandAction reads it back
        // as item 0 of the form.
        DateField dField = new DateField("Go to Date", DateField.DATE, DateUtils.defaultZone());
        dField.setDate(newDate);
        Form displayable = new Form("");
        displayable.append(dField);
        displayable.addCommand(cmdOk);
        displayable.addCommand(cmdCancel);
        displayable.setCommandListener(this);
        pushDisplay(displayable, UI_GOTODATE);
    }  

    //}}}
    //{{{ showDisabledView

    /**
     *  Show the disabled view, or warn if a message is given while another
     *  view is showing.
     */
    private void showDisabledView(Object parm) {
        // When a message is given and some other view is on top, only the warning is shown, with
        // this as listener. Its OK then reaches handleCommand, which calls disableCalendar.
        // Otherwise the calendar is disabled at once.
        clearCommands();
        if (parm != null && handleLeftSoftKey() != UI_DISABLED) {
            showMessage("Too much calendar data. Please reduce the number of days of"
                + " data you want on your phone and then re-enable the calendar.",
                    512, this);
            return;
        }
        disableCalendar();
    }

    //}}}
    //{{{ disableCalendar

    /**
     *  Show disabled screen when there is no calendar store.
     */
    private void disableCalendar() {

        // Clear dialogs, disable the account's calendar.
        CommandScreen.clearDialogs();
        // Turns the calendar off for the account and drops the store, so isReady stays false from
        // here on.
        if (currentSource != null) {
            Account.enableCalendar(currentSource, false);
        }        
        calendarStore = null;

        // change ui
        addCommand(cmdSettingsMenu);
        addCommand(cmdExit);

        // The stack is reset to UI_DISABLED, so drawContent paints the disabled text on the
        // repaint.
        pushView(UI_DISABLED);
        repaint();
    }

    private void cancelTask() {
        // Calling it again does nothing once the task has been cleared.
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }


    //{{{ Event formatting

    /**
     * Format and append this detail line to the event details textbox.
     */
    private void appendDetail(DetailScreen screen, StringBuffer sb, String desc,
            final String value, boolean allDay) {
        // Lines with an empty value are skipped unless the time-range flag is set. For example,
        // ("Location:", "Room 4") adds "Location: Room 4", while an empty location adds nothing.
        if (!allDay && DateUtils.isEmpty(value)) {
            return;
        }
        sb.setLength(0);
        if (!DateUtils.isEmpty(desc)) {
            sb.append(desc).append(" ");
        }
        if (allDay) {
            AgendaDisplay.formatTimeRange(screen.record, DateUtils.defaultZone(), sb);
        } else {
            sb.append(value);
        }
        addDetailText(screen, sb.toString());
    } 

    /**
     * Appends a focusable wrapped text item at index getItemCount and returns that index. Null
     * text adds nothing and returns -1.
     */
    private static int addDetailText(DetailScreen screen, String text) {
        int index = -1;
        if (text != null) {
            final WrappedTextItem item = new WrappedTextItem(screen.getContentWidth(), null, text, -1);
            item.setFocusable(true);
            index = screen.getItemCount();
            screen.putItem(index, item);            
        }
        return index;
    }
    //}}}

    //{{{ AttachmentSource Members

    /**
     *  Handles the result of a dialog shown by this manager.
     */
    synchronized public final void handleCommand(Command command, InfoDialog dialog) {
        // Handles dialogs raised with this as listener, choosing the action by button and title.
        // userData carries the event for the save and delete confirmations.
        try {
            final String msg = dialog.title;
            Object userData = dialog.getUserData();
            if (command == cmdOk) {
                // OK on the recurring-event notice opens the editor for the current instance.
                if (msg == "This is a recurring event. Only current instance will be modified.") {
                    showView(UI_EDITOR, BoolValue.EDIT);
                } else if (msg == "This appointment occurs before the start of your calendar "
                    + "window. While you will be able to see it on the desktop, you "
                    + "will not be able to see it on your device."
                    || msg == "This appointment occurs after your calendar window. While "
                    + "you will be able to see it on the desktop, you will not be "
                    + "able to see it on your device until a later date."
                    || msg == "Part of this appointment occurs outside your calendar window. "
                    + "While you will be able to see the entire appointment on the "
                    + "desktop, you will not see it entirely on your device."
                    || msg == "This event may have been deleted remotely. You will be "
                    + "returned to the Agenda."
                    || msg == "An event update was received. You will be returned to the "
                    + "Agenda.  Please try again if you still want to delete."
                    || msg == "An event update was received. You will be returned to "
                    + "the Agenda.") {
                    // OK on these notices goes back to the agenda, rebuilt from the store.
                    showView(UI_AGENDA, null);
                } else if (msg == "Too much calendar data. Please reduce the number of days of data "
                        + "you want on your phone and then re-enable the calendar.") {
                    // OK on the store-full warning disables the calendar.
                    disableCalendar();
                }
            } else if (command == cmdYes) {
                // "Yes" on these two confirmations saves the event, which the dialog was raised
                // with as user data. Any other "Yes" with a Bookmark as user data is a confirmed
                // deletion.
                if (handleLeftSoftKey() == UI_EDITOR && (msg == "Appointment starts in the "
                            + "past. Do you want to continue?" || msg == "The reminder for "
                            + "this appointment cannot be shown because the appointment "
                            + "starts in less than 15 minutes. Continue?")) {                    
                    saveEvent((Bookmark) dialog.getUserData());
                    
                } else if (userData != null && userData instanceof Bookmark) {
                    // Confirmed deletion of the event.
                    calendarStore.removeAppointment((Bookmark) dialog.getUserData(), false);
                    showView(UI_AGENDA, null);
                }
            } else if (command == cmdNo) {
                // No only dismisses the dialog, leaving the view unchanged.
                CommandScreen.dismissDialog(dialog);
            }
        } catch (Exception ex) {
            // On failure the dialog is dismissed first, then the error is shown.
            CommandScreen.dismissDialog(dialog);
            handleException(ex);
        }
    }
    
    /**
     * Compare two dates and determine if they span into another day.
     * 
     * It's only different if the end date is at least one millisecond
     * into the end date day.
     * 
     */
    public static boolean isDifferentDay(Date start, Date end, TimeZone tz) {
        // One millisecond is taken off the end, so an end exactly at midnight counts as the same
        // day. For example, Mon 10:00 to Tue 00:00 compares with Mon 23:59:59.999 and gives false,
        // while an end of Tue 00:00:00.001 gives true. Equal dates give false.
        final boolean different =
                !start.equals(end) &&
                !DateUtils.isSameDay(start, new Date(end.getTime() - 1), tz);
        return different;
    }

    synchronized public final void commandAction(Command command, Displayable displayable) {

        try {
            Command uiCommand = command;   // switch on
            // Sync is handled before the view dispatch, so it works from any view.
            if (uiCommand == cmdSyncNow) {
                showMessage("Please Wait...", 128, null);
                TaskScheduler.submitCheckForUpdates(currentSource, null);
                return;
            } else if (uiCommand == cmdOk) {
                // In the go-to view, Ok is turned into the chosen navigation command. The go-to
                // screen is popped and the underlying view relaunched, and displayable is
                // refreshed to whatever is now current before the dispatch below.
                if (handleLeftSoftKey() == UI_GOTO) {
                    // Convert the 'go to' choice into the matching command.
                    String selection = ((CheckableList) ((ItemListScreen) displayable)
                        .getItemById(0)).getSelectedItem();
                    
                    if ("Next Day".equals(selection)) {
                        uiCommand = cmdNextDay;
                    } else if ("Previous Day".equals(selection)) {
                        uiCommand = cmdPrevDay;
                    } else if ("Specific Date".equals(selection)) {
                        uiCommand = cmdGoToDate;
                    } else {
                        if (!"Today".equals(selection)) {
                            Log.fatal("Unexpected Calendar 'Go To' selection: " + selection);
                        }
                        uiCommand = cmdGoToToday;
                    }
                    
                    popView(0, true);
                    Z7Socrates.getPlatform();
                    displayable = ScreenController.getCurrentDisplayable();
                }
            }
            // Each view case returns when the command is fully handled there. A break lets the
            // shared handlers below run.
            final int softLeftKey = handleLeftSoftKey();            
            switch (softLeftKey) {
                case UI_CALENDAR:
                    if (uiCommand == cmdNextMonth) {
                        agendaView.nextMonth(2);
                    } else if (uiCommand == cmdPrevMonth) {
                        agendaView.previousMonth(2);
                    } else if (uiCommand == cmdOpenSecondary) {
                        selectedDate = agendaView.getDate();
                        showView(UI_AGENDA, null);
                    }
                    // Only New, Settings and Exit go on to the shared handlers from the month
                    // view. Any other command stops here.
                    if (uiCommand != cmdNewItem && uiCommand != cmdNewSecondary
                            && uiCommand != cmdSettingsMenu && uiCommand != cmdExit) {
                        return;
                    }
                    break;
                case UI_AGENDA: 
                boolean handled = true;
                if (uiCommand == cmdGoTo) {
                    showView(UI_GOTO, null);
                } else if (uiCommand == cmdDetailsMore) {
                    showView(UI_EVENT, null);                    
                } else if (uiCommand == cmdCancel) {
                    popView(UI_CALENDAR, true);
                } else {
                    handled = false;
                }
                
                if (handled) {
                    return;
                }
                // With selectedDate at midnight, +100800000 ms (28 h) reaches 04:00 the next day
                // and -72000000 ms (-20 h) reaches 04:00 the day before. A day of 23 or 25 hours
                // still lands inside the target day.
                if (uiCommand == cmdPrevDay || uiCommand == cmdNextDay) {
                    // Move from midnight into the target day, then back to its start.
                    selectedDate = DateUtils.startOfDay(selectedDate.getTime() 
                        + (uiCommand == cmdPrevDay ? -72000000L : 100800000L));
                    showView(UI_AGENDA, null);
                }
                break;
            case UI_EDITOR:
                if (uiCommand == cmdDone) {
                    // The form is read through the item ids set in launchEditView, and the event
                    // comes from the start field's payload.
                    ItemListScreen screen = (ItemListScreen) displayable;
                    InputField startTime = (InputField) screen.getItemById(1002);
                    Object[] movePayload = (Object[]) startTime.payload;
                    Bookmark event = (Bookmark) movePayload[1];
                    boolean allDay = ((CheckItem) screen.getItemById(1004)).checked;
                    Date start = startTime.getTimeValue();
                    Date end = ((InputField) screen.getItemById(1003)).getTimeValue();
                    boolean reminder = ((CheckItem) screen.getItemById(1006)).checked;
                    String subject = ((InputField) screen.getItemById(1001)).text;
                    String location = ((InputField) screen.getItemById(1005)).text;
                    String desc = ((InputField) screen.getItemById(1007)).text;
                    // The selected index is mapped back to a code through SHOW_AS_CODES.
                    int showAs = SHOW_AS_CODES[((CheckableList) 
                        screen.getItemById(1008)).getSelectedIndex()];

                    // All values are written into the same Bookmark the editor was opened with. A
                    // new one has no FIELD_UID, so saveEvent adds it instead of updating it.
                    event.put(FIELD_SUBJECT, subject);
                    event.setStartTime(start);
                    event.setEndTime(end);
                    event.put(FIELD_ALL_DAY, DateUtils.toBooleanObject(allDay));
                    event.put(FIELD_LOCATION, location);
                    event.put(FIELD_REMINDER, DateUtils.toBooleanObject(reminder));
                    event.put(FIELD_BODY, desc);        
                    // A reminder gets a default lead of 15 minutes only if the event has none yet.
                    // An existing lead is kept.
                    if (reminder && !event.containsKey(FIELD_REMINDER_BEFORE)) {
                        event.put(FIELD_REMINDER_BEFORE, new Integer(15)); // minutes
                    }
                    // Code 3 (Tentative) is stored as show-as 1 with the busy status left
                    // unchanged. Every other code is stored as show-as 0 with FIELD_BUSY_STATUS
                    // set to the code. launchEditView maps a free/busy value of 1 back to code 3
                    // and otherwise reads the code back from getShowAs.
                    if (showAs == 3) {
                        event.setCount(new Integer(1));
                    } else {
                        event.setCount(new Integer(0));
                        event.put(FIELD_BUSY_STATUS, 
                            new Integer(showAs));                    
                    }
                    // The offset is stored in minutes. For example, a raw offset of 7200000 ms
                    // gives 120.
                    if (allDay) {
                      event.put(FIELD_ALL_DAY_OFFSET,
                          new TimeZoneRule((short)(DateUtils.defaultZone().getRawOffset() / 60000)));
                    }
                    String requestConfirm = null;
                    TimeZone tz = DateUtils.defaultZone();                    
                    Calendar nowCal = Calendar.getInstance(tz);
                    // startDiff is in ms from now. For example, a start 10 minutes ahead with a
                    // reminder gives 600000 < 900000 and asks for confirmation.
                    long startDiff = start.getTime() - nowCal.getTime().getTime();
                    // Give warning if user tries to create meeting in the past.
                    if (startDiff < 0) {
                        requestConfirm = 
                        "Appointment starts in the past. Do you want to continue?";
                        
                    // Give warning if the reminder would be due in less
                    // than 15 minutes.
                    } else if (reminder && startDiff < (1000 * 60 * 15)) {
                        requestConfirm = 
                        "The reminder for this appointment cannot be shown because the appointment starts in less than 15 minutes. Continue?";
                    } else {
                      // Save event.
                      saveEvent(event);
                    }
                    // Get confirmation for above checks.
                    if (requestConfirm != null) {
                        // The alert carries the event as user data. Yes, pressed while the editor
                        // is still on top, makes handleCommand save it.
                        showAlert(requestConfirm, 32, this, event);
                    }
                }
                break;
            case UI_EVENT:
                // detials is null unless the current displayable is a DetailScreen.
                DetailScreen detials = (displayable != null && displayable instanceof DetailScreen) ? 
                    (DetailScreen) displayable : null;
                if (uiCommand == cmdAttendees) {
                    showView(UI_ATTENDEES, detials.record);
                } else if (uiCommand == cmdPrevAppt || uiCommand == cmdNextAppt) {
                    if (agendaList != null) {
                        // Moves the cursor and relaunches details. pushDisplay unwinds the
                        // existing UI_EVENT entry first, so stepping through events does not
                        // deepen the stack. Moves past either end are ignored.
                        int index = agendaList.position;
                        if (uiCommand == cmdPrevAppt) {
                            --index;
                        } else {
                            ++index;
                        }
                        if (index >= 0 && index < agendaList.size()) {
                            agendaList.position = index;
                            showView(UI_EVENT, null);
                        } else {
                            return;
                        }
                    }                    
                } else if (uiCommand == cmdEditSecondary) {
                    Record event = detials.record;
                    if (event != null) {
                        // Recurring events show a notice first, with the event as user data. Its
                        // OK opens the editor.
                        if (event.getBoolean(FIELD_RECUR, false)) {
                            showAlert("This is a recurring event. Only current instance will be modified.", 
                                512, this, event);
                        } else {
                            showView(UI_EDITOR, BoolValue.EDIT);
                        }
                    }
                }
                break;
            case UI_GOTODATE:
                // Ok goes to the agenda for the chosen day's midnight. Any other command pops the
                // date form. Both paths return.
                if (uiCommand == cmdOk) {
                  Form form = (Form) displayable;
                  DateField dField = (DateField) form.get(0);
                  selectedDate = DateUtils.startOfDay(dField.getDate());
                  showView(UI_AGENDA, null);
                } else {
                    popView(0, true);
                }
                return;
            } 
            if (uiCommand == cmdExit) {
                final String okMsg = DateLabels.getExitMessage();
                showMessage(okMsg, 1, null);
            } else if (uiCommand == cmdSettingsMenu) {
                // Leaving for settings drops the cursor and marks the view inactive, so the next
                // onSelectionChanged(true) reloads the account. The stack is cut back to its base
                // view.
                final MainSettingsScreen menu = new MainSettingsScreen();
                menu.setDisplayable(tabContainer);
                messageQueue.removeAllElements();
                agendaList = null;
                active = false;

                pushView(viewStack[0]);
                Z7Socrates.setCurrent(menu);
            } else if (uiCommand == cmdNewItem || uiCommand == cmdNewSecondary) {
                // New from the month view uses the picker's date. From other views the current
                // selectedDate is kept.
                if (handleLeftSoftKey() == UI_CALENDAR) {
                    selectedDate = agendaView.getDate();
                }
                showView(UI_EDITOR, BoolValue.NEW);
            } else if (uiCommand == cmdBackSecondary ||
                    uiCommand == cmdAbort ||
                    uiCommand == cmdYes ||
                    uiCommand == cmdCloseSecondary) {
                // Back, Abort, Yes and Close each pop one view and relaunch the one below.
                popView(0, true);
            } else if (uiCommand == cmdGoToToday) {
                selectedDate = DateUtils.startOfDay(null);
                showView(UI_AGENDA, null);
            } else if (uiCommand == cmdGoToDate) {
                showView(UI_GOTODATE, null);
            } else if (uiCommand == cmdDeleteSecondary) {
                Record rec = null;
                
                // The record to delete is the agenda's current item or the details screen's
                // record. Other views find none and log.
                switch (handleLeftSoftKey()) {
                    case UI_AGENDA:
                        Z7Socrates.getPlatform();
                        rec = ((AgendaDisplay) ScreenController.getCurrentDisplayable()).getCurrentItem();
                        break;
                    case UI_EVENT:
                        rec = ((DetailScreen) displayable).record;
                        break;
                    default:
                        break;
                }
                if (rec != null) {                
                    Bookmark bmk = (Bookmark) rec;
                    String subject = bmk.getString(FIELD_SUBJECT, null);
                    if (DateUtils.isEmpty(subject)) {
                        subject = "<No Subject>";
                    }
                    // The confirmation carries the record as user data. Yes in handleCommand
                    // removes it from the store and reopens the agenda.
                    showDialogWithData(
                        MessageFormatter.formatTemplate("Do you want to delete the Event '{0}'?", new String[] {subject}), 
                            2,
                            rec, this);
                } else {
                    Log.fatal("Can't get event in order to delete it.");
                }
            } 
        } catch (Exception ex) {
            handleException(ex);
        }
    }
    //}}} 

    /**
     *  Save the given event that the user has modified/created and return
     * to the agenda view.
     */
    private synchronized void saveEvent(Bookmark event) {

        // Nothing is saved without an event or a store.
        if (event == null || calendarStore == null) {
            return;
        }
        AccountHolder dataHolder = ClientCore.getDataStore();        
        // When the account from findLastSyncingAccount has status 4, the record is handed to
        // UiController and nothing is stored here.
        Account proxyAcc = dataHolder.findLastSyncingAccount();
        if (proxyAcc != null && proxyAcc.accountStatus == 4) {
            UiController.forwardRecord(proxyAcc, (byte) 4, (byte) -1);
            return;
        }
        
        // Events without a UID have never been stored, so they are added; the rest are updated.
        // Store failures are logged and reported, and the window check is skipped.
        final boolean add = !event.containsKey(FIELD_UID);
        try {
          Z7Result rc;
          if (add) {
              rc = calendarStore.addAppointment(event);
          } else {
              rc = calendarStore.updateAppointment(event, false);
          }
          // The store catches its own failures and returns them as a code.
          if (!Z7Result.isSuccess(rc)) {
              throw new Exception("The appointment could not be saved.");
          }
        } catch (Exception ex) {
          Log.error("Calendar event add/update failed", ex);
          handleException(ex);
          return;
        }
        
        // Warn if the appointment does not fall within the calendar window.
        final TimeZone tz = DateUtils.defaultZone();
        Date[] dateRange = Account.getDateRange(tz, false);
        // Decides the follow-up by the event's place relative to the window [S, E]. End <= S means
        // before, start >= E means after, fully inside goes straight to the agenda, anything else
        // overlaps an edge. For example, S-1h to S+1h gives the partial message. Every message has
        // this as listener, so its OK leads to the agenda.
        long endTime = event.getDate(FIELD_END).getTime();
        
        if (endTime <= dateRange[0].getTime()) {
            showMessage("This appointment occurs before the start of your calendar"
                + " window. While you will be able to see it on the desktop, you"
                + " will not be able to see it on your device.", 
                    512, this);
        } else {
            long startTime = event.getDate(FIELD_START).getTime();
            if (startTime >= dateRange[1].getTime()) {
                showMessage("This appointment occurs after your calendar window. While"
                    + " you will be able to see it on the desktop, you will not be"
                    + " able to see it on your device until a later date.", 
                        512, this);
            } else if (startTime >= dateRange[0].getTime()
                    && endTime <= dateRange[1].getTime()) {
                showView(UI_AGENDA, null);
            } else {
                showMessage("Part of this appointment occurs outside your calendar"
                    + " window. While you will be able to see the entire "
                    + "appointment on the desktop, you will not see it entirely on"
                    + " your device.", 512, this);
            }
        }
    }

    private static void handleException(Exception ex) {
        // Falls back to toString when there is no message, then logs, prints the trace and shows
        // the text in a dialog without a listener.
        String msg = ex.getMessage();
        if (msg == null) {
            msg = ex.toString();
        }
        Log.fatal("CalendarManager: handleException: msg=" + msg);
        ex.printStackTrace();
        showMessage(msg, 4096, null);
    }


    /**
     *  Handle keys for navigation (outside of canvas native).
     */
    synchronized protected final boolean handleKey(int key) {

        // Only the month view consumes keys, through the picker. Every other view returns false.
        boolean handled = false;
        switch (handleLeftSoftKey()) {
        case UI_CALENDAR:
            handled = agendaView.handleKey(key);
            break;
        }
        return handled;
    }

    /**
     *  Draw calendar display.
     */
    synchronized protected final void drawContent(Graphics g) {        

        // Outside the disabled view, a store that has become unusable or full switches to the
        // disabled view instead of painting.
        final int softLeftKey = handleLeftSoftKey();
        if (softLeftKey != UI_DISABLED) {
            if (!isReady(false)) {
                // Show disabled screen.
                showView(UI_DISABLED, null);
                return;
            }
            switch (softLeftKey) {
            case UI_CALENDAR:
                agendaView.paint(g, getWidth(), getContentHeight());
                break;
            }        
            return;
        }

        // Calendar disabled screen.
        final int screenWidth = getWidth();
        final int screenHeight = this.getContentHeight();
        g.setColor(0xEEFEFE);
        g.fillRect(0, 0, screenWidth, screenHeight);  // paint screen background

        final Font font = smallFont;
        int lineHeight = font.getHeight();
        TextWrapper wrapper = new TextWrapper(
            "The Calendar is currently disabled.\n\nTo enable, select Settings.",
            font);
        // Wraps to four fifths of the width. For example, 240 px gives (240/5)<<2 = 192.
        wrapper.wrap((screenWidth / 5) << 2);
        int x, y;

        // Render the lines centered horizontally and vertically.
        g.setFont(font);
        g.setColor(0x000000);
        x = screenWidth >> 1;
        // Centers a block of lineCount-1 lines, and the loop draws that many lines in sequence.
        // For example, 4 counted lines of height 15 on a 300 px area start at y = (300-45)/2 =
        // 127.
        y = Math.max(
            (screenHeight - (lineHeight * (wrapper.getLineCount() - 1))) >> 1, 0);
        for (int i = wrapper.getLineCount() - 2; i >= 0; --i) {
            g.drawString(wrapper.readLine(false), x, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }

    }

    /**
     *  Listen for any field that may impact between start and end times.
     */
    public final synchronized void onEvent(ItemListScreen screen, BaseItem item, int event) {
        // Keeps the editor's times consistent. Toggling all-day snaps to midnight-to-midnight.
        // Moving the start shifts the end by the stored duration. Moving the end either shifts the
        // start (all-day), restores the end (when it precedes the start), or becomes the new
        // duration.
        boolean changed = false;
        switch (handleLeftSoftKey()) {
            case UI_EDITOR:
                InputField startField = (InputField) screen.getItemById(1002);
                InputField endField = (InputField) screen.getItemById(1003);
                CheckItem allDayItem = (CheckItem) screen.getItemById(1004);
                switch (item.getKind()) {
                    case -4:
                        if (event == 8 && item == allDayItem) {
                            final boolean allDay = allDayItem.checked;
                            
                            // All day events have inactive start/end times.
                            startField.setActive(!allDay);
                            endField.setActive(!allDay);
                            if (allDay) {
                                // Start at midnight of the start date, end at
                                // midnight of the following day.
                                Calendar cal = Calendar.getInstance(DateUtils.defaultZone());
                                cal.setTime(startField.getTimeValue());
                                // Zeroing HOUR, MINUTE and AM_PM moves the start to midnight of
                                // its date. The end is that midnight plus 86400000 ms, and the
                                // stored duration is recomputed from the two fields.
                                cal.set(Calendar.HOUR, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.AM_PM, 0);
                                startField.setDate2(cal.getTime());
                                cal.setTime(new Date(cal.getTime().getTime() 
                                    + 86400000L));
                                cal.set(Calendar.AM_PM, 0);
                                endField.setDate2(cal.getTime());
                                long startMillis = startField.getTimeValue().getTime();
                                long endMillis = endField.getTimeValue().getTime();
                                Object[] movePayload = (Object[]) startField.payload;
                                movePayload[0] = new Long(endMillis - startMillis);
                            }
                            changed = true;
                        }
                        break;
                    case -3:
                        if (event != -1) {
                            break;
                        }
                        Object[] movePayload = (Object[]) startField.payload;
                        final long timeDiff = ((Long) movePayload[0]).longValue();
                        final long start = startField.getTimeValue().getTime();
                        // For example, with a 30-minute duration, moving the start to 10:00 sets
                        // the end to 10:30. Moving the end later to 11:15 stores a 75-minute
                        // duration.
                        if (item == startField) {
                            endField.setDate2(new Date(start + timeDiff));
                        } else if (item == endField) {
                            final long end = endField.getTimeValue().getTime();
                            if (allDayItem.checked) {
                                startField.setDate2(new Date(end - timeDiff));
                            } else if (end < start) {
                                endField.setDate2(new Date(start + timeDiff));
                            } else {
                                movePayload[0] = new Long(end - start);
                            }
                        } else {
                            break;
                        }
                        changed = true;
                        break;
                }
                break;
            
            // In the go-to view, event code 8 acts as pressing Ok on the current screen.
            case UI_GOTO:                
                switch (event) {
                case 8:
                    Z7Socrates.getPlatform();
                    commandAction(cmdOk, ScreenController.getCurrentDisplayable());
                    break;
                }
                break;
        }
        if (changed) {
            repaint();
        }
    }

    /**
     * Convert a key event into a correct command.
     */
    synchronized protected final Command getKeyCommand(int key) {
        // Only the month view maps keys to a command (cmdCancel). Other views return null.
        final int softLeftKey = handleLeftSoftKey();
        Command cmd = null;
        switch (softLeftKey) {
            case UI_CALENDAR:
                cmd = cmdCancel;
            break;
        }
        return cmd;        
    }

    //{{{ ResponseCallback implementation
    
    /**
     * The response callback. Procedure 5 stops the loader; other responses
     * are queued for the loader thread.
     * 
     * @param id Id of the account the notification applies to.
     * @param notification Changed item, or null.
     * @param procedure Procedure that responded.
     */
    public final void onResponse(int id, ChangeRecord notification, int procedure) {
        // Runs on the caller's thread and only hands work to the worker. Procedure 5 stops the
        // loader. A null notification is dropped unless the procedure is 4. Anything else is
        // queued as notification, procedure, id.
        if (procedure == 5) {
            stop(true);
            return;
        } else if (notification == null && procedure != 4) {
            return;
        } 
        postMessage(new Object[]{notification, new Integer(procedure), new Integer(id)});
    }

    //}}}
    //{{{ stop
    
    private void stop(boolean wait) {
        // Detaching and cancelling happen under the manager lock. Only with wait is loading
        // cleared and the null sentinel posted. getInstance passes false, so the worker keeps
        // running across account switches.
        synchronized (this) {
            if (calendarStore != null) {
                calendarStore.listener = null;
            }
            cancelTask();
        }
        if (wait) {
            loading = false;
            postMessage(null);
        }
    }
    //}}}
    //{{{ postMessage
    
    private void postMessage(Object message) {
        // A null sentinel empties the queue first and becomes its only entry. For example, three
        // pending messages plus null leave [null]. notifyAll wakes a worker waiting on the queue.
        synchronized (messageQueue) {
            if (message == null) {
                messageQueue.removeAllElements();
            }
            messageQueue.addElement(message);
            messageQueue.notifyAll();
        }
    }
    
    //}}}

    //{{{ getNativeId
    /**
     * Return the native PIM id for a sync map item. If the id cannot be
     * obtained, return null and warn about it.
     *
     * @param item Sync map item.
     *
     * @return The unique id for the PIM record represented by the sync
     * map item.
     */
    public static final Integer getNativeId(ChangeRecord item) {
        // The native id is the owner's nativeId as an Integer. A missing owner or id gives null
        // and is logged.
        final MailIdentifier mail = (MailIdentifier) item.getOwner();
        final Integer nativeId = mail != null ? (Integer) mail.nativeId : null;
        if (nativeId == null) {
            Log.fatal("Can't get native ID from a sync map item");
        }
        return nativeId;
    }
    //}}}

    /**
     * Return true if the item shown on the current screen belongs to the
     * event with the given native id.
     *
     * @param idField Id of the screen item that carries the event.
     *
     * @param nativeId Unique ID for the PIM item that was just changed.
     *
     * @return true if the current item's event has the same native id.
     */
    private static boolean matchesNativeId(int idField, Integer nativeId) {
        // Looks up the item with idField on the current ItemListScreen and compares the request id
        // of its Bookmark payload. Any other screen, a missing item or another payload gives
        // false.
        boolean equal = false;
        Z7Socrates.getPlatform();
        Displayable currentScreen = ScreenController.getCurrentDisplayable();
        BaseItem eventView;
        if (nativeId != null && currentScreen instanceof ItemListScreen
                && (eventView = ((ItemListScreen) currentScreen).getItemById(idField)) != null
                && eventView.payload instanceof Bookmark) {
            Bookmark currentEvent = (Bookmark) eventView.payload;
            if (currentEvent != null
                    && nativeId.equals(currentEvent.getRequestId())) {
                equal = true;
            }
        }
        return equal;
    }

    private static void showAlert(String msg, int type, AttachmentSource source, Object userData) {
        // The dialog keeps the listener and user data, which handleCommand gets back through
        // getUserData.
        final InfoDialog warning = new InfoDialog(msg, type);
        warning.setListener(source);
        warning.setUserData(userData);
        CommandScreen.showDialog(warning);        
    }
    
    public final boolean shouldShowStatusBar() {
        // False until the month picker exists.
        return agendaView != null && agendaView.isActive();
    }
    
    //}}}
    //{{{ Access for NotificationWorker

    static boolean isLoading(CalendarManager manager) {
        return manager.loading;
    }

    static Vector getMessageQueue(CalendarManager manager) {
        return manager.messageQueue;
    }

    static Account getCurrentSource(CalendarManager manager) {
        return manager.currentSource;
    }

    static int getCurrentView(CalendarManager manager) {
        return manager.handleLeftSoftKey();
    }

    static boolean isActive(CalendarManager manager) {
        return manager.active;
    }

    static String[] getShowAsLabels() {
        return SHOW_AS_LABELS;
    }

    /**
     * The view argument is ignored. The disabled view is always launched, with parm as its message
     * flag.
     */
    static void disableView(CalendarManager manager, int view, Object parm) {
        manager.showView(UI_DISABLED, parm);
    }

    static CalendarViewTask getPendingTask(CalendarManager manager) {
        return manager.pendingTask;
    }

    /**
     * Returns the task it stores, so the caller can assign and use it in one expression.
     */
    static CalendarViewTask setPendingTask(CalendarManager manager, CalendarViewTask task) {
        manager.pendingTask = task;
        return task;
    }

    /**
     * True if the event open in the current view has the native id of the
     * given sync map item.
     */
    static boolean hasSameNativeId(CalendarManager manager, ChangeRecord item) {
        // Compares with the event open in the current view. The editor is read through the start
        // field's movePayload[1], the attendee list through item 1009, and view 7 through item
        // 1000. Other views are logged and give false, as does a null native id.
        Integer nativeId = getNativeId(item);
        if (nativeId != null) {
            int view = manager.handleLeftSoftKey();
            switch (view) {
                case UI_EDITOR: {
                    Z7Socrates.getPlatform();
                    ItemListScreen screen = (ItemListScreen) ScreenController.getCurrentDisplayable();
                    BaseItem startItem;
                    Object[] movePayload = (screen != null && (startItem = screen.getItemById(1002)) != null
                            && startItem instanceof InputField)
                            ? (Object[]) ((InputField) startItem).payload : null;
                    if (movePayload != null) {
                        return nativeId.equals(((Bookmark) movePayload[1]).getRequestId());
                    }
                    break;
                }
                case UI_ATTENDEES:
                    return matchesNativeId(1009, nativeId);
                case 7:
                    return matchesNativeId(1000, nativeId);
                default:
                    Log.fatal("hasSameNativeId: Unexpected View ID=" + view);
                    break;
            }
        }
        return false;
    }

    static DatePicker getAgendaView(CalendarManager manager) {
        return manager.agendaView;
    }

    /**
     * Only stores the date. The view is not rebuilt until something launches it.
     */
    static Date setSelectedDate(CalendarManager manager, Date date) {
        manager.selectedDate = date;
        return date;
    }

    /**
     * Launches the view with no parameter, cancelling any pending task first through showView.
     */
    static void launchView(CalendarManager manager, int view) {
        manager.showView(view, null);
    }

    //}}}
}
