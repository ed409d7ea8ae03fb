/*
 * Keeps an ordered log of sync changes, stored as a Record under the key "tx_logs" in an ItemMap.
 * Each log entry is a Record holding a state under key 1057795 and a SyncRecord under key 1057794.
 * Every method works on the list at log type 0 and ignores its objId argument. logChange merges a
 * new change with a logged entry through the ChangeResolver. Other methods walk pending entries,
 * change their states or drop them. commit puts txLogs back into the store.
 */
package unnamed;

// Entry states: 0 none, 1 pending, 2 send pending, 3 error.
public class TransactionLog
{
  private static final Log LOG = Log.getInstance();
  private ItemMap store;
  /**
   * logChange passes it a one-element array holding the new change and logs whatever it leaves
   * there.
   */
  private ChangeResolver resolver;
  /**
   * Maps each log type to its ArrayItemList; the same object is kept in store.
   */
  private Record txLogs;

  /**
   * A null store gets a fresh ItemMap; an existing tx_logs record is reused, and otherwise an
   * empty one is created and stored.
   */
  public TransactionLog(final ItemMap aStore, final ChangeResolver aResolver)
  {
    this.resolver = aResolver;
    if (aStore != null)
      this.store = aStore;
    else
      this.store = new ItemMap();
    this.txLogs = (Record)this.store.get("tx_logs");
    if (this.txLogs == null)
    {
      this.txLogs = new Record();
      this.store.put("tx_logs", this.txLogs);
    }
  }

  /**
   * Counts the pending entries with the same sync id. With exactly one, the resolver merges
   * against it, and if resolve returns true the result replaces that entry in place. With none, or
   * with two or more, the first error entry with that id is merged and replaced instead. Otherwise
   * the result is appended.
   */
  public final Z7Result logChange(final short objId, final SyncRecord sr)
  {
    SyncRecord change;
    change = sr;
    final SyncRecord[] outChange = new SyncRecord[1];
    outChange[0] = change;
    final ArrayItemList log = this.getLog2((short)0);
    boolean done = false;
    final int[] pos = new int[1];
    pos[0] = -1;
    int dups = 0;
    // The scan stops once a second pending match is seen, because only the exactly-one case
    // matters.
    for (int i = 0, c = log.size(); i < c && dups <= 1; ++i)
    {
      final Record entry = (Record)log.get(i);
      final int state =
          entry.getInt(
              1057795,
              0);
      if (state == 1)
      {
        final SyncRecord entryChange =
            (SyncRecord)entry.get(
                1057794);
        if (change.getSyncId() == entryChange.getSyncId())
        {
          ++dups;
          if (pos[0] == -1)
            pos[0] = i;
        }
      }
    }
    if (dups > 1 || pos[0] == -1)
      for (int i = 0, c = log.size(); i < c; ++i)
      {
        final Record entry = (Record)log.elementAt(i);
        if (3 ==
            entry.getInt(
                1057795,
                0))
        {
          final SyncRecord entryChange =
              (SyncRecord)entry.get(
                  1057794);
          if (change.getSyncId() == entryChange.getSyncId())
          {
            // In this branch the entry is removed whatever resolve returns.
            this.resolver.resolve(entryChange, change, outChange, true);
            pos[0] = i;
            log.removeAt(pos[0]);
            done = true;
            break;
          }
        }
      }
    else
    {
      final Record entry = (Record)log.elementAt(pos[0]);
      final SyncRecord entryChange =
          (SyncRecord)entry.get(
              1057794);
      // Example: with log [A id 5 pending, B id 7 pending] and a new change with id 5, dups is 1
      // and pos is 0, so A is resolved; if resolve returns true, the result goes back at index 0
      // ahead of B.
      if (this.resolver.resolve(entryChange, change, outChange, false))
      {
        log.removeAt(pos[0]);
        done = true;
      }
    }
    // If the resolver left no change, an entry already removed above is not replaced.
    if (outChange[0] != null)
    {
      final Record entry = new Record();
      entry.put(
          1057795,
          new Integer(1));
      entry.put(1057794, outChange[0]);
      if (done)
        log.insertElementAt(entry, pos[0]);
      else
        log.add(entry);
    }
    else
      Log.fatal(
        "Trying to log a null change to the transaction log, " +
          "this would cause later spinning and invalid operation so ignoring");
    // Needed because getLog2 may have returned a new list that is not yet in txLogs.
    this.txLogs.put(0, log);
    return this.commit();
  }

  /**
   * Removes the first entry, searching from index logId on, whose sync id and both change counts
   * match sr; with no match it returns NOT_FOUND and commits nothing.
   */
  public final Z7Result removeChange(final short objId, final SyncRecord sr, final int logId)
  {
    Z7Result ret = Z7Result.NONE;
    final int[] index = new int[1];
    index[0] = -1;
    final Bundle log = this.getLog2((short)0);
    if (findChangeIndex(log, sr, index, logId))
    {
      log.removeAt(index[0]);
      ret = this.commit();
    }
    else
      ret = Z7Result.NOT_FOUND;
    return ret;
  }

  /**
   * Matches entries the same way as removeChange and overwrites the state of the first match.
   */
  public final Z7Result updateChangeState(
      final short objId, final SyncRecord sr, final int state, final int logId)
  {
    Z7Result ret = Z7Result.NONE;
    final int[] index = new int[1];
    index[0] = -1;
    final Bundle log = this.getLog2((short)0);
    if (findChangeIndex(log, sr, index, logId))
    {
      final Record r = (Record)log.get(index[0]);
      r.put(
          1057795,
          new Integer(state));
      ret = this.commit();
    }
    else
      ret = Z7Result.NOT_FOUND;
    return ret;
  }

  /**
   * pendingIndex is an in/out cursor: the scan starts at its value and stops on the next state-1
   * entry with the cursor left on that entry, so the caller must advance it before the next call;
   * at the end it equals the log size and null is returned.
   */
  public final SyncRecord getNextPending(
      final short objId, final int state, final int[] pendingIndex)
  {
    final ArrayItemList log = this.getLog2((short)0);
    if (pendingIndex[0] < log.size())
    {
      final int c = log.size();
      while (pendingIndex[0] < c)
      {
        final Record entry = (Record)log.get(pendingIndex[0]);
        if (1 ==
            entry.getInt(
                1057795,
                0))
          return (SyncRecord)entry.get(
              1057794);
        ++pendingIndex[0];
      }
    }
    return null;
  }

  public final boolean hasChangeState(final short objId, final int state)
  {
    final ArrayItemList log = this.getLog2((short)0);
    for (int i = 0, c = log.size(); i < c; ++i)
      if (state ==
          ((Record)log.get(i)).getInt(
              1057795,
              0))
        return true;
    return false;
  }

  /**
   * Entries without a state count as state 0.
   */
  public final int getChangeCount2(final short objId, final int state)
  {
    int count = 0;
    final ArrayItemList log = this.getLog2((short)0);
    for (int i = 0, c = log.size(); i < c; ++i)
      if (state ==
          ((Record)log.get(i)).getInt(
              1057795,
              0))
        ++count;
    return count;
  }

  public Z7Result reset()
  {
    this.txLogs.clear();
    return this.commit();
  }

  /**
   * Turns every state-2 entry back to state 1 and reports whether any changed; it does not call
   * commit.
   */
  public final boolean requeueSendPending(final short objId)
  {
    boolean requeued = false;
    final ArrayItemList log = this.getLog2((short)0);
    for (int i = 0, c = log.size(); i < c; ++i)
    {
      final Record r = (Record)log.get(i);
      if (2 ==
          r.getInt(
              1057795,
              0))
      {
        r.put(
            1057795,
            new Integer(1));
        requeued = true;
      }
    }
    return requeued;
  }

  /**
   * Every entry with this sync id, not only the first, goes back to state 1 and gets the new
   * remote change count on its stored SyncRecord; no commit follows.
   */
  public final void setChangeStatus(final short objId, final int syncId, final short rscount)
  {
    final ArrayItemList log = this.getLog2((short)0);
    for (int i = 0, c = log.size(); i < c; ++i)
    {
      final Record r = (Record)log.get(i);
      final SyncRecord sr =
          (SyncRecord)r.get(
              1057794);
      if (syncId == sr.getSyncId())
      {
        r.put(
            1057795,
            new Integer(1));
        sr.setRemoteChangeCount(rscount);
      }
    }
  }

  /**
   * logId is the first index searched; a value at or past the end finds nothing.
   */
  private static boolean findChangeIndex(
      final Bundle log, final SyncRecord sr, final int[] index, final int logId)
  {
    index[0] = -1;
    if (logId < log.size())
      for (int i = logId, c = log.size(); i < c; ++i)
      {
        final Record entry = (Record)log.get(i);
        final SyncRecord entryChange =
            (SyncRecord)entry.get(
                1057794);
        if (sr.getSyncId() == entryChange.getSyncId())
          if (sr.getLocalChangeCount() == entryChange.getLocalChangeCount())
            if (sr.getRemoteChangeCount() == entryChange.getRemoteChangeCount())
            {
              index[0] = i;
              return true;
            }
      }
    return false;
  }

  /**
   * A missing list comes back as a new empty list that is not stored, so a caller that adds to it
   * must put it into txLogs itself.
   */
  private ArrayItemList getLog2(final short type)
  {
    ArrayItemList ret = (ArrayItemList)this.txLogs.get(type);
    if (ret == null)
      ret = new ArrayItemList();
    return ret;
  }

  /**
   * Puts txLogs back under "tx_logs" and always reports NONE.
   */
  public Z7Result commit()
  {
    this.store.put("tx_logs", this.txLogs);
    return Z7Result.NONE;
  }

  /**
   * Reports the store and log sizes and the number of entries in each state from 0 to 3.
   */
  public String toString()
  {
     StringBuffer sbuff = new StringBuffer();
     
     ArrayItemList itemList = getLog2((short)0);
     sbuff.append("<txlog m_txStore.size=").append(store.items.size());
     sbuff.append(" m_txLogs.size=").append(txLogs.size());
     sbuff.append(" getLog(0).size=").append(itemList!=null?itemList.size():0);
     sbuff.append(" getChangeCount(0, SYNC_STATE_NONE)=").append(
         getChangeCount2((short)0, 0));
     sbuff.append(" getChangeCount(0, SYNC_STATE_PENDING)=").append(
         getChangeCount2((short)0, 1));
     sbuff.append(" getChangeCount(0, SYNC_STATE_SEND_PENDING)=").append(
         getChangeCount2((short)0, 2));
     sbuff.append(" getChangeCount(0, SYNC_STATE_ERROR)=").append(
         getChangeCount2((short)0, 3));
     sbuff.append("/>");
 
     return sbuff.toString();
  }
}
