package unnamed;

import java.util.TimerTask;

/**
 * Background scheduled task class
 */
public final class ScheduledTask extends TimerTask
{

	/**
	 * Selects which action to perform
	 */
	private int action = -1;

	/**
	 * Constructor, initializes the action number
	 * @param p_action - the action to perform on run()
	 */
	public ScheduledTask(int p_action)
	{
		action = p_action;
	}


	/**
	 * Perform the desired action specified by action member
	 */
	public final void run()
	{
		// Action numbers without a case do nothing.
		switch(action)
		{
			case 1:
				ClientCore.getInstance().onReady();
				break;
					
			case 4:
				ClientCore.getInstance().onConnect();
				break;
					
			case 5:
				{
					ClientCore core = ClientCore.getInstance();
					core.checkForUpgrades(false);
					// A connection that is not running is started instead of resending. Resend
					// happens only on an already running connection.
					if (!ClientCore.getConnection().isRunning())
					{
						ClientCore.getConnection().start();
						return;
					}
					
					ClientCore.getConnection().resend();
				}
				break;

			case 6:
				{
					// Resend pending actions if an inactivity limit has been exceeded
					long currentTime = System.currentTimeMillis();
					// Pending actions are forced when more than 120000 ms (2 minutes) have passed
					// since the last activity, or more than 900000 ms (15 minutes) since the
					// start. A timestamp of 0 disables its condition.
					if ((SyncMapDataStore.inactivityLast > 0
							&& (currentTime - SyncMapDataStore.inactivityLast > 120000L))
							||
						(SyncMapDataStore.inactivityStart > 0
							&& (currentTime - SyncMapDataStore.inactivityStart > 900000L)))
					{
						if (Log.isDebug())
						{
							Log.warn("try to call forceSendAllPendingAction in timerTask");
						}
						Debugger.forceSendAll(null);
					}
				}
				break;								
		}	
	}
}
