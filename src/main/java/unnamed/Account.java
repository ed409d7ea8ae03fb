/*
 * Holds one account's identity, connection states and per-service states, and ties that state to
 * data stores, a service binding and UI notifications. Service states live in a Record keyed by
 * service id (256, 257, 258, 261 and 281 appear here); setServiceState, activateService and
 * deactivateService read and change it, while initialize and initServiceEntry build the
 * SyncMapDataStore and the per-service entries. initialize needs an accountId other than -1, and
 * activateService, deactivateService and the content lookups depend on registerService having
 * created the binding. Endpoint and account status changes log, notify the UI and, once the
 * endpoint is up with status 3, push pending transactions and uploads. Static helpers derive the
 * calendar date window from the last syncing account's calendar content.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Account with its content services, their states and data stores.
 */
public final class Account {
    /**
     * Account is constructed with only the account name.
     */
    public Account(String _name) {
        accountName = _name;
        new Vector();
        // -1 marks an account without an id yet: initialize refuses to run until a real id is set,
        // and equals treats two such accounts as equal.
        accountId = -1;
        errorCode = -1;
        displayName = "";
        serverName = "";
        host = "";
        description = "";
        // Each element is an int[2] of domain id and name id, kept unique by addPair.
        pairs = new Vector();
        // Service entries keyed by service id; initServiceEntry fills it and setServiceState drops
        // the calendar entry when that service is set to 0.
        services = new Record(3);
        properties = new Record(3);
    } // public Account

    /**
     * Any earlier pending task is cancelled before it is replaced. A cancelled TimerTask cannot
     * run again, so a new AccountTask with argument 3 is built; it is only created here, and
     * startSync is what schedules it.
     */
    void rescheduleTask() {
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = new AccountTask(this, 3);
    } // rescheduleTask

    /**
     * Create and return byte array containing the state of all services
     * supported by this account.
     *
     * @return Array of service states (bytes) in predetermined order
     */
    public final byte[] getServiceStates() {
        // Fixed slot order: index 0 is service 261, 1 is 256, 2 is 258 and 3 is 257. A service
        // with no stored state yields -1 in its slot.
        byte[] result = new byte[4];
        result[0] = serviceStatus.getByte(261, (byte)-1);
        result[1] = serviceStatus.getByte(256, (byte)-1);
        result[2] = serviceStatus.getByte(258, (byte)-1);
        result[3] = serviceStatus.getByte(257, (byte)-1);
        return result;
    } // getServiceStates

    /**
     * Sets the endpoint state from connectivity.
     *
     * @param status true when online
     */
    public final void setOnline(boolean status) {
        // false maps to endpoint state 2 (down) and true to 1 (up); setEndpointState drops calls
        // that do not change the state.
        if (!status) {
            setEndpointState((byte) 2);
        } else {
            setEndpointState((byte) 1);
        }
    } // setOnline

    /**
     * Marks the endpoint down and notifies the listener.
     *
     * @param status unused
     */
    public final void markDown(byte status) {
        // A second call while already down returns at once, so the listener hears one event per
        // transition to down.
        if (endpointState == 2) {
            return;
        }
        // The listener is told before the state changes. The state is written directly rather than
        // through setEndpointState, so no down log, error message or forwardRecord happens here.
        UiController.sink.onAccountEvent(this, (byte) -1, (byte) -1);
        endpointState = 2;
    } // markDown

    /**
     * Changes the endpoint state, logs the transition and reports errors
     * when the endpoint goes down.
     *
     * @param value the endpoint state
     */
    public final void setEndpointState(byte value) {
        // A repeated value returns before any logging or forwardRecord, so callers may report the
        // same state freely.
        if (endpointState == value) {
            return;
        }
        // Kept so the branches below react only to transitions: for example 2 to 1 logs "up",
        // while a change from 1 to 0 logs nothing.
        byte oldEndpointState = endpointState;
        endpointState = value;
        if (endpointState == 1
            && (oldEndpointState == 2 || oldEndpointState == 0)) {
            // The nested conditional turns accountStatus 0 to 7 into the names used in the log;
            // any other value prints "unknown value".
            Log.info("Endpoint corresponding to account " + accountName + " is up, account status " + (accountStatus == 0 ? "UNKNOWN" : accountStatus == 1 ? "NEW" : accountStatus == 2 ? "REGISTERED" : accountStatus == 3 ? "LOGGED_IN" : accountStatus == 4 ? "REQUIRES_RELOGIN" : accountStatus == 5 ? "REMOVING" : accountStatus == 6 ? "EXPIRED" : accountStatus == 7 ? "RELOGIN_NOT_POSSIBLE" : "unknown value"));
        } else if (endpointState == 2 &&
                (oldEndpointState == 1 || oldEndpointState == 0)) {
            Log.info("Endpoint corresponding to account " + accountName + " is down");
            String message;
            // Status 6 gets a fixed expiry text prefixed by the account name. Every other status
            // shows the text MessageFormatter builds for a DENIED ServiceException.
            switch (accountStatus) {
                case 6: // EXPIRED
                    /* Special message for an expired account. */
                    message = accountName + "\n" +
                        "Account subscription expired. Contact your service provider to renew.";
                    break;
                default:
                    ServiceException error = new ServiceException(ResultCode.DENIED);
                    message = MessageFormatter.describeError(error, null);
                    break;
            }
            Log.info("showing account error status:" + accountStatus);
            UiController.log(4096, message);
        }
        // Runs for every real change, including ones neither branch above logs, such as a move
        // back to 0.
        UiController.forwardRecord(this, (byte) -1, (byte) -1);
        // Pending transactions and attachment uploads are pushed only when the endpoint has just
        // come up and the account status is 3, which the log above names LOGGED_IN.
        // setAccountStatus covers the opposite order, where the status reaches 3 while the
        // endpoint is already up.
        if (endpointState != oldEndpointState && endpointState == 1 && accountStatus == 3) {
            Log.info("Sending pending TXs and attachments for " + accountName);
            ConnectionManager.sendPending(null);
            AttachmentUploader.processPendingUploads();
        }
    } // setEndpointState

    /**
     * Stores the new account status and reacts only on an actual change. Expiry of the active
     * account clears the current item, statuses 4 and 7 go to the listener, the account is saved,
     * and pending work is pushed when the endpoint is up and the status is 3.
     */
    public final void setAccountStatus(byte value) {
        byte oldAccountStatus = accountStatus;
        accountStatus = value;
        if (oldAccountStatus != accountStatus) {
            if (accountStatus == 6) {
                // Only when this account is the data store's active one; for other accounts,
                // expiry just saves.
                if (ClientCore.getDataStore().getActiveAccount() == this) {
                    ClientCore.getInstance().onItemChanged(null, false);
                }
            } else if (accountStatus == 4) {
                UiController.sink.onAccountEvent(this, accountStatus, (byte) -1);
            } else if (accountStatus == 7) {
                UiController.sink.onAccountEvent(this, accountStatus, (byte) -1);
            }
            // Saved after every change of status, whichever branch ran.
            ClientCore.getStore().save(this);
            if (endpointState == 1 && accountStatus == 3) {
                Log.info("Sending pending TXs and attachments for " + accountName);
                // Here pending transactions go through the data store manager's task, whereas
                // setEndpointState calls ConnectionManager.sendPending.
                dataStoreManager.startPendingTxTask();
                AttachmentUploader.processPendingUploads();
            }
        }
        // This check sits outside the change test, so every call with status 4 shows the
        // new-password prompt again, even when the status was already 4. The prompt carries
        // accountId.
        if (accountStatus == 4) {
            UiController.showMessage(2048, MessageFormatter.formatTemplate("Your previous password is no longer valid for account '{0}'.\nDo you want to enter your new password now?", new String[] { accountName }), accountId);
        }
    } // setAccountStatus

    /**
     * Maps a stored service state to its display word: 0 is Disabled, 1 is Active, 2 and 3 are
     * Error, and anything else is "Not available", including the -1 returned for an unknown
     * service.
     */
    private static String statusName(byte status) {
        switch (status) {
            case 0:
                return "Disabled";
            case 1:
                return "Active";
            case 2:
            case 3:
                return "Error";
            default:
                return "Not available";
        }
    } // statusName

    public void appendServiceStatus(StringBuffer sb, short service, String serviceName, boolean addNewItems) {
        // A newline separates entries, so the first entry appended to an empty buffer has no
        // leading break. For example, two calls with states 1 and 0 give "name1: Active" and
        // "name2: Disabled" on two lines.
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(MessageFormatter.formatTemplate("{0}: {1}", new String[] { serviceName, statusName(serviceStatus.getByte(service, (byte)-1)) }));
        SyncDataStore entry;
        // The store is looked up only when addNewItems is true. Its count is appended after a
        // space, and nothing is appended when the service has no store.
        if (addNewItems && (entry = dataStoreManager.getDataStore((int) service)) != null) {
            sb.append(" ").append(entry.getCount());
        }
    } // appendServiceStatus

    /**
     * Creates the service binding of this account and registers it once.
     */
    public final void registerService() {
        // The initialized flag makes repeated calls do nothing, so the binding is created and
        // registered only once. A later address change reaches the binding through updateAddress.
        if (!initialized) {
            serviceBinding = new SettingsMediator(this, address);
            PacketMultiplexer serviceManager = ClientCore.getServiceManager();
            serviceBinding.setServiceManager(serviceManager);
            serviceBinding.account = this;
            // The id is narrowed to a byte, so ids above 127 wrap: 300 becomes 44. getListener and
            // initServiceEntry narrow it the same way.
            serviceManager.handlerForAddress((byte) accountId, address, (short) 255, serviceBinding);
            initialized = true;
        }
    } // registerService

    /**
     * Builds the request and data source for one service and stores it under its id; an existing
     * entry is kept unchanged. Returns the service's entry.
     */
    public final BaseService initServiceEntry(short service) {
        // An existing entry is returned as is, so repeated initialization never replaces a built
        // request.
        if (services.containsKey(service)) {
            return getServiceEntry(service);
        }
        // Null when the manager has not set up a store for this service; the entry is still built
        // with that null store.
        SyncDataStore entry = dataStoreManager.getDataStore((int) service);
        Log.info("DataStore:" + entry);
        ClientMailSyncServiceInfo ssr = new ClientMailSyncServiceInfo(ClientCore.getServiceManager(), address, (byte)accountId, service, null, entry, entry, (short)0);
        CountedService dp = new CountedService((short) 0, null, entry, ssr, new CatalogAction(dataStoreManager, new ChangeStrategy(), service), true);
        // Kept only once its store exists: a service activated later gets a fresh entry then.
        if (entry != null) {
            services.put(service, dp);
        }
        // When the store was null, the caller gets an entry that services does not hold, so
        // getServiceEntry will not find it later.
        return dp;
    } // initServiceEntry

    /**
     * Starts synchronization immediately or through the pending timer task.
     */
    public final void startSync(boolean now) {
        // true runs an AccountTask with argument 4 on its own thread right away. false replaces
        // the pending task with one using argument 3 and schedules it with zero delay.
        if (now) {
            DateUtils.startThread(new AccountTask(this, 4));
        } else {
            rescheduleTask();
            ClientCore.scheduleTask(pendingTask, 0L);
        }
    } // startSync

    public final void addPair(int domainId, int nameId) {
        int[] elem;
        // Linear scan over the int[2] pairs. An identical pair returns early without touching the
        // list or flushing the sink.
        for (int i = 0; i < pairs.size(); i++) {
            elem = (int[])pairs.elementAt(i);
            if (elem[0] == domainId && elem[1] == nameId) {
                return;
            }
        }
        elem = new int[2];
        elem[0] = domainId;
        elem[1] = nameId;
        pairs.addElement(elem);
        // The sink is flushed only after a pair was really added.
        UiController.flushSink();
    } // addPair

    public final void removePair(int domainId, int nameId) {
        int[] elem;
        // Looks for pairs matching both ids. addPair keeps the list free of repeats, so normally
        // at most one is found.
        for (int i = 0; i < pairs.size(); i++) {
            elem = (int[])pairs.elementAt(i);
            if (elem[0] == domainId && elem[1] == nameId) {
                pairs.removeElementAt(i);
            }
        }
        // Flushed even when no pair matched.
        UiController.flushSink();
    } // removePair

    /**
     * Activate service
     *
     * @param serviceType - id of the service
     * @param attached - commit the change right away
     */
    public final void activateService(short serviceType, boolean attached) {
        // Without a binding from registerService, the call is ignored without logging.
        if (serviceBinding == null) {
            return;
        }
        Log.info("ACTIVATING service " + PacketMultiplexer.contentIdString(serviceType) + " for account " + accountId);
        // Ids 256, 258, 261 and 281 need no setup. 257 first queues its sync settings. Any other
        // id is logged and returns before any state is set.
        switch (serviceType) {
            case 256:
            case 258:
            case 261:
            case 281:
                break;
            case 257:
                ServiceCache contents = getServiceContent((short) 257);
                // Key 1 gets the days offset plus one, undoing the minus one in getDaysOffset. A
                // stored 8 gives offset 7, so 8 is queued again; an unset key gives offset 0, so 1
                // is queued.
                contents.queueValue(0, 1, new Integer(getDaysOffset(contents) + 1), true);
                contents.queueValue(0, 2, CalendarSettings.DEFAULT, true);
                Date[] rangeDates = getDateRange(DateUtils.defaultZone(), false);
                // Key 3 gets the end of the window that getDateRange computes from the active
                // calendar's settings rather than the today-only range.
                contents.queueValue(0, 3, rangeDates[1], true);
                break;
            default:
                Log.info("FAILED Attempting to activate unsupported service content id=" + serviceType + " supported=[" + 261 + "," + 256 + "]");
                return;
        }
        // State 1 is recorded on the binding for every accepted id but committed only when
        // attached is true; otherwise it stays uncommitted here.
        serviceBinding.setState(serviceType, (byte) 1);
        if (attached) {
            serviceBinding.commit();
        }
    } // activateService

    public final void deactivateService(short serviceType, boolean attached) {
        if (serviceBinding == null) {
            return;
        }
        switch (serviceType) {
            case 257:
                // The calendar is deactivated only while hasValidCalendar holds, that is, its
                // state is 1 and the account is in the store; other ids go straight on.
                if (!hasValidCalendar()) {
                    return;
                }
                break;
            default:
                break;
        }
        serviceBinding.setState(serviceType, (byte) 0);
        if (attached) {
            serviceBinding.commit();
        }
        // The service's store is deleted whether or not the change was committed.
        dataStoreManager.deleteDataStore(serviceType);
    } // deactivateService

    /**
     * This function initializes datastores
     */
    public final void initialize() {
        Log.info("INITIALIZING ACCOUNT");
        // With no id, nothing is built and any earlier manager stays in place.
        if (accountId == -1) {
            Log.error("Can't initialize account that doesn't have valid id");
            return;
        }
        // Always replaces any previous manager; mail (256) is always set up, the calendar (257)
        // only when valid, the contacts (258) when active.
        dataStoreManager = new SyncMapDataStore(this);
        dataStoreManager.initDataStore((short) 256);
        initServiceEntry((short) 256);
        if (hasValidCalendar()) {
            //Initialize calendar datastore
            dataStoreManager.initDataStore((short) 257);
            Log.info("INITIALIZED CALENDAR DATASTORE/SYNCMAP");
            if (services.get(257) == null) {
                initServiceEntry((short) 257);
            }
        }
        // 258 is set up only when its stored state is 1.
        if (isServiceActive((short) 258)) {
            dataStoreManager.initDataStore((short) 258);
            initServiceEntry((short) 258);
        }
    } // initialize

    /**
     * Returns the data store manager, loading it when needed.
     */
    public final SyncMapDataStore getDataStore() {
        // Null before initialize has run, so callers must check the result.
        if (dataStoreManager == null) {
            Log.warn("Account hasn't been initialized");
            return null;
        }
        MailDataStore mds = dataStoreManager.getMailDataStore();
        // The sync cache is rebuilt before the manager is returned when it is flagged as not built
        // or when the mail store is missing.
        if (!dataStoreManager.syncCacheBuilt || mds == null) {
            dataStoreManager.rebuildSyncCache();
        }
        return dataStoreManager;
    } // getDataStore

    /**
     * Starts an asynchronous refresh task.
     */
    public final void refresh() {
        // Without a manager no task is started; with one, an AccountTask with argument 1 runs on
        // its own thread.
        if (dataStoreManager != null) {
            DateUtils.startThread(new AccountTask(this, 1));
        }
    } // refresh

    public final boolean equals(Object that) {
        // True for the same object or a matching accountId, ignoring every other field. Two
        // accounts still at -1 therefore count as equal, and setExclusive relies on this
        // comparison to keep the current account.
        if (this == that || that instanceof Account && ((Account) that).accountId == accountId) {
            return true;
        }
        return false;
    } // equals

    //////////////////////////////////////////////////////////////////

    /**
     * Given the service id returns the current service content.
     *
     * @param serviceId    - id of the service
     *
     * @return service content
     */
    public final ServiceCache getServiceContent(short serviceId) {
        // Needs registerService first; before that, serviceBinding is null and this call throws
        // NullPointerException.
        return serviceBinding.getContent(serviceId);
    } // getServiceContent

    public final Record getServices() {
        return services;
    } // getServices

    /**
     * Return one service entry
     *
     * @param key service id
     *
     * @return service entry
     */
    public final BaseService getServiceEntry(int key) {
        // Null when no entry is stored under key.
        return (BaseService)services.get(key);
    } // getServiceEntry

    /**
     * Advertises the services of this account.
     *
     * @param objs   list receiving the advertisements
     *
     * @return result code (OK)
     */
    public final ResultCode advertiseServices(Bundle objs) {
        // Only 256, 257 and 261 are advertised. A service with no stored state is sent as 0 here,
        // instead of the -1 the other lookups use.
        objs.add(new ServiceAdvertisement((short) 256, serviceStatus.getByte(256, (byte)0)));
        objs.add(new ServiceAdvertisement((short) 257, serviceStatus.getByte(257, (byte)0)));
        objs.add(new ServiceAdvertisement((short) 261, serviceStatus.getByte(261, (byte)0)));
        return ResultCode.DEFAULT;
    } // advertiseServices

    /**
     * Return the state of the specific service for this account.
     *
     * @param service id of the service
     *
     * @return state of the service (byte)
     */
    public final byte getServiceState(short service) {
        // -1 when the service has no stored state; isServiceActive and statusName build on that
        // value.
        return serviceStatus.getByte(service, (byte) -1);
    } // getServiceState

    public final boolean isServiceActive(short service) {
        return (getServiceState(service) == 1);
    } // isServiceActive

    public final boolean isServiceKnown(short service) {
        return (getServiceState((short) 257) != -1);
    } // isServiceKnown

    /**
     * Set the state of the service
     *
     * @param sid   id of the service
     * @param state - state of the service
     */
    public final ResultCode setServiceState(short sid, short state) {
        Log.info(" SETTING service state of " + PacketMultiplexer.contentIdString(sid) + " from " + statusName(getServiceState(sid)) + " to " + statusName((byte)state));
        AccountList accounts = ClientCore.getStore();
        // Captured so the switch can compare the old and new values.
        byte oldValue = getServiceState(sid);
        // Stored before the switch, so the per-service steps and hasValidCalendar see the new
        // value. The branches for 258 and for unknown ids return without saving the account or
        // telling the UI.
        serviceStatus.put(sid, new Byte((byte)state));
        switch (sid) {
            case 261:
                break;
            case 257:
                // Calendar setup runs only on a move to 1 from 0 or unknown; a move from 2 or 3 to
                // 1 only records the state.
                if (state == 1 && (oldValue == 0 || oldValue == -1)) {
                    //Initialize calendar back end
                    dataStoreManager.initDataStore(sid);
                    if (services.get(sid) == null) {
                        initServiceEntry(sid);
                    }
                } else if (state == 0) {
                    if (pendingTask != null) {
                        pendingTask.cancel();
                    }
                    pendingTask = null;
                    dataStoreManager.deleteDataStore((short) 257);
                    // The old state is put back briefly because deactivateService only proceeds
                    // while hasValidCalendar sees state 1. From 1 to 0: 1 is restored, the binding
                    // gets 0 and commits, then 0 is stored and the entry dropped. From any other
                    // old state, deactivateService returns early.
                    serviceStatus.put(sid, new Byte(oldValue));
                    deactivateService((short) 257, true);
                    serviceStatus.put(sid, new Byte((byte)state));
                    services.remove(257);
                }
                break;
            case 258:
                // The contacts store is built when the service becomes active; its server changes go to the phone book.
                if (state == 1) {
                    dataStoreManager.initDataStore(sid);
                    initServiceEntry(sid);
                }
                return ResultCode.IGNORED;
            case 256:
                // Mail store is initialized for state 1 only when the previous state was 0.
                if (oldValue == 0 && state == 1) {
                    dataStoreManager.initDataStore((short) 256);
                }
                break;
            case 281:
                // 281 is set up only on a move to 1 from 0 or unknown; every other change just
                // logs.
                if ((oldValue == 0 || oldValue == -1) && state == 1) {
                    //Initialize voicemail data store
                    dataStoreManager.initDataStore((short) 281);
                    if (services.get(sid) == null) {
                        initServiceEntry(sid);
                    }
                    Log.info("VVM DataStore Initialized");
                } else {
                    Log.info("VVM DataStore NOT Initialized " + "old:" + oldValue + " new:" + state);
                }
                break;
            default:
                Log.error("Trying to set service state for UNSUPPORTED service " + PacketMultiplexer.contentIdString(sid));
                return ResultCode.UNSUPPORTED;
        }
        // Reached by 256, 257, 261 and 281: the account is saved and the UI refreshed.
        accounts.save(this);
        // Notify UI of the account changes
        UiController.forwardRecord(this, (byte) -1, (byte) -1);
        return ResultCode.DEFAULT;
    } // setServiceState

    public final void clearServiceStates(Bundle services) {
        Short service;
        // The loop's update clause does the work: after each next(), that Short service id is set
        // to 0. Nothing is saved or forwarded here, and the parameter hides the services field.
        for (Enumerator serviceNames = services.enumerate(); serviceNames.hasNext();
             serviceStatus.put(service.shortValue(), new Byte((byte) 0))) {
            service = (Short)serviceNames.next();
        }
    } // clearServiceStates

    /**
     * Stores the service states advertised by the endpoint
     *
     * @param services    - advertised services with their states
     */
    public final ResultCode processServiceAdvertisement(Bundle services) {
        Log.info("Z7ServiceSetupHandler.processServiceAdvertisement " + services);
        Enumerator si = services.enumerate();
        // Entry count before the loop. Only a change in size, meaning a newly added service id,
        // triggers a save, so a new state for an already known id is not saved here.
        int count = serviceStatus.size();
        while (si.hasNext()) {
            ServiceAdvertisement as = (ServiceAdvertisement)si.next();
            // This local byte hides the Record field inside the loop, hence this.serviceStatus
            // below.
            byte serviceStatus = as.getState();
            short service = as.getService();
            // A -1 state is replaced with a default: 0 for 256 and 257, 1 for 261. For any other
            // service it stays -1 and the entry is skipped.
            if (serviceStatus == -1) {
                switch (service) {
                    case 256:
                    case 257:
                        serviceStatus = 0;
                        break;
                    case 261:
                        serviceStatus = 1;
                        break;
                }
            }
            if (serviceStatus != -1) {
                this.serviceStatus.put(service, new Byte(serviceStatus));
            }
        }
        // Outside the loop, the name refers to the Record field again.
        if (count != serviceStatus.size()) {
            AccountList accounts = ClientCore.getStore();
            accounts.save(this);
        }
        return ResultCode.DEFAULT;
    } // processServiceAdvertisement

    /**
     * Acknowledges; nothing to do.
     */
    public final ResultCode acknowledge() {
        return ResultCode.DEFAULT;
    } // acknowledge

    //////////////////////////////////////////////////////////////////

    /**
     * Return localized command label
     *
     * @param command non-localized command name
     */
    public final String getCommandLabel(String command) {
        String commandLabel = null;
        if (null == command) {
            return null;
        }
        // Only two commands have labels. Each falls back to an English text when the string table
        // has no entry for locale, and any other command returns null.
        if (command.equals("commandCompose")) {
            commandLabel = StringTable.getStringOrDefault("menu.compose", locale, null);
            if (commandLabel == null) {
                commandLabel = "Compose";
            }
        } else if (command.equals("commandMarkUnread")) {
            commandLabel = StringTable.getStringOrDefault("menu.mark_unread", locale, null);
            if (commandLabel == null) {
                commandLabel = "Mark Unread";
            }
        }
        return commandLabel;
    } //getCommandLabel

    /**
     * Return the address listener of this account, created and registered
     * on first use
     *
     * @return the address listener
     */
    public final synchronized ItemFactory getListener() {
        // Synchronized lazy creation, so concurrent callers get one listener, registered once
        // under content id 254 while the binding uses 255.
        if (addressListener == null) {
            PacketMultiplexer serviceNames = ClientCore.getServiceManager();
            addressListener = new ItemFactory(serviceNames, (byte)accountId, address);
            serviceNames.handlerForAddress((byte)accountId, address, (short)254, addressListener);
        }
        return addressListener;
    } // getListener

    /**
     * Indicates if there are requests in the background.
     *
     * @return true - there are requests in the background
     */
    public final synchronized boolean isBusy() {
        return busy;
    }

    public final synchronized void setBusy(boolean busy) {
        // Set and read under the account's lock, so background threads see the latest value.
        this.busy = busy;
    }

    public final boolean isServiceFlagSet() {
        if (serviceBinding != null) {
            ServiceCache statusService = getServiceContent((short) 0);
            // Key 0 of content 0 is expected to hold a Boolean, which is unboxed.
            return (Boolean) statusService.lookup(0, 0);
        }
        return false;
    } // isServiceFlagSet

    public final boolean setExclusive(boolean value, boolean silent) {
        // Acts only when the two flags differ. value true with silent false removes every other
        // account; value false with silent true only announces that others may be added. Equal
        // flags return false with no effect.
        if (value != silent) {
            if (value) {
                // Remove all other accounts
                Log.info("Exclusive account enabled, deleting other accounts");
                AccountList accounts = ClientCore.getStore();
                Bundle list = accounts.getAccounts();
                for (int i = 0; i < list.size(); i++) {
                    Account account = (Account)list.get(i);
                    // equals compares accountId, so this account and any entry sharing its id are
                    // kept.
                    if (!equals(account)) {
                        accounts.removeAccount(account);
                    }
                }
                UiController.log(512, "Your administrator removed all other accounts.");
            } else {
                Log.info("Exclusive account disabled, extra accounts enabled");
                UiController.log(512, "Your administrator now allows you to add other accounts.");
            }
            return true;
        }
        return false;
    } // setExclusive

    /**
     * Calculates the calendar date range
     *
     * @param tz - given timezone
     * @param todayOnly - when true, ignore the calendar settings and use 0 to 14 days
     */
    public static Date[] getDateRange(TimeZone tz, boolean todayOnly) {
        // Midnight today in tz is the anchor; the window defaults to 0 days back and 14 days
        // ahead.
        Calendar cal = Calendar.getInstance(tz);
        DateUtils.clearTime(cal);
        long timeLong = cal.getTime().getTime();
        int rangeStart = 0;
        int rangeEnd = 14;
        if (!todayOnly) {
            ServiceCache sc = getActiveCalendar();
            // With sc null, getDaysOffset looks up the active calendar itself, and the next lines
            // look it up again for the end value.
            rangeStart = getDaysOffset(sc);
            if (sc == null) {
                sc = getActiveCalendar();
            }
            if (sc != null) {
                // Key -2 holds the number of days ahead.
                Object value = sc.lookup(0, -2);
                if (value != null) {
                    rangeEnd = ((Integer) value).intValue();
                }
            }
        }
        // The 24L factor keeps the products in long: 30 days is 2,592,000,000 ms, beyond the int
        // range. With key 1 at 8 and key -2 at 30, the result is today minus 7 days and today plus
        // 30 days.
        return new Date[] {
            new Date(timeLong - rangeStart * 24L * 60L * 60L * 1000L), new Date(timeLong + rangeEnd * 24L * 60L * 60L * 1000L) };
    } // getDateRange

    private static int getDaysOffset(ServiceCache sc) {
        if (sc == null) {
            sc = getActiveCalendar();
        }
        int rangeStart = 0;
        if (sc != null) {
            Object value = sc.lookup(0, 1);
            if (value != null) {
                // Stored value minus one: 1 means starting today (0 days back), and 8 means 7 days
                // back.
                rangeStart = ((Integer) value).intValue() - 1;
            }
        }
        return rangeStart;
    } // getDaysOffset

    private static ServiceCache getActiveCalendar() {
        // Uses the last syncing account's calendar content, not this account's; null when no
        // account qualifies.
        Account account = ClientCore.getDataStore().findLastSyncingAccount();
        if (account != null) {
            return account.getServiceContent((short) 257);
        }
        return null;
    } // getActiveCalendar

    public final boolean hasValidCalendar() {
        // The state must be 1; -1 (unknown), 0 and every other value fail.
        int status = serviceStatus.getByte(257, (byte) -1);
        if (status != 1) {
            return false;
        }
        AccountList accounts = ClientCore.getStore();
        // With no store available, the calendar counts as valid; with one, the account must be
        // found there by accountId.
        if (accounts != null) {
            if (accounts.findAccount(accountId) == null) {
                return false;
            }
        }
        return true;
    } // hasValidCalendar

    public static void enableCalendar(Account account, boolean immediate) {
        // Returns when the calendar is not valid. With a valid calendar, the only action is
        // deactivating and committing service 257.
        if (!account.hasValidCalendar()) {
            return;
        } else if (account != null && account.hasValidCalendar()) {
            account.deactivateService((short) 257, true);
        }
    } // enableCalendar

    public final void putProperty(int name, int value) {
        // A later put with the same name replaces the earlier value.
        properties.put(name, new Integer(value));
    } // putProperty

    /**
     * Change address on the account level and all related services
     *
     * @param newAddress new address
     */
    public final void updateAddress(UniqueId newAddress) {
        // A null address is logged and ignored, leaving every copy unchanged.
        if (newAddress == null) {
            Log.debug("trying to update with null address");
            return;
        }
        Log.info("Updating " + accountName + " address to:" + newAddress);
        address = newAddress;
        if (serviceBinding != null) {
            // The binding holds its own address field, so it is updated alongside.
            serviceBinding.address = newAddress;
        }
        // getListener creates and registers a listener if none exists yet, so a new one is
        // registered with the already updated address.
        ItemFactory addressListener = getListener();
        if (addressListener != null) {
            addressListener.applyStyle(newAddress);
        }
        Record svcs = services;
        int[] iar = null;
        if (svcs != null) {
            iar = svcs.getKeys();
        }
        if (iar != null) {
            // Each stored entry's request is cast to ClientMailSyncServiceInfo, the type
            // initServiceEntry builds, and given the new address.
            for (int i = iar.length - 1; i >= 0; i--) {
                BaseService nv;
                if ((nv = (BaseService)svcs.get(iar[i])) != null &&
                    nv.getRequest() != null) {
                    ((ClientMailSyncServiceInfo)nv.getRequest()).setServiceState(newAddress);
                }
            }
        }
    } // updateAddress

    /**
     * Return service specific settings
     *
     * @param service id of the service
     * @returns settings class for that service
     */
    public final Base loadSettings(short service) {
        Base as = null;
        //load the specific settings.
        int key = settings.getInt(service, -1);
        try {
            as = (Base)Codec.load(8, 0, key);
        } catch (Exception e) {
            // Load failures are swallowed; the message is logged and defaults are built below.
            Log.info("No settings found in persistence, creating new");
        }
        if (as == null) {
            // Only 256 and 257 have defaults; other services with nothing stored return null.
            switch (service) {
                case 256:
                    as = new IntItem(this);
                    break;
                case 257:
                    as = new CalendarSettings(this);
                    break;
            }
        }
        return as;
    } // loadSettings

    /**
     * Store settings for a specific service and remember the persistence
     * key in the settings Record.
     *
     * @param as reference to the AccountSettings object
     */
    public final void saveSettings(Base as) {
        try {
            int cachedKey = settings.getInt(as.getTypeCode(), -1);
            // Codec.save returns the key it used. The account itself is saved only when that key
            // differs from the remembered one, as on the first save from -1.
            int newKey = Codec.save(8, 0, cachedKey, as);
            if (cachedKey != newKey) {
                settings.put(as.getTypeCode(), new Integer(newKey));
                ClientCore.getStore().save(this);
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so the caller cannot see a failed save.
            e.printStackTrace();
        }
    } // saveSettings

    public final boolean isFeatureSupported(String feature, short contentId) {
        Log.verbose(new StringBuffer().append("Checking extra feature '").append(feature).append("' availability for content ").append(256).toString());
        // Feature lists are read from content 256.
        ServiceCache sc = getServiceContent((short)256);
        if (sc == null) {
            Log.verbose(" ...not supported");
            return false;
        }
        // Keys 17 and 16 hold the client and connector feature lists, and both must be present.
        Bundle clientFeatures = (Bundle)sc.lookup(0, 17);
        Bundle connectorFeatures = (Bundle)sc.lookup(0, 16);
        if (clientFeatures == null || connectorFeatures == null) {
            Log.verbose(" ...not supported");
            return false;
        }
        Enumerator clientIt = clientFeatures.enumerate();
        Enumerator connectorIt = connectorFeatures.enumerate();
        // The feature must appear in both lists. The connector list is scanned only after the
        // client list matches, and that first client match decides the result.
        while (clientIt.hasNext()) {
            Object clientFeature = clientIt.next();
            if (clientFeature.equals(feature)) {
                Log.verbose(" ...supported by client");
                while (connectorIt.hasNext()) {
                    Object connectorFeature = connectorIt.next();
                    if (connectorFeature.equals(feature)) {
                        Log.verbose(" ...supported by connector -> OK");
                        return true;
                    }
                }
                Log.verbose(" ...not supported by connector");
                return false;
            }
        }
        Log.verbose(" ...not supported by client");
        Log.verbose(" ...not supported");
        return false;
    } // isFeatureSupported

    public String accountName;
    public String displayName;
    public String serverName;
    public String host;
    public String description = "";
    public String userAgent = "";
    public String locale = "";
    public int stateIndex = 0;
    Vector pairs;
    /**
     * Service entries by service id
     */
    public Record services;
    public boolean suspended = false;
    public boolean dirty = false;
    private ItemFactory addressListener;
    /**
     * Null until initialize builds it; several methods use it directly and so need initialize
     * first.
     */
    public SyncMapDataStore dataStoreManager;
    /**
     * Endpoint state: 0 unknown, 1 up, 2 down
     */
    public byte endpointState = 0;
    /**
     * Starts at 1, which the endpoint log names NEW; setAccountStatus changes it.
     */
    public byte accountStatus = 1;
    public int activeServiceId = -1;
    public int accountId;
    public UniqueId address;
    /**
     * Null until registerService creates it.
     */
    public SettingsMediator serviceBinding = null;
    public int attempts = -1;
    public Vector queue;
    public int flags;
    public long lastSyncTime = 0;
    public Record properties;
    /**
     * Set by rescheduleTask and cancelled before each replacement; setting service 257 to 0
     * cancels and clears it.
     */
    TimerTask pendingTask;
    public int revision = 0;
    /**
     * Persistence keys of the settings of the services of this account.
     */
    protected Record settings = new Record(5);
    public int errorCode;
    /**
     * Maps service id to a Byte state; lookups use -1, or 0 in advertiseServices, for absent ids.
     */
    protected Record serviceStatus = new Record(5);
    public int priority;
    /**
     * Makes registerService a one-time step.
     */
    private boolean initialized = false;
    public boolean syncing = false;
    public boolean connected = false;
    public boolean authenticated = false;
    public byte syncMode = 0;
    public int counter = 0;
    public boolean exclusive = false;
    /**
     * Guarded by the synchronized isBusy and setBusy.
     */
    private boolean busy;
    public UniqueId endpoint;
    boolean closed = false;
} // class Account
