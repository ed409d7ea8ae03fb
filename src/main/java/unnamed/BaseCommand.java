package unnamed;

/**
 * Identifies the object a sync command works on: a mail, folder or other item (type 101) or an
 * operation (type 1).
 */
public abstract class BaseCommand {

	public abstract short getCommandType();

	/**
	 * The native id of the object as text.
	 */
	public abstract String getNativeIdString();

	public abstract boolean sameAs(BaseCommand other);
}
