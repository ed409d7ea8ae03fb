/*
 * Wraps a keyed record as a bookmark entry whose fields sit under fixed integer keys; setters
 * store with put and return Z7Result.NONE, getters cast what get returns. Nested entries are raw
 * records in a list under key 1055770, and the list helpers wrap each in a new Bookmark and match
 * it by the date under key 1055766.
 */
package unnamed;

import java.util.Date;

public final class Bookmark extends ConfigBlock
{
	public Bookmark()
  {
  }

  /**
   * Hands the record to the parent constructor; the list helpers use this to view each nested
   * entry record as a Bookmark.
   */
  public Bookmark(Record r)
  {
    super(r);

  }

  public final boolean equals(Object obj)
  {
    return super.equals(obj);
  }


  public final Z7Result setRequestId(Integer id)
  {
    put(1051663, id);
    return Z7Result.NONE;
  }

  public final Z7Result setRequestIdValue(int value)
  {
    return setRequestId(new Integer(value));
  }

  public final Integer getRequestId()
  {
    return (Integer) get(1051663);
  }

  /**
   * Reads the request id by calling remove on its key rather than get.
   */
  public final Integer getRequestIdRaw()
  {
    return (Integer) remove(1051663);
  }

  
  public final Z7Result setStartTime(Date date)
  {
    put(1055749, date);
    return Z7Result.NONE;
  }
  
  public final Z7Result setEndTime(Date date)
  {
    put(1055773, date);
    return Z7Result.NONE;
  }

  public final Z7Result setCount(Integer count)
  {
    put(1055753, count);
    return Z7Result.NONE;
  }

  public final Integer getCount()
  {
    // Reads the busy status code, not the tentative flag setCount writes; the calendar editor
    // reads that flag itself.
    return (Integer) get(1055754);
  }

  public final UserSettings getSubRecord()
  {
    Record r = (Record) get(1055760);
    if (r != null) {
      return new UserSettings(r);
    }
    return null;
  }


  public final Z7Result setSlot(Integer slot)
  {
    put(1055764, slot);
    return Z7Result.NONE;
  }

  public final Integer getSlot()
  {
    return (Integer) get(1055764);
  }



  // --- list-access ---
  
  public final boolean containsTime(Date date) {

    long time = date.getTime();
    // Dates are compared by millisecond value, so distinct Date objects for the same instant
    // match; with no list under this key the answer is false.
    ArrayItemList arr = (ArrayItemList) get(1055768);
    if (arr == null) {
      return false;
    }
    for (int i = 0, size = arr.size(); i < size; i++) {
      if (time == ((Date) arr.elementAt(i)).getTime()) {
        return true;
      }
    }
    return false;
  }

  public final RecurrenceRule getRule() {
    Record r = getMap(1055769);
    if (r != null) {
      return new RecurrenceRule(r);
    }
    return null;
  }



  // --- records list access --

  public final int getEntryCount()
  {
    Bundle l = (Bundle) get(1055770);
    if (l == null) {
      return 0;
    }
    return l.size();
  }

  /**
   * Linear scan that returns the first entry whose date equals time in milliseconds, or null when
   * there is no list or no match.
   */
  public final Bookmark findByTime(long time) {
    Bookmark result = null,
      test;
    Bundle l = (Bundle) get(1055770);
    if ( l != null) {
      int i = 0;
      for (int size = l.size(); i < size; i++) {
        test = new Bookmark((Record) l.get(i));
        if (time == test.getDate(1055766).getTime()) {
          result = test;
          break;
        }
      }
    }
    return result;
  }

  public final Bookmark getEntryAt(int index)
  {
    boolean valid = false;
    Record result = null;
    Bundle l = (Bundle) get(1055770); 
    if (l != null) {
      // A negative index or one at or past the list size yields null instead of an exception.
      valid = (index >= 0) && (index < l.size()); 
    }
    if (valid) {
      result = (Record) l.get(index);
    }
    if (result != null) {
      return new Bookmark(result);
    }
    return null;
  }

  public final int indexOfTime(Date date)
  {
    // Stays -1 when there is no list or no entry matches; otherwise it is the position of the
    // first match in the entry list.
    int result = -1;
    Bundle l = (Bundle) get(1055770);
    if (l != null) {
      long time = date.getTime();
      for (int i = 0, size = l.size(); i < size; i++) {
        Bookmark test = new Bookmark((Record) l.get(i));
        if (time == test.getDate(1055766).getTime()) {
          result = i;
          break;
        }
      }
    }
    return result;
  }

  public final ArrayItemList getEntries()
  {
    ArrayItemList result = (ArrayItemList) get(1055770);
    return result;
  }

  public final Z7Result removeByTime(Date date)
  {
    Z7Result result = Z7Result.NOT_FOUND; 
    Bundle l = (Bundle) get(1055770);
    if (l != null) {
      long time = date.getTime();
      for (int i = 0, size = l.size(); i < size; i++) {
        Bookmark test = new Bookmark((Record) l.get(i));
        if (time == test.getDate(1055766).getTime()) {
          // Only the first match is removed and the loop stops at once, so it never reads past the
          // shortened list with the old size.
          l.removeAt(i);
          result = Z7Result.NONE; 
          break;
        }
      }
    }

    return result;
  }

  public final TimeZoneRule getSource() {
    return (TimeZoneRule) get(1055771);
  }

  /**
   * Maps code 3 to 0, 5 to 1 and 4 to 2; any other code, for example 7, gives -1.
   */
  public static Integer mapCodeToIndex(int code) {
    int index = -1;
    switch (code) {
      case 3:
        index = 0;
        break;
      case 5:
        index = 1;
        break;
      case 4:
        index = 2;
        break;
    }
    return new Integer(index);
  }

}
