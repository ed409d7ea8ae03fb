package unnamed;

import com.pelvitec.client.Z7Socrates;

final class DirectoryCreator implements Runnable {
	private final FileBrowser owner;

	DirectoryCreator(FileBrowser dir) {
		owner = dir;
	}

	/**
	 * The path is assumed to end with a separator, since the new name is appended directly and a
	 * slash closes the folder URL.
	 */
	public final void run() {
		String f = (new StringBuffer()).append("file:///").append(FileBrowser.getPath(owner)).append(FileBrowser.getCreateDirBox(owner).getString()).append("/").toString();
		boolean create = FileUtil.createFolder(f);
		// The name box is cleared on both outcomes; on failure the browser is shown again before
		// the alert.
		if(create) {
			owner.handleLeftSoftKey();
			FileBrowser.clearCreateDirBox(owner, null);
		} else {
			FileBrowser.clearCreateDirBox(owner, null);
			Z7Socrates.setCurrent(owner);
			CommandScreen.showAlert("Cannot create directory here. Please try in another folder");
		}
	}
}
