/*
 * Passes the browser's current path to its attach target as the selected directory.
 */
package unnamed;

final class RefreshTask implements Runnable {
	private final FileBrowser owner;

	RefreshTask(FileBrowser caller) {
		this.owner = caller;
	}

	public final void run() {
		((MessageViewer)FileBrowser.getAttachTarget(owner)).onDirectorySelected(FileBrowser.getPath(owner));
	}
}
