/*
 * Opens a saved attachment from a confirmation dialog and shows it as text, as playable media or
 * as an image. handleCommand picks the viewer from getAttachmentKind, which looks at the file
 * extension before the content type. The handler then acts as command listener for the text and
 * media screens it builds, returning to the parent screen on Back. Text is read from the file or
 * from the in-memory data, capped at 5 KB and decoded according to its byte-order mark.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.MediaException;

public final class OpenAttachmentHandler implements AttachmentSource,
        CommandListener {
    private String contentType;
    public String uri;
    private Displayable parentDisplayable;
    private String fileName;
    private byte[] data;

    public OpenAttachmentHandler(String contentType, String uri,
            Displayable parentD) {
        // Lower-casing lets the prefix tests in getAttachmentKind match any case.
        this.contentType = contentType.toLowerCase();
        this.uri = uri;
        if (!this.uri.startsWith("file://")) {
            this.uri = "file://" + this.uri;
        }
        parentDisplayable = parentD;
        // The name is taken from the uri as passed, after its last '/', or is the whole string
        // when there is none; the added prefix cannot change it.
        fileName = uri.substring(uri.lastIndexOf('/') + 1);
    }

    // 确定附件的种类
    // 1: text, 2: audio or video, 4: image, 0: unknown
    public int getAttachmentKind() {
        // The extension wins over the content type: "notes.txt" sent as application/octet-stream
        // is still kind 1, as long as FileUtil does not class it as media or image.
        if (fileName != null) {
            // let's try use the file extension
            if (FileUtil.isMediaFile(fileName)) {
                return 2;
            } else if (FileUtil.isImageFile(fileName)) {
                return 4;
            } else if (fileName.toLowerCase().endsWith(".txt")) {
                return 1;
            }
        }
        if (contentType.startsWith("text")) {
            return 1;
        } else if (contentType.startsWith("audio")
                || contentType.startsWith("video")) {
            return 2;
        } else if (contentType.startsWith("image")) {
            return 4;
        }
        return 0;
    }

    public final void commandAction(Command cmd, Displayable source) {
        if (cmd == CommandScreen.cmdBack) {
            // Playback is stopped and the player released before leaving, so audio does not keep
            // playing behind the parent screen.
            if (source instanceof MediaPlayerScreen) {
                ((MediaPlayerScreen) source).stopPlayback();
            }
            CommandScreen.clearDialogs();

            Z7Socrates.setCurrent(parentDisplayable);
        } else if (cmd == CommandScreen.cmdPlay) {
            ((MediaPlayerScreen) source).startPlayback();
        } else if (cmd == CommandScreen.cmdStop) {
            MediaPlayerScreen mp = (MediaPlayerScreen) source;
            try {
                // Only stops the player; the resulting STOPPED event makes MediaPlayerScreen
                // rewind and swap Stop for Play. A stop failure is ignored.
                mp.player.stop();
            } catch (MediaException e) {
            }
        }
    }

    // 有产生异常的可能，使用try和cacth打包
    public final void handleCommand(Command action, InfoDialog source) {
        // Only the dialog's primary command opens the attachment; every command dismisses the
        // dialog at the end.
        if (action == source.primaryCommand) {
            Log.info("Trying to open attachment type:" + getAttachmentKind()
                    + " at " + uri);
            try {
                switch (getAttachmentKind()) {
                case 1: // text
                    String textString = null;
                    byte[] textBuffer = null;
                    int textLen = 0;

                    if (PlatformInfo.hasFileConnection && uri != null) {
                        // open connection for the given file
                        FileConnection textConn = (FileConnection) Connector
                                .open(uri);
                        DataInputStream dis = null;
                        try {
                            // open stream
                            dis = textConn.openDataInputStream();
                            // textLen keeps the full file size while at most 5120 bytes are read;
                            // a larger size later adds the truncation note.
                            textLen = (int) textConn.fileSize();
                            textBuffer = new byte[(textLen > 5 * 1024) ? 5 * 1024
                                    : textLen];
                            dis.readFully(textBuffer);
                        } finally {
                            if (dis != null) {
                                dis.close();
                            }
                            textConn.close();
                        }
                    } else {
                        textLen = data.length;
                        if (textLen > 5 * 1024) {
                            textBuffer = new byte[5 * 1024];
                            System.arraycopy(data, 0, textBuffer, 0,
                                    5 * 1024);
                            // The full data is released once its first 5120 bytes are copied.
                            data = null;
                        } else {
                            textBuffer = data;
                        }
                    }
                    // An empty file gives an empty string. Otherwise the byte-order mark picks the
                    // charset: FE FF is UTF-16 big-endian, FF FE not followed by FF goes to the
                    // "Unicode" charset, and EF BB BF is UTF-8. Anything else is tried as GBK,
                    // falling back to the platform default if that fails. The mark bytes are
                    // passed to the decoder too.
                    if (0 == textLen) {
                        textString = "";
                    } else if ((textLen > 1)
                            && (textBuffer[0] == (byte) (0xfe))
                            && (textBuffer[1] == (byte) (0xff))) {
                        textString = new String(textBuffer, "UTF-16BE");
                    } else if ((textLen > 2)
                            && (textBuffer[0] == (byte) (0xff))
                            && (textBuffer[1] == (byte) (0xfe))
                            && (textBuffer[2] != (byte) (0xff))) {
                        textString = new String(textBuffer, "Unicode");
                    } else if ((textLen > 2)
                            && (textBuffer[0] == (byte) (0xef))
                            && (textBuffer[1] == (byte) (0xbb))
                            && (textBuffer[2] == (byte) (0xbf))) {
                        textString = new String(textBuffer, "UTF-8");
                    } else {
                        try {
                            textString = new String(textBuffer, "GBK");
                        } catch (Exception e) {
                            textString = new String(textBuffer);
                        }
                    }
                    if (textLen > 5 * 1024) {
                        textString += "\n"
                                + "Please use your phones text viewer to see the whole file.";
                    }
                    TextViewer textViewer = new TextViewer(false);
                    textViewer.setTitle(uri.substring(uri.lastIndexOf('/')));
                    textViewer.addCommand(CommandScreen.cmdBack);
                    textViewer.setCommandListener(this);
                    textViewer.setText(textString, true);

                    Z7Socrates.setCurrent(textViewer);
                    break;
                case 2: // audio or video
                    MediaPlayerScreen mediaScreen;
                    // With file access the player opens the full uri; otherwise it gets the bare
                    // file name and no data.
                    if (PlatformInfo.hasFileConnection) {
                        mediaScreen = new MediaPlayerScreen(uri, parentDisplayable);
                    } else {
                        mediaScreen = new MediaPlayerScreen(fileName, null,
                                parentDisplayable);
                    }
                    mediaScreen.setTitle(fileName);
                    mediaScreen.addCommand(CommandScreen.cmdBack);
                    mediaScreen.addCommand(CommandScreen.cmdPlay);
                    mediaScreen.setCommandListener(this);
                    // startPlayback shows the screen itself when playback starts; on failure the
                    // current screen stays and an alert is raised.
                    mediaScreen.startPlayback();
                    break;
                case 4: // image
                    AttachmentScreen is;
                    if (PlatformInfo.hasFileConnection) {
                        is = new AttachmentScreen(uri, parentDisplayable);
                    } else {
                        is = new AttachmentScreen(fileName, null, parentDisplayable);
                    }
                    // On success the image replaces the dialog stack; on failure the parent screen
                    // is shown.
                    if (is.loadImage()) {
                        is.setTitle(fileName);
                        Z7Socrates.setCurrent(is);
                        CommandScreen.clearDialogs();
                    } else {
                        Z7Socrates.setCurrent(parentDisplayable);
                    }
                    break;
                default:
                    Log.info("Unknown attachment content type: "
                            + contentType);
                    CommandScreen.showAlert("Cannot open the attachment");
                    break;
                }
            } catch (IOException e) {
                // Read errors end here, as does an unsupported charset in the mark branches, which
                // raises UnsupportedEncodingException.
                Log.error("Cannot open the file " + fileName, e);
                CommandScreen
                        .showAlert("Cannot open the attachment");
            }
        }
        CommandScreen.dismissDialog(source);
    }
}
