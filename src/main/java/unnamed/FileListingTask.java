/*
 * Fills a FileBrowser with the entries of its current path, or with the file system roots when
 * that path is null, then fits the path into the title and shows the browser. Entries and markers
 * are parallel vectors on the browser, and each entry added is paired with a BoolValue marker.
 * Directories come before files, and each group is kept sorted case-insensitively by insertion. On
 * a SecurityException or any other Throwable, it shows an alert and returns to the browser's
 * current screen instead of showing the listing.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

final class FileListingTask implements Runnable {
    /**
     * Path given by the creator; it is read only to reopen a folder when the browser's own path no
     * longer exists.
     */
    private final String currentPath;
    private final FileBrowser browser;
    
    FileListingTask(FileBrowser browser, String path) {
        this.browser = browser;
        this.currentPath = path;
    }

    public final void run() {
        String theUrl;
        FileConnection fc = null;
        try {
            // Entries of the current directory, or the file system roots
            Enumeration enumeration = null;
            // Start with an empty entry list.
            FileBrowser.setEntries(this.browser, new Vector());
            if (FileBrowser.getPath(this.browser) == null) {
                enumeration = FileSystemRegistry.listRoots();
                // In mode 1, the done and create-folder commands are removed while the roots are
                // listed.
                if (FileBrowser.getMode(this.browser) == 1) {
                    this.browser.removeCommand(CommandScreen.cmdDone);
                    this.browser.removeCommand(FileBrowser.getCreateDirCommand(this.browser));
                }
            } else {
                StringBuffer s = new StringBuffer();
                s.setLength(0);
                s.append("file:///").append(FileBrowser.getPath(this.browser));
                String url = s.toString();
                // The URL is taken first and the log prefix inserted afterwards, so the prefix
                // never reaches Connector.open.
                s.insert(0, "Accessing ");
                Log.info(s.toString());
                fc = (FileConnection)Connector.open(url);
                if (!fc.exists()) {
                    FileBrowser.clearPath(this.browser, null);
                    FileBrowser.openFolderAt(this.browser, this.currentPath);
                }
                // The available size is stored as the result code, and a negative value after the
                // int cast is replaced by its absolute value; for example, -5 becomes 5.
                FileBrowser.setResultCode(this.browser,
                        (int)fc.availableSize());
                if (FileBrowser.getResultCodeOf(this.browser) < 0) {
                    FileBrowser.setResultCode(this.browser, -FileBrowser.getResultCodeOf(this.browser));
                }
                enumeration = fc.list();
                // In a non-root listing, the parent entry ".." is added first and is never marked.
                FileBrowser.getEntries(this.browser).addElement("..");
                FileBrowser.getMarkers(this.browser).addElement(BoolValue.FALSE);
            }
            // sort entries case-insensitively, directories before files
            Vector tmpVector = new Vector();
            // insertPos2 counts the directories inserted so far, so indexes 0 to insertPos2-1 hold
            // the sorted directories and the files follow them.
            int insertPos = 0;
            int insertPos2 = 0;
            while (enumeration.hasMoreElements()) {
                theUrl = (String)enumeration.nextElement();
                if (FileBrowser.isDirectoryName(theUrl)) {
                    // insert directories
                    for (insertPos = 0; insertPos < insertPos2; insertPos++) {
                        if (insertPos >= tmpVector.size()) {
                            break;
                        }
                        String entry = (String)tmpVector.elementAt(insertPos);
                        if (entry.toLowerCase().compareTo(theUrl.toLowerCase()) >= 0) {
                            break;
                        }
                    }
                    insertPos2++;
                } else {
                    // insert files
                    insertPos = insertPos2;
                    for (int i = insertPos2; i < tmpVector.size(); i++) {
                        String entry = (String)tmpVector.elementAt(i);
                        if (entry.toLowerCase().compareTo(theUrl.toLowerCase()) >= 0) {
                            break;
                        }
                        insertPos++;
                    }
                }
                if (insertPos >= tmpVector.size()) {
                    tmpVector.addElement(theUrl);
                } else {
                    tmpVector.insertElementAt(theUrl, insertPos);
                }
            }
            enumeration = tmpVector.elements();
            while (enumeration.hasMoreElements()) {
                theUrl = (String)enumeration.nextElement();
                // Directories are always unmarked; a file is marked TRUE only when its file URL is
                // among the browser's selected paths.
                if (FileBrowser.isDirectoryName(theUrl)
                        || !FileBrowser.getSelectedPaths(this.browser).contains(FileBrowser.toFileUrlOf(this.browser, theUrl))) {
                    FileBrowser.getEntries(this.browser).addElement(theUrl);
                    FileBrowser.getMarkers(this.browser).addElement(BoolValue.FALSE);
                } else {
                    FileBrowser.getEntries(this.browser).addElement(theUrl);
                    FileBrowser.getMarkers(this.browser).addElement(BoolValue.TRUE);
                }
            }
            // The connection is closed here on the normal path; an exception thrown earlier leaves
            // the close to the finally block.
            if (fc != null) {
                fc.close();
            }
        } catch (SecurityException e) {
            CommandScreen.showAlert("Acme Mail needs permission to access files. Please try again and allow accessing your files.");
            Z7Socrates.setCurrent(FileBrowser.getCurrentScreen(this.browser));
            return;
        } catch (Throwable t) {
            Log.error("FileBrowser.doListing() caught a Throwable, currentDir=" + FileBrowser.getPath(this.browser), t);
            CommandScreen.showAlert("The folder could not be opened. Please try again.");
            Z7Socrates.setCurrent(FileBrowser.getCurrentScreen(this.browser));
            return;
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (Throwable ignored) {
                }
            }
        }
        Log.info("Listing done");
        // A root listing gets an empty title; a directory path has its last character dropped.
        if (FileBrowser.getPath(this.browser) == null) {
            FileBrowser.setBrowserTitle(this.browser, "");
        } else if (FileBrowser.isDirectoryName(FileBrowser.getPath(this.browser))) {
            FileBrowser.setBrowserTitle(this.browser, FileBrowser.getPath(this.browser).substring(0, FileBrowser.getPath(this.browser).length() - 1));
        }
        if (!FileUtil.unixSeparator) {
            FileBrowser.setBrowserTitle(this.browser, FileBrowser.toNativePathOf(FileBrowser.getTitle(this.browser)));
        }
        // The title is shortened until title plus separator fits within the browser width less 8
        // pixels.
        int maxWidth = this.browser.getWidth() - 8;
        StringBuffer ttl = new StringBuffer();
        while (true) {
            ttl.setLength(0);
            theUrl = ttl.append(FileBrowser.getTitle(this.browser)).append(FileUtil.fileSeparator).toString();
            if (CommandScreen.smallFont.stringWidth(theUrl) <= maxWidth) {
                break;
            }
            // Each pass strips the root label, drops the first folder up to its separator and puts
            // the label back; for example, with label L, the title Lx<sep>y becomes Ly and the
            // width is tested again.
            if (FileBrowser.getTitle(this.browser).startsWith(FileBrowser.getRootLabel())) {
                FileBrowser.setBrowserTitle(this.browser, FileBrowser.getTitle(this.browser).substring(FileBrowser.getRootLabel().length()));
            }
            int i = FileBrowser.getTitle(this.browser).indexOf(FileUtil.fileSeparator);
            if (i >= 0) {
                ttl.setLength(0);
                FileBrowser.setBrowserTitle(this.browser, ttl.append(FileBrowser.getRootLabel()).append(FileBrowser.getTitle(this.browser).substring(i + 1)).toString());
            } else {
                // no leading folder left to drop: shorten the name until it fits
                i = FileBrowser.getTitle(this.browser).length() - 1;
                do {
                    ttl.setLength(0);
                    theUrl = ttl.append(FileBrowser.getRootLabel()).append(FileBrowser.getTitle(this.browser).substring(0, i--)).append("...").toString();
                } while (i >= 1 && CommandScreen.smallFont.stringWidth(theUrl) > maxWidth);
                break;
            }
        }
        // theUrl holds the last candidate, which in the fitting case still ends with the
        // separator.
        FileBrowser.setBrowserTitle(this.browser, theUrl);
        // Cursor and scroll are reset to the top because the entry list was replaced.
        FileBrowser.resetCursorRow(this.browser, 0);
        FileBrowser.resetScrollTop(this.browser, 0);
        Z7Socrates.setCurrent(this.browser);
        this.browser.repaint();
    }
}
