/*
 * Posts new-mail and upgrade notices to the UIActivityMenu API, but only when that API is present
 * and the app's current screen is not shown. initEventMenu must succeed first: until then
 * menuAvailable stays false and both notify methods return without doing anything. Each mail
 * notice is stored in pendingEvents under the event id that addEvent returns, together with the
 * account's tab screen and the message's account, type and id.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;
import com.sonyericsson.ui.UIActivityMenu;
import com.sonyericsson.ui.UIEventListener;

import javax.microedition.lcdui.Image;

public final class EventMenuNotifier {
	public static boolean upgradeOrMailShown = false;
	/**
	 * Set once initialization succeeds and checked by every later call; an Error while posting an
	 * upgrade notice clears it again.
	 */
	private static boolean menuAvailable = false;
	private static final Record pendingEvents = new Record();

	public final void initEventMenu() {
		if (menuAvailable)
		{
			return;
		}
		try {
			// Class.forName throws rather than returning null when a class is missing, so on a
			// device without the API control lands in a catch block and the menu stays
			// unavailable.
			if (Class.forName("com.sonyericsson.ui.UIEventListener") != null) {
				if (Class.forName("com.sonyericsson.ui.UIActivityMenu") != null){
					UIEventListener listener =new UiEventRelay(this);
					UIActivityMenu.getInstance(Z7Socrates.activeApp).setEventListener(listener);
					menuAvailable = true;
					// menuAvailable is already true here, so the listener's handling of event 0
					// sees the menu as available.
					listener.eventAction(0);
				}
			}
		} catch (Exception e) {
			Log.info("Failed to initialize event menu", e);
		} catch (Error e){
			Log.info("Failed to initialize event menu", e);
		}
	}

	public static void notifyNewMail(Account statusm, MailHeader header, MailMessage message){
		if (menuAvailable)
		{
			Z7Socrates.getPlatform();
			// Notices are posted only while the current displayable is not visible on screen.
			if (!ScreenController.getCurrentDisplayable().isShown())
			{
				try {
					Image importance = null;
					// Priority 5 gets no importance icon, a higher priority gets the high icon and
					// a lower one the low icon; for example, priority 3 loads prio_low.png.
					if (header.priority > 5) {
						importance = ImageUtil.loadImage("prio_high.png");
					}else if (header.priority < 5) {
						importance = ImageUtil.loadImage("prio_low.png");
					} 
					Object screen =  null;
					MailAddress f = message.getSender();
					String sender =f.getDisplayName();
					// pendingInfo pairs the account's tab screen with an int triple holding the
					// account id, the header type and the header id.
					Object[] pendingInfo = new Object[2];
					int[] message_index = new int[3];
					message_index[0] = statusm.accountId;
					message_index[1] = header.type;
					message_index[2] = header.id;
					screen = ClientCore2.getCoreInstance().tabbedForm.getTab(statusm.accountId);
					pendingInfo[0] = screen;
					pendingInfo[1] = message_index;
					// A null display name is passed as an empty string, and the id that addEvent
					// returns becomes the key in pendingEvents.
					int eventId = UIActivityMenu.getInstance(Z7Socrates.activeApp).addEvent((sender!=null)?sender:"" , 
							header.address, ImageUtil.loadAccountImage(statusm.locale), importance);
					Log.info("notifyNewMail :importance:" + importance + "  eventId:"+ eventId);
					Log.info("notifyNewMail :added");
					pendingEvents.put(eventId, pendingInfo);
					upgradeOrMailShown = true;
				} catch (Exception ce) {	
					Log.debug("Notifying new mail in event menu failed", ce);
				} catch (Error e) {
					Log.error("Notifying new mail in event menu failed", e);
				}		
			}
		}
	}

	public static void notifyUpgrade(boolean forceUpgrade) {
		if (!menuAvailable) return;
		try {
			String iconName = Z7Socrates.activeApp.getAppProperty(
			"MIDlet-Icon");
			Z7Socrates.getPlatform();
			if(!ScreenController.getCurrentDisplayable().isShown()){
			UIActivityMenu.getInstance(Z7Socrates.activeApp).addEvent("Acme Mail", 
					forceUpgrade ? "New version required." : "New version available.", 
							ImageUtil.loadImage(iconName), null);
			upgradeOrMailShown = true;
			}
		} catch (Exception ce) {	
			Log.debug("Notifying upgrade in event menu failed", ce);
		} catch (Error e) {
			// Clearing the flag makes every later notify call return at once.
			menuAvailable = false;
			Log.debug("Notifying new mail in event menu failed", e);
		}   
	}
    static Record getPendingEvents () {
		return pendingEvents;
	}	
}
