/*
 * A sync record of update type 8 that reports the outcome of a change. The status code is stored
 * as an Integer under key 1051678, optionally with the affected record under key 1051679. The
 * constructors either build a new message from a result or wrap a received Record. copyFrom copies
 * the ids and change counters of another record.
 */
package unnamed;

public final class SyncChangeMessage extends SyncRecord
{
  private static final Log LOG = Log.getInstance();

  public SyncChangeMessage(final Z7Result code)
  {
    this.setUpdateType((short)8);
    this.put(1051678, new Integer(code.getValue()));
  }

  public SyncChangeMessage(final Z7Result code, final SyncRecord sr)
  {
    this.setUpdateType((short)8);
    this.put(1051678, new Integer(code.getValue()));
    this.put(1051679, sr);
  }

  public SyncChangeMessage(final Record r)
  {
    super(r);
  }

  public final void copyFrom(final SyncRecord sr)
  {
    this.setSyncId(sr.getSyncId());
    this.setParentFolderId(sr.getParentFolderId());
    // The start counter is copied only if the source has one, so an absent value stays absent
    // here.
    if (sr.hasLocalChangeCountStart())
      this.setLocalChangeCountStart(sr.getLocalChangeCountStart());
    this.setLocalChangeCount(sr.getLocalChangeCount());
    this.setRemoteChangeCount(sr.getRemoteChangeCount());
  }

  /**
   * A missing status reads as Z7Result.NONE.
   */
  public final Z7Result getStatus()
  {
    return new Z7Result(
        this.getInt(
            1051678, Z7Result.NONE.getValue()));
  }

  public final SyncRecord getRecord()
  {
    return new SyncRecord((Record)this.get(1051679));
  }

  public final boolean validateAndDispatch(final ShortHolder lastErrorLocation)
  {
    if (!super.validateAndDispatch(lastErrorLocation))
      return false;
    // A missing status also fails this check, since null is not an Integer.
    if (!(this.get(1051678) instanceof Integer))
    {
      LOG.fatal("get(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT) is invalid type");
      return false;
    }
    return true;
  }
}
