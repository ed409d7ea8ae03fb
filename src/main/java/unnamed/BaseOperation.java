/*
 * Every subclass reports command type 1 and defines its own readiness.
 */
package unnamed;

public abstract class BaseOperation extends BaseCommand {
	public final short getCommandType() {
		return 1;
	}
	
	public abstract boolean isReady();
}
