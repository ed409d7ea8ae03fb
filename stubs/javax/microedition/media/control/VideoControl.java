/*
 * Stand-in for JSR-135 (MMAPI) javax.microedition.media.control.VideoControl, which
 * MicroEmulator's MIDP media subset lacks. Only the members the client uses. MicroEmulator's
 * players offer no video, so getControl("VideoControl") gives null there.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    /** Display mode: the video is drawn straight onto the Canvas passed to initDisplayMode. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    int getSourceWidth();

    int getSourceHeight();

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);
}
