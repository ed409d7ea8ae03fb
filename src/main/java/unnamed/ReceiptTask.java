/*
 * Opens a mail message in a new viewer and handles what follows a first read. It picks the screen
 * the viewer returns to and warns about meeting conflicts for qualifying reminders. For a message
 * that was unread, it sends the folder response and then either asks about a read receipt or sends
 * one.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Displayable;

final class ReceiptTask implements Runnable {
	private final MailDataStore sender;
	private final MailHeader session;
	private final EmailFolderView screen;
	private final Folder response;
	
	ReceiptTask(EmailFolderView screen, MailHeader session, Folder response, MailDataStore sender) {
		this.screen = screen;
		this.session = session;
		this.response = response;
		this.sender = sender;
	}
	
	public final void run() {
		// Read before clearing, so the response and receipt steps run only on the open that marks
		// the message read.
		boolean needrc = session.unread;
		session.unread = false;
		MessageViewer dialog = new MessageViewer();
		dialog.open(session, EmailFolderView.getAccountOf(screen));
		Z7Socrates.getPlatform();
		Displayable activeScreen = ScreenController.getCurrentDisplayable();
		// If the folder view is visible, the viewer returns to the current display. If another
		// viewer is current, this one takes over that viewer's back target, so a chain of viewers
		// returns to the same screen.
		if (((Displayable)screen).isShown()) {
			dialog.previousDisplay = activeScreen;
		} else if (activeScreen instanceof MessageViewer) {
			dialog.previousDisplay = ((MessageViewer)activeScreen).previousDisplay;
		}
		screen.onShown();
		CommandScreen.clearDialogs();
		Z7Socrates.setCurrent((Displayable)dialog);
		if (session.reminderId != -1 && EmailFolderView.getAccountOf(screen).isServiceFlagSet() && session.reminderId != 6 && session.reminderId != 4 && ((CalendarStore)EmailFolderView.getAccountOf(screen).getDataStore().getDataStore(257)).hasConflict(new Bookmark((Record) dialog.message.get(0x101819)))) {
			CommandScreen.showMessage("The meeting conflicts with existing calendar item(s).", 512, null);
		}
		if (needrc) {
			response.decrementAttempts();
			sender.sendResponse(response);
			if (dialog.message.needsReceipt() && !dialog.message.isReceiptSent()) {
				String message = MessageFormatter.formatTemplate("{0} has requested a read receipt to be sent when this message has been read. Do you want to send a receipt?", new String[] { session.displayName });
				InfoDialog yn = new InfoDialog(message, 32);
				((CommandScreen)screen).extraHeight = 10002;
				yn.setListener(EmailFolderView.getInstance());
				CommandScreen.showDialog(yn);
			} else {
				sender.sendReceipt(session, false);
			}
			screen.needsRedraw = true;
		}
	}
}
