/*
 * Opens a mail composer pre-filled as a log report and makes it the current screen. It builds one
 * line per account from the account's unique id and server name, adds product details, and puts
 * the log buffer's prefix above them in the body. It then fills the recipient field.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

final class LogSender implements Runnable {
	private final AccountSettingsScreen context;

	LogSender(AccountSettingsScreen context) {
		this.context = context;
	}

	public final void run() {
		MailHeader message = new MailHeader((short)-1);
		message.address = "def_client Log";
		String sup[] = new String[1];
		sup[0] = "preview-logs@mail.example";
		MessageComposer screen = new MessageComposer(message, AccountSettingsScreen.getAccountOf(context).getDataStore().getMailDataStore());
		StringBuffer acinfo = new StringBuffer();
		AccountHolder holder = ClientCore.getDataStore();
		Enumerator ait = holder.accounts.getEnumerator().enumerate();
		while(ait.hasNext()) {
			Account account = (Account)ait.next();
			// The id combines the device's local address with the account id narrowed to a byte.
			UniqueId id = new UniqueId(ClientCore.getAppStorage().getLocalAddress(), (byte)account.accountId);
			acinfo.append((new StringBuffer()).append("7TP:").append(id).append(" email:").append(account.serverName).append("\n").toString());
		}
		acinfo.append("Product version:7.3(alpha) Build version18.31.7863[0]\n");

		String version = (new StringBuffer()).append(LogBuffer.getInstance().getPrefix()).append("\n").append(acinfo.toString()).toString();
		// put the report into the body field
		screen.body = version;
		((InputField)((ItemListScreen)screen).getItemById(6)).setValue(version);
		// Appends the single recipient address to the composer item with id 1.
		MessageComposer.appendToField(sup, (InputField)((ItemListScreen)screen).getItemById(1));
		CommandScreen.clearDialogs();
		Z7Socrates.setCurrent(screen);
	}
}
