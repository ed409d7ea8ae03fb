/*
 * Keeps calendar appointments for one account in two Codec stores: store 13 holds each appointment
 * record under an integer id, and store 12 holds two index records. One index record maps each id
 * to its occurrence entries, split into non-recurring and recurring sub-records; the other holds
 * every occurrence in one list ordered by element 0, with a parallel list of owning ids. Sync
 * callbacks (createMergedEntry, updateEntry, deleteItem, createEntry) and UI calls
 * (addAppointment, updateAppointment, removeAppointment) write the record, rebuild the affected
 * index entries, commit both index records and then schedule reminders. Reads such as
 * getRecordsBetween, getDisplayEntries and hasConflict answer from the sorted list and fetch
 * records only for matching entries. markDeliveryPending must run first, because it sets context
 * and loads or creates the index records that the index and reminder code dereferences.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Occurrence entries are long[3] arrays from makeEntry. Element 2 is -1 for a non-recurring
 * appointment and the occurrence's recurrence id for a recurring one. The sorted list is ordered
 * by element 0, the end time, so scans that care about start times cannot stop early.
 */
public final class CalendarStore extends SyncDataStore {
    /**
     * Guards indexStore, sortedIndex and the Codec reads and writes. An index change and its
     * commit are done under one hold of this lock, so the two index records are persisted
     * together.
     */
    private final Object lock = new Object();
    /**
     * Folder object from account.getFolder(), set by markDeliveryPending. Its accountId keys every
     * ReminderManager call, so the reminder paths need it to be set first.
     */
    private Account context;
    /**
     * Store 12, record id 1. Sub-record 3 maps ids of non-recurring appointments, and sub-record 4
     * maps ids of recurring ones, to their lists of occurrence entries. Lookups try 3 first, then
     * 4.
     */
    private Record indexStore;
    /**
     * Store 12, record id 2. Key 6 is the list of occurrence entries ordered by element 0, and key
     * 5 is the list of Integer appointment ids at the same positions. Every insert or removal
     * touches both lists at the same index, so they stay aligned.
     */
    private Record sortedIndex;

    CalendarStore(final SyncMapDataStore container) {
        // The 257 passed to the base class is reused below as the item type of each MailIdentifier
        // and as the key for service lookups.
        super(container, 257);
    }

    /**
     * Stores a new appointment and indexes it, returning the new id or -1. Occurrences are
     * expanded before the record is written because expandRecurrence can rewrite a COUNT rule on
     * rec into an UNTIL date, and that change then becomes part of what is stored.
     */
    private int insertAppointment(final Bookmark rec) {
        final ArrayItemList instances = expandOccurrences(rec);

        // The presence of a rule under 1055769 selects sub-store 4 (recurring); otherwise
        // sub-store 3 is used.
        final boolean recurring = rec.containsKey(1055769);
        final int subStore = recurring ? 4 : 3;

        int id = -1;

        synchronized (lock) {
            try {
                // Passing -1 asks Codec.set for a new record id, which it returns. If this call
                // throws, id stays -1 and the rollback below is skipped.
                id = Codec.set(13, baseOffset, -1, rec);
                
                // The per-id entry is written before the sorted entries, and both index records
                // are committed together. If any step throws, the catch undoes the sorted entries,
                // and through getIndexEntry the per-id entry as well, then deletes the record.
                putIndexEntry(subStore, id, instances);
                insertSortedIndex(id, instances);
                commitIndex();
            } catch (Exception ex) {
                Log.error("Apt add failed", ex);
                if(id != -1) {
                	// getIndexEntry removes the per-id entry while handing its occurrences to
                	// removeSortedIndex. The rolled-back index is not committed again here.
                	removeSortedIndex(id, getIndexEntry(id));
                	Codec.remove(13, baseOffset, id);
                }
                return -1;
            }
        }
        
        // Reminders are scheduled after the lock is released, using the occurrence list that was
        // computed before the write.
        scheduleReminders(id, subStore, rec, instances);

        return id;
    }

    /**
     * Removes the appointment's index entries, commits the index, then deletes the record. Because
     * the commit comes first, a failed commit leaves the record in store 13. The finally block
     * clears the appointment's reminders whether or not the removal succeeded.
     */
    private Z7Result deleteAppointment(final int id) {
        try {
            synchronized (lock) {
                removeSortedIndex(id, getIndexEntry(id));
                commitIndex();
                Codec.remove(13, baseOffset, id);
            }
        } catch (Exception ex) {
            Log.error("Apt Deletion Failed", ex);
            return Z7Result.FAILED;
        } finally {
            ReminderManager mgr = ReminderManager.getInstance();
            mgr.removeItem(id, context.accountId);
        }
        return Z7Result.NONE;
    }

    //Updates existing instance of sdAppointment
    private void storeAppointment(final int id, final Bookmark rec) {
        // Overwrites the record at an existing id. It touches neither index record, so callers
        // update and commit the index themselves.
        Codec.set(13, baseOffset, id, rec);
    }

    //Converts an instance of sdAppointment to sdsyncRecord
    public final Z7Result createEntry(final BaseOperation op, final BaseCommand data, final ConfigBlock[] record) {
        // Loads the record for the identifier's second int id and returns it through record[0]; op
        // is not read. A read or cast failure is logged and reported as FAILED, with record[0]
        // left unchanged.
        final MailIdentifier itemId = (MailIdentifier) data;
        final int id = itemId.getIntId2();
        try {
            Bookmark rec;
            synchronized (lock) {
                rec = (Bookmark) Codec.get(13, baseOffset, id);
            }
            record[0] = rec;
        } catch (Exception ex) {
            Log.error("Deserializing Apt Failed", ex);
            return Z7Result.FAILED;
        }
        return Z7Result.NONE;
    }

    //Converts an instance of sdsyncRecord to sdAppointment
    //Persists the instance of sdAppointment
    public final Z7Result createMergedEntry(final BaseOperation op, final ConfigBlock thisRecord, final BaseCommand[] id, final ChangeKey[] newSPCID) {
        // The incoming record is wrapped in a new Bookmark first. The store-full check comes
        // before any write, so a full store fails without storing or indexing anything.
        final Bookmark rec = new Bookmark(thisRecord);

        if (isStoreFull())
            return Z7Result.FAILED;

        final int apptId = insertAppointment(rec);
        if (apptId < 0)
            return Z7Result.FAILED;

        // The new identifier pairs the stored id with the account's folder id and item type 257.
        // The change key is stamped with the current time.
        id[0] = new MailIdentifier(new Integer(apptId), account.getFolderId(), (short) 257);
        final ChangeKey spcid = new CalendarStamp(System.currentTimeMillis());
        newSPCID[0] = spcid;

        return Z7Result.NONE;
    }

    public final Z7Result deleteItem(final BaseOperation op, final BaseCommand data) {
        // Only the identifier's second int id is used, and deleteAppointment's result is returned
        // as is.
        return deleteAppointment(((MailIdentifier) data).getIntId2());
    }

    // Checks whether an occurrence of another appointment overlaps any occurrence of the given one
    public final boolean hasConflict(final Bookmark apt) {
        synchronized (lock) {
            // Every freshly expanded occurrence of apt is compared against every indexed
            // occurrence, so the work grows with the product of the two counts.
            final ArrayItemList occurrences = (ArrayItemList) ((Bundle) sortedIndex.get(6));
            final int count = occurrences.size();
            if (count < 1) {
                return false;
            }
            // Positions in ids line up with positions in occurrences, so ids.elementAt(k) is the
            // owner of occurrence k.
            final ArrayItemList ids = (ArrayItemList) ((Bundle) sortedIndex.get(5));
            // apt is expanded the same way as in insertAppointment, which can rewrite a COUNT rule
            // on apt itself.
            final ArrayItemList instances = expandOccurrences(apt);
            final int instanceCount = instances.size();
            for (int i = 0; i < instanceCount; i++) {
                final long[] occ = (long[]) instances.elementAt(i);
                for (int k = 0; k < count; k++) {
                    final long[] other = (long[]) occurrences.elementAt(k);
                    // Element 1 is the start and element 0 the end, so this is the strict overlap
                    // test: other starts before occ ends, and other ends after occ starts.
                    // Touching intervals such as 10:00–11:00 against 11:00–12:00 do not count as a
                    // conflict.
                    if (other[1] < occ[0] && other[0] > occ[1]) {
                        // An overlapping occurrence whose record carries the same 1055763 bytes as
                        // apt is skipped, so an appointment already in the index does not conflict
                        // with itself.
                        final byte[] zid = apt.getBytes(1055763);
                        final Bookmark otherRec = getRecord(((Integer) ids.elementAt(k)).intValue());
                        if (!DateUtils.arraysEqual(zid, otherRec.getBytes(1055763))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Replaces a stored appointment from a sync record, re-indexes only when needed, then
     * reschedules reminders. Existing reminders are dropped before anything else, and any
     * exception on the way ends in FAILED.
     */
    public final Z7Result updateEntry(final BaseOperation op, final BaseCommand data, final ConfigBlock thisRecord, final BaseCommand[] id, final ChangeKey[] newSPCID) {
        try {
            if (isStoreFull()) {
                return Z7Result.FAILED;
            }
            final int apptId = ((MailIdentifier) data).getIntId2();
            ReminderManager.getInstance().removeItem(apptId, context.accountId);
            final Bookmark rec = new Bookmark(thisRecord);
            Log.debug("Updating >" + rec.getString(1055745, null));
            int subStore;
            synchronized (lock) {
                final Bookmark stored = getRecord(apptId);
                // Start (1055749) and end (1055773) dates are compared by their millisecond
                // values.
                final boolean timeChanged = !(stored.getDate(1055749).getTime() == rec.getDate(1055749).getTime()
                        && stored.getDate(1055773).getTime() == rec.getDate(1055773).getTime());
                final boolean wasRecurring = stored.containsKey(1055769);
                // subStore first reflects the stored record, so it is still correct for reminder
                // scheduling when no re-index happens.
                subStore = wasRecurring ? 4 : 3;
                // Re-index unless a non-recurring event kept its times and stays non-recurring
                if (timeChanged || subStore == 4 || wasRecurring != rec.containsKey(1055769)) {
                    removeSortedIndex(apptId, getIndexEntry(apptId));
                    final ArrayItemList instances = expandOccurrences(rec);
                    insertSortedIndex(apptId, instances);
                    // Recomputed from the new record, so an appointment that gains or loses its
                    // rule moves between sub-stores 3 and 4. getIndexEntry has already removed the
                    // id from the old sub-store.
                    subStore = rec.containsKey(1055769) ? 4 : 3;
                    putIndexEntry(subStore, apptId, instances);
                    commitIndex();
                }
                storeAppointment(apptId, rec);
            }
            // findIndexEntry reads the entry without removing it, so it returns the new list after
            // a re-index or the untouched list otherwise.
            scheduleReminders(apptId, subStore, rec, findIndexEntry(apptId));
            // The caller's identifier is handed back unchanged; only the change key is new.
            id[0] = data;
            newSPCID[0] = new CalendarStamp(System.currentTimeMillis());
            return Z7Result.NONE;
        } catch (Exception ex) {
            Log.error("Appt Update Failed", ex);
            return Z7Result.FAILED;
        }
    }

    public final boolean checkItem(final BaseOperation op, final BaseCommand data, final SyncRecord status, final Z7Result result) {
        // Always reports false, and none of the arguments are read.
        return false;
    }
    
    public final void notifyResult(short operation, Object data, Z7Result resultCode) {
    	// Only logs the delivery notification; the store is not changed.
    	Log.info ( "SDCalendarStore.packageDataDeliveryNotification:"
    				+ operation 
    				+ " , " 
    				+ data
    				+ ","
    				+ resultCode);	
    }

    //Removes index entries outside the active date range
    //Deletes appointments that have no occurrences left in it
    public final Z7Result purgeExpired() {
        // Get the date range.
        TimeZone tz = DateUtils.defaultZone();
        final Date range[] = Account.getDateRange(tz, false);
        final long startTime = range[0].getTime();
        final long endTime = range[1].getTime();

        // indIdx walks the sorted list. After a removal it is decremented, so the increment at the
        // bottom revisits the slot that now holds the following entry.
        int indIdx = 0;
        Bundle v;
        do {
            synchronized (lock) {
                // The list is read again on each pass under the lock, and an empty list ends the
                // purge with NONE.
                if ((v = ((Bundle) sortedIndex.get(6))) == null || v.isEmpty()) {
                    return Z7Result.NONE;
                }
                final long[] occurrence = (long[]) v.get(indIdx);
                // With element 0 the end and element 1 the start, an entry is dropped when it ends
                // at or before the window start, or starts at or after the window end. For a
                // window of 1000 to 5000, an entry ending at 1000 is dropped, an entry ending at
                // 1001 that starts at 900 is kept, and an entry starting at 5000 is dropped.
                if (occurrence[0] <= startTime || occurrence[1] >= endTime) {
                    // Both parallel lists lose the same position, and the removed id tells which
                    // appointment the entry belonged to.
                    v.removeAt(indIdx);
                    final Integer obj = (Integer) ((Bundle) sortedIndex.get(5)).removeAt(indIdx--);
                    final int apptId = obj;

                    // See if this is a non-recurring event, or a recurring
                    // event w/no open ranges left
                    boolean removeFully = (occurrence[2] == -1L);

                    // If the event is recurring, see if its recurrence ended
                    // before the time range we support.
                    if (!removeFully) {
                        // If the record cannot be read, removeFully stays false and only this
                        // entry is removed.
                        Bookmark rec = getRecord(apptId);

                        if (rec != null) {
                            final RecurrenceRule rule = rec.getRule();

                            if (rule != null) {
                                final Date d = rule.getDate(RecurrenceRule.UNTIL);
                                if (d != null && d.getTime() < startTime)
                                    removeFully = true;
                            }
                        }
                    }
                    if (removeFully) // remove entire index entry
                    {
                        // Whole removal: getIndexEntry drops the per-id entry, and
                        // removeSortedIndex drops any sorted entries that remain for it.
                        removeSortedIndex(apptId, getIndexEntry(apptId));
                    } else // remove only this instance
                    {
                        // Partial removal: this occurrence leaves the per-id list, matched on all
                        // three values, and the sorted list, matched on end value and id.
                        final ArrayItemList ilist = new ArrayItemList(1);
                        ilist.add(occurrence);
                        removeIndexEntry(apptId, occurrence);
                        removeSortedIndex(apptId, ilist);
                    }
                    try {
                        // commitIndex throws when the store write fails, so the purge stops with
                        // FAILED at the first such failure.
                        commitIndex();
                    } catch (Exception ex) {
                        Log.error("Purging Item Failed", ex);
                        return Z7Result.FAILED;
                    }

                    if (removeFully) {
                        // For a full removal, the service entry for type 257 is told to remove the
                        // item and the record is deleted from store 13. If a change record still
                        // maps to this id, markDeliveryPending is then called.
                        final MailIdentifier itemId = new MailIdentifier(new Integer(apptId), apptId, (short) 257);
                        final ByteValue deleteOp = new ByteValue();
                        context.getServiceEntry(257).remove(deleteOp, itemId);
                        Codec.remove(13, baseOffset, apptId);
                        ChangeRecord[] chgRecd = new ChangeRecord[1];
                        if (Z7Result.isSuccess(getMapItemByNativeId(itemId, chgRecd))) {
                            markDeliveryPending();
                        }
                    }
                }
            }
            // Runs after both the kept case and the removed case. The loop ends once indIdx passes
            // the last entry of the list read last.
            indIdx++;
        } while (indIdx < v.size());

        return Z7Result.NONE;
    }

    // Loads the index records, creating them when the store has none yet
    final void markDeliveryPending() {
        synchronized (lock) {
            // context is refreshed on every call, but the index is loaded only while
            // deliveryPending is false, so later calls keep using the index records already in
            // memory.
            this.context = this.account.getFolder();
            if (!deliveryPending) {
                // When store 12 is missing, empty sub-records 3 and 4 and empty sorted lists 6 and
                // 5 are created and written as records 1 and 2.
                if (Codec.lookup(12, baseOffset).isMissing()) {
                    try {
                        final Record newInd1 = new Record();
                        final Record newInd2 = new Record();
                        indexStore = new Record();
                        indexStore.put(3, newInd1);
                        indexStore.put(4, newInd2);
                        final ArrayItemList newSorted1 = new ArrayItemList();
                        final ArrayItemList newSorted2 = new ArrayItemList();
                        sortedIndex = new Record();
                        sortedIndex.put(6, newSorted1);
                        sortedIndex.put(5, newSorted2);
                        Codec.set(12, baseOffset, 1, indexStore);
                        Codec.set(12, baseOffset, 2, sortedIndex);
                    } catch (Exception ex) {
                        Log.error("Cal: Index Store creation failed.", ex);
                    }
                } else {
                    try {
                        indexStore = (Record) Codec.get(12, baseOffset, 1);
                        sortedIndex = (Record) Codec.get(12, baseOffset, 2);
                    } catch (Exception ex) {
                        Log.error("Cal: Could not retrieve indexing data.", ex);
                    }
                }
                // Set even when creating or loading failed and the error was only logged, so
                // loading is not tried again until finishClear resets the flag.
                deliveryPending = true;
            }
        }
    }

    private void commitIndex() {
        synchronized (lock) {
            try {
                // Failures are logged and passed on, so callers' catch blocks see a failed commit.
                Codec.set(12, baseOffset, 1, indexStore);
                Codec.set(12, baseOffset, 2, sortedIndex);
            } catch (Exception ex) {
                Log.error("IndexStore commit failed.", ex);
                throw new RuntimeException("IndexStore commit failed.", ex);
            }
        }
    }

    // Checks the free space.  (To see if we have any room to store Appointments)
    public final boolean isStoreFull() {
        boolean full;
        synchronized (lock) {
            // Free space is measured on store 12 only, and anything under 10240 counts as full.
            // Listeners are notified with code 4 after the lock is released.
            full = (Codec.lookup(12, baseOffset).freeSpace() < 10240);
        }
        if (full) {
            notifyListeners((ChangeRecord) null, 4);
        }
        return full;
    }

    /*
     * Returns the stored appointment with the given id
     */
    public final Bookmark getRecord(int id) {
        // Returns null on any read failure, so callers check for null. Callers that already hold
        // the lock enter it again, which Java monitors allow.
        try {
            synchronized (lock) {
                return (Bookmark) Codec.get(13, baseOffset, id);
            }
        } catch (Exception ex) {
            Log.error("Z7Apt retrieval failed", ex);
            return null;
        }
    }
    
        
    /*
    * Finds the stored appointment with the same id blob as the given one
    */
    public final Object[] findMatch(final Bookmark spAptRec) {
        // Result slots are [0] the stored record, [1] its id as an Integer, and [2] the position
        // of the matching entry or -1. When nothing matches, all three slots stay null.
        Object[] ret = { null , null , null };
        // Recurrence is read here from the 1055772 flag, not from the presence of a rule under
        // 1055769, and only the ids in that one sub-store are searched.
        boolean recurring = spAptRec.getBoolean(1055772, false);
        int index;
        int indexSize;
        int[] indexArray;

        final byte[] ZId = spAptRec.getBytes(1055763);
        int substore = (recurring ? 4 : 3);

        synchronized (lock) {
            // A null key array counts as an empty sub-store. Ids whose record cannot be read are
            // skipped.
            if ((indexArray = indexStore.getRecord(substore).getKeys()) == null) {
                indexSize = 0;
            } else {
                indexSize = indexArray.length;
            }

            for (index = 0; index < indexSize; index++) {
                int syncId = indexArray[index];
                final Bookmark nativeRec = getRecord(syncId);
                if (nativeRec != null) {
                    final byte[] ZId2 = nativeRec.getBytes(1055763);
                    if (DateUtils.arraysEqual(ZId, ZId2)) {
                        ret[0] = nativeRec;
                        ret[1] = new Integer(syncId);
                        int offset = -1;
                        // For a recurring match, the recurrence id (1055766) of spAptRec's first
                        // entry is looked up among the stored record's entries with indexOfTime.
                        // The offset stays -1 when either record has no entries.
                        if (recurring) {
                            // find the index of the matching occurrence
                            if (nativeRec.getEntryCount() > 0) {
                                Record firstOccur = spAptRec.getEntryAt(0);
                                if (firstOccur != null) {
                                    offset = nativeRec.indexOfTime(firstOccur.getDate(1055766));
                                }
                            }
                        }
                        ret[2] = new Integer(offset);

                        return ret;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Create a list of all occurrences (instances) and exceptions of this
     * appointment.
     */
    private ArrayItemList expandOccurrences(final Bookmark apt) {
        // A recurring record is expanded over the whole active range. A non-recurring record gives
        // exactly one entry with recurrence id -1, which is the marker purgeExpired uses to delete
        // such appointments outright.
        final boolean recurring = apt.containsKey(1055769);
        if (recurring) {
          final Date range[] = Account.getDateRange(DateUtils.defaultZone(), false);
          return expandRecurrence(apt, null, null, range);
        } else {
          final long actionType = -1L;
          final long start = apt.getDate(1055749).getTime();
            final long end = apt.getDate(1055773).getTime();

            final ArrayItemList ilist = new ArrayItemList(1);
            final long[] occ = makeEntry(start, end, actionType);
            ilist.add(occ);
            return ilist;
        }
    }

    /**
     *  Expand all occurrences between the given start and end dates.  
     *  Add all occurrences and exceptions to the given ArrayItemList.  The list must be in order by start date.
     */
    private ArrayItemList expandRecurrence(final Bookmark apt, Date start, Date end, final Date range[]) {
        final RecurrenceRule rule = apt.getRule();
        // A missing rule, or below a missing time zone, gives an empty list, so such an event gets
        // no index entries.
        if (rule == null) {
            Log.fatal("Recurring event has no recurrence rule: " + apt);
            return new ArrayItemList(0);
        }
        
        // an event must have a valid time zone rule
        final TimeZoneRule tzone = apt.getSource();
        if (tzone == null) {
            Log.fatal("Recurring event has no time zone: " + apt);
            return new ArrayItemList(0);
        }

        // make sure we're expanding between valid dates
        if (start == null) start = range[0];
        if (end == null) end = range[1];

        Log.debug ("Apt> " + apt.getString(1055745, null));
        
        //Get list of all occurrences (instances , exceptions) in ascending order of time
        ArrayItemList ilist = new ArrayItemList();
        
        final Date dStart = apt.getDate(1055749);
        Date currDate = dStart;
        // finished means the series has an end date; nofloating means it is bounded by an
        // occurrence count instead.
        boolean finished = rule.containsKey(RecurrenceRule.UNTIL);
        boolean nofloating = rule.containsKey(RecurrenceRule.COUNT);
        // set by nextOccurrence when no more occurrences will occur
        final boolean[] exhausted = new boolean[1];

        // A rule limited by an occurrence count gets that count converted into an UNTIL date
        if (nofloating && !finished) {
            // nextOccurrence is called with the count as its step instead of 1, and the returned
            // date becomes UNTIL. Writing the rule back under 1055769 changes apt itself, so later
            // expansions see an UNTIL rule and no COUNT.
            final Date utlDate = rule.nextOccurrence(dStart, dStart, tzone, rule.getInt(RecurrenceRule.COUNT, 0), exhausted, new TimeZone[1]);
            rule.put(RecurrenceRule.UNTIL, utlDate);
            finished = true;
            //then reset the occurrence count
            rule.remove(RecurrenceRule.COUNT);
            apt.put(1055769, rule);
        }

        // Skip over any occurrences that occur before our range starts
        if (start.getTime() > dStart.getTime()) {
            // Starting the search at the window start skips occurrences before the window without
            // generating them.
            currDate = start;
        }
        
        long rangeStart = currDate.getTime();

        // -1 means the series has no end date, and the guard below then always runs the loop. A
        // finished series whose UNTIL lies before the search start gives an empty list.
        final long rangeEnd = (finished ? rule.getDate(RecurrenceRule.UNTIL).getTime() : -1L);

        if ( (!finished) || (rangeEnd >= rangeStart) )
        {
            final long rangeLimit = end.getTime();
            //Duration of an occurrence in ms.
            final long duration = apt.getDate(1055773).getTime() - dStart.getTime();
    
            // Compute the occurrences.
            while (rangeStart < rangeLimit) {
    
                final TimeZone[] timezone = new TimeZone[1];
    
                // Find the next occurrence.
                final Date next = rule.nextOccurrence(dStart, currDate, tzone, 1, exhausted, timezone);
                // Each step asks for the next occurrence from currDate, along with the time zone
                // it falls in; that zone is used for the next-day step and the log line.
                final long occurTime = next.getTime();

                // Stops when the rule reports no more occurrences or the next one falls after
                // UNTIL; an occurrence exactly at UNTIL is still kept.
                if (exhausted[0] || (finished && rangeEnd < occurTime)) {
                    break;
                }
                
                final Calendar timeNow = Calendar.getInstance(timezone[0]);
                timeNow.setTime(next);                          
               
                Log.debug("" + timeNow.get(Calendar.HOUR_OF_DAY) + ":" + timeNow.get(Calendar.MINUTE) 
                		+ ", " + timeNow.get(Calendar.DATE) 
                		+ " " + timeNow.get(Calendar.MONTH)
                		+ ", " + timeNow.get(Calendar.YEAR)
                		+ ", TZ: " + timezone[0].getID());
                
                // If the occurrence isn't within the time range we care about, stop
                if (occurTime >= rangeLimit) {
                    break;
                }
                
                long[] occ = null;
    
                // If there is an exception, use it in place of this occurrence.
                Record ex = apt.findByTime(occurTime);
                // An exception record found by the occurrence time supplies its own start, end and
                // recurrence id.
                if (ex != null) {
                    occ = makeEntry(ex.getDate(1055749).getTime(), ex.getDate(1055773).getTime(),
                                    ex.getDate(1055766).getTime());
                }

                //skip excluded occurrences.
                if (apt.containsKey(1055768) && apt.containsTime(next)) {
                    // The exclusion check comes after the exception lookup, so an excluded time is
                    // skipped even when an exception exists for it, and the search still moves
                    // past it.
                    currDate = DateUtils.nextDay(occurTime, timezone[0]);
                    rangeStart = currDate.getTime();
                    continue;
                }

                // No exception for this occurrence.
                if (occ == null) {
                    // Regular occurrences keep the base duration. For example, a base of
                    // 09:00–10:30 gives 5,400,000 ms, so an occurrence at time t becomes {t +
                    // 5400000, t, t}.
                    occ = makeEntry(occurTime, occurTime + duration, occurTime);
                }
                ilist.add(occ);

                // The search resumes from DateUtils.nextDay of this occurrence, computed in the
                // occurrence's own zone, and rangeStart follows it for the loop test.
                currDate = DateUtils.nextDay(occurTime, timezone[0]);
                rangeStart = currDate.getTime();
            }
            
            //Include exceptions moved into the range from outside of it.
            final int exCount = apt.getEntryCount();
            if (exCount > 0) {
                final long zRangeStart = range[0].getTime();
                
                for (int i = 0; i < exCount; i++) {
                    final Record ex = apt.getEntryAt(i);
                    final long exId = ex.getDate(1055766).getTime();
                    if (exId < zRangeStart || exId >= rangeLimit) {
                        final long exStart = ex.getDate(1055749).getTime();
                        if (exStart >= zRangeStart && exStart < rangeLimit) {
                            final long exEnd = ex.getDate(1055773).getTime();
                            ilist.add(makeEntry(exStart, exEnd, exId));
                        }
                    }
                }
            }
        }
        return ilist;        
    }  

    private void putIndexEntry(final int subStore, final int id, final ArrayItemList list) {
        // Replaces whatever list the id had in the given sub-store. It does not remove the id from
        // the other sub-store.
        indexStore.getRecord(subStore).put(id, list);
    }

    private ArrayItemList getIndexEntry(final int id) {
        // Removes the id's list from sub-store 3, or from 4 if 3 had none, and returns it, or null
        // if neither had it. Callers pass the result straight to removeSortedIndex, so one call
        // clears the id from both indexes.
        ArrayItemList instances = (ArrayItemList) indexStore.getRecord(3).remove(id);
        if (instances == null) {
            instances = (ArrayItemList) indexStore.getRecord(4).remove(id);
        }
        return instances;
    }

    // Remove an entry from the index
    private void removeIndexEntry(final int id, final long[] occurrence) {
        Record indexList;
        // Only the first entry equal in all three values is removed, and the shortened list is put
        // back into the sub-store it came from. Nothing happens when the id is in neither
        // sub-store.
        ArrayItemList instances = (ArrayItemList) (indexList = indexStore.getRecord(3)).remove(id);
        if (instances == null) {
            instances = (ArrayItemList) (indexList = indexStore.getRecord(4)).remove(id);
        }

        if (instances != null) {
            for (int i = 0; i < instances.size(); i++) {
                final long[] old = (long[]) instances.elementAt(i);
                if (old[0] == occurrence[0] && old[1] == occurrence[1] && old[2] == occurrence[2]) {
                    instances.removeAt(i);
                    break;
                }
            }
            indexList.put(id, instances);
        }
    }

    //Find index entry
    private ArrayItemList findIndexEntry(final int id) {
        // Uses the same lookup order as getIndexEntry but leaves the entry in place.
        ArrayItemList instances = (ArrayItemList) indexStore.getRecord(3).get(id);
        if (instances == null) {
            instances = (ArrayItemList) indexStore.getRecord(4).get(id);
        }
        return instances;
    }

    // Insert all occurrences for the requested Appointment Instance into the sorted index
    private void insertSortedIndex(final int id, final ArrayItemList instances) {
      
        // Each entry goes before the first one with an equal or larger element 0, so equal keys
        // end up newest first. The id is inserted at the same position so the two lists stay
        // aligned. For example, keys [10, 20, 30] plus a new 20 give [10, new 20, 20, 30].
        final  int instanceCount = (instances != null ? instances.size() : 0);
        if (instanceCount <= 0) return;
    	
        final ArrayItemList vOccStart;
        if ((vOccStart = (ArrayItemList)((Bundle) sortedIndex.get(6))) != null) {
            final Bundle vRecId = ((Bundle) sortedIndex.get(5));

            for (int i = 0; i < instanceCount; i++) {
                final long[] rec = (long[]) instances.elementAt(i);
                int position = findInsertIndex(rec[0], vOccStart);
                // -1 comes back only for an empty list, where position 0 is the right place.
                if (position < 0) {
                    position = 0;
                }
                vOccStart.insertElementAt(rec, position);
                vRecId.insert(position, new Integer(id));
            }
        }
    }

    // Remove all occurrences for the requested Appointment Instance from the sorted index
    private void removeSortedIndex(final int id, final ArrayItemList instances) {
        // Every sorted entry with the same element 0 and the same id is removed, not only the
        // first; the other two values are not compared. An occurrence with no sorted entry is
        // skipped.
        if (instances == null) return;

        final ArrayItemList vOccStart = (ArrayItemList) ((Bundle) sortedIndex.get(6));
        final Bundle vRecId = ((Bundle) sortedIndex.get(5));

        if (vOccStart == null || vOccStart.isEmpty())
            return;

        final int instanceCount = instances.size();

        for (int i = 0; i < instanceCount; i++) {
            // Find the occurrence by scanning for the common sort key
            final long[] occ = (long[]) instances.elementAt(i);
            final long start = occ[0];

            // findInsertIndex gives the first position whose key is at least start, which is where
            // a run of equal keys begins.
            int position = findInsertIndex(start, vOccStart);
            if (position < 0)
                continue;

            // Search for matching occurrence by id, there might be multiples
            // with a common key that we need to step through
            while (position < vOccStart.size()) {
                final long[] next = (long[]) vOccStart.elementAt(position);
                if (start != next[0])
                    break;

                boolean match = (id == ((Integer) vRecId.get(position)).intValue());
                // Removing an entry leaves position pointing at the next one, so only a non-match
                // advances it.
                if ( match ) {
                    vRecId.removeAt(position);
                    vOccStart.removeAt(position);
                } else {
                    position += 1;
                }
            }
        }
    }

    // Extends the indexed occurrences of the recurring events over the active date range.
    public final void expandAll(boolean futureOnly) {
        // Works only on sub-store 4. For each recurring id it computes occurrences for a window
        // next to the ones already indexed and appends them to both indexes, then commits once at
        // the end.
        synchronized (lock) {
            final Record tindex = indexStore.getRecord(4);
            if (tindex == null)
                return;

            // Get the date range
	        final TimeZone tz = DateUtils.defaultZone();
            Date range[] = Account.getDateRange(tz, false);

            // Compute the occurences for the recurring events.
            for (int i = 0; i < tindex.size(); i++) {

                final int indexId = tindex.keyAt(i);

                final Bookmark rec = getRecord(indexId);
                if (rec == null) {
                    continue;
                }

                ArrayItemList instances = (ArrayItemList) tindex.get(indexId);
                if (instances == null) {
                    instances = new ArrayItemList();
                }

                Date start = range[0];
                Date end = range[1];

                // Limit the expansion by the already-known occurrences.
                final int size = instances.size();
                if (size > 0) {
                    // With futureOnly, the window runs from the range start to the start of the
                    // day of the first known entry's recurrence id. Otherwise it starts at nextDay
                    // after the last known entry's recurrence id and runs to the range end. With
                    // no known entries, the whole range is used.
                    if (futureOnly) {
                        int position = 0;
                        long[] occ = (long[]) instances.elementAt(position);
                        end = DateUtils.startOfDay(occ[2]);
                    } else {
                        int position = size - 1;
                        long[] occ = (long[]) instances.elementAt(position);
                        start = DateUtils.nextDay(occ[2], tz);
                    }
                }

                // Check to ensure recurrence rule is within range.
                final RecurrenceRule recurrence = rec.getRule();
                if (recurrence != null) {
                    final Date dt = recurrence.getDate(RecurrenceRule.UNTIL);
                    // A series that ended before the window start needs no expansion.
                    if (dt != null && dt.getTime() < start.getTime())
                        continue;
                }

                // Compute occurrencs within the range.
                final ArrayItemList ilist = expandRecurrence(rec, start, end, range);

                final int ilistSize = ilist.size();
                if (ilistSize == 0)
                    continue;

                // Add the occurrences to the "master" index
                for (int k = 0; k < ilistSize; k++) {
                    // New entries are appended to the existing per-id list without re-sorting it.
                    instances.add(ilist.elementAt(k));
                }
                putIndexEntry(4, indexId, instances);

                // Add the expanded entries to the sorted index
                insertSortedIndex(indexId, ilist);
            }
            try {
                commitIndex();
            } catch (Exception ex) {
                // A commit failure is only logged here; the in-memory index keeps the new entries.
                Log.error("Cal: Index Expansion Failed", ex);
            }
        }
    }
    
    // Gets the appointment occurrences between the given dates, sorted by start time
    public final ArrayItemList getRecordsBetween(final Date start, final Date end) {
    
        // Returns one Bookmark per matching occurrence, built by applyOccurrence and ordered by
        // start time. A null sortedIndex gives an empty list.
        final ArrayItemList adjIndex = new ArrayItemList();

        int position;
        
        if (sortedIndex == null) 
        	return adjIndex;

        synchronized (lock) {

            ArrayItemList iList = (ArrayItemList) ((Bundle) sortedIndex.get(6));
            ArrayItemList vRecId = (ArrayItemList) ((Bundle) sortedIndex.get(5));

            if (iList == null || iList.isEmpty() || vRecId == null || vRecId.isEmpty()) 
            	return adjIndex;

            iList = ((ArrayItemList)iList.head(0, iList.size() - 1));
            vRecId = ((ArrayItemList)vRecId.head(0, vRecId.size() - 1));

            final long tend = end.getTime();
            final long tstart = start.getTime();

            // Start at the first entry whose key is not less than the requested start
            position = findInsertIndex(tstart, iList);

            // The scan runs to the end of the list because the list is ordered by end time, so an
            // occurrence that starts after tend can sit before one that starts inside the range.
            while (  position < iList.size()  ) {
                final long[] occ = (long[]) iList.elementAt(position);
                final long ostart = occ[1];
                final long oend = occ[0];
                // Skip occurrences starting after the range or ending right at its start
                if (ostart < tend && (oend != tstart || ostart >= tstart)) {
                    // For a range of 100 to 200: an entry with start 50 and end 100 is skipped, an
                    // entry with start 100 and end 100 is kept, and an entry with start 150 and
                    // end 300 is kept.
                    final Integer recId = (Integer) vRecId.elementAt(position);
                    // Each match reads its record again, and ids whose record is gone are dropped.
                    final Bookmark rec = getRecord(recId);
                    if (rec != null) {
                        final Bookmark occRecord = applyOccurrence(rec, recId, occ);

                        final long startTime = occRecord.getDate(1055749).getTime();

                        // Find the insert position by start time
                        int nextItem;
                        // This is the same lower-bound search as findInsertIndex, but on the start
                        // times of the built records, so a record is inserted ahead of any with an
                        // equal start time.
                        final int offset = adjIndex.size() - 1;
                        if (offset < 0) {
                            nextItem = -1;
                        } else if (getEntryTime(adjIndex, 0) >= startTime) {
                            nextItem = 0;
                        } else if (getEntryTime(adjIndex, offset) < startTime) {
                            nextItem = offset + 1;
                        } else {
                            int low = 1;
                            int high = offset + 1;
                            while (low < high - 1) {
                                final int middle = (low + high) >> 1;
                                if (middle < offset && getEntryTime(adjIndex, middle) < startTime) {
                                    low = middle + 1;
                                } else {
                                    high = middle;
                                }
                            }
                            nextItem = (low < offset && getEntryTime(adjIndex, low) < startTime) ? high : low;
                        }
                        if (nextItem < 0) {
                            nextItem = 0;
                        }
                        adjIndex.insertElementAt(occRecord, nextItem);
                    }
                }
                position++ ;
            }
        }
        return adjIndex;
    }

    //Apply a single occurrence of a recurring event to a base event.
    //The specified occurrence can be a true occurrence, or an exception.
    private static Bookmark applyOccurrence(Bookmark rec, final Integer recId, final long[] occurrence) {
        // rec is changed in place. A regular occurrence gets its recurrence id under 1055766, and
        // in every case the request id, start and end are overwritten with the occurrence's
        // values.
        long vStart = occurrence[1];
        long vEnd = occurrence[0];
        long recIdTime = occurrence[2];

        // Process recurring events
        if (rec.containsKey(1055769)) {
            // See if there is an exception record for this occurrence
            final Bookmark tmp = rec.findByTime(recIdTime);
            // An exception stored for this recurrence id replaces the base record, so the caller
            // sees the exception's own fields with the indexed times.
            if (tmp != null) {
               rec = tmp;
            } else {
                // This occurrence is not an exception, set appropriate recurrenceID
                rec.put(1055766, new Date(recIdTime));
            }
        }

        rec.setRequestId(recId);
        rec.setStartTime(new Date(vStart));
        rec.setEndTime(new Date(vEnd));
        return rec;
    }

    /*
     * Get the set of calendar days between the beginning of the active
     * time range and the end that have at least one occurrence.
     */
    public final Record getDisplayEntries(final TimeZone timeZone) {

        // Keys are DateUtils.dayKey values and the stored strings are empty, so the Record serves
        // as a set of days.
        final Record result = new Record();
        
        if (sortedIndex == null)
        	return result;

        ArrayItemList iList;
        synchronized (lock) {
            if ((iList = (ArrayItemList)((Bundle) sortedIndex.get(6))) == null) {
            	return result;
            }
            iList = (ArrayItemList)iList.head(0, iList.size() - 1);
        }

        final Calendar cal = Calendar.getInstance(timeZone);

        long[] occ;

        // Get the date range
        Date range[] = Account.getDateRange(timeZone, false);
        
        // Start at the beginning of the active range
        final long startTime = range[0].getTime();

        // End at the end of the active range
        final long endTime = range[1].getTime();

        Date start, end;
        long time;

        for (int i = 0; i < iList.size(); i++) {

            occ = (long[]) iList.elementAt(i);

            start = new Date(occ[1]);
            end = new Date(occ[0]);

            //Ensure the start day is within our active range.
            cal.setTime(start);
            DateUtils.clearTime(cal);
            time = cal.getTime().getTime();

            // The start day is counted only when its value after DateUtils.clearTime lies in the
            // active range, which is computed for the same zone.
            if (time >= startTime && time < endTime) {
                result.put(DateUtils.dayKey(cal), "");
            }  
        
            //Handle multi-day events
            if (!DateUtils.isSameDay(start,end, timeZone) ) {           	

            	cal.setTime(end);

            	// cal was set to the end instant without clearing its time, so endDay is the end
            	// moment itself. A day whose nextDay value equals that instant is not marked.
            	final long endDay = cal.getTime().getTime();

                final int key = DateUtils.dayKey(cal);

                final Record set = new Record();

                long day = time;
                Date dateTmp;
                // Starting from the start day, nextDay is applied repeatedly. A value is kept when
                // it is at or after the range start and differs from the end instant. The walk
                // stops when it passes the end instant or reaches the range end, or once a day
                // with the end's own key has been added.
                while (!set.containsKey(key) && (day = (dateTmp = DateUtils.nextDay(day, timeZone)).getTime()) <= endDay && day < endTime) {
                    if (day >= startTime && day != endDay) {
                    	cal.setTime(dateTmp);
                    	set.put(DateUtils.dayKey(cal), "");
                    }
                }

                // Days are gathered per occurrence in set and then merged into result.
                final int setSize = set.size();
                for (int k = 0; k < setSize; k++) {
                    result.put(set.keyAt(k), "");
                }
            }
        }
        return result;
    }

    // Clear the database. This wipes out both the index, and the appointment store
    final Z7Result finishClear() {
        // The in-memory index is dropped and both stores are wiped under the lock, then all
        // reminders for the account are removed. On any failure, FAILED is returned and
        // deliveryPending keeps its value.
        try {
            synchronized (lock) {
                // The index references are cleared before the stores are wiped. markDeliveryPending must run
                // afterwards, as fetchAll does, before the index can be used again.
                indexStore = null;
                sortedIndex = null;
                //wipe out everything including indices
                Codec.clear(12, baseOffset);
                Codec.clear(13, baseOffset);
            }
            final ReminderManager mgr = ReminderManager.getInstance();
            mgr.removeRecord(context.accountId, false);
        } catch (Exception ex) {
            Log.error("Deleting SDCalStore Failed", ex);
            return Z7Result.FAILED;
        }
        // Resetting this lets the next markDeliveryPending rebuild an empty index.
        deliveryPending = false;
        return Z7Result.NONE;
    }

    public final Z7Result fetchAll() {
        // A failed clear returns FAILED without reloading. Otherwise markDeliveryPending runs so
        // the index records exist again before the next write.
        Z7Result result = finishClear();
        if (result.getValue() != Z7Result.NONE.getValue()) {
            return Z7Result.FAILED;
        }
        markDeliveryPending();
        return result;
    }
    
    // Add an appointment to the service store.
    public final Z7Result addAppointment(final Bookmark apt) {
        try {
            // Space is checked before newItem is asked for a client id, so a full store creates
            // nothing.
            if (isStoreFull())
                return Z7Result.FAILED;

            ByteValue[] clientId = new ByteValue[1];
            Z7Result rc = newItem(0, clientId);
            if (Z7Result.isSuccess(rc)) {
                MailIdentifier[] chgRecId = new MailIdentifier[1];
                ChangeKey[] spcId = new ChangeKey[1];
                // The change is persisted only when the store assigned an id. A failed create
                // returns FAILED here.
                rc = createMergedEntry(clientId[0], apt, chgRecId, spcId);
                if (Z7Result.isSuccess(rc)) {
                    // The new item is recorded under the client id, with the identifier and change
                    // key that createMergedEntry filled in.
                    account.persistItemAdded(clientId[0], chgRecId[0], spcId[0], false);
                }
            } 
            if (!Z7Result.isSuccess(rc)) {
                return Z7Result.FAILED;
            }
        } catch (Exception ex) {
            Log.error("[SDCalendarStore.addAppointment]", ex);
            return Z7Result.FAILED;
        }
        return Z7Result.NONE;
    }

    // Remove an appointment from the service store. 
    public final Z7Result removeAppointment(final Bookmark apt, final boolean thisOccurrenceOnly) {
        // The appointment is found by the request id set on apt, which applyOccurrence sets on the
        // occurrences returned by getRecordsBetween.
        Integer id = apt.getRequestId();
        if (id == null) {
            Log.fatal("Can't remove event that has no native ID.");
            return Z7Result.INVALID;
        }
        final int nativeId = id.intValue();
        MailIdentifier chgRecId = new MailIdentifier(new Integer(nativeId), nativeId, (short) 257);
        ChangeRecord[] chgRec = new ChangeRecord[1];
        
        ArrayItemList ilist = null;
        Bookmark storedRecord;

        boolean occurrenceRemoved = false;
        try {
            synchronized (lock) {
                storedRecord = getRecord(nativeId);
                if (storedRecord == null) {
                    return Z7Result.FAILED;
                }
                // A recurring stored record with thisOccurrenceOnly false loses only the
                // occurrence named by apt's recurrence id (1055766). Every other case deletes the
                // whole appointment further down.
                if (storedRecord.containsKey(1055769) && !thisOccurrenceOnly) {
                    // Remove a single occurrence of a recurring event.
                    storedRecord.removeByTime(apt.getDate(1055766));
                    
                    // Any exception stored for that recurrence id has been dropped above. The id
                    // is now added to the exclusion list under 1055768, which is created when
                    // absent, so expandRecurrence skips it later.
                    final Date excException = apt.getDate(1055766);
                    Bookmark target = storedRecord;
                    ArrayItemList exceptions = (ArrayItemList) target.get(1055768);
                    if (exceptions == null) {
                        exceptions = new ArrayItemList();
                        target.put(1055768, exceptions);
                        exceptions.add(excException);
                    } else {
                        exceptions.add(excException);
                    }
                    occurrenceRemoved = true;

                    // Remove the occurrence from the index
                    if (isStoreFull()) {
                        return Z7Result.FAILED;
                    }
                    ilist = new ArrayItemList(1);
                    // The entry is rebuilt from apt's own start, end and recurrence id.
                    // removeIndexEntry needs all three values to equal the indexed entry, while
                    // removeSortedIndex matches on the end value and the id.
                    final long[] occurrence = makeEntry(apt.getDate(1055749).getTime(),
                                                        apt.getDate(1055773).getTime(),
                                                        apt.getDate(1055766).getTime());
                    ilist.add(occurrence);

                    removeSortedIndex(nativeId, ilist);
                    removeIndexEntry(nativeId, occurrence);
                    // The index is committed before the record is stored, and both happen under
                    // the lock.
                    commitIndex();
                    storeAppointment(nativeId, storedRecord);
                }
            }
            if (ilist != null) {
                ReminderManager mgr = ReminderManager.getInstance();
                mgr.removeItem(nativeId, context.accountId);
                // Reminders are scheduled again for the remaining occurrences, after the
                // event's reminders were cleared.
                scheduleReminders(nativeId, 4, storedRecord, findIndexEntry(nativeId));
                // The change is reported to the account only when a change record maps to this id.
                Z7Result rc = getMapItemByNativeId(chgRecId, chgRec);
                if (Z7Result.isSuccess(rc)) {
                    ChangeKey spcId = new CalendarStamp (System.currentTimeMillis());
                    account.persistItemChanged(chgRec[0], spcId);
                }
            }
        } catch (Exception ex) {
            Log.error("removeAppointment - Update Failed", ex);
            return Z7Result.FAILED;
        }
        try {
            // For a whole deletion, the account must record the delete before the local record and
            // index are removed. deleteAppointment's result is not checked.
            if (!occurrenceRemoved) {
                Z7Result rc = getMapItemByNativeId(chgRecId, chgRec);
                if (Z7Result.isSuccess(rc) && account.persistItemDeleted(chgRec[0])) {
                    deleteAppointment(nativeId);
                }
            }
        } catch (Exception ex) {
            Log.error("removeAppointment - Delete Failed", ex);
            return Z7Result.FAILED;
        }
        return Z7Result.NONE;
    }

    // Update an appointment stored in the service store.
    public final Z7Result updateAppointment(final Bookmark uiApt, final boolean thisOccurrenceOnly) {
        try {
            if (isStoreFull())
                return Z7Result.FAILED;

            // Build a new instance from the UI record
            final Bookmark uiRec = new Bookmark(uiApt);
            // The native id comes from the request id, as set by applyOccurrence.
            final Integer id = uiRec.getRequestId();
            if (id == null) {
                Log.fatal("Can't update event that has no native ID.");
                return Z7Result.INVALID;
            }
            int nativeId = id.intValue();

            final ReminderManager mgr = ReminderManager.getInstance();
            // Reminders for the whole appointment are cleared before any change and rescheduled
            // after the write.
            mgr.removeItem(nativeId, context.accountId);

            int substore;

            Bookmark storedRec;
            synchronized (lock) {
                // Get the native record
                storedRec = getRecord(nativeId);
                if (storedRec == null) {
                    return Z7Result.FAILED;
                }
                
                // substore starts from the stored record and decides between editing one
                // occurrence and replacing the whole record.
                substore = (storedRec.containsKey(1055769) ? 4 : 3);

                // A single occurrence of a recurring event is stored as an exception
                // of the native record and indexed by its recurrence id.
                if (substore == 4 && !thisOccurrenceOnly) {
                    // Drop the recurrence attributes from the UI record.
                    uiRec.remove(1055772);
                    uiRec.remove(1055769);
                    uiRec.remove(1055770);
                    uiRec.remove(1055768);

                    // The UI record's 1055766 date names the occurrence being edited and stays as
                    // its recurrence id in the index.
                    final Date recurrenceId = uiRec.getDate(1055766);
                    ArrayItemList list;
                    int ndx1 = -1;

                    // Get the list and index entry for the old occurrence
                    if ((list = storedRec.getEntries()) == null) {
                        list = new ArrayItemList();
                    } else {
                        ndx1 = storedRec.indexOfTime(recurrenceId);
                    }

                    long[] oldOccurrence = null;

                    // With no stored exception, the old entry is found in the per-id list by its
                    // recurrence id (element 2), and the edited occurrence becomes a new
                    // exception.
                    if (ndx1 < 0) {
                        // Save the old occurrence value for index desyncing.
                        final ArrayItemList known = findIndexEntry(nativeId);
                        for (int ndx2 = 0; ndx2 < known.size(); ndx2++) {
                            final long[] occ = (long[]) known.elementAt(ndx2);
                            if (occ[2] == recurrenceId.getTime()) {
                                oldOccurrence = occ;
                                break;
                            }
                        }
                        // no stored exception, so it's a new exception
                        list.add(uiRec);
                    } else {
                        // Save the old exception value for index desyncing.
                        final Record oldInstance = new Bookmark((Record) list.elementAt(ndx1));
                        oldOccurrence = makeEntry(oldInstance.getDate(1055749).getTime(),
                                                  oldInstance.getDate(1055773).getTime(),
                                                  oldInstance.getDate(1055766).getTime());
                        // Overwrite old record
                        list.set(ndx1, uiRec);
                    }

                    // Remove the occurrence before the update from the index
                    ArrayItemList tinst;
                    // The one-slot list is used twice: first to remove the old entry from the
                    // sorted list, then, after set(0, ...), to insert the new one. When no old
                    // entry was found, only the insertion happens.
                    tinst = new ArrayItemList(1);
                    tinst.add(oldOccurrence);
                    if (oldOccurrence != null) {
                        removeIndexEntry(nativeId, oldOccurrence);
                        removeSortedIndex(nativeId, tinst);
                    }

                    //	Add this re-edited occourrence to the index.
                    final ArrayItemList instances = findIndexEntry(nativeId);
                    // The new entry keeps the original recurrence id, so later edits and removals
                    // of this occurrence can find it again.
                    final long[] newOccur = makeEntry(uiRec.getDate(1055749).getTime(), 
                                                      uiRec.getDate(1055773).getTime(),
                                                      recurrenceId.getTime());
                    instances.add(newOccur);
                    putIndexEntry(4, nativeId, instances);
                    
                    //Add the edited occurrence (could be instance or exception)
                    tinst.set(0, newOccur);
                    insertSortedIndex(nativeId, tinst);

                    storedRec.put(1055770, list);
                } else {
                    // Replace the entire instance
                    final int gsub;
                    // gsub is 0 when start and end are unchanged, and 1 otherwise.
                    if (storedRec.getDate(1055749).getTime() == uiRec.getDate(1055749).getTime()
                        && storedRec.getDate(1055773).getTime() == uiRec.getDate(1055773).getTime()) {
                        gsub = 0;
                    } else {
                        gsub = 1;
                    }

                    final RecurrenceRule rule = uiRec.getRule();
                    // The new sub-store depends on whether the UI record has a rule.
                    substore = (rule != null ? 4 : 3);

                    // The index is kept when neither the times, the rule nor the time zone changed
                    boolean unchanged = (gsub == 0) && (storedRec.containsKey(1055769) == (substore == 4));
                    // For a recurring record, the index is kept only when the rule and time zone
                    // also match. Time zones count as equal when both are null, they are the same
                    // object, or they match.
                    if (unchanged && substore == 4) {
                        unchanged = rule.matches(storedRec.getRule());
                        if (unchanged) {
                            final TimeZoneRule storedZone = storedRec.getSource();
                            final TimeZoneRule uiZone = uiRec.getSource();
                            unchanged = (storedZone == uiZone
                                    || (storedZone != null && uiZone != null && storedZone.matches(uiZone)));
                        }
                    }

                    if (unchanged) {
                        if (substore == 4) {
                            // An unchanged recurring record keeps its stored exceptions, carried
                            // over onto the UI record that replaces the stored one.
                            uiRec.put(1055770, storedRec.getEntries());
                        }
                    } else {
                        // Otherwise the old entries leave both indexes, and the UI record is
                        // expanded and indexed under its new sub-store.
                        removeSortedIndex(nativeId, getIndexEntry(nativeId));
                        final ArrayItemList instances = expandOccurrences(uiRec);
                        putIndexEntry(substore, nativeId, instances);
                        insertSortedIndex(nativeId, instances);
                    }
                    storedRec = uiRec;
                }
                // Both branches end with one commit and one store of storedRec, which is now
                // either the edited base record or the UI record.
                commitIndex();
                storeAppointment(nativeId, storedRec);
            }
            scheduleReminders(nativeId, substore, storedRec, findIndexEntry(nativeId));

            final MailIdentifier itemId = new MailIdentifier(new Integer(nativeId), nativeId, (short) 257);
            final ChangeRecord[] chgRec = new ChangeRecord[1];
            // As in removeAppointment, the account is told of the change only when a change record
            // maps to this id.
            final Z7Result rc = getMapItemByNativeId(itemId, chgRec);
            if (Z7Result.isSuccess(rc)) {
                final ChangeKey spcId = new CalendarStamp(System.currentTimeMillis());
                account.persistItemChanged(chgRec[0], spcId);
            }
        } catch (Exception ex) {
            Log.error("UI - UpdateAppointment Failed", ex);

            return Z7Result.FAILED;
        }

        return Z7Result.NONE;
    }
    
    //Finds the appropriate Insert Index within the sorted list of occurrences
    private static int findInsertIndex(final long start, final ArrayItemList vOcc) {

        // Returns the first position whose element 0 is at least start, the list size when all
        // keys are smaller, and -1 for a null or empty list. For keys [10, 20, 20, 30]: start 20
        // gives 1, start 25 gives 3, and start 35 gives 4.
        int result;
        // Test for empty or null list
        final int index = (vOcc != null ? vOcc.size() - 1 : -1);
        if (index < 0) {
            result = -1;
        }
        // Test for start before the first occurrence
        else if (getEntryKey(vOcc, 0) >= start) {
            result = 0;
        }
        // Test for start after the last occurrence
        else if (getEntryKey(vOcc, index) < start) {
            result = index + 1;
        }
        // Fiddly binary search - all the edge conditions are different.
        else {
            // Trace for keys [10, 20, 20, 30] and start 20: low is 1 and high is 4. Middle 2 holds
            // 20, so high becomes 2 and the loop ends. Position 1 holds 20, which is not smaller,
            // so low (1) is returned.
            int low = 1;
            int high = index + 1;
            while (low < high - 1) {
                int middle = (low + high) >> 1;

                if (middle >= index || getEntryKey(vOcc, middle) >= start) {
                    high = middle;
                } else {
                    low = middle + 1;
                }
            }
            // After the loop, low and high differ by at most one. If low still holds a smaller
            // key, the answer is high.
            if (low < index && getEntryKey(vOcc, low) < start) {
                result = high;
            } else {
                result = low;
            }
        }
        return result;
    }

    // Returns the sort key (element 0) of an index entry
    private static long getEntryKey(final ArrayItemList iList, final int n) {
        final long[] occurrence = (long[]) iList.elementAt(n);
        // Element 0 is the end time, so the sorted list and every search over it are ordered by
        // end.
        return occurrence[0];
    }

    // Returns the start time of a record in the list
    private static long getEntryTime(final ArrayItemList iList, final int n) {
        // Used only on the list built in getRecordsBetween, whose elements are Bookmarks.
        final Bookmark record = (Bookmark) iList.elementAt(n);
        return record.getDate(1055749).getTime();
    }

    // Create an occurrence for the index: [0] end, [1] start, [2] recurrence id.
    private static long[] makeEntry(final long start, final long end, final long recurrenceId) {
        // Example: start 1000, end 4600 and recurrence id -1 give {4600, 1000, -1}.
        final long[] occ = new long[3];
        occ[1] = start;
        occ[0] = end;
        occ[2] = recurrenceId;
        return occ;
    }

    private void scheduleReminders(final int id, final int subStore, final Bookmark rec, final ArrayItemList instances) {
        // Only occurrences that start after now and before the manager's next check time get a
        // reminder; later ones wait for a later call. Null instances, disabled reminders, or a
        // manager without a next check time mean nothing is scheduled.
        if (instances == null) {
            return;
        }

        // If reminders are not enabled, bail.
        boolean remindersEnabled = (Boolean) context.getServiceContent((short) 257).lookup(0, -1);
        if (!remindersEnabled) {
            return;
        }

        final ReminderManager mgr = ReminderManager.getInstance();
        if (mgr == null || mgr.getNextCheck() == null) {
            return;
        }

        // Adds all reminders between the present and the next check time
        for (int i = 0; i < instances.size(); i++) {
            final long[] occ = (long[]) instances.elementAt(i);
            if (occ[1] > System.currentTimeMillis() && occ[1] < mgr.getNextCheck().getTime()) {
                Bookmark occRecord = rec;
                // For a recurring appointment, a stored exception for this recurrence id supplies
                // the reminder flag and fields instead of the base record.
                if (subStore == 4) {
                    final Bookmark tempRec = rec.findByTime(occ[2]);
                    if (tempRec != null) {
                        occRecord = tempRec;
                    }
                }
                // Occurrences whose record does not have the 1055755 flag set are skipped.
                if (!occRecord.getBoolean(1055755, false)) {
                    continue;
                }
                // The times are written onto the record itself before conversion, so a base record
                // keeps the times of the last occurrence scheduled from it.
                occRecord.setStartTime(new Date(occ[1]));
                occRecord.setEndTime(new Date(occ[0]));
                try {
                    mgr.scheduleReminder(context.accountId, id, ReminderManager.toRecord(occRecord), false);
                } catch (Exception e) {
                    Log.error("Could not addReminder for " + occRecord.getString(1055745, null), e);
                }
            }
        }
    }
}
