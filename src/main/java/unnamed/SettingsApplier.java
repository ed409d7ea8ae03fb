/*
 * Applies the settings screen's pending values to the account's services. Each service cache that
 * receives a queued value is collected once, and all of them are submitted together. Each handled
 * key is removed and the pending map is cleared afterward. The screen then shows the display
 * returned by its left soft key, rebuilding that display first when it is the main settings
 * screen.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Enumeration;
import java.util.Vector;

final class SettingsApplier implements Runnable {
	private final AccountSettingsScreen context;

	SettingsApplier(AccountSettingsScreen context) {
		this.context = context;
	}

	public final void run() {
		Account acc = AccountSettingsScreen.getAccountOf(context);
		SettingsMediator destServices = acc.serviceBinding;
		Vector tasks = new Vector();
		Enumeration keys = AccountSettingsScreen.getPendingValuesOf(context).keys();
		// The labeled outer loop exists only to be left: break scan fires once the key enumeration
		// runs out.
		scan: do
		{
			do
			{
				ServiceCache destMediator;
				if(!keys.hasMoreElements())
					break scan;
				AttributeKey key = (AttributeKey)keys.nextElement();
				Object newValue = AccountSettingsScreen.getPendingValuesOf(context).get(key);
				SettingValue set = destServices.getValue(key);
				// Bit 0 of the stored setting's flags becomes the store-locally flag when values
				// are queued.
				boolean storeLocally = (set.flags & 1) != 0;
				int group = key.rank;
				short type = key.id;
				int index = key.index;
				// Group -10001 only turns calendar service 257 on or off, and only for a non-null
				// calendar-sync value. The value itself is never queued, but the settings mediator
				// is still submitted.
				if(group == -10001) {
					if(newValue != null && AccountSettingsScreen.isCalendarSyncKey(context, type, index)) {
						if(((Boolean)newValue).booleanValue())
							AccountSettingsScreen.getAccountOf(context).activateService((short) 257, false);
						else
							AccountSettingsScreen.getAccountOf(context).deactivateService((short) 257, false);
						if(!tasks.contains(destServices))
							tasks.addElement(destServices);
					}
				} else
				if(AccountSettingsScreen.isSyncDaysKey(context, key)) {
					// applies to every account
					Bundle accounts = ClientCore.getStore().getAccounts();
					int accCount = accounts.size();
					// Each account's cache for this type gets the value, and each cache is added
					// to tasks only once.
					for(int i = 0; i < accCount; i++) {
						ServiceCache mgc = ((Account)accounts.get(i)).getServiceContent(type);
						mgc.queueValue(index, group, newValue, storeLocally);
						if(!tasks.contains(mgc))
							tasks.addElement(mgc);
					}

				} else {
					destMediator = acc.getServiceContent(type);
					boolean result = true;
					// A negative group goes straight to the handlers. It is also queued only for
					// the calendar-sync key with group -2, which starts a sync first. Any other
					// negative group stops here.
					if(group < 0) {
						destMediator.notifyHandlers(index, group, newValue, false);
						if(AccountSettingsScreen.isCalendarSyncKey(context, type, index) && group == -2)
							acc.startSync(false);
						else
							result = false;
					}
					if(result) {
						destMediator.queueValue(index, group, newValue, storeLocally);
						if(!tasks.contains(destMediator))
							tasks.addElement(destMediator);
					}
				}
				AccountSettingsScreen.getPendingValuesOf(context).remove(key);
			} while(true);
		} while(true);
		if(!AccountSettingsScreen.getPendingValuesOf(context).isEmpty()) {
			Log.error((new StringBuffer()).append("Pending settings not empty after processing! ").append(AccountSettingsScreen.getPendingValuesOf(context).size()).append(" items left. Dropping them.").toString());
		}
		AccountSettingsScreen.clearPendingValuesOf(context, null);
		if(tasks.size() > 0) {
			TaskScheduler.submitMediators(tasks, 100);
		}
		if(((ItemListScreen)context).handleLeftSoftKey() instanceof MainSettingsScreen) {
			((MainSettingsScreen)((ItemListScreen)context).handleLeftSoftKey()).rebuildScreen();
		}
		Z7Socrates.setCurrent(((ItemListScreen)context).handleLeftSoftKey());
	}
}
