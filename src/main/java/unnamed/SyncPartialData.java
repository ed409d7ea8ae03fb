/*
 * A record describing partial sync data. The full size and estimated size sit under keys 1051698
 * and 1051704 with setters and getters. The start position and requested size sit under 1051699
 * and 1051700, and only isValid checks them.
 */
package unnamed;

public final class SyncPartialData extends Record
{
  private static final Log LOG = Log.getInstance();

  public SyncPartialData()
  {
  }

  public SyncPartialData(final Record r)
  {
    super(r);
  }

  /**
   * Always reports Z7Result.NONE, as setEstSize does.
   */
  public final Z7Result setFullSize(final int fullSize)
  {
    this.put(
        1051698,
        new Integer(fullSize));
    return Z7Result.NONE;
  }

  /**
   * An absent value reads as 0, as it does in getEstSize.
   */
  public final int getFullSize()
  {
    return this.getInt(1051698, 0);
  }

  public final Z7Result setEstSize(final int estSize)
  {
    this.put(
        1051704, new Integer(estSize));
    return Z7Result.NONE;
  }

  public final int getEstSize()
  {
    return this.getInt(1051704, 0);
  }

  /**
   * Each of the four keys may be absent, but if present it must hold an Integer; the first
   * mismatch is logged as fatal and returns false.
   */
  public final boolean isValid()
  {
    if ((
          this.get(1051698) != null)
        && !(this.get(1051698) instanceof Integer))
    {
      LOG.fatal("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) is invalid type");
      return false;
    }
    if ((
          this.get(1051704) != null)
        && !(this.get(1051704) instanceof Integer))
    {
      LOG.fatal("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) is invalid type");
      return false;
    }
    if ((
          this.get(1051699) != null)
        && !(this.get(1051699) instanceof Integer))
    {
      LOG.fatal("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) is invalid type");
      return false;
    }
    if ((
          this.get(1051700) != null)
        && !(this.get(1051700) instanceof Integer))
    {
      LOG.fatal("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) is invalid type");
      return false;
    }
    return true;
  }
}
