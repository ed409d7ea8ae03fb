/*
 * Runs the client's lifecycle on a MIDP device: it migrates settings and accounts from an older
 * record store, starts the app behind a splash or provisioning flow, builds the tabbed main screen
 * from the account list, and registers push connections and a wake-up alarm before exiting.
 * Account events (onItemAdded, onItemChanged, onTick) rebuild the screens from the shared data
 * store. onInit, when no account exists, blocks on this object's monitor until wakeWaiter clears
 * CommandScreen.showSplash and notifies it. Every exit path, through flushContacts, ends in the
 * static destroy, which reads alarmEnabled and the midletHost set by the constructor.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Acts as callback listener for validation results (onResult, onLoginChanged) and as command
 * listener for the sign-in success screen and the identity error screen.
 */
public final class ClientCore2 extends ClientCore implements CallbackListener, CommandListener {
	/**
	 * Listener on the SMS trigger connection; null means none is open, which lets
	 * showSmsTriggerWarning open one and lets onTick close and clear it.
	 */
	private SmsTriggerListener sessionTask = null;
	private TriggerListener keepAliveTask = null;

	/**
	 * Set only after startup and the old-store check both finish without an exception, so a failed
	 * start is retried on the next call to start.
	 */
	private boolean initialized = false;

	/**
	 * Main tabbed screen, rebuilt on each onItemChanged; it is null until the first build, so
	 * onTick checks it before removing a tab.
	 */
	public TabScreen tabbedForm;
	private TimerTask pingTask = null, refreshTask = null;
	/**
	 * Splash screen created in onInit; showInitError shows it again behind its error dialog.
	 */
	private CommandScreen pushListener;
	
	/**
	 * Static so that the static destroy and requestClientUpdate can reach the host to exit or open
	 * a platform request.
	 */
	private static Z7Socrates midletHost;

	private int failureCount = 0;

	/** Push URL prefix for SMS triggers */
	private static String smsTriggerUrl = "sms://:";
	/**
	 * Read by destroy to decide whether to register a wake-up alarm; flushContacts and
	 * shutdownCore overwrite it with their reason argument.
	 */
	private static boolean alarmEnabled = true;

	private TransactionLog changeTracker = null;
	
	/**
	 * Set by onPreInit when record 1 of the old store was read; onInit then submits a full
	 * refresh.
	 */
	private static boolean settingsLoaded = false;
	/**
	 * Temporary holders filled by readSettings and readAccounts and written out by saveSettings2;
	 * onPreInit clears them in its finally block.
	 */
	private Record accountsStore,genericInfoStore,transportSettingsStore;
	/**
	 * General settings keyed by AttributeKey, later written through Preferences in saveSettings2.
	 */
	private Hashtable generalSettings;
	
    // this boolean is used to signal that the PIN prompt has been prompted
    public static boolean pinEnforced = false;

	public ClientCore2(Z7Socrates libs) {
		// The shared instance is published first, so getCoreInstance and the static methods that
		// read instance can reach this object.
		instance = this;
		midletHost = libs;
	}
	public static ClientCore2 getCoreInstance()
	{
		// Log.fatal is called when no instance has been constructed yet; otherwise the shared
		// instance is cast to this class.
		if (instance == null) Log.fatal("SDClientCore Not intitialized");
		return (ClientCore2) instance;
	}

	public final void initLogger()
	{
		// Creates the log buffer only once and installs it as the global Log instance; later calls
		// keep the existing buffer.
		if (logger == null) {
			logger = new LogBuffer();
			Log.INSTANCE = logger;
		}
	}
	
	public static void destroy() {
        // Records the exit time, registers the next wake-up alarm when enabled, and then asks the
        // host to end the MIDlet, which happens even when alarm registration fails.
        Log.debug("destroyApp()");
        // remember the exit time as last sync time
        if (instance.network != null && !instance.network.busy && instance.network.isOnline()) {
            // Setting 13 gets the exit time only when a network object exists, is not busy and
            // reports online.
            ClientCore.getInstance().setSetting(13, new Long(System.currentTimeMillis()));
        }
        if (alarmEnabled) {
        	Log.info("Registering alarm...");
        	// An alarm needs an initialized data store with an account list holding at least one
        	// account.
        	if (dataStore != null && dataStore.accounts != null) {
                Bundle list = dataStore.accounts.toBundle();
                if (list.size() <= 0) {
                    Log.info("No accounts - no alarm");
                } else {
                    try {
                        long time;
                        // Where the PlatformInfo flag is set, the delay comes from
                        // ReminderManager; elsewhere it starts at 0. Any delay up to a day is then
                        // raised to exactly 24 hours, so 2 hours becomes 86400000 ms and 30 hours
                        // is kept.
                        if (PlatformInfo.samsung) {
                            time = ReminderManager.getMillisUntilNext();
                        } else {
                            time = 0;
                        }
                        if(time <= 24l*3600l*1000l) {
                        	time = 24l*3600l*1000l;
                        	Log.info("Alarm properties :"+time);
                        }
                        if (time != 0) {
                            // The delay is turned into an absolute time, as
                            // PushRegistry.registerAlarm expects.
                            time = time + System.currentTimeMillis();
                            // registerAlarm returns the previously registered alarm time, or 0 if
                            // there was none, which is logged as a date.
                            final long lastSet = PushRegistry.registerAlarm("com.pelvitec.client.Z7Socrates", time);
                            Log.info("Alarm registered succesfully. Prev time was " + new Date(lastSet) + " next is:" + new Date(time));
                            Log.debug("Persisting alarm registration time..." + time);
                            // Setting 1 keeps the absolute time of the registered alarm.
                            instance.setSetting(1, new Long(time));
                            Log.debug("...Persisting done.");
                        }
                    } catch (Exception ex) {
                        Log.info("Alarm registration RS failed "+ex.toString());
                    }
                }
            } else {
                Log.info("App is exiting before initialization - no alarm");
            }
        }

        midletHost.notifyDestroyed();
    }

	public final void onTick() {
		// With accounts present, the settings screen is shown on top of the tabbed form; with
		// none, push handling is torn down and provisioning restarts.
		if (ClientCore.getStore().count() > 0) {
			if (dataStore.hasPendingRequest() && tabbedForm != null) {
				// Tab 257 is the calendar tab that onItemChanged adds when a request is pending.
				tabbedForm.removeTab(257);
			}
			MainSettingsScreen anyListScreen = new MainSettingsScreen();
			anyListScreen.setDisplayable(getCoreInstance().tabbedForm);
			Z7Socrates.setCurrent(anyListScreen);
		} else {
			// no accounts left: drop push handling and restart activation
			if(isConnectionRegistered(smsTriggerUrl)) unregisterTriggerPush();
			// Both listeners are closed and set to null, so showSmsTriggerWarning can open a fresh
			// trigger listener after the next account is added.
			if(sessionTask!=null){
				sessionTask.closeConnection();
				sessionTask=null;
			}
			if(keepAliveTask!=null){
				keepAliveTask.close2();
				keepAliveTask=null;
			}
			ProvisioningWizard wizard = new ProvisioningWizard();
			// Restarts the provisioning wizard at stage 3.
			wizard.setStage(3);
		}
	}
	
	public final void onItemAdded(Account item) {
		Bundle bundle = ClientCore.getStore().toBundle();
		int count = bundle.size();
		// The first account added opens the SMS trigger listener; later accounts find it already
		// open.
		if (count == 1) showSmsTriggerWarning();
		String msg = "Congratulations!\n\n" + MessageFormatter.formatTemplate("You have successfully signed in to {0}.", new String[] {item.accountName});
		
		// Add accounts button
		Z7Socrates.getPlatform();
		ItemListScreen addAccountScreen=new ItemListScreen(ScreenController.getCurrentDisplayable());
		((CommandScreen)addAccountScreen).setTitleIcon(UiUtil.getBrandTitleImage());
		// The add-account command is offered only while fewer than three accounts exist, so it
		// appears after the first and second sign-ins but not after the third.
		if (ClientCore.getStore().toBundle().size() < 3) {
			msg += "\n\nWant to go to inbox or add another account?";
			((CommandScreen)addAccountScreen).addCommand(PlatformInfo.oldSonyEricsson ? CommandScreen.cmdAddAccountAlt : CommandScreen.cmdAddAccount);
		}
		// inbox button
		((CommandScreen)addAccountScreen).addCommand(CommandScreen.cmdInbox);

		// Commands on this screen are handled by commandAction, because this object is set as its
		// command listener below.
		WrappedTextItem successItem = new WrappedTextItem(addAccountScreen.getContentWidth(), null, msg, -1);
		((CommandScreen)addAccountScreen).setCommandListener(this);
		// content
		addAccountScreen.putItem(0, successItem);

		Z7Socrates.setCurrent(addAccountScreen);
	}

	public final void onItemChanged(Account item, boolean isLogin) {
		Log.info("continuing to mainCanvas");
		//item parameter could be null check so as to not continue if there's no account
		if(item == null && getDataStore().accounts.toBundle().size() == 0) {
			// With no item and no accounts there is nothing to show, so the tabbed screen is not
			// built.
			return;
		}
		// The periodic task scheduled by onInit for the splash case is cancelled once the main
		// screen is built.
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		
		// application lock setting
		final Object[] result = new Object[1];
		final short[] typeId = new short[1];
		// Attribute (0, 0, 9) is read into one-element arrays; its value sets the lock flag only
		// on a login and only when it is a Boolean.
		Preferences.getInstance().fillAttributes(new AttributeKey((short)0, 0, 9), result, typeId);
		if(result[0] != null && result[0] instanceof Boolean && isLogin) CommandScreen.appLocked = ((Boolean)result[0]).booleanValue();
		
		// A fresh tabbed form replaces any earlier one on each call.
		tabbedForm = new TabScreen();
		tabbedForm.setTitle("");
		tabbedForm.enableClock();
		tabbedForm.setKeyRepeatEnabled(true);

		EmailFolderView viewForm = EmailFolderView.getInstance();
		Enumerator accounts = dataStore.accounts.toBundle().enumerate();
		boolean hasTask = false;
		Account selItem = null;

		// One tab per account, all sharing the single folder view, keyed by account id.
		while (accounts.hasNext()) {
			Account account = (Account) accounts.next();
			tabbedForm.addTab(account.accountId,viewForm);
			if (!hasTask) hasTask = account.isServiceActive((short)261);
			// The first account with service 257 active is passed to the calendar below; it stays
			// null if none has it.
			if (selItem == null && account.isServiceActive((short)257)) selItem = account;
			account.isServiceActive((short)281);
			Log.info("ADDING TAB");
		}

		// The selected tab is the given account, or the data store's active account when no item
		// was passed.
		if (item != null) {
			tabbedForm.selectTabById(item.accountId);
		} else {
			if(getDataStore().accounts.toBundle().size() > 0){
				tabbedForm.selectTabById(ClientCore.getDataStore().getActiveAccount().accountId);
			}
		}
		viewForm.handleLeftSoftKey();
		// contacts
		CommandScreen addressBook = ContactManager.open(tabbedForm);
		addressBook.setTitle("Contacts");
		addressBook.setSelectedIndex(9);
		// Contacts sit under fixed tab id 261; the calendar is added under 257 only while the data
		// store has a pending request.
		tabbedForm.addTab(261, addressBook);

		// calendar
		if(dataStore.hasPendingRequest()) {
			CommandScreen calendarList = CalendarManager.getInstance(selItem);
			calendarList.setTitle("Calendar");
			calendarList.setSelectedIndex(7);
			tabbedForm.addTab(257, calendarList);
		}
		// Commands on the tabbed form go to the folder view, not to this object.
		tabbedForm.setCommandListener(viewForm);
		
		// Asked to register autostart url for autostartable platforms
		if(item!=null && PlatformInfo.autostartable && !isConnectionRegistered("autostart://:")) registerAutostart();
		
		Z7Socrates.setCurrent(tabbedForm);
		CommandScreen.clearDialogs();
		// On login with the lock flag set, isReady shows the security settings when
		// startInactivityTimer returns false.
		if(CommandScreen.appLocked && !startInactivityTimer() && isLogin) {
			isReady();
		}		
	}
	
	public final void start() {
		// One AppEventHandler serves as both the UI event sink and the UI listener.
		AppEventHandler sink = new AppEventHandler();
		UiController.setSink(sink);
		UiController.setUiListener(sink);
		connected = false;
		try {
			if (! initialized) 
			{
				// The socket transport and codec are wired in once; with no accounts stored,
				// old-version stores are then removed and the user is told about the refresh.
				startup(new SocketClient(), new ConnectionCodec());
				if(getStore().toBundle().size() == 0) {
					if(deleteOldStores()) {
						CommandScreen.showNotice("Previous version of NIMBUS detected. During the upgrade process your data will be refreshed. Please select Ok to continue.");
					}
				}
				initialized = true;
			}
		} catch (SecurityException e) {
			// A SecurityException means file access was denied; the dialog offers only the exit
			// command.
			Log.error("SDClientCore.startApp, isInitialized=true", e);
			InfoDialog idlg = new InfoDialog("System NIMBUS needs permission to access files. Please try again and allow accessing your files.", 16384);
			idlg.setCommands(CommandScreen.cmdExit, null);
			CommandScreen.showInfoDialog(idlg);

		} catch (Exception e) {
			Log.error("SDClientCore.startApp, isInitialized=", e);
			Log.warn("Breakpoint");
		}
	}
	
	protected final void stopServices(){
		
		try{
			// Both closes share one try block, so an exception from the first skips the second.
			if(keepAliveTask!=null) keepAliveTask.close2();
			if(sessionTask!=null) sessionTask.closeConnection();
		}catch (Exception e) {
			// ignored
		}
		// The file log is reset only when a non-empty log path is configured.
		if (PlatformInfo.logPath != null && PlatformInfo.logPath.length() > 0) FileUtil.reset();
	}

    private void showInitError(String text){
    	// Stops the global timer, clears dialogs and shows the splash screen with an error dialog
    	// whose only command is exit.
    	Log.fatal("Z7Socrates.init(), " + text);
		if (globalTimer != null) {
			globalTimer.cancel();
		}
		CommandScreen.clearDialogs();
		CommandScreen.showSplash = true;
		Z7Socrates.setCurrent(pushListener);
		InfoDialog idlg = new InfoDialog(text, 4096);
		idlg.setCommands(CommandScreen.cmdExit, null);
		CommandScreen.showInfoDialog(idlg);
    }

	/**
	 * Opens the SMS trigger connection on the trigger port (see getStatusCode), once: a trigger
	 * message that arrives while the link is down submits the cancellable CHECK_EMAIL task, which
	 * connects first. The push connection is registered where the platform allows it, with the
	 * port kept as setting 6 for unregisterTriggerPush.
	 */
	private void showSmsTriggerWarning(){
		if (sessionTask != null) return;
		int port = getStatusCode();
		Task task = new Task(3);
		task.setCancellable(true);
		try {
			// Push registration is attempted only when no SMS connection is registered yet, so
			// setting 6 keeps the port of the first registration.
			if (!isConnectionRegistered(smsTriggerUrl)) {
				PushRegistry.registerConnection(smsTriggerUrl + port, "com.pelvitec.client.Z7Socrates", "*");
				setSetting(6, new Integer(port));
			}
		} catch (Exception ex) {
			Log.info("Push registration not supported for '" + smsTriggerUrl + port + "'");
		}
		try {
			// The listener is opened even if push registration failed; if opening fails,
			// sessionTask stays null and a later call tries again.
			sessionTask = new SmsTriggerListener((MessageConnection) Connector.open(smsTriggerUrl + port), getAppStorage(), task);
		} catch (Exception ex) {
			Log.warn("No SMS triggers enabled in brand", ex);
		}
	}
	protected final void onInit() {
		super.onInit();
		// Accounts already present mean the main screen is built in the background; otherwise the
		// splash shows and a periodic task runs every 2000 ms.
		boolean hasDevice = dataStore != null && dataStore.accounts.count() > 0;
		pushListener = new SplashScreen(this);

		Log.warn("Starting Z7Socrates...");
		if (hasDevice) {
			CommandScreen.showSplash = false;
			TaskScheduler.submitRunnable(new ImCallbackTask(this), "SDCC.i->ctMV");
		} else {
			CommandScreen.showSplash = true;
			Z7Socrates.setCurrent(pushListener);
			 refreshTask = new PeriodicTask(this);
			 scheduleTask(refreshTask,2000);
		}
		
		// listConnections(true) returns only connections with input waiting, so a match means the
		// app was started by an SMS trigger or by autostart.
		inactivityEnabled = (isAutostartRegistered(smsTriggerUrl) || isAutostartRegistered("autostart://:"));
		Log.warn("Self-started:    " + inactivityEnabled);
		if(inactivityEnabled) {
			Log.warn("Autostarted:     " + isAutostartRegistered("autostart://:"));
			Log.warn("Trigger started: " + isAutostartRegistered(smsTriggerUrl));
			Log.warn("Alarm started:   " + false);
		}
		
		// Checked after the task scheduling above.
		if (dataStore == null) {
			// After this error nothing below runs, not even the poll task.
			showInitError("Failed to initialize DataCache");
			return;
		}


		Account account = ClientCore.getDataStore().findLastSyncingAccount();
		// An account whose sync was in progress is resumed on its own thread.
		if(account != null) DateUtils.startThread(new DeferredAction(this, account));
		
		// The event menu is set up only when flag 10 and eventMenu are both set; a failure shows
		// the init error screen.
		if(PlatformInfo.flags[10] && PlatformInfo.eventMenu){
			try{
				EventMenuNotifier em = new EventMenuNotifier();
				em.initEventMenu();
			}catch (Exception ex) {
				Log.warn("Event menu handler intialization failed", ex);
				showInitError("Failed to initialize Event Menu");
			}
		}

		// poll aligned to the start of each minute
		PollTask pollTask = new PollTask(this);
		long period = 60000;
		// The first poll is delayed to the next minute boundary. For example, if the clock is
		// 45000 ms into a minute, the delay is 15000 ms; exactly on the boundary it is a full
		// 60000 ms.
		long startDelay = period - System.currentTimeMillis() % period;
		scheduleTaskAt(pollTask, startDelay, period, true);
		
		if (!"http".equals("sms")) {
			"sms".equals("sms");
		}
			
		if(!hasDevice){
			synchronized (this) {
				if (CommandScreen.showSplash) {
					// Waits only while the splash flag is still set, so if wakeWaiter has already
					// cleared it, the notify is not missed and the thread does not block.
					try {
						// Block until wakeWaiter() signals that loading is done.
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
			// Without accounts, provisioning starts at stage -1 once loading has finished.
			ProvisioningWizard wizard = new ProvisioningWizard();

			wizard.setStage(-1);
			
			CommandScreen.clearDialogs();
		} else {
			// With accounts, the trigger listener is opened and a cancellable task of type 16 is
			// queued.
			showSmsTriggerWarning();
			Task task = new Task(16);
			task.setCancellable(true);
			TaskScheduler.getInstance().submitTask(task);
			// just reconnect and sync
			Boolean back = (Boolean) getInstance().getSetting(12);					
			// When self-started, pending changes are offered unless setting 12 is explicitly false
			// or a blocking dialog is showing.
			if (inactivityEnabled && (back == null || back.booleanValue()) && !CommandScreen.hasBlockingDialog()) {
				sendPendingChanges();
			}
			if (settingsLoaded) {
				TaskScheduler.submitRefreshAll();
			}
		}		
	}
	
	protected final void onPreInit() {
		RecordStore store = null;
		boolean migrated = false;
		try {
			// With createIfNecessary false, a missing store raises a RecordStoreException, which
			// marks the settings as not loaded and skips the migration.
			store = RecordStore.openRecordStore("Z7AccountsNSettings", false);
			Log.info("Seattle RecordStore 'Z7AccountsNSettings' opened.");
			// Record 1 holds the general settings; accounts are read from record 2 upward.
			byte[] generalSettingsBytes = store.getRecord(1);
			settingsLoaded = true;
			readSettings(generalSettingsBytes);
			readAccounts(store);
			migrated = true;

		} catch (RecordStoreException e) {
			settingsLoaded = false;
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			// Cleanup runs only when the old store was opened; a missing store leaves everything
			// untouched.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
				// old stores are removed once their content has been migrated
				String[] stores = migrated ? RecordStore.listRecordStores() : new String[0];
				// After a successful read, every record store of the suite is deleted, including
				// the old store just closed.
				for (int i = stores.length - 1; i >= 0; --i) {
					try {
						RecordStore.deleteRecordStore(stores[i]);
					} catch (RecordStoreException e) {
						e.printStackTrace();
					}
				}
				Log.info("checkSeattleUpgrade(), saving\n * TransportSettingsContainer=" 
						+ transportSettingsStore + "\n * GeneralSettings=" + generalSettings
						+ "\n * GenericInfoContainer=" + genericInfoStore + "\n * Accounts=" + accountsStore);
				// Writes the migrated data through the current storage and then drops the
				// in-memory copies. With an unknown settings version, generalSettings and
				// accountsStore can be null here; saveSettings2 then saves only what it has. A
				// store that could not be read is kept, and nothing is saved from it.
				if (migrated) {
					saveSettings2();
				}
				accountsStore = null;
				genericInfoStore = null;
				transportSettingsStore = null;
				generalSettings = null;
			}
		}
	}

	private void readSettings(final byte[] bytes) throws IOException {
		// Fields are read strictly in the order they were written, so any added read shifts every
		// later field.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			final int version = in.readInt();
			// Only layout version 0x18 is parsed; any other leaves all three holders null.
			if (version != 0x18) {
				// this is not the right version, exit
				return;
			}
			generalSettings = new Hashtable();
			genericInfoStore = new Record();
			transportSettingsStore = new Record();
			final AttributeKey flagKey = new AttributeKey((short)256, 0, -1);
			// The leading boolean is stored as Integer 1 or 0.
			Object flagValue = new Integer(in.readBoolean() ? 1 : 0);
			generalSettings.put(flagKey, flagValue);
			
			Object firstInfo = ObjectSerializer.readString(in);
			genericInfoStore.put(5, firstInfo);
			
			Object secondInfo = ObjectSerializer.readString(in);
			genericInfoStore.put(8, secondInfo);
			
			Object thirdInfo = ObjectSerializer.readString(in);
			genericInfoStore.put(10,thirdInfo);
						
			// first short is skipped
			in.readShort();
			// The second short is stored as decimal text under key 9; a value of 42 becomes "42".
			String numberText = Integer.toString(in.readShort());
			genericInfoStore.put(9, numberText);
			Object intValue = new Short((short)in.readByte());
			AttributeKey lockTimeoutKey = new AttributeKey((short)0, 0, 7);
			generalSettings.put(lockTimeoutKey, intValue);
			
			
			Object tempLong = new Integer(in.readInt());
			AttributeKey timeout = new AttributeKey((short)0, 0, -1);
			generalSettings.put(timeout, tempLong);
			
			
			Object weekStartValue = new Short((short)in.readByte());
			AttributeKey lockStart = new AttributeKey((short)0, 0, 14);
			generalSettings.put(lockStart, weekStartValue);
			
			
			// A stored object of an unexpected type raises ClassCastException, which ends parsing
			// and is caught in onPreInit, so the migration is not marked as done.
			UniqueId uniqueId = (UniqueId) ObjectSerializer.readObject(in);
			transportSettingsStore.put(3, uniqueId);
			
			
			Object profile = ObjectSerializer.readObject(in);
			if(profile!=null){
				transportSettingsStore.put(4, new ProfileRecord((Record)profile));
			}
			
			// skipped object
			ObjectSerializer.readObject(in);
			PairTable pairTable = (PairTable) ObjectSerializer.readObject(in);
			transportSettingsStore.put(5, pairTable);
			byte[] serverPublicKey = (byte[]) ObjectSerializer.readObject(in);
			transportSettingsStore.put(1, serverPublicKey);
			byte[] clientToken = (byte[]) ObjectSerializer.readObject(in);
			transportSettingsStore.put(2, clientToken);
			Object timestamp = new Long(in.readLong());
			genericInfoStore.put(3,timestamp);
			Object flag = DateUtils.toBooleanObject(in.readBoolean());
			genericInfoStore.put(4,flag);
			
			in.readBoolean();
			// Each trailing field has its own try block, so a shorter record keeps everything read
			// before the point where its data ends.
			try {
				Object exclusive = DateUtils.toBooleanObject(in.readBoolean());
				AttributeKey exclusivityKey = new AttributeKey((short)0, 0, 0);
				generalSettings.put(exclusivityKey, exclusive);
			}
			catch (IOException ex) {
				Log.debug("Old settings with no exclusive bit: " + ex);
			}
			try {
				Object triggerPort = new Integer(in.readInt());
				genericInfoStore.put(6, triggerPort);
			}
			catch (IOException ex) {
				Log.debug("Old settings with no trigger port " + ex);
			}
			try {
				Object lastFlag = DateUtils.toBooleanObject(in.readBoolean());
				genericInfoStore.put(12,lastFlag);
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		} finally {
			in.close();
		}
	}

	private void readAccounts(final RecordStore store) throws RecordStoreException {
		// Tries every record id from 2 up to the next free id minus one; with a next id of 5 it
		// reads 2, 3 and 4, and ids that were deleted are skipped through the
		// RecordStoreException.
		accountsStore = new Record();
		final int nextId = store.getNextRecordID();
		for (int i = 2; i < nextId; ++i) {
			try {
				final byte[] accountBytes = store.getRecord(i);
				if (accountBytes != null && accountBytes.length > 0) {
					Account account = readAccount(accountBytes);
					// Accounts are keyed by their old record id, which saveSettings2 reuses when
					// writing them.
					accountsStore.put(i, account);
				}
			} catch (RecordStoreException e) {
				// skip unreadable records
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private static Account readAccount(final byte[] bytes) throws IOException {
		// Only account layout 0x16 is parsed; any other version returns null.
		Account result = null;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			int version = in.readInt();
			if (version == 0x16) {
				// Fixed-length strings are read with their maximum length, which keeps the field
				// offsets aligned.
				String name = ObjectSerializer.readFixedString(in, 0xFF);
				result = new Account(name);
				result.accountName = name;
				result.accountId = in.readInt();
				in.readByte();
				result.accountStatus = in.readByte();
				result.syncing = in.readByte() > 0;
				result.errorCode = in.readByte();
				result.address = (UniqueId) ObjectSerializer.readObject(in);
				result.host = ObjectSerializer.readFixedString(in, 113);
				result.displayName = ObjectSerializer.readFixedString(in,
						0x32);
				// An account counts as connected when its display name is non-empty.
				result.connected = result.displayName.length() > 0;
				result.serverName = ObjectSerializer.readFixedString(in, 0xFF);
				result.userAgent = ObjectSerializer.readFixedString(in,0xFF);
				// skipped fields
				in.readInt();
				ObjectSerializer.readString(in);
				in.readBoolean();
				in.readBoolean();
				in.readBoolean(); 
				in.readBoolean();
				in.readBoolean();
				in.readBoolean();
				in.readInt();
				in.readInt();
				in.readInt();
				in.readInt();
				in.readByte();
				in.readByte();
				in.readByte();
				in.readByte();
				// optional fields, present only in longer records
				if(in.available()>532){
					in.readBoolean();
					in.readLong();
				// Each optional field is read only while more than 532 bytes remain, so longer
				// records skip up to four extra fields before the locale.
				if(in.available()>532) in.readLong();
				if(in.available()>532) in.readByte();
				}
				
					result.locale = ObjectSerializer.readFixedString(in,
						0xFF);
				result.description = ObjectSerializer.readFixedString(in,
						0xFF);
				in.readInt();
				result.lastSyncTime = in.readLong();
				result.activeServiceId = in.readInt();
				result.stateIndex = in.readInt();
				result.suspended = in.readBoolean();
				result.exclusive = in.readBoolean();
			}
		} finally {
			in.close();
		}
		return result;
	}

	private void saveSettings2() {
		try {
			// Each group is written in its own try block, so one failure does not stop the others.
			int result = Codec.saveRecord(8, 0, 1, genericInfoStore);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			int result = Codec.saveRecord(8, 0, -1, transportSettingsStore);
			// The save result of the transport settings is kept as setting 10001.
			this.setSetting(10001, new Integer(result));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Preferences prefs = Preferences.getInstance();
			int positionIndex = 0;
			Enumeration enu = generalSettings.keys();
			 while(enu.hasMoreElements()) {
				 AttributeKey key = (AttributeKey) enu.nextElement();
				 // Each general setting is staged with flag 64 and then committed together by
				 // commitPendingSettings.
				 prefs.fillAttributesDefault(key, generalSettings.get(key), (short)64);
			 }
			prefs.commitPendingSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}

		int count = accountsStore == null ? 0 : accountsStore.size();
		for (int i = 0; i < count; ++i) {
			try {
				// Accounts are written with category 16 under their original record ids.
				Codec.saveRecord(16, 0, accountsStore.keyAt(i), accountsStore.valueAt(i));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows the security settings for review after the service changed them.
	 * 
	 * @return <code> false </code> if this has already been done
	 */
    public final boolean isReady() {
    	// check if it isn't already initiated
    	if (! pinEnforced) { 
    		// The static flag makes the review run once; later calls log an error and return
    		// false.
    		pinEnforced = true;
            CommandScreen.unlockApp();
    	} else {
    		Log.error("enforcePinSettings called more than once.");
    		return false;
    	}
    	
        // All five tabs share one SettingsScreen, added in the order 1, 2, 3, 5, 4, and tab 4 is
        // selected below.
        TabScreen settingsTab = new TabScreen();
        SettingsScreen setPage = new SettingsScreen(settingsTab); 
        settingsTab.addTab(1, setPage);
        settingsTab.addTab(2, setPage);
        settingsTab.addTab(3, setPage);
        settingsTab.addTab(5, setPage);
        settingsTab.addTab(4, setPage);
        ((CommandScreen) setPage).removeCommand(CommandScreen.cmdBack);
        setPage.onSelectionChanged(4, true);
        Z7Socrates.setCurrent(settingsTab);
        // The user confirms the new security settings on a dialog shown over the settings tabs.
        CommandScreen.showConfirmation("The security settings have been changed by the service. Please review the new settings.\nPlease Note! With password protection on, you will need to remember the password to access your phone each time it is inactive for a specified time period.", 4096, null);   	
    	
    	return true;
    }

	public final void onReady() {
		if (CommandScreen.appLocked) {
		// locked.
		} else {
			// Idle time is measured from the core's last activity time; if the lock setting is 5
			// minutes, lockTime is 300000 ms, so 310 s of idleness locks and 200 s restarts the
			// timer.
			int inactivityPeriod = (int) (System.currentTimeMillis() - ClientCore.getInstance().lastActivityTime);
			Log.warn("InactivityTimer check:" + (inactivityPeriod/1000) + " seconds from last activity");
			Object[] result = new Object[1];
	        short[] typeId = new short[1]; 
	        
	        // Attribute (0, 0, 11) holds the lock timeout in minutes.
	        Preferences.getInstance().fillAttributes(new AttributeKey((short)0, 0, 11), result, typeId);
	        Short inactiveTime = (Short) result[0];
	        int lockTime = inactiveTime.shortValue() * 60000;
	        if (inactivityPeriod >= lockTime) {
	        	// set the application to be locked when the user next interacts with the GUI
	        	CommandScreen.appLocked = true;
	        	// Flushing the sink applies the lock on the next interaction with the UI.
	        	UiController.flushSink();
	        } else 
	        if (inactivityPeriod < lockTime) {
	        	ClientCore.startInactivityTimer();
	        	
	        }
		}
	}
    
    public static void sendPendingChanges(){
    	// Acts only on minimizable platforms: with an inactivity timer, accounts and pending
    	// changes it asks whether to send them, and otherwise it clears the displayable.
    	if (PlatformInfo.minimizable) {
    	if ((SyncMapDataStore.inactivityTimer != null && dataStore.accounts.toBundle().size() != 0) && getConnection().hasPending()) {
    		CommandScreen.showConfirmation("You have pending changes. Do you want to send them now?", 32, new ResourceCommandAction());
    	} else {
    		Z7Socrates.getPlatform().setDisplayable(null);
    	}
	}
    }
    
    private static void unregisterTriggerPush(){
		// The port comes from setting 6 as stored by showSmsTriggerWarning; a missing or
		// non-positive port skips unregistration.
		Integer port = (Integer)(ClientCore.getInstance().getSetting(6));
		if(port==null || port.intValue()<=0)return;
    	try {
            PushRegistry.unregisterConnection(smsTriggerUrl + port.toString());
        }
        catch (SecurityException ex) {
            Log.warn("Failed to unregister push connection '" + smsTriggerUrl + port.toString() + "'", ex);
        }
    }
    
    private static boolean registerAutostart() {
    	Log.info("Registering autostart...");
    	// Returns true when autostart is already registered or becomes registered, and false on
    	// any registration error.
    	if (isConnectionRegistered("autostart://:")) {
    		Log.info("Autostart already registered");
    		return true;
    	}
 
		try {
			PushRegistry.registerConnection("autostart://:", "com.pelvitec.client.Z7Socrates", "*");
		}
		catch (SecurityException ex) {
			Log.info("Not allowed to register autostart with protocol 'autostart://:'");
			return false;
		}
		catch (ConnectionNotFoundException ex) {
			Log.info("Autostart not supported with protocol 'autostart://:'");
			return false;
		}
		catch (Exception ex) {
			Log.error("Unexpected error with autostart registration", ex);
			return false;
		}

		Log.info("Autostart registered.");

    	return true;
    }
    
    private static boolean isConnectionRegistered(String address) {
        String[] connections = PushRegistry.listConnections(false);

        for (int i = 0; i < connections.length; i++) {
        	if (connections[i].startsWith(address)) return true;
        }

        return false;
    }
    
    private static boolean isAutostartRegistered(String address) {
        // Unlike isConnectionRegistered, this looks only at connections with input waiting.
        String[] connections = PushRegistry.listConnections(true);

        for (int i = 0; i < connections.length; i++) {
        	if (connections[i].startsWith(address)) return true;
        }

        return false;
    }
    
	public final int getStatusCode()
	{
		int r = -1;
		// Returns the trigger port saved in setting 6, or 4010 when none is saved.
		Object oCode = (Integer) getSetting(6);
		if (oCode!=null) {
			r = ((Integer)oCode).intValue();
		} else {
			r = 4010;
		}
		return r;
	}
	

	public final int getErrorCode()
	{
		return 0;
	}

	public final Boolean getAutostartState() {
		// Returns null without a network object, otherwise whether it reports being online.
		if (network == null) {
			return null;
		} 
		if (network.isOnline()) {
			return BoolValue.TRUE;
		}
		return BoolValue.FALSE;
	}

	private void showIdentityError() {
		// Shows an error screen with only an exit command, handled by commandAction.
		TextViewer dsgBrands = new TextViewer(false);
		if (UiUtil.getBrandTitleImage() == null) {
			dsgBrands.setTitle("NIMBUS");
		} else {
			dsgBrands.setTitleIcon(UiUtil.getBrandTitleImage());
		}
		String s = "Device identity cannot be confirmed.";
		dsgBrands.setText(s, false);
		dsgBrands.addCommand(CommandScreen.cmdExit);
		dsgBrands.setCommandListener(this);
		Z7Socrates.setCurrent(dsgBrands);
	}

	public final void onConnect() {
		Log.debug("Doing MSISDN revalidation");
		// Revalidates the number from setting 5; the result reaches onResult and onLoginChanged.
		TaskScheduler.submitValidation((String)getSetting(5), new HttpValidator(), this);
	}
	
	static public void requestClientUpdate(long clientId) {
		String updateURL;
		if("false".equals("true")) updateURL = "http://preview.nimbus.example/get/client/dl.do?clientId=";
		else updateURL = "http://preview.nimbus.example/get/client/dl.do?clientId=" + clientId;
		Log.warn("Update client with URL: " + updateURL);
		try {
			midletHost.platformRequest(updateURL);
			try {
				// A one-second pause comes before shutdown; if the platform cannot open the
				// address, the app keeps running.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ClientCore.shutdown(false);
		} catch (ConnectionNotFoundException e) {
			Log.debug("No connection!", e);
		}
	}
	
	public final String getAccountName() {
        // Tries device-id system properties in order and uses the first non-null one.
        String pno = System.getProperty("com.sonyericsson.imei");
        if (pno == null) {
            pno = System.getProperty("com.sonyericsson.imei");
        }
        if (pno == null) {
        	pno = System.getProperty("com.nokia.mid.imei");
        }
        if (pno == null) {
            pno = System.getProperty("phone.imei");
        }
        if (pno == null) {
    		pno = System.getProperty("IMEI");
    	}
    	if (pno == null) {
    		pno = System.getProperty("imei");
    	}
        // Fallback when no property is set: setting 5 joined with the platform name.
        if (pno == null) pno = getSetting(5) + PlatformInfo.platform;
        Log.info("Hardware id :" + pno);
		return pno;
	}

	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == CommandScreen.cmdInbox) {
			AccountHolder handler = ClientCore.getDataStore();
			Bundle bundle = handler.accounts.toBundle();
			// The inbox command opens the main screen on the last account in the list, not as a
			// login.
			Account account = (Account) bundle.get(bundle.size() - 1);
			onItemChanged(account, false);
		} else 
		if (cmd == CommandScreen.cmdAddAccount || cmd == CommandScreen.cmdAddAccountAlt) {
			InfoDialog idlg;
			// The wait dialog has no commands, so it stays until profile sync replaces it.
			idlg = new InfoDialog("Please Wait...", 256, null);
			idlg.setCommands(null, null);
			CommandScreen.showInfoDialog(idlg);
			TaskScheduler.submitProfileSync();
		}
	}
	public final void onRestart(){
		// Clears the image cache and the string table.
		ImageUtil.imageCache.clear();
		StringTable.clear();
	}
	public final void wakeWaiter() {
		synchronized (this) {
			// Clears the splash flag and wakes onInit only if it was still set, so repeated calls
			// are harmless.
			if (CommandScreen.showSplash) {
				CommandScreen.showSplash = false;
				notify(); // release the thread waiting in onInit()
			}
		}
	}
	public final void onLoginChanged(final boolean success) {
		if (!success) {
			showIdentityError();
			Log.warn("[Z7Socrates.notifyMSISDNSet]: sms validation failed.");
		}
		// The listener is removed after either outcome, so it handles a single login result.
		removeListener(this);
	}

	protected final boolean canShutdownOnInactivity() {
		// Inactivity shutdown is refused while EventMenuNotifier reports an upgrade or mail
		// prompt.
		if(EventMenuNotifier.upgradeOrMailShown) 
			return false;
		else
			return true;
	}

	private static boolean deleteOldStores() {
		// stores "s0" or "s1" indicate an older installation
		boolean upgrade = false;
		// Stores named "s0" or "s1" mark an older installation.
		String stores[] = RecordStore.listRecordStores();
		if (null != stores) {
			for (int i = stores.length - 1; i >= 0; --i) {
				String store = stores[i];
				if ("s0".equals(store) || "s1".equals(store)) {
					upgrade = true;
					break;
				}
			}
		}
		if (upgrade) {
			// delete all stores except the shutdown store
			stores = RecordStore.listRecordStores();
			if (null != stores) {
				for (int i = 0 ; i < stores.length; ++i) {
					String store = stores[i];
					try {
						// Every store except "shutdown_store" is deleted, and true is returned
						// only when the upgrade marker was found and the list could be read.
						if (!"shutdown_store".equals(store)) {
							RecordStore.deleteRecordStore(store);
						}
					} catch (RecordStoreException e) {
						Log.error("Cannot delete store "+store, e);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final boolean isRegistered(){
		Z7Socrates.getPlatform();
		// True only while the current displayable is actually shown.
		if(ScreenController.getCurrentDisplayable().isShown()){
			return true;
		}
		return false;
	}
	
	public final String getSystemProperty(String name){
	       return System.getProperty(name);
	}
	
	public final String getProperty(final String key) {
		return Z7Socrates.activeApp.getAppProperty(key);
	}

	public static boolean sendSms(final String urlIn, String message) {
		boolean success = false;
		String url = urlIn.trim();
		if (!url.startsWith("sms://")) {
			url = "sms://" + url;
		}
		try {
			Log.info("Sending SMS: " + message + " to " + url);
			MessageConnection c = (MessageConnection) Connector.open(url);
			try {
				TextMessage m = (TextMessage) c.newMessage("text");
				m.setPayloadText(message);
				c.send(m);
			} finally {
				// The connection is closed even when sending fails; any exception makes the method
				// return false.
				c.close();
			}
			success = true;
		} catch (Exception e) {
			Log.error("Exception while sending SMS to " + url, e);
		}
		return success;
	}
	
	public final FileHandle openFile(final String name, final int accessMode) {
		return new FileHandle(name, accessMode);
	}
	
	public final Codec getRecordStore(final int name, final int category) {
		return new StoreBase(name, category);
	}

	protected final void flushContacts(boolean reason) {
		Log.debug("shutdownApplication() and notifyDestroyed();");
		// After the base cleanup, the reason decides whether destroy registers an alarm.
		super.flushContacts(reason);
		ClientCore2.alarmEnabled = reason;
		ClientCore2.destroy();
	}

	protected final void shutdownCore(final boolean reason) {
		// With pending changes the user is asked first and the reason is kept in alarmEnabled;
		// otherwise shutdown proceeds directly.
		if ((SyncMapDataStore.inactivityTimer != null && dataStore.accounts.toBundle().size() != 0) && getConnection().hasPending()) {
			ClientCore2.alarmEnabled = reason;
			CommandScreen.showConfirmation("You have pending changes. Do you want to send them now?", 32, new WaitCommandListener(this));
		} else {
			shutdownInternal(reason, false);
		}
	}

	public final void onResult(Task task, Z7Result result) {
		int type = task.getType();
		// Any failed task except type 1 shows the identity error screen.
		if (type != 1 && !Z7Result.isSuccess(result)) {
			showIdentityError();
		}
	}
	
	public final ContactUtil createContactManager() {
		return new PimContactManager();
	}
	
	public final String getServerHost() {
		// Gives "J2ME/" followed by the platform name, or by the vendor name from getVersion when
		// none is known.
		return "J2ME/"+(PlatformInfo.platform==null ? getVersion():PlatformInfo.platform);
	}
	public final String getDeviceId() {
		return PlatformInfo.platform;
	}
	public final String getVersion() {
		
		// The first vendor flag that is set wins, and "Unknown" is returned when none is set.
		if (PlatformInfo.sonyEricsson) {
			return "Sony Ericsson";
		} else if (PlatformInfo.lg) {
			return "LG";
		} else if (PlatformInfo.samsung) {
			return "Samsung";
		} else if (PlatformInfo.sanyo) {
			return "Sanyo";
		} else if (PlatformInfo.nokia) {
			return "Nokia";
		} else if (PlatformInfo.motorola) {
			return "Motorola";
		} else {
			return "Unknown";
		}
	}
	
	public final String getModel() {
		return "J2ME";
	}
	public final String getCarrier() {
		return getAccountName();
	}

	public final String getServerPort() {
		final StringBuffer buf = new StringBuffer();
		buf.append("MIDP/CLDC");
		// Adds the Java platform in parentheses only under one vendor flag, giving for example
		// "MIDP/CLDC(x)".
		if (PlatformInfo.sonyEricsson) {
			buf.append('(').append(PlatformInfo.javaPlatform).append(')');
		}
		return buf.toString();
	}

	public final String getLocale() {
		return "2.0/1.1";
	}

	static boolean isAlarmEnabled() {
		return alarmEnabled;
	}

}
