/*
 * Static bridge from client logic to the UI. It records the UI thread's name and holds one
 * AppEventHandler sink and one listener; it forwards account events, alerts and messages to the
 * sink or to CommandScreen and switches screens through Z7Socrates. log, forwardFlags,
 * forwardRecord, notifyCancelled and showSelfSignedWarning call the sink directly, so setSink must
 * run before them; only flushSink checks for null.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class UiController {

    public static String uiThreadName = null;
    public static AppEventHandler sink;
    public static CallbackListener uiListener;

    public static void registerUiThread(String threadName) {
        // flag is true only when a different name is already registered, so the first name stays:
        // registering "A" and then "B" keeps "A".
        boolean flag = (UiController.uiThreadName == null) || UiController.uiThreadName.equals(threadName) ? false : true;
        if (Log.isVerbose()) {
            Log.verbose(new StringBuffer().append("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< UI thread name registered :").append(threadName).toString());
            if (!flag) {
                Log.verbose(new StringBuffer().append("!<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< UI thread name replaced :").append(UiController.uiThreadName).toString());
            }
        }
        if (!flag) {
            UiController.uiThreadName = threadName;
        }
    }

    public static void setSink(AppEventHandler itemtype) {
        UiController.sink = itemtype;
    }

    public static void setUiListener(CallbackListener itemtype) {
        UiController.uiListener = itemtype;
    }

    public static void log(int level, String msg) {
        sink.showMessage(level, msg);
    }

    /**
     * type is fixed at 2048, so every call shows the message through CommandScreen; level is not
     * used.
     */
    public static void showMessage(int level, String msg, int val) {
        int type = 2048;
        if (type == 2048) {
            CommandScreen.showMessage(msg, val, null);
        }
    }

    public static void flushSink() {
        if (sink != null) {
            sink.requestRepaint();
        }
    }

    /**
     * The current screen is repainted immediately only when it is a CommandScreen.
     */
    public static void repaintCurrent() {
        Z7Socrates.getPlatform();
        if (Display.getDisplay(Z7Socrates.activeApp).getCurrent() instanceof CommandScreen) {
            Z7Socrates.getPlatform();
            ((CommandScreen) Display.getDisplay(Z7Socrates.activeApp).getCurrent()).serviceRepaints();
        }
    }

    /**
     * Only a flags value of exactly 256 triggers the new-mail notice.
     */
    public static void notifyEvent(Account account, int flags) {
        if (flags == 256) {
            EmailFolderView.notifyNewMail(account);
        }
    }

    public static void notifyDetailed(Account account, MailHeader header, MailMessage body) {
        // Needs both platform flag 10 and eventMenu to be set.
        if (PlatformInfo.flags[10] && PlatformInfo.eventMenu) {
            EventMenuNotifier.notifyNewMail(account, header, body);
        }
    }

    public static void forwardFlags(int[] itemid) {
        sink.showAlertIds(itemid);
    }

    /**
     * The detail argument is not forwarded; the sink always receives 255.
     */
    public static void forwardRecord(Account id, byte flags, byte detail) {
        sink.onAccountEvent(id, flags, (byte) 255);
    }

    /**
     * With entries in nexts, opens a setup screen for the first record and sets the new settings
     * screen as its previous screen. Otherwise it shows the settings screen, and when a
     * MainSettingsScreen was already current, takes that screen's handleLeftSoftKey result as the
     * previous screen. Type-256 dialogs are removed in both cases.
     */
    public static void showScreen(Bundle nexts, Bundle prevs) {
        ItemListScreen screen = new MainSettingsScreen(prevs);
        if (nexts != null && !nexts.isEmpty()) {
            AccountSetupScreen next = new AccountSetupScreen((Record) nexts.get(0), true);
            ((ItemListScreen) next).setDisplayable((Displayable) screen);
            Z7Socrates.setCurrent(next);
        } else {
            Z7Socrates.getPlatform();
            Displayable current = Display.getDisplay(Z7Socrates.activeApp).getCurrent();
            Z7Socrates.setCurrent(screen);
            if (current instanceof MainSettingsScreen) {
                MainSettingsScreen previous = (MainSettingsScreen) current;
                screen.setDisplayable(previous.handleLeftSoftKey());
            }
        }
        CommandScreen.removeDialogsOfTypes(new int[]
                {
                    256
                });
    }

    /**
     * Builds a type-32 dialog answered to the sink, carrying data as user data and number as
     * targetId.
     */
    public static void showDialog(short number, String text, FlagListener data) {
        InfoDialog info = new InfoDialog(text, 32);
        info.setListener(sink);
        info.setUserData(data);
        info.targetId = number;
        CommandScreen.showDialog(info);
    }

    public static void notifyCancelled(Account source) {
        sink.onAccountEvent(source, (byte) 4, (byte) -1);
    }

    /**
     * Sends event 6 to the sink and sets its state to 3 before the question appears; the dialog
     * carries the account as user data.
     */
    public static void showSelfSignedWarning(Account source) {
        sink.onAccountEvent(source, (byte) 6, (byte) -1);
        UiController.sink.state = 3;
        InfoDialog dialog = CommandScreen.showDialog(
                "The server is using a self-signed authentification certificate. Do you want to login anyway?", 32, UiController.sink);
        dialog.setUserData(source);
    }
}
