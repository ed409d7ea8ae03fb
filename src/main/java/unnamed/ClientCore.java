/*
 * Holds the client's shared state: static services and a static instance that getInstance returns,
 * plus per-instance handlers. startup wires everything in a fixed order: it loads the persisted
 * settings, creates the account holder and config store, and builds one ActivityTrackingConnection
 * that the ConnectionManager and every protocol handler share. It then registers handlers by
 * content id and prepares each stored account. Settings live in one Record that is read from
 * record (8, 0, 1) and written back whenever a value changes. Timed work runs on one shared Timer
 * guarded by timerLock, including the inactivity task that can shut the client down, and
 * subclasses supply platform properties and lifecycle callbacks.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class ClientCore implements SettingListener, LoginListener
{
    /**
     * Retry limit handed to the ProvisioningContentHandler in startup.
     */
    public static int maxRetries;
    public static AccountHolder dataStore;
    ConnectionManager network;
    private ProvisioningContentHandler messageHandler;
    private Debugger statusHandler;
    private ConnectorResourceLoader dataHandler;
    private ItemFactory protocolHandler;
    static ConfigStore appStorage;
    private static ActivityTrackingConnection serviceManager;
    public boolean connected;
    /**
     * Next value nextId hands out; the first id is 500 and each call adds one under the class
     * lock.
     */
    private static int idCounter;
    /**
     * Milliseconds set by touchActivity; while it is 0, checkInactivity sees no activity and the
     * first delay in startInactivityTimer clamps to 0.
     */
    long lastActivityTime;
    private Record settings;
    /**
     * Must be true before checkInactivity will shut down; a static boolean, so false until set.
     */
    public static boolean inactivityEnabled;
    /**
     * Blocks only the forced check in checkForUpgrades; the age-based check still runs.
     */
    public static boolean upgradeDisabled;
    static ClientCore instance;
    private TaskScheduler scheduler;
    private ContactUtil contactManager;
    Log logger;
    /**
     * Guards globalTimer and timerRetry so scheduling and the final cancel do not interleave.
     */
    private static final Object timerLock;
    protected static Timer globalTimer;
    /**
     * Once shutdownInternal clears this, every scheduling call returns without scheduling, since
     * all of them pass through scheduleTaskAt.
     */
    private static boolean timerRetry;
    private Vector listeners;
    /**
     * At most one inactivity task is kept; startInactivityTimer cancels the old one before making
     * a new one.
     */
    private static TimerTask inactivityTask;

    public ClientCore()
    {
        connected = false;
        lastActivityTime = 0L;
        listeners = new Vector(1, 1);
    }

    static 
    {
        maxRetries = 15;
        idCounter = 500;
        upgradeDisabled = false;
        timerLock = new Object();
        timerRetry = true;
    }

    public void initLogger()
    {
        if(logger == null)
            logger = new Log();
    }

    public final TaskScheduler getScheduler()
    {
        if(scheduler == null)
            Log.fatal("Scheduler Not intitialized");
        return scheduler;
    }

    public final ContactUtil getContactManager()
    {
        if(contactManager == null)
            Log.fatal("ContactManager Not intitialized");
        return contactManager;
    }

    /**
     * Log.fatal reports the missing instance, but the field is still returned, so a caller gets
     * null if Log.fatal returns normally; getScheduler and getContactManager behave the same way.
     */
    public static ClientCore getInstance()
    {
        if(instance == null)
            Log.fatal("Z7ClientCore Not intitialized");
        return instance;
    }

    protected void onInit()
    {
    }

    protected void onPreInit()
    {
    }

    protected final void startup(SocketClient socket, ConnectionCodec connectionCodec)
    {
        initLogger();
        PlatformInfo.initPlatform();
        DateUtils.loadDayFlags(PlatformInfo.deviceFeature);
        onPreInit();
        loadSettings();
        Object[] logMode = new Object[1];
        Preferences.getInstance().fillAttributes(Preferences.PUBLIC_FLAG, logMode, new short[1]);
        // The log mode comes from the PUBLIC_FLAG preference, read as a Short and narrowed to a
        // byte.
        logger.setMode((byte)((Short)logMode[0]).shortValue());
        // The account holder is created before the ConnectionManager, which receives its account
        // list.
        dataStore = new AccountHolder();
        // An existing ConfigStore is reused so every user shares one instance.
        if(ConfigStore.instance == null)
            ConfigStore.instance = new ConfigStore();
        appStorage = ConfigStore.instance;
        ActivityTrackingConnection activityTrackingConnection = new ActivityTrackingConnection(null, null, appStorage, connectionCodec);
        activityTrackingConnection.setAckDelay(44);
        serviceManager = activityTrackingConnection;
        activityTrackingConnection.setPacketObserver(new ConnectorStatusHandler());
        ConnectionManager connectionManager = new ConnectionManager(socket, activityTrackingConnection, dataStore.accounts);
        network = connectionManager;
        ProvisioningContentHandler provisioningContentHandler = new ProvisioningContentHandler(activityTrackingConnection, appStorage, maxRetries, connectionManager);
        messageHandler = provisioningContentHandler;
        Debugger debugger = new Debugger(activityTrackingConnection);
        statusHandler = debugger;
        ConnectorResourceLoader connectorResourceLoader = new ConnectorResourceLoader(activityTrackingConnection, appStorage);
        dataHandler = connectorResourceLoader;
        ItemFactory itemFactory = new ItemFactory(activityTrackingConnection);
        protocolHandler = itemFactory;
        itemFactory.getDefaultItem((short)11).setHandler(new TypeHandler());
        TaskScheduler taskScheduler = new TaskScheduler(activityTrackingConnection);
        taskScheduler.start();
        scheduler = taskScheduler;
        // The subclass's contact manager must exist before it is registered for content id 261
        // below.
        contactManager = createContactManager();
        // Content ids 256, 258, 257 and 281 go to the Debugger, 6 to the resource loader, 254 to
        // the item factory and 261 to the contact manager.
        activityTrackingConnection.handlerForContentId((byte)0, (short)256, statusHandler);
        activityTrackingConnection.handlerForContentId((byte)0, (short)258, statusHandler);
        activityTrackingConnection.handlerForContentId((byte)0, (short)257, statusHandler);
        activityTrackingConnection.handlerForContentId((byte)0, (short)281, statusHandler);
        activityTrackingConnection.handlerForContentId((byte)0, (short)6, dataHandler);
        activityTrackingConnection.handlerForContentId((byte)0, (short)254, protocolHandler);
        activityTrackingConnection.setFallbackHandler(new FallbackHandler());
        activityTrackingConnection.handlerForContentId((byte)0, (short)261, contactManager);
        Bundle bundle = dataStore.accounts.getAll();
        // Computed once for all accounts: the default zone's raw offset divided by 0xea60 (60000),
        // truncated and narrowed to a short.
        TimeZoneRule localOffset = new TimeZoneRule((short)(DateUtils.defaultZone().getRawOffset() / 0xea60));
        for(int i = 0; i < bundle.size(); i++)
        {
            Account account = (Account)bundle.get(i);
            account.initialize();
            account.getDataStore();
            account.registerService();
            account.hasValidCalendar();
            Object[] storedOffset = new Object[1];
            // The key (0, 0, 17) does not depend on the account, so each account is compared
            // against the same stored rule.
            Preferences.getInstance().fillAttributes(new AttributeKey((short)0, 0, 17), storedOffset, new short[1]);
            TimeZoneRule dstBuffer = (TimeZoneRule)storedOffset[0];
            // push the device time zone when it differs from the stored one
            if(!localOffset.matches(dstBuffer))
            {
                // Only service content 0 of this account gets the new rule, and it is submitted on
                // its own with the value 100.
                account.getServiceContent((short)0).setAttribute(0, 17, localOffset, false);
                Vector items = new Vector();
                items.addElement(account.getServiceContent((short)0));
                TaskScheduler.submitMediators(items, 100);
            }
            // Contact settings load only for accounts whose service 258 is active.
            if(account.isServiceActive((short)258))
                contactManager.loadSettings(account);
            account.refresh();
        }

        // Registered only after every account is set up, so onSettingChanged does not run through
        // this listener during the loop.
        Preferences.getInstance().addListener(this);
        onInit();
    }

    public final void setSetting(int id, Object value)
    {
        if(settings == null)
            loadSettings();
        // Writes through: put returns the previous value and the Record is saved only when that
        // differs. Storing "a" over null or null over "a" saves; storing "a" over an equal "a", or
        // null over null, does not.
        Object obj = settings.put(id, value);
        if(obj == null && value != null || obj != null && !obj.equals(value))
            saveSettings();
    }

    public final Object getSetting(int id)
    {
        // Loaded on first use when startup has not loaded them yet.
        if(settings == null)
            loadSettings();
        return settings.get(id);
    }

    private void loadSettings()
    {
        // A failed read is only logged; settings then stays null and the empty fallback below is
        // used.
        try
        {
            settings = (Record)Codec.readRecord(8, 0, 1);
        }
        catch(Exception e)
        {
            Log.info((new StringBuffer()).append("hello").append(e).toString());
        }
        if(settings == null)
        {
            // The empty Record is written at once so the record exists on the next read.
            settings = new Record();
            saveSettings();
        }
    }

    private void saveSettings()
    {
        try
        {
            // Write errors are printed and swallowed; the in-memory value stays set either way.
            Codec.writeRecord(8, 0, 1, settings);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void scheduleTask(TimerTask task, long delay)
    {
        scheduleTaskAt(task, delay, -1L, false);
    }

    public static void scheduleTaskPeriodic(TimerTask task, long delay, long period)
    {
        scheduleTaskAt(task, delay, period, false);
    }

    /**
     * Every scheduling path ends here; nothing is scheduled once timerRetry is false.
     */
    public static void scheduleTaskAt(TimerTask task, long delay, long period, boolean force)
    {
        synchronized(timerLock)
        {
            if(!timerRetry)
                return;
            try
            {
                scheduleOnTimer(task, delay, period, force);
            }
            catch(IllegalStateException illegalstateexception)
            {
                // java.util.Timer throws IllegalStateException when it was cancelled, for example
                // after its thread died; the dead timer is dropped and the task is tried once on a
                // fresh one. A second failure, such as a task that was already scheduled,
                // propagates.
                if(timerRetry)
                {
                    globalTimer = null;
                    scheduleOnTimer(task, delay, period, force);
                }
            }
        }
    }

    private static void scheduleOnTimer(TimerTask task, long delay, long period, boolean force)
    {
        if(globalTimer == null)
            globalTimer = new Timer();
        // A period of -1 means a single run; otherwise force picks fixed-rate over fixed-delay
        // repetition, so a late run is caught up rather than shifted.
        if(period == -1L)
            globalTimer.schedule(task, delay);
        else
        if(force)
            globalTimer.scheduleAtFixedRate(task, delay, period);
        else
            globalTimer.schedule(task, delay, period);
    }

    /**
     * Always takes the local path, which hands the work to the subclass's shutdownCore.
     */
    public static final void shutdown(boolean isSlave)
    {
        shutdownInternal(isSlave, true);
    }

    protected abstract void shutdownCore(boolean flag);

    protected void onRestart()
    {
    }

    protected static final void shutdownInternal(boolean isSlave, boolean local)
    {
        // The non-local path stops the shared timer for good, then stops services and the
        // scheduler.
        if(!local)
        {
            synchronized(timerLock)
            {
                if(globalTimer != null)
                {
                    timerRetry = false;
                    globalTimer.cancel();
                    globalTimer = null;
                }
            }
            instance.stopServices();
            TaskScheduler.getInstance().shutdown();
            try
            {
                // Accounts are persisted only while the network is not connected; failures here
                // and in closing the streams are ignored so contacts are still flushed.
                if(!instance.network.connected)
                    dataStore.accounts.persist();
                instance.network.closeStreams();
            }
            catch(Exception exception) { }
            instance.flushContacts(isSlave);
        } else
        {
            getInstance().shutdownCore(isSlave);
        }
    }

    protected abstract void stopServices();

    public static final AccountHolder getDataStore()
    {
        return dataStore;
    }

    /**
     * Returns null before startup has created the account holder.
     */
    public static final AccountList getStore()
    {
        if(dataStore == null)
            return null;
        return dataStore.accounts;
    }

    public static final ConnectionManager getConnection()
    {
        return instance.network;
    }

    public static final PacketMultiplexer getServiceManager()
    {
        return serviceManager;
    }

    public static final ConfigStore getAppStorage()
    {
        return appStorage;
    }

    public static final ProvisioningContentHandler getMessageHandler()
    {
        return instance.messageHandler;
    }

    public static synchronized Integer nextId()
    {
        return new Integer(idCounter++);
    }

    public static final ConnectorResourceLoader getDataHandler()
    {
        return instance.dataHandler;
    }

    public abstract void onLoginChanged(boolean flag);

    public abstract void onConnect();

    public final void checkForUpgrades(boolean isUserInitiated)
    {
        // Setting 3 holds the time of the last check in milliseconds; on first use it is stored as
        // 0, so the check below runs at once.
        Long lastCheck = (Long)getSetting(3);
        long now = System.currentTimeMillis();
        if(lastCheck == null)
        {
            lastCheck = new Long(0L);
            setSetting(3, lastCheck);
        }
        Boolean forced = (Boolean)getSetting(4);
        // Runs when setting 4 is true and upgrades are not disabled, or when the last check is
        // more than 90000000 ms (25 hours) old. Example: after a check at time T, the next
        // unforced check waits until T + 90000001.
        if(forced != null && forced.booleanValue() && !upgradeDisabled || now - lastCheck.longValue() > 90000000L)
        {
            Log.info("Checking for upgrades");
            setSetting(3, new Long(now));
            TaskScheduler.submitUpgradeCheck(false, false, UiController.uiListener);
        }
    }

    public abstract boolean isReady();

    public abstract void onReady();

    public abstract void onItemChanged(Account account, boolean flag);

    public abstract void onItemAdded(Account account);

    public void onTick()
    {
    }

    public final void removeListener(LoginListener listener)
    {
        synchronized(listeners)
        {
            listeners.removeElement(listener);
        }
    }

    public final void setMsisdn(String msisdn)
    {
        Log.warn((new StringBuffer()).append("Setting MSISDN: ").append(msisdn).toString());
        // The MSISDN is saved as setting 5 and listeners are told logged-in when it is non-null,
        // all under the listeners lock so removeListener waits.
        synchronized(listeners)
        {
            setSetting(5, msisdn);
            for(int i = 0; i < listeners.size(); i++)
                ((LoginListener)listeners.elementAt(i)).onLoginChanged(msisdn != null);
        }
    }

    protected abstract boolean canShutdownOnInactivity();

    public final void checkInactivity()
    {
        Boolean inactiveMode = (Boolean)getInstance().getSetting(12);
        // A missing setting 12 counts as enabled; shutdown also needs the flag, the subclass's
        // consent and no recorded activity (lastActivityTime 0 or less).
        if(inactivityEnabled && canShutdownOnInactivity() && (inactiveMode == null || inactiveMode.booleanValue()) && lastActivityTime <= 0L)
        {
            Log.info("Shutting down after user inactivity");
            boolean isSlave = true;
            // The local path hands shutdown to the subclass's shutdownCore with isSlave true.
            shutdownInternal(true, true);
        }
    }

    public final void touchActivity()
    {
        lastActivityTime = System.currentTimeMillis();
    }

    public static boolean startInactivityTimer()
    {
        // Any earlier task is cancelled first, so a disabled or invalid setup leaves no inactivity
        // task running.
        if(inactivityTask != null)
        {
            inactivityTask.cancel();
            inactivityTask = null;
        }
        try
        {
            Preferences prefs = Preferences.getInstance();
            Object[] values = new Object[1];
            prefs.fillAttributes(new AttributeKey((short)0, 0, 9), values, new short[1]);
            // Preference 9 off means no timer is wanted, which counts as success.
            boolean checkInactivity = ((Boolean)values[0]).booleanValue();
            if(!checkInactivity)
                return true;
            values = new Object[1];
            Object tempObj[] = new Object[1];
            Object tempObj2[] = new Object[1];
            prefs.fillAttributes(new AttributeKey((short)0, 0, 11), values, new short[1]);
            prefs.fillAttributes(new AttributeKey((short)0, 0, -2), tempObj, new short[1]);
            prefs.fillAttributes(new AttributeKey((short)0, 0, 13), tempObj2, new short[1]);
            // Any missing or mistyped preference throws here and ends in the catch, which returns
            // false.
            int mins = ((Short)values[0]).shortValue();
            String database = (String)tempObj[0];
            short min_databases = ((Short)tempObj2[0]).shortValue();
            // A non-positive interval, or a string from preference -2 shorter than the minimum in
            // preference 13, gives false without scheduling.
            if(mins <= 0 || database.length() < min_databases)
                return false;
            inactivityTask = new ScheduledTask(1);
            long inactivityIntervalInMillis = mins * 60000L;
            // time left of the current inactivity period, never negative
            int delay = (int)Math.max(0L, inactivityIntervalInMillis - (System.currentTimeMillis() - getInstance().lastActivityTime));
            scheduleTaskAt(inactivityTask, delay, inactivityIntervalInMillis, true);
            Log.warn(new StringBuffer().append("Setting an IncativityTimer for ").append(delay / 1000).append(" seconds from now").toString());
            return true;
        }
        catch(Exception e)
        {
            Log.error("m_globalTimer.schedule state exception.", e);
        }
        return false;
    }

    protected void flushContacts(boolean isSlave)
    {
        if(contactManager != null)
            contactManager.onCancel();
    }

    public abstract boolean isRegistered();

    public abstract String getSystemProperty(String s);

    public abstract String getProperty(String s);

    public abstract FileHandle openFile(String s, int i);

    public abstract Codec getRecordStore(int i, int j);

    public abstract ContactUtil createContactManager();

    public abstract String getAccountName();

    public abstract int getStatusCode();

    public abstract int getErrorCode();

    public abstract String getServerHost();

    public abstract String getServerPort();

    public abstract String getLocale();

    public abstract String getVersion();

    public abstract String getDeviceId();

    public abstract String getCarrier();

    public abstract String getModel();

    public final void onSettingChanged(AttributeKey setting_value, AttributeKey oldSetting_val)
    {
        AttributeKey newSetting = setting_value;
        // Only ranks 9, 11 and 13 are handled; every other rank is ignored.
        switch(setting_value.rank)
        {
        default:
            break;

        case 11:
        case 13:
        case 9:
            Log.info((new StringBuffer()).append("Setting changed from ").append(oldSetting_val).append(" to ").append(setting_value).toString());
            if(setting_value instanceof SettingValue)
            {
                SettingValue cfg = (SettingValue)setting_value;
                SettingValue old_cfg = (SettingValue)oldSetting_val;
                // Despite its name, updated is true when the value did not change.
                boolean updated = cfg.value.equals(old_cfg.value);
                SettingValue val_attr = (SettingValue)setting_value;
                boolean isLocal = (val_attr.flags & 0x20) != 0;
                // isReady runs, with its result unused, only for a changed value whose flag 0x20
                // is clear.
                if(!updated && !isLocal)
                    isReady();
                // The inactivity timer is rebuilt from current preferences for every handled
                // SettingValue change, changed or not.
                updated = startInactivityTimer();
                Log.info((new StringBuffer()).append("InactivityTimer returned :").append(updated).append(" after settings received.").toString());
            }
            break;
        }
    }
}
