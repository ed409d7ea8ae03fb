package unnamed;

/**
 * Shared Boolean constants. Settings, records and markers hold these instances, so callers may
 * compare them with ==; ObjectSerializer hands back the same instances when it reads a boolean.
 */
public interface BoolValue {
    Boolean TRUE = Boolean.TRUE;
    Boolean FALSE = Boolean.FALSE;

    /** Setting values for check items. */
    Boolean TRUE_VALUE = TRUE;
    Boolean FALSE_VALUE = FALSE;

    /** Flag stored with a pending upload once it was cancelled (read back with getBoolean). */
    Boolean CANCELED = TRUE;

    /** Editor mode passed to the calendar editor: a new item or an existing one. */
    Boolean NEW = TRUE;
    Boolean EDIT = FALSE;

    /** Check marks of the file browser rows. */
    Boolean checked = TRUE;
    Boolean unchecked = FALSE;
}
