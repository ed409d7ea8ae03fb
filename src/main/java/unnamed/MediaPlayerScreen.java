/*
 * Plays an audio or video attachment in a screen that draws the playback status, elapsed and total
 * time, and a progress bar under the video. startPlayback builds, realizes and prefetches the
 * player once, then starts it. playerUpdate reacts to the STARTED, STOPPED and END_OF_MEDIA events
 * by swapping the Play and Stop commands, running a once-a-second progress timer and rewinding.
 * hideNotify and showNotify pause and resume playback around the screen being hidden, sharing the
 * pausedWhenHidden flag with playerUpdate. findSupportedContentType maps a file extension to a
 * content type the platform can play, for players built from bytes.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class MediaPlayerScreen extends ItemListScreen implements PlayerListener {
    public Player player;
    private VideoControl videoControl;
    /**
     * Holds the total length in microseconds, as Player.getDuration returns it, despite its name;
     * -1 means not yet known.
     */
    private long durationMs = -1;
    private boolean durationKnown = false;
    /**
     * Wall-clock time of the most recent STARTED event while the duration is unknown, used to
     * estimate the length at END_OF_MEDIA.
     */
    private long startTimeMs;
    /**
     * Set when hideNotify stops a playing player, so the resulting STOPPED event neither rewinds
     * nor swaps commands, and showNotify knows to restart.
     */
    private boolean pausedWhenHidden = false;
    private TimerTask progressTimer;
    private byte[] mediaData;
    /**
     * Becomes true once the player is realized, prefetched and listening; later startPlayback
     * calls only call start.
     */
    private boolean prepared;
    private String mediaLocator;
    private boolean backgroundDrawn;

    public MediaPlayerScreen(String mediaLocator, Displayable displayable) {
        this(mediaLocator, null, displayable);
    }

    public MediaPlayerScreen(String mediaLocator, byte[] mediaData,
            Displayable displayable) {
        super(displayable);
        this.mediaLocator = mediaLocator;
        this.mediaData = mediaData;
    }

    // 当播放器的状态或性质发生改变时，播放器产生的事件通知
    public final void playerUpdate(final Player player, final String event,
            Object eventData) {
        if (PlayerListener.STARTED.equals(event)) {
            // A new progress task is made on every start because a cancelled TimerTask cannot be
            // scheduled again; it fires every second from now.
            progressTimer = new PlayerTimerTask(1, this);
            // A resume after the screen was hidden keeps the Stop command already shown and just
            // clears the flag.
            if (!pausedWhenHidden) {
                removeCommand(cmdPlay);
                addCommand(cmdStop);
            } else {
                pausedWhenHidden = false;
            }
            ClientCore.scheduleTaskPeriodic(progressTimer, 0, 1000);

            if (!durationKnown) {
                startTimeMs = System.currentTimeMillis();
            }
        } else if (PlayerListener.STOPPED.equals(event)) {
            progressTimer.cancel();
            try {
                // A user stop rewinds to the start and offers Play again; a stop caused by hiding
                // keeps the position for the resume.
                if (!pausedWhenHidden) {
                    this.player.setMediaTime(0);
                    removeCommand(cmdStop);
                    addCommand(cmdPlay);
                }
            } catch (MediaException e) {
                e.printStackTrace();
            }
        } else if (PlayerListener.END_OF_MEDIA.equals(event)) {
            progressTimer.cancel();
            try {
                this.player.setMediaTime(0);
            } catch (MediaException e) {
                e.printStackTrace();
            }
            if (!durationKnown) {
                durationKnown = true;
                durationMs = this.player.getDuration();
                // When the player cannot report a length, it is estimated from wall-clock playing
                // time, converted from milliseconds to microseconds: 4000 ms elapsed gives
                // 4,000,000, shown as 4 sec.
                if (durationMs <= 0) {
                    durationMs = (System.currentTimeMillis() - startTimeMs) * 1000L;
                }
            }
            removeCommand(cmdStop);
            addCommand(cmdPlay);
            repaint();
        }
    }

    // 启动播放，开始演示多媒体文件，链接播放器监听器
    public final void startPlayback() {
        try {
            // Only the first call builds the player; a later Play reuses it.
            if (!prepared) {
                // With file access the player opens the locator directly. Otherwise it plays
                // mediaData from memory, with a type chosen from the locator's extension, which
                // may be null.
                if (PlatformInfo.hasFileConnection) {
                    player = Manager.createPlayer(mediaLocator);
                } else {
                    player = Manager
                            .createPlayer(new ByteArrayInputStream(mediaData),
                                    findSupportedContentType(mediaLocator));
                }
                player.realize();// 分配资源
                Control control = ((Controllable) player)
                        .getControl("VideoControl");
                if (control != null) {
                    videoControl = (VideoControl) control;
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
                            this);
                    int height = videoControl.getSourceHeight();
                    // The video area is clamped to the screen, leaving 3 pixels at the bottom for
                    // the progress bar, and centred. On a 240-wide area with 177 usable rows, a
                    // 176x144 source sits at (32, 16). Each side is clamped on its own, so the
                    // aspect ratio is not kept.
                    int maxHeight = getContentHeight() - 3;
                    int width = videoControl.getSourceWidth();
                    int maxWidth = getWidth();
                    if (height > maxHeight) {
                        height = maxHeight;
                    }
                    if (width > maxWidth) {
                        width = maxWidth;
                    }
                    int x = (maxWidth - width) / 2;
                    int y = (maxHeight - height) / 2;
                    videoControl.setDisplayLocation(x, y);
                    videoControl.setDisplaySize(width, height);
                    videoControl.setVisible(true);
                }
                player.prefetch();// 预先装入数据，减少延迟
                player.addPlayerListener(this);
                prepared = true;
                // A positive duration reported now means no wall-clock estimate is needed at the
                // end.
                durationMs = player.getDuration();
                if (durationMs > 0) {
                    durationKnown = true;
                }
            }
            player.start();
            Z7Socrates.setCurrent(this);
        } catch (Exception e) {
            // Any failure in creating, preparing or starting leaves the screen unshown and raises
            // an alert on the current screen if it is a CommandScreen.
            Z7Socrates.getPlatform();
            Displayable current = ScreenController.getCurrentDisplayable();
            if (current instanceof CommandScreen) {
                if (player != null && !(e instanceof MediaException)) {
                    CommandScreen.showAlert("Cannot open the attachment");
                } else {
                    CommandScreen.showAlert("Cannot open the attachment");
                }
            }
            // A failure before preparation finished closes the half-built player so the next Play
            // starts over; a failure in start alone keeps the prepared player.
            if (!prepared && player != null) {
                player.close();
                player = null;
            }
        }
    }

    public final void stopPlayback() {
        try {
            if (player != null) {
                // stop the video
                player.stop();
                // now unregister yourself to listen any player events.
                player.removePlayerListener(this);
                // do not forget to deallocate all resources.
                player.deallocate();
                // now its time to close the player.
                player.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The reference is dropped even if stopping or closing threw.
            player = null;
        }
    }

    // draws the playback status, time label and progress bar
    protected final void drawContent(Graphics g) {
        // The white fill runs only on the first paint; every paint then clears the area with the
        // light background below.
        if (!backgroundDrawn) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getContentHeight());
            backgroundDrawn = true;
        }
        long currentTUsec = player.getMediaTime();
        g.setColor(0xEEFEFE);
        g.fillRect(0, 0, getWidth(), getContentHeight());
        // -1 is the player's unknown-time value; only the background is drawn then.
        if (currentTUsec != -1) {
            // Stays 0 while the duration is unknown, so the labels sit on the bottom edge instead
            // of above the bar.
            int progressHeight = 0;
            if (durationMs > 0) {
                // draw progress
                int barY = getContentHeight() - 1;
                progressHeight = 3;
                g.setColor(0x009900);
                g.drawLine(0, barY, getWidth(), barY);
                // The 10-pixel knob is centred on the played fraction of the width: width 240 and
                // time 30,000,000 of 120,000,000 put its left edge at 60 - 5 = 55.
                g.fillRoundRect((int) (getWidth() * currentTUsec / durationMs)
                        - 5,
                        getContentHeight() - progressHeight, 10,
                        progressHeight, progressHeight, progressHeight);
            }
            // draw playback status and time label
            String statusStr = null;
            if (player.getState() == Player.STARTED) {
                statusStr = "Now playing";
            } else {
                statusStr = "Stopped";
            }

            g.setColor(0x000000);
            g.drawString(statusStr, 0, getContentHeight() - progressHeight,
                    Graphics.LEFT | Graphics.BOTTOM);

            // Both times are microseconds shown as whole seconds, e.g. "30/120 sec"; the total is
            // left off while the duration is -1.
            String timeStr = String.valueOf(currentTUsec / 1000000);
            if (durationMs != -1) {
                timeStr += "/" + String.valueOf(durationMs / 1000000) + " "
                        + "sec";
            }
            g.setColor(0x000099);
            g.drawString(timeStr, getWidth(), getContentHeight()
                    - progressHeight, Graphics.RIGHT | Graphics.BOTTOM);

        }
    }

    public final void showNotify() {
        super.showNotify();
        // Only a stop made by hideNotify is undone; if restarting fails, the flag is cleared and
        // Play is offered.
        if (pausedWhenHidden) {
            try {
                player.start();
            } catch (MediaException e) {
                pausedWhenHidden = false;
                removeCommand(cmdStop);
                addCommand(cmdPlay);
            }
        }
    }

    public final void hideNotify() {
        // Only a playing player is paused; a stop failure is ignored and leaves the flag set.
        if (player != null
                && player.getState() == javax.microedition.media.Player.STARTED) {
            pausedWhenHidden = true;
            try {
                player.stop();
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Maps a lower-case extension, dot included, to its candidate MIME types, with several
     * extensions sharing one array; a new table is built on each call.
     */
    static Hashtable buildMimeTable() {
        Hashtable mimeTable = new Hashtable();
        String[] ext3GPP = { "video/3gpp", "audio/3gpp" };
        mimeTable.put(".3gp", ext3GPP);
        mimeTable.put(".3gpp", ext3GPP);
        String[] ext3GPP2 = { "video/3gpp2", "audio/3gpp2" };
        mimeTable.put(".3g2", ext3GPP2);
        mimeTable.put(".3gp2", ext3GPP2);
        String[] extAAC = { "audio/aac", "audio/aac+" };
        mimeTable.put(".aac", extAAC);
        mimeTable.put(".adts", extAAC);
        mimeTable.put(".amr", new String[] { "audio/amr", "audio/amrnb" });
        String[] extMIDI = { "audio/mid", "audio/midi", "audio/sp-midi" };
        mimeTable.put(".mid", extMIDI);
        mimeTable.put(".midi", extMIDI);
        mimeTable.put(".smf", extMIDI);
        mimeTable.put(".kar", extMIDI);
        String[] extMP4 = { "video/mp4", "video/mpeg4", "audio/mp4",
                "audio/mpeg4" };
        mimeTable.put(".mp4", extMP4);
        mimeTable.put(".mpg4", extMP4);
        String[] extMPEG = { "video/mpeg", "audio/mpeg" };
        mimeTable.put(".mpeg", extMPEG);
        mimeTable.put(".mpg", extMPEG);
        mimeTable.put(".mp2", extMPEG);
        mimeTable.put(".mp3", extMPEG);
        mimeTable.put(".m1s", extMPEG);
        mimeTable.put(".m1a", extMPEG);
        mimeTable.put(".mpm", extMPEG);
        mimeTable.put(".mpa", extMPEG);
        mimeTable.put(".m2a", extMPEG);
        String[] extMP4A = { "audio/mp4a-latm" };
        mimeTable.put(".m4a", extMP4A);
        mimeTable.put(".m4b", extMP4A);
        mimeTable.put(".m4p", extMP4A);
        mimeTable
                .put(".qcp", new String[] { "audio/qcelp", "audio/vnd.qcelp" });
        mimeTable.put(".imy", new String[] { "audio/imelody" });
        mimeTable.put(".jts", new String[] { "audio/x-tone-seq" });
        mimeTable.put(".wav", new String[] { "audio/x-wav" });
        mimeTable.put(".pmd",
                new String[] { "video/x-pmd", "application/x-pmd" });
        mimeTable.put(".amc", new String[] { "video/amc" });
        mimeTable.put(".sdp", new String[] { "application/sdp" });
        return mimeTable;
    }

    // return the valid supported content type for a given filename
    // 返回一个括号内的文件名的文件类型
    public static String findSupportedContentType(String fileName) {
        // Asks for types playable over the file protocol when file access exists, or over any
        // protocol otherwise.
        String[] supportedContentTypes = Manager
                .getSupportedContentTypes(PlatformInfo.hasFileConnection ? "file" : null);
        // extIndex > 0 sends names without a dot, and names whose last dot is the first character
        // such as ".mp3", to the null return.
        int extIndex = fileName.lastIndexOf('.');

        String[] possibleTypes = null;
        if (extIndex > 0) {
            buildMimeTable();
            possibleTypes = (String[]) buildMimeTable().get(
                    fileName.substring(extIndex).toLowerCase());// 文件扩展名
        }
        if (possibleTypes == null) {
            return null;
        }

        // Returns the first platform-supported type, in the platform's order, that matches a
        // candidate: "Clip.MP3" gives .mp3, whose candidates are video/mpeg and audio/mpeg.
        for (int i = 0; i < supportedContentTypes.length; i++) {
            for (int j = 0; j < possibleTypes.length; j++) {
                if (supportedContentTypes[i].equals(possibleTypes[j])) {
                    return supportedContentTypes[i];
                }
            }
        }
        return null;
    }

}
