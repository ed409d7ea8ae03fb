/*
 * Runs first-time provisioning as a numbered stage machine. showStage builds the screen for the
 * current stage, commandAction handles the user's command and onResult handles finished background
 * tasks; each of these picks a stage through computeNextStage or computeFallbackStage and calls
 * showStage again. Stages cover the licence prompt (0), charges notice (1), permissions notice
 * (2), relay host/port form (3), phone form (5), device-identity prompt (7), identity failure (9)
 * and connecting (99). Host, port and phone start from platform defaults and settings 8, 9 and 5,
 * and saveSettings writes them back.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ProvisioningWizard implements CallbackListener, CommandListener {

    /**
     * Current stage number; computeNextStage treats -1 as the point before stage 0.
     */
    public int stage;
    private LoginForm wizardForm;
    private TextViewer currentForm;
    private String host = "";
    private int port = 0;
    private String phone = "";
    private String defaultHost = null;
    private int defaultPort = -1;
    private TimerTask connectTask = null;
    private Object lock = new Object();
    /**
     * Set once computeNextStage passes through stage 6; after that, leaving stage 5 goes on to 7
     * instead of 6.
     */
    private boolean smsSent = false;

    public ProvisioningWizard() {
        defaultHost = PlatformInfo.relayHost;
        if (defaultHost != null) {
            host = defaultHost;
        }
        // The platform port is used only when it parses to a positive number; otherwise port stays
        // 0.
        defaultPort = MessageFormatter.parseIntOrDefault(PlatformInfo.relayPort);
        if (defaultPort > 0) {
            port = defaultPort;
        }

        phone = (String) ClientCore.getInstance().getSetting(5);
        if (phone == null) {
            phone = "";
        }

        // Saved settings override the platform defaults. A saved port that is not numeric makes
        // Integer.parseInt throw NumberFormatException out of the constructor.
        String saved_host = (String) ClientCore.getInstance().getSetting(8);
        String saved_port = (String) ClientCore.getInstance().getSetting(9);
        if (saved_host != null && saved_host.length() > 0) {
            host = saved_host;
        }
        if (saved_port != null && saved_port.length() > 0) {
            port = Integer.parseInt(saved_port);
        }
        // Writes the merged host, port and phone back to settings 8, 9 and 5 straight away.
        saveSettings();
    }

    /**
     * startAt is treated as the stage just finished and computeNextStage moves on from it, so
     * setStage(-1) shows stage 0.
     */
    public final void setStage(int startAt) {
        stage = startAt;
        stage = computeNextStage();
        showStage();
    }

    private void showStage() {
        Log.info(new StringBuffer().append("Running prov wiz at stage:").append(stage).toString());
        switch (stage) {
            case 0: {
                currentForm = new TextViewer(false);
                String eulaMsg = "Use of Corvid Sync is subject to the Corvid End User License Agreement. Review it on your PC at www.corvid.example/eula.";
                showPrompt(eulaMsg, CommandScreen.cmdAccept, CommandScreen.cmdDecline);
                break;
            }
            case 1: {
                currentForm = new TextViewer(false);
                String msg = "This application requires frequent access to wireless data services and may use SMS messages to establish or maintain connectivity with the Corvid Sync service. Please refer questions regarding service plans and expenses to your network operator. By clicking OK below you acknowledge responsibility for any charges incurred while using this service.";
                showPrompt(msg, CommandScreen.cmdOk, CommandScreen.cmdCancel);
                break;
            }
            case 2: {
                currentForm = new TextViewer(false);
                String msg = "To give you real time access to all your data you need to 'allow' this application to do things eg access the internet, read and write data to your phone and start automatically. Please select Yes to all permission requests, or visit application settings to allow permissions.";
                showPrompt(msg, CommandScreen.cmdOk, CommandScreen.cmdExit);
                break;
            }
            case 3: {
                Hashtable data = new Hashtable();
                data.put("host", host == null ? "" : host);
                data.put("port", new Integer(port));
                wizardForm = new LoginForm(this, data);
                ((CommandScreen) wizardForm).setCommandListener(this);
                Z7Socrates.setCurrent(wizardForm);
                break;
            }
            // Stage 4 builds no screen, so the current display stays as it is.
            case 4:
                break;
            case 5: {
                boolean editable = true;
                Hashtable data = new Hashtable();
                data.put("phone", phone);
                data.put("editable", DateUtils.toBooleanObject(editable));
                wizardForm = new LoginForm(this, data);
                ((CommandScreen) wizardForm).setProgress(3, 1);
                ((CommandScreen) wizardForm).setCommandListener(this);
                Z7Socrates.setCurrent(wizardForm);
                break;
            }
            case 6: {
                // Stage 6 has no screen of its own: computeNextStage sets smsSent and returns 7,
                // which is then shown.
                stage = computeNextStage();
                showStage();
                break;
            }
            case 7: {
                // Removes dialogs of types 256 and 128 before the identity prompt appears.
                CommandScreen.removeDialogsOfTypes(new int[]{256, 128});
                currentForm = new TextViewer(false);
                String msg = "To use Corvid we must confirm your device identity.";
                showPrompt(msg, CommandScreen.cmdOk, CommandScreen.cmdCancel);
                break;
            }
            case 9:
                synchronized (lock) {
                }
                currentForm = new TextViewer(false);
                String msg = "Device identity cannot be confirmed.";
                showPrompt(msg, CommandScreen.cmdExit, CommandScreen.cmdRetry);
                break;
            case 99: {
                CommandScreen.clearDialogs();
                // Submits a profile sync and shows a "Connecting..." dialog of type 256 tied to
                // the returned task id.
                int sync_id = TaskScheduler.submitProfileSync();
                CommandScreen.showDialog(new InfoDialog("Connecting...", 256, sync_id));
                break;
            }
        }
    }

    /**
     * Uses the brand image as the title icon when one exists, otherwise a text title. A null
     * cancel_cmd leaves a single command on the prompt.
     */
    private void showPrompt(String text, Command ok_cmd, Command cancel_cmd) {
        if (UiUtil.getBrandTitleImage() == null) {
            ((CommandScreen) currentForm).setTitle("Corvid");
        } else {
            ((CommandScreen) currentForm).setTitleIcon(UiUtil.getBrandTitleImage());
        }

        currentForm.setText(text, false);
        ((CommandScreen) currentForm).addCommand(ok_cmd);
        if (cancel_cmd != null) {
            ((CommandScreen) currentForm).addCommand(cancel_cmd);
        }
        ((CommandScreen) currentForm).setCommandListener(this);
        Z7Socrates.setCurrent(currentForm);
    }

    /**
     * Collects the characters at the positions DateUtils.indexOfDigit reports, scanning forward
     * from each one found. The result is accepted only if it is 4 to 14 characters long and does
     * not contain the run "123456789"; otherwise "" is returned, which commandAction treats as
     * invalid.
     */
    public static String normalizePhone(String phone) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; (i = DateUtils.indexOfDigit(phone, i)) != -1; ++i) {
            buf.append(phone.charAt(i));
        }
        phone = buf.toString();
        if (phone.length() >= 4 && phone.length() <= 14 && phone.indexOf("123456789") < 0) {
            return phone;
        }
        return "";
    }

    /**
     * Each case either advances stage, shuts the client down, or returns early to skip the
     * showStage at the end. On stage 0 a command that is neither accept/agree nor cancel/decline
     * just redisplays the same stage.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        switch (stage) {
            case 0:
                if (cmd != CommandScreen.cmdAccept && cmd != CommandScreen.cmdAgree) {
                    if (cmd == CommandScreen.cmdCancel || cmd == CommandScreen.cmdDecline) {
                        ClientCore.shutdown(false);
                        return;
                    }
                } else {
                    stage = computeNextStage();
                }
                break;
            case 1:
                if (cmd == CommandScreen.cmdOk) {
                    stage = computeNextStage();
                } else {
                    ClientCore.shutdown(false);
                    return;
                }
                break;
            case 2:
                if (cmd == CommandScreen.cmdOk) {
                    stage = computeNextStage();
                } else if (cmd == CommandScreen.cmdExit) {
                    ClientCore.shutdown(false);
                    return;
                }
                break;
            // Host is read from form item 1 and port from item 2 before the command is checked, so
            // even going back keeps what was typed.
            case 3:
                // A non-numeric port field leaves the previous port in place.
                host = wizardForm.measureItemsBefore(1);
                try {
                    port = Integer.parseInt(wizardForm.measureItemsBefore(2));
                } catch (NumberFormatException e) {
                }
                if (cmd == CommandScreen.cmdNext) {
                    wizardForm = null;
                    stage = computeNextStage();
                } else {
                    // Any command other than Next goes back through computeFallbackStage, which
                    // gives 0 from stage 3.
                    stage = computeFallbackStage();
                }
                break;
            case 5:
            case 99:
                if (cmd == CommandScreen.cmdNext) {
                    phone = normalizePhone(wizardForm.measureItemsBefore(2));
                    if (phone.length() == 0) {
                        CommandScreen.showAlert("Please enter a valid phone number.");
                        return;
                    }

                    // Entering exactly 73836 reopens the host/port form (stage 3) and saves
                    // nothing.
                    if (phone.equals("73836")) {
                        stage = 3;
                        showStage();
                        return;
                    }
                    stage = computeNextStage();
                    Log.info(new StringBuffer().append("PHONE:").append(phone).toString());
                    // Settings are saved here only once a number has passed normalizePhone.
                    saveSettings();
                } else {
                    ClientCore.shutdown(true);
                    return;
                }
                break;
            case 7:
                if (cmd == CommandScreen.cmdOk) {
                    // identifyDevice reports back to onResult through this listener. The return
                    // skips showStage so the "Identifying device..." dialog stays up.
                    identifyDevice(phone, this);
                    return;
                } else {
                    ClientCore.shutdown(true);
                    return;
                }
            case 9:
                if (cmd == CommandScreen.cmdExit) {
                    ClientCore.shutdown(true);
                    return;
                } else if (cmd == CommandScreen.cmdRetry) {
                    // Retry without SMS validation shows the identity prompt again and starts
                    // identification at once; with it, the user goes back to phone entry.
                    if (!isSmsEnabled()) {
                        stage = 7;
                        showStage();
                        identifyDevice(phone, this);
                        return;
                    } else {
                        stage = 5;
                        showStage();
                    }
                }
                return;
        }
        showStage();
    }

    private void saveSettings() {
        ClientCore.getInstance().setSetting(8, host);
        ClientCore.getInstance().setSetting(9, Integer.toString(port));
        ClientCore.getInstance().setSetting(5, phone);
    }

    /**
     * Several cases fall through on purpose. 0 or 1 checks every permission listed in
     * MIDlet-Permissions and goes to 2 if any check is below 1, otherwise falls into case 2. Case
     * 2 goes to 3 without a default relay, otherwise it takes the defaults and goes to 5. 3 and 4
     * go to 5. Case 5 goes to 6 until smsSent, then falls into 6, which sets smsSent and returns
     * 7. 7, 8, 10 and 99 go to 99; any other stage, 9 included, gives -1.
     */
    private int computeNextStage() {
        int next_stage = -1;
        switch (stage) {
            case -1:
                next_stage = 0;
                break;
            case 0:
            case 1: {
                boolean have_all_perms = true;
                String perms = Z7Socrates.activeApp.getAppProperty("MIDlet-Permissions");
                int last = 0, curr = 0;
                // Splits on commas: "a,b" checks "a" and then "b"; curr moves one past each comma.
                while (curr < perms.length()) {
                    if ((last = perms.indexOf(',', curr)) < 0) {
                        last = perms.length();
                    }
                    String perm = perms.substring(curr, last);
                    if (Z7Socrates.activeApp.checkPermission(perm) < 1) {
                        have_all_perms = false;
                        break;
                    }
                    curr = last + 1;
                }
                if (!have_all_perms) {
                    next_stage = 2;
                    break;
                }
            }
            case 2:
                if (defaultHost == null || defaultPort == -1) {
                    next_stage = 3;
                    break;
                }
                host = defaultHost;
                port = defaultPort;
                isSmsEnabled();
                next_stage = 5;
                break;
            case 3:
            case 4:
                boolean need_number = isSmsEnabled();
                next_stage = 5;
                break;
            case 5:
                if (!smsSent) {
                    next_stage = 6;
                    break;
                }
            case 6:
                smsSent = true;
                // The test is on a non-empty literal, so identify_later is true and this case
                // yields 7.
                boolean identify_later = "sms".length() > 0;
                next_stage = identify_later ? 7 : 99;
                break;
            case 7:
            case 8:
            case 10:
            case 99:
                next_stage = 99;
                break;
        }

        return next_stage;
    }

    /**
     * 1, 3 and 4 fall back to 0; 5 goes to 3 without a default relay, otherwise 0; 6 and 9 go to
     * 5; 7, 8, 10 and 99 go to 7 because the same literal test is true. 0, 2 and unlisted stages
     * give -1.
     */
    private int computeFallbackStage() {
        int fallback_stage = -1;
        switch (stage) {
            case 1:
                fallback_stage = 0;
                break;
            case 3:
            case 4:
                fallback_stage = 0;
                break;
            case 5:
                fallback_stage = (defaultHost == null || defaultPort == -1) ? 3 : 0;
                break;
            case 6:
            case 9:
                boolean need_number = isSmsEnabled();
                fallback_stage = 5;
                break;
            case 7:
            case 8:
            case 10:
            case 99:
                boolean identify_later = "sms".length() > 0;
                fallback_stage = identify_later ? 7 : 5;
        }
        return fallback_stage;
    }

    /**
     * True only when PlatformInfo.validateMsisdn is exactly "true", compared case-sensitively.
     */
    private static boolean isSmsEnabled() {
        String value = PlatformInfo.validateMsisdn;
        boolean enabled = false;
        if (value != null && "true".equals(value)) {
            enabled = true;
        }
        return enabled;
    }

    /**
     * Submits a validation task that uses an HttpValidator and shows a type-256 "Identifying
     * device..." dialog tied to the task id; the listener receives the outcome.
     */
    public static void identifyDevice(String phone, CallbackListener listener) {
        int task_id = TaskScheduler.submitValidation(phone, new HttpValidator(), listener);
        CommandScreen.showDialog(new InfoDialog("Identifying device...", 256, task_id));
    }

    /**
     * Success advances the stage, for example 7 to 99. A failed task of type 32 clears dialogs and
     * shows stage 9; other failures take the fallback stage.
     */
    public final void onResult(Task progress, Z7Result result) {
        Log.info(new StringBuffer().append("[ProvisioningWizard] taskFinished ").append(progress).toString());

        if (Z7Result.isSuccess(result)) {
            stage = computeNextStage();
        } else if (progress.getType() == 32) {
            CommandScreen.clearDialogs();
            stage = 9;
        } else {
            stage = computeFallbackStage();
        }
        showStage();
    }
}
