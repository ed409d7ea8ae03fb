package unnamed;

/**
 * Record wrapper for a partial sync request carrying a full count, a start index and a requested
 * count.
 */
public final class PartialSyncRequest extends Record
{
	private static final Log logger = Log.getInstance();

  public PartialSyncRequest()
  {
    super();
  }

  public PartialSyncRequest(Record other)
  {
    super(other);
  }

 public final int getFullCount()
  {
    // Yields 0 when the full count is absent.
    return getInt(1051701, 0);
  }

  public final boolean isValid()
  {
    // get() may return null for missing optional fields — that's acceptable.
    // Only reject if the value is present but has an unexpected type.
    Object v;

    // Checks the three fields in order and returns at the first bad type, so only that field is
    // logged.
    v = get(1051701);
    if (v != null && !(v instanceof Integer)) {
      Log.fatal("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) is invalid type");
      return false;
    }
    v = get(1051702);
    if (v != null && !(v instanceof Integer)) {
      Log.fatal("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) is invalid type");
      return false;
    }
    v = get(1051703);
    if (v != null && !(v instanceof Integer)) {
      Log.fatal("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) is invalid type");
      return false;
    }
    return true;
  }
}
