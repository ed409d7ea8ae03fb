package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class FileBrowser extends CommandScreen implements AttachmentSource, BoolValue, CommandListener {

   private String path;
   private String browserTitle;
   private Displayable parentScreen;
   /**
    * Three dots followed by the platform's file separator.
    */
   private static final String rootLabel = new StringBuffer().append("...").append(FileUtil.fileSeparator).toString();
   private Image checkedIcon;
   private Image uncheckedIcon;
   /**
    * Attachments built from selectedPaths when Done is pressed under a composer; they are handed
    * over in handleCommand once the size dialog is confirmed.
    */
   private ArrayItemList selectedFiles;
   /**
    * File URLs of the checked files; a row is drawn as checked when its URL is present here.
    */
   private ArrayItemList selectedPaths;
   private Vector entries;
   /**
    * Holds BoolValue.checked or unchecked at the same index as the matching name in entries.
    */
   private Vector markers;
   /**
    * Cursor row relative to the first visible entry, so the selected entry is at index scrollTop +
    * cursorRow.
    */
   private int cursorRow;
   private int scrollTop;
   /**
    * Visible entry rows; this is one fewer than fit in the content area because the top line holds
    * the title.
    */
   private int linesPerPage;
   // 0: files can be checked; 1: only folders get icons and "Create Directory" is offered
   private int mode = 0;
   private Object attachTarget;
   private int resultCode;
   private Command createDirCommand;
   private TextBox createDirBox;
   /**
    * Set when a key starts a directory change, so handleKey skips its repaint once.
    */
   private boolean skipRepaint;


   /**
    * Starts from the default browser, then replaces its empty selection with the URLs stored under
    * key 1051705 of each existing attachment. collectSelectedFiles writes that same key, so files
    * already attached show as checked.
    */
   public FileBrowser(ArrayItemList attachments) {
      this();
      this.selectedPaths = new ArrayItemList();
      Enumerator items = attachments.enumerate();

      while(items.hasNext()) {
         Record attachment = new SyncAttachment((Record)items.next());
         this.selectedPaths.add((String)attachment.get(1051705));
      }

   }

   public FileBrowser() {
      this(0);
   }

   public FileBrowser(int mode) {
      this.mode = mode;
      this.setTitle("File Browser");
      String savedPath;
      // Setting 10 holds a remembered start path; a null or empty value starts at the root.
      if((savedPath = (String)ClientCore.getInstance().getSetting(10)) != null && savedPath.length() != 0) {
         this.path = savedPath;
      } else {
         this.path = null;
      }

      this.selectedPaths = new ArrayItemList();
      this.entries = new Vector();
      this.markers = new Vector();
      this.cursorRow = 0;
      this.scrollTop = 0;
      Z7Socrates.getPlatform();
      this.parentScreen = ScreenController.getCurrentDisplayable();
      int lineHeight = smallFont.getHeight();
      // Example: 200 pixels of content with 16-pixel lines gives 12 lines, 11 of them for entries.
      this.linesPerPage = this.getContentHeight() / lineHeight - 1;
      // Slicing runs only when the cache lacks "cb_u"; later browsers reuse the cached pair.
      if(!ImageUtil.imageCache.contains("cb_u")) {
         // the source image holds the unchecked box on the left half and the checked box on the right half
         Image checkboxes = ImageUtil.loadImage("checkbox_onoff.png", "", false);
         this.uncheckedIcon = Image.createImage(checkboxes.getWidth() / 2, checkboxes.getHeight());

         Graphics iconGraphics;
         (iconGraphics = this.uncheckedIcon.getGraphics()).setColor(16777215);
         iconGraphics.fillRect(0, 0, this.uncheckedIcon.getHeight(), this.uncheckedIcon.getWidth());
         // Anchor 20 is TOP|LEFT, so the left half of the source lands in the half-width image and
         // the rest is clipped.
         iconGraphics.drawImage(checkboxes, 0, 0, 20);
         this.checkedIcon = Image.createImage(checkboxes.getWidth() / 2, checkboxes.getHeight());
         (iconGraphics = this.checkedIcon.getGraphics()).setColor(16777215);
         iconGraphics.fillRect(0, 0, this.checkedIcon.getHeight(), this.checkedIcon.getWidth());
         // Shifting the source left by half its width brings its right half into view.
         iconGraphics.drawImage(checkboxes, -(checkboxes.getWidth() / 2), 0, 20);
         ImageUtil.imageCache.put("cb_u", this.uncheckedIcon);
         ImageUtil.imageCache.put("cb_s", this.checkedIcon);
      } else {
         this.uncheckedIcon = ImageUtil.loadImage("cb_u");
         this.checkedIcon = ImageUtil.loadImage("cb_s");
      }

      this.createDirCommand = new Command("Create Directory", 1, 3);
      this.addScreenCommands();
      this.setCommandListener(this);
   }

   protected final void drawContent(Graphics g) {
      FileBrowser screen = this;
      g.setColor(15662846);
      g.fillRect(0, 0, screen.getWidth(), screen.getContentHeight());
      g.setColor(0);
      g.setFont(smallFont);
      int lineHeight = smallFont.getHeight();
      // Anchor 17 is TOP|HCENTER; the title takes the first line, and entry rows start one line
      // lower.
      g.drawString(screen.browserTitle, screen.getWidth() / 2, 0, 17);
      if(screen.entries != null) {
         for(int index = screen.scrollTop; index < screen.entries.size(); ++index) {
            String name = (String)screen.entries.elementAt(index);
            // Example: with 16-pixel lines, scrollTop 3 and cursorRow 2, entry 5 is highlighted in
            // the band at y 48.
            if(index == screen.cursorRow + screen.scrollTop) {
               g.setColor(11842740);
               g.fillRect(0, (index - screen.scrollTop) * lineHeight + lineHeight, screen.getWidth(), lineHeight);
               g.setColor(0);
            }

            // Centers the checkbox vertically within its line.
            int padding = (lineHeight - screen.checkedIcon.getHeight()) / 2;
            Image icon;
            if(screen.selectedPaths.contains(screen.toFileUrl(name))) {
               icon = screen.checkedIcon;
            } else {
               icon = screen.uncheckedIcon;
            }

            boolean isFolder;
            // Folders are names ending in '/'. On platforms whose separator isn't '/', they are
            // displayed with the native separator, and ".." is also drawn as a folder.
            if((isFolder = isDirectory(name)) && !FileUtil.unixSeparator) {
               name = toNativePath(name);
            } else if(!isFolder) {
               isFolder = name.equals("..");
            }

            int y = (index - screen.scrollTop) * lineHeight + padding + lineHeight;
            int iconWidth = icon.getWidth();
            // In mode 1 files get no icon, yet their text still starts after the checkbox width.
            if(screen.mode != 1 || isFolder) {
               if(isFolder) {
                  ImageUtil.drawIcon(g, 22, 0, y);
                  iconWidth = 16;
               } else {
                  g.drawImage(icon, 0, y, 20);
               }
            }

            g.drawString(name, iconWidth + 2, y - padding, 20);
            // Stops after drawing the first row whose top lies below the content area.
            if((index - screen.scrollTop) * lineHeight + lineHeight > screen.getContentHeight()) {
               break;
            }
         }

         UiUtil.drawScrollBar(g, screen.entries.size(), screen.linesPerPage, screen.scrollTop, 0, screen.getContentHeight());
      }
   }

   /**
    * 47 is '/'; null and empty names are not folders.
    */
   private static final boolean isDirectory(String name) {
      int length;
      return name != null && (length = name.length()) > 0 && name.charAt(length - 1) == 47;
   }

   /**
    * Builds the URL form stored in selectedPaths, so checks made in a folder are found again when
    * it is listed later.
    */
   private String toFileUrl(String name) {
      StringBuffer buffer;
      (buffer = new StringBuffer("file://localhost/")).append(this.path);
      buffer.append(name);
      return buffer.toString();
   }

   protected final boolean handleKey(int keyCode) {
      boolean handled = false;
      if(this.handleGameAction(keyCode)) {
         handled = true;
      }

      // A key that started a directory change skips one repaint, and the flag clears here either
      // way.
      if(this.skipRepaint) {
         this.skipRepaint = false;
      } else {
         this.repaint();
      }

      return handled;
   }

   private boolean handleGameAction(int keyCode) {
      // Game action 8 is FIRE: folders and ".." are entered, and in mode 0 files toggle. In mode 1
      // a press on a file is not handled.
      if(this.getGameAction(keyCode) == 8) {
         String name;
         if(isDirectory(name = (String)this.entries.elementAt(this.cursorRow + this.scrollTop)) || name.equals("..")) {
            try {
               this.skipRepaint = true;
               this.changeDirectory(name);
            } catch (IOException e) {
               e.printStackTrace();
            }

            return true;
         }

         if(this.mode == 0) {
            String fileUrl = this.toFileUrl(name);
            // removeElement returns true when the file was checked, so the same press unchecks it;
            // the marker at the absolute index is updated to match.
            if(this.selectedPaths.removeElement(fileUrl)) {
               this.markers.setElementAt(BoolValue.unchecked, this.cursorRow + this.scrollTop);
            } else {
               this.markers.setElementAt(BoolValue.checked, this.cursorRow + this.scrollTop);
               this.selectedPaths.add(fileUrl);
            }

            return true;
         }
      } else {
         // Action 6 is DOWN and is allowed until the last entry. The cursor moves down to the last
         // visible row, after which the list scrolls; for example, with 11 lines per page and
         // cursorRow 10, scrollTop grows instead.
         if(this.getGameAction(keyCode) == 6 && this.scrollTop + this.cursorRow < this.entries.size() - 1) {
            if(this.cursorRow < this.linesPerPage - 1) {
               ++this.cursorRow;
            } else {
               ++this.scrollTop;
            }

            return true;
         }

         // Action 1 is UP: the cursor moves up to row 0, then the list scrolls back. At the very
         // top nothing moves, but the key still counts as handled.
         if(this.getGameAction(keyCode) == 1 && (this.scrollTop > 0 || this.cursorRow >= 0)) {
            if(this.cursorRow > 0) {
               --this.cursorRow;
            } else if(this.scrollTop > 0) {
               --this.scrollTop;
            }

            return true;
         }
      }

      return false;
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Commands from the directory-name box: OK creates the directory on a background thread, and
      // Cancel returns here and drops the box.
      if(displayable == this.createDirBox) {
         if(command == cmdOk) {
            DirectoryCreator creator;
            DateUtils.startThread(creator = new DirectoryCreator(this));
         } else if(command == cmdCancel) {
            Z7Socrates.setCurrent(this);
            this.createDirBox = null;
         }

      } else if(command == cmdBack) {
         // Back pressed on another screen, such as a media player, stops playback and returns here
         // before taking the directory step below.
         if(displayable != this) {
            if(displayable instanceof MediaPlayerScreen) {
               ((MediaPlayerScreen)displayable).stopPlayback();
            }

            Z7Socrates.setCurrent(this);
         }

         // At the root Back leaves the browser; otherwise it climbs one folder.
         if(this.path == null) {
            Z7Socrates.setCurrent(this.parentScreen);
         } else {
            try {
               this.changeDirectory("..");
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

      } else if(command == cmdCancel) {
         Z7Socrates.setCurrent(this.parentScreen);
      } else if(command == cmdDone) {
         // Outside a composer, Done starts a refresh thread when attaching to a MessageViewer, and
         // otherwise just returns to the parent screen.
         if(!(this.parentScreen instanceof MessageComposer)) {
            if(this.attachTarget instanceof MessageViewer) {
               RefreshTask refresher;
               DateUtils.startThread(refresher = new RefreshTask(this));
            } else {
               Z7Socrates.setCurrent(this.parentScreen);
            }
         } else {
            this.selectedFiles = this.collectSelectedFiles();
            long totalSize = 0L;

            // Sums the full size of every attachment that could be built.
            for(Enumerator files = this.selectedFiles.enumerate(); files.hasNext(); totalSize += (long)((SyncAttachment)files.next()).getAttachmentDataInfo().getFullSize()) {
               ;
            }

            // Sizes are shown in whole kB, so 2500 bytes reads "2kB" and 900 bytes reads "900B".
            // The dialog's answer arrives in handleCommand, and with nothing selected the empty
            // list goes straight to the composer.
            if(totalSize / 1024L > 0L) {
               showDialog("Do you really want to attach " + totalSize / 1024L + "kB" + "?", 16, this);
            } else if(this.selectedFiles.size() > 0) {
               showDialog("Do you really want to attach " + totalSize + "B" + "?", 16, this);
            } else {
               ((MessageComposer)this.parentScreen).setAttachments(this.selectedFiles);
               ((MessageComposer)this.parentScreen).selectById(8);
               Z7Socrates.setCurrent(this.parentScreen);
            }
         }
      } else if(command == cmdPlay) {
         ((MediaPlayerScreen)displayable).startPlayback();
      } else if(command == this.createDirCommand) {
         // Prompts for the new directory name, at most 128 characters; its OK and Cancel come back
         // to commandAction.
         this.createDirBox = new TextBox("Create Directory", "", 128, 524292);
         this.createDirBox.addCommand(cmdOk);
         this.createDirBox.addCommand(cmdCancel);
         this.createDirBox.setCommandListener(this);
         Z7Socrates.setCurrent(this.createDirBox);
      }

   }

   /**
    * Opens each checked URL read-only to learn its size. A URL that fails with an I/O error is
    * skipped, a refused permission shows an alert, and the loop goes on with the next URL.
    */
   private ArrayItemList collectSelectedFiles() {
      ArrayItemList files = new ArrayItemList();
      int index = 0;

      while(true) {
         if(index < this.selectedPaths.size()) {
            String fileUrl = (String)this.selectedPaths.elementAt(index);

            try {
               FileConnection connection = (FileConnection)Connector.open(fileUrl, 1);
               try {
               // The file name is the text after the last '/'.
               String fileName = fileUrl.substring(fileUrl.lastIndexOf(47) + 1);
               SyncAttachment attachment;
               (attachment = new SyncAttachment(fileName, (int)connection.fileSize(), (int)connection.fileSize(), "")).put(1051705, fileUrl);
               attachment.setAttachmentData(new byte[1]);
               files.add(attachment);
               } finally {
                  // Closes the connection even when building the attachment throws.
                  connection.close();
               }
            } catch (IOException e) {
               e.printStackTrace();
            } catch (SecurityException e) {
               showAlert("NovaMail needs permission to access files. Please try again and allow accessing your files.");
            }

            ++index;
            continue;
         }

         return files;
      }
   }

   public final void handleLeftSoftKey() {
      // Lists the current folder again in the background.
      this.openFolder(this.path);
   }

   private void openFolder(String folder) {
      FileListingTask task;
      DateUtils.startThread(task = new FileListingTask(this, folder));
   }

   /**
    * Updates the path and starts a listing on a background thread. It then resets the cursor to
    * the top and rebuilds the commands, since Back, Done and Create Directory depend on the path.
    */
   private void changeDirectory(String name) throws IOException {
      String previousPath = this.path;
      if(this.path == null) {
         // At the root, the chosen root entry becomes the whole path.
         this.path = name;
      } else if(name.equals("..")) {
         if(this.path == null) {
            return;
         }

         String trimmed;
         int slash;
         // Example: "r/a/b/" trims to "r/a/b", whose last '/' is at index 3, so the path becomes
         // "r/a/". "r/" has no inner '/' and returns to the root (null).
         if((slash = (trimmed = this.path.substring(0, this.path.length() - 1)).lastIndexOf(47)) != -1) {
            this.path = this.path.substring(0, slash + 1);
         } else {
            this.path = null;
         }
      } else {
         this.path = this.path + name;
      }

      this.openFolder(previousPath);
      this.cursorRow = 0;
      this.scrollTop = 0;
      this.clearCommands();
      this.addScreenCommands();
   }

   /**
    * Back appears only below the root. Done appears always in mode 0 and only below the root in
    * mode 1, Create Directory only in mode 1 below the root, and Cancel always.
    */
   private void addScreenCommands() {
      if(this.path != null) {
         this.addCommand(cmdBack);
      }

      if(this.mode == 0 || this.path != null) {
         this.addCommand(cmdDone);
      }

      this.addCommand(cmdCancel);
      if(this.mode == 1 && this.path != null) {
         this.addCommand(this.createDirCommand);
      }

   }

   private static final String toNativePath(String name) {
      return name.replace('/', FileUtil.fileSeparator);
   }

   /**
    * Confirming the size dialog hands the collected attachments to a composer parent and returns
    * to it; every answer closes the dialog.
    */
   public final void handleCommand(Command command, InfoDialog dialog) {
      if(command == dialog.primaryCommand) {
         if(dialog.isDontShowAgainChecked()) {
            dialog.saveDismissed();
         }

         if(this.parentScreen instanceof MessageComposer) {
            ((MessageComposer)this.parentScreen).setAttachments(this.selectedFiles);
            ((MessageComposer)this.parentScreen).selectById(8);
         }

         Z7Socrates.setCurrent(this.parentScreen);
      }

      dismissDialog(dialog);
   }

   public final void setAttachTarget(Object target) {
      this.attachTarget = target;
   }

   public final int getResultCode() {
      return this.resultCode;
   }

   /**
    * Clears the checked files.
    */
   public final void clearSelection() {
      this.selectedPaths.clear();
   }

   // Accessors for the listing, directory and refresh tasks that work on this browser.
   static String getPath(FileBrowser b) { return b.path; }
   /**
    * Assigns the given path; null returns the browser to the root.
    */
   static void clearPath(FileBrowser b, String path) { b.path = path; }
   static void openFolderAt(FileBrowser b, String folder) { b.openFolder(folder); }
   static int getMode(FileBrowser b) { return b.mode; }
   static Vector getEntries(FileBrowser b) { return b.entries; }
   static void setEntries(FileBrowser b, Vector entries) { b.entries = entries; }
   static Vector getMarkers(FileBrowser b) { return b.markers; }
   static ArrayItemList getSelectedPaths(FileBrowser b) { return b.selectedPaths; }
   static int getResultCodeOf(FileBrowser b) { return b.resultCode; }
   static void setResultCode(FileBrowser b, int code) { b.resultCode = code; }
   static Command getCreateDirCommand(FileBrowser b) { return b.createDirCommand; }
   static TextBox getCreateDirBox(FileBrowser b) { return b.createDirBox; }
   /**
    * Assigns the given box; null drops the directory-name prompt.
    */
   static void clearCreateDirBox(FileBrowser b, TextBox box) { b.createDirBox = box; }
   static Object getAttachTarget(FileBrowser b) { return b.attachTarget; }
   static Displayable getCurrentScreen(FileBrowser b) { return b; }
   static String getTitle(FileBrowser b) { return b.browserTitle; }
   static void setBrowserTitle(FileBrowser b, String title) { b.browserTitle = title; }
   static void resetCursorRow(FileBrowser b, int row) { b.cursorRow = row; }
   static void resetScrollTop(FileBrowser b, int top) { b.scrollTop = top; }
   static String getRootLabel() { return rootLabel; }
   static boolean isDirectoryName(String name) { return isDirectory(name); }
   static String toFileUrlOf(FileBrowser b, String name) { return b.toFileUrl(name); }
   static String toNativePathOf(String name) { return toNativePath(name); }
}
