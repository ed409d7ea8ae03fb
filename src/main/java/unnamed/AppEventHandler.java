/*
 * Routes account events, task results and dialog button presses to the screens and dialogs.
 * onAccountEvent and onResult put up dialogs with this object as their listener and record in
 * state which question is open. handleCommand reads that state to act on the chosen button and
 * resets it to 0. requestRepaint throttles repaints to one per 50 ms and hands calls made on the
 * UI thread to a new thread.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class AppEventHandler implements AttachmentSource, CallbackListener {
   /**
    * Which question handleCommand is answering: 0 none, 1 required upgrade, 2 optional upgrade, 3
    * an account dialog that either logs the account in again or takes it offline, 4 the
    * new-password prompt.
    */
   public int state = 0;
   /**
    * Time of the last repaint request made off the UI thread; it starts at 0, so the first request
    * always repaints.
    */
   private long lastRepaintTime = 0L;

   public final void onAccountEvent(Account account, byte eventType, byte subType) {
      Z7Socrates.getPlatform();
      Displayable currentDisplayable = Display.getDisplay(Z7Socrates.activeApp).getCurrent();

      // eventType -1 skips the special cases and goes straight to the status refresh below.
      if (eventType != -1) {
         if (eventType == 4) {
            // No prompt is raised if the setup screen is already showing; either way the event
            // stops here.
            if (!(currentDisplayable instanceof AccountSetupScreen)) {
               InfoDialog dialog = new InfoDialog(MessageFormatter.formatTemplate(
                  "Your previous password is no longer valid for account '{0}'.\nDo you want to enter your new password now?",
                  new String[]{account.accountName}), 32);
               // The account travels on the dialog so that handleCommand can open the setup screen
               // for it while state is 4.
               dialog.setUserData(account);
               dialog.setListener(this);

               state = 4;
               CommandScreen.showDialog(dialog);
            }
            return;
         }

         if (eventType == 7) {
            CommandScreen.showDialog(StringTable.getErrorText("" + ResultCode.MAIL_MOVE), 4096, null);
         } else if (eventType == 5) {
            // Event 5 clears the open dialogs and then drops the account's tab and returns.
            if (CommandScreen.hasDialogs()) {
               CommandScreen.clearDialogs();
            }
            // Update the list of accounts in the tabbed form screen; before the first sign-in
            // has succeeded there are no tabs yet
            TabScreen tabs = ((ClientCore2) ClientCore.getInstance()).tabbedForm;
            if (tabs != null) {
               tabs.removeTab(account.accountId);
            }
            return;
         }
      }

      // Update the account status in the UI
      if (currentDisplayable instanceof MainSettingsScreen) {
         MainSettingsScreen statusScreen = (MainSettingsScreen)currentDisplayable;
            if (statusScreen.state == 0) {
               if (eventType == 5) {
                  statusScreen.rebuildScreen();
               } else {
                  statusScreen.refreshStatus();
               }
            }
      } else if (currentDisplayable instanceof AccountSettingsScreen) {
         AccountSettingsScreen settingsScreen = (AccountSettingsScreen)currentDisplayable;
            // Refreshes only when the settings screen shows the same account the event is about.
            if (settingsScreen.getAccount().accountId == account.accountId) {
               settingsScreen.refreshStatus();
            }
      }

      // For event 3 with subtype 4, an open setup screen for this account is left as if its left
      // soft key were pressed, and that account's dialogs are then dismissed.
      if (subType == 4 && eventType == 3) {
         if (currentDisplayable instanceof AccountSetupScreen) {
            AccountSetupScreen accSetup = (AccountSetupScreen)currentDisplayable;
            // -1 stands for a setup screen with no account yet, so it never matches.
            int id = (accSetup.account != null) ? accSetup.account.accountId : -1;
            if (id == account.accountId) {
               Z7Socrates.setCurrent(((AccountSetupScreen)currentDisplayable).handleLeftSoftKey());
            }
         }

         CommandScreen.dismissDialogsOf(account.accountId);
      }
   }

   public final void requestRepaint() {
      long timeSinceLastRepaint = System.currentTimeMillis() - this.lastRepaintTime;
      // On the UI thread the work is handed to a new thread running a TaskRunner built on this
      // handler, and the throttle time is not touched on this path.
      if (UiController.uiThreadName != null && UiController.uiThreadName.equals(Thread.currentThread().toString())) {
         (new Thread(new TaskRunner(this))).start();
      } else {
         // The timestamp is updated on every call, even skipped ones. For example, calls at 1000,
         // 1030 and 1060 ms see gaps of 1000, 30 and 30, so only the first repaints.
         this.lastRepaintTime = System.currentTimeMillis();
         if (timeSinceLastRepaint >= 50L) {
            Z7Socrates.getPlatform();
            Display display = Display.getDisplay(Z7Socrates.activeApp);
            // Only a CommandScreen is repainted; any other current displayable is left alone.
            if (display.getCurrent() instanceof CommandScreen) {
               Z7Socrates.getPlatform();
               display = Display.getDisplay(Z7Socrates.activeApp);
               ((CommandScreen)display.getCurrent()).repaint();
            }
         }
      }
   }

   public final void showMessage(int messageType, String message) {
      // Types 512 and 4096 become an alert and a notice; any other type becomes an InfoDialog of
      // that type.
      switch (messageType) {
         case 512:
            CommandScreen.showAlert(message);
            break;
         case 4096:
            CommandScreen.showNotice(message);
            break;
         default:
            InfoDialog infoDialog = new InfoDialog(message, messageType);
            CommandScreen.showDialog(infoDialog);
      }
   }

   public final void handleCommand(Command command, InfoDialog dialog) {
      if (command == dialog.primaryCommand) {
         if (state == 4) {
            state = 0;
            CommandScreen.clearDialogs();
            Account account = (Account)dialog.getUserData();
            Z7Socrates.setCurrent(new AccountSetupScreen(account.address, account));
            return;
         }

         if (state == 1 || state == 2) {
            state = 0;
            ClientCore.upgradeDisabled = false;
            ClientCore2.getCoreInstance();
            // Here the dialog's user data must be a Long, which is passed on as the update
            // argument.
            ClientCore2.requestClientUpdate(((Long)dialog.getUserData()).longValue());
            return;
         }

         if (state == 3) {
            state = 0;
            Account account = null;
            (account = (Account)dialog.getUserData()).suspended = true;
            TaskScheduler.submitLogin(account);
            CommandScreen.clearDialogs();
            return;
         }
      } else {
         if (state == 4) {
            state = 0;
            // The other button on the password prompt shows the dialog again.
            dialog.showDialog();
            return;
         }

         if (state == 1) {
            state = 0;
            ClientCore.upgradeDisabled = false;
            // Declining a required upgrade shuts the client down.
            ClientCore.shutdown(true);
            return;
         }

         if (state == 2) {
            state = 0;
            dialog.showDialog();
            return;
         }

         if (state == 3) {
            state = 0;
            Account account = (Account)dialog.getUserData();
            account.setAccountStatus((byte)6);
            account.setOnline(false);
            CommandScreen.dismissDialog(dialog);
            return;
         }
      }

      // This is reached with state 0, or when no branch above matched, and the user data must then
      // be a FlagListener. A type 32 dialog reports whether the primary button was chosen; any
      // other type always reports false.
      FlagListener flag = (FlagListener)dialog.getUserData();
      CommandScreen.dismissDialog(dialog);
      if (dialog.type == 32) {
         flag.onFlagChanged(dialog.targetId, command == dialog.primaryCommand);
      } else {
         flag.onFlagChanged(dialog.targetId, false);
      }
   }

   public final void sendAccountRequest(Account account, int accountId, BaseCommand baseCommand) {
      EmailFolderView.getInstance().onSyncUpdate(account, accountId, baseCommand, true);
   }

   public final void showAlertIds(int[] alertTypes) {
      // null clears every dialog; otherwise only dialogs of the listed types are removed.
      if (alertTypes == null) {
         CommandScreen.clearDialogs();
      } else {
         CommandScreen.removeDialogsOfTypes(alertTypes);
      }
   }

   public final void onResult(Task task, Z7Result result) {
      // For task type 19, dialogs of types 256 and 128 are removed before the new upgrade dialog
      // goes up.
      if (task.getType() == 19) {
         this.showAlertIds(new int[]{256, 128});

         // -2 is used when param 10003 is missing; it matches no case, so nothing is shown.
         switch (task.getIntOrDefault(10003, -2)) {
            case 0: // upgrade required
               if (PlatformInfo.flags[10] && PlatformInfo.eventMenu) {
                  EventMenuNotifier.notifyUpgrade(true);
               }

               // This is cleared again in handleCommand whichever button is pressed while state is
               // 1.
               ClientCore.upgradeDisabled = true;
               InfoDialog upgradeRequired = CommandScreen.createDialog(
                  "A new version of System SEVEN is required. You must upgrade your software to keep using it. Installation will start automatically after download is completed. Do you want to download upgrade now?",
                  64, task.getParam(10007), this);
               upgradeRequired.setCommands(CommandScreen.cmdOk, CommandScreen.cmdCancel);
               CommandScreen.showDialog(upgradeRequired);
               state = 1;
               break;
            case 1: // upgrade available
            case 2:
               if (PlatformInfo.flags[10] && PlatformInfo.eventMenu) {
                  EventMenuNotifier.notifyUpgrade(false);
               }

               InfoDialog upgradeAvailable = CommandScreen.createDialog(
                  "A new version of System SEVEN is available. Installation will start automatically after download is completed. Do you want to download upgrade now?",
                  64, task.getParam(10007), this);
               upgradeAvailable.setCommands(CommandScreen.cmdOk, CommandScreen.cmdLater);
               CommandScreen.showDialog(upgradeAvailable);
               state = 2;
               break;
            case -1: // none
               Boolean manual;
               // The notice appears only when param 2 is Boolean true, so a check without that
               // flag stays silent.
               if ((manual = (Boolean)task.getParam(2)) != null && manual) {
                  CommandScreen.showDialog("No new upgrades are currently available.", 512, null);
               }
               break;
         }
      }
   }
}
