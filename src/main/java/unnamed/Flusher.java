/*
 * Moves each marked mail header of the owning folder view into the folder chosen by mask, stopping
 * at the first move that fails. The marked list is then emptied either way, dialogs are cleared
 * only when every move succeeded, and the view's commands are refreshed.
 */
package unnamed;

final class Flusher implements Runnable
{

  private final short mask;

  private final SyncMapDataStore connection;

  private final EmailFolderView owner;

  Flusher(EmailFolderView mailview, SyncMapDataStore rs, short mask)
  {
    owner = mailview;
    connection = rs;
    this.mask = mask;
  }

  public final void run()
  {
    boolean error = false;
    for (int i = 0; i < EmailFolderView.getMarkedIds(owner).size(); i++) {
      int id = ((Integer) EmailFolderView.getMarkedIds(owner).elementAt(i)).intValue();
      MailHeader header = connection.getMailDataStore().loadHeader(id);
      if (!connection.getMailDataStore().moveToFolder(header, mask)) {
        error = true;
        break;
      }
      owner.needsRedraw = true;
    }
    EmailFolderView.getMarkedIds(owner).removeAllElements();
    if (!error) {
      CommandScreen.clearDialogs();
    }
    EmailFolderView.refreshCommands(owner);
  }
}
