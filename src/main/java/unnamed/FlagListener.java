/*
 * Callback told when a numbered flag is set or cleared.
 */
package unnamed;

public interface FlagListener {
	public void onFlagChanged(int flag, boolean set);
}
