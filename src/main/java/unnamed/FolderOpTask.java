/*
 * Runnable that, when run, passes the target's text box title and the stored folder name to
 * ClientCore2.sendSms.
 */
package unnamed;

final class FolderOpTask implements Runnable {
	private final String folderName;
	private final ContactManager target;

	FolderOpTask(ContactManager target, final String folderName) {
		this.target = target;
		this.folderName = folderName;
	}
	public final void run() {
		ClientCore2.sendSms(ContactManager.getTextBoxTitle(target), folderName);
	}
}
