package unnamed;

/**
 * This class stores queued server requests.
 */
public final class QueuedAction
{
	/**
	 * The action kind
	 */
	UniqueId kind;

	/**
	 * The action priority
	 */
	short priority;

	/**
	 * The action is urgent
	 */
	boolean urgent;
	
	/**
	 * The action is persistent
	 */
	boolean persistent;
	
	/**
	 * Action level.
	 */
	byte level;


    /**
     * Time created
     */
    long createdTime;

    /**
     * Time updated
     */
    long lastUpdated;

	/**
	 * Constructor
	 * @param p_kind The kind of action.
     * @param p_priority The action priority.
	 * @param p_urgent If the action is urgent.
	 * @param p_persistent If the action should be persistent.
	 * @param p_level The action level.
	 */
	public QueuedAction(UniqueId p_kind, short p_priority, boolean p_urgent, boolean p_persistent, byte p_level)
	{
		kind = p_kind;
        priority = p_priority;
        urgent = p_urgent;
		persistent = p_persistent;
		level = p_level;
        // Both timestamps start at creation, but they come from two separate clock reads.
        createdTime = System.currentTimeMillis();
        lastUpdated = System.currentTimeMillis();
	}
}
