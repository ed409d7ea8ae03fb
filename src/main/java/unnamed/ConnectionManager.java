package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TimerTask;

/**
 * Keeps the one TCP link to the relay up: opens the socket, registers with the relay, runs the
 * read loop, sends heartbeats while the link is idle and reconnects after a failure.
 * <p/>
 * The relay address is "host:port" from client settings 8 and 9, or the relay_host and relay_port
 * application properties where a setting is missing.
 * <p/>
 * Registration is a plain text exchange on content 1, with no security context and no codecs:
 * <ol>
 * <li>the client sends a data packet (opcode 0, flags 0) from its current address, version 0, to
 * the relay address 0-0-0 (tail 0 and version 0), content 1, command 2; the body after content
 * and command id is the 8 raw bytes of the client's current address, all zero on a device the
 * relay has not seen yet;</li>
 * <li>the relay answers with a plain notification (opcode 0, flags 0) from 0-0-0, content 1,
 * command 3, addressed to the device's address, version 0. That destination address is the
 * address the device keeps and sends from from then on; the reply body is not read.</li>
 * </ol>
 * Until that reply the state is 1 (registering), then 2 (connected); the endpoint of each signed-in
 * account is then pinged (a status packet), and the relay's status reply marks the account up
 * again. When the link drops every account is marked down. Either end sends the bare
 * short 0xDADA when it has been idle; the relay echoes it. A link with no traffic for three
 * heartbeat periods is closed and opened again. Requests still being worked on here are
 * partially acked (opcode 4) once a heartbeat period.
 */
public final class ConnectionManager implements Runnable, CommandHandler
{
	static final byte STATE_DISCONNECTED = 0;
	static final byte STATE_REGISTERING = 1;
	static final byte STATE_CONNECTED = 2;
	static final byte STATE_CLOSING = 3;

	private static final long HEARTBEAT_PERIOD = 60000L;
	private static final long CONNECT_TIMEOUT = 30000L;
	private static final long MAX_RETRY_DELAY = 300000L;

	private static long nextConnectTime = 0;

	/** True while the socket is open. */
	public boolean connected = false;
	/** True while a connect attempt is under way. */
	public boolean busy = false;

	private SocketClient socket;
	private ActivityTrackingConnection connection;
	private AccountList accounts;
	private byte state = STATE_DISCONNECTED;
	private boolean running = false;
	private boolean closing = false;
	private int failures = 0;
	private long lastDisconnectTime = 0;
	private ServiceException lastError = null;
	private TimerTask heartbeat = null;

	public ConnectionManager(SocketClient socket, ActivityTrackingConnection connection, AccountList accounts)
	{
		this.socket = socket;
		this.connection = connection;
		this.accounts = accounts;
		connection.handlerForContentId((byte) 0, (short) 1, this);
	}

	/**
	 * Starts the link if it is not running.
	 *
	 * @param wait waits until the relay has registered the device, or the attempt failed
	 * @return true when the link is registered
	 * @throws IOException when waiting and the relay cannot be reached
	 * @throws ServiceException when waiting and the relay refused the registration
	 */
	public final boolean connect(boolean wait) throws IOException, ServiceException
	{
		if(isConnected())
		{
			return true;
		}

		start();

		if(!wait)
		{
			return false;
		}

		long end = System.currentTimeMillis() + CONNECT_TIMEOUT;

		synchronized(this)
		{
			lastError = null;

			while(state != STATE_CONNECTED && running && lastError == null)
			{
				long left = end - System.currentTimeMillis();

				if(left <= 0)
				{
					break;
				}

				try
				{
					wait(left);
				}
				catch(InterruptedException e)
				{
					break;
				}
			}

			if(state == STATE_CONNECTED)
			{
				return true;
			}

			if(lastError != null)
			{
				throw lastError;
			}
		}

		throw new IOException("relay not reachable");
	}

	public final synchronized void start()
	{
		if(running)
		{
			// a link waiting to connect again tries now
			notifyAll();
			return;
		}

		running = true;
		closing = false;
		new Thread(this).start();
	}

	/**
	 * Registers again if the link is up but not registered, otherwise sends what is pending.
	 */
	public final void resend()
	{
		byte current = getState();

		if(current == STATE_REGISTERING)
		{
			register();
		}
		else if(current == STATE_CONNECTED)
		{
			sendPending(null);
		}
	}

	public final void run()
	{
		ConfigStore config = ClientCore.getAppStorage();
		config.load();

		while(isRunning())
		{
			busy = true;
			String address = getRelayAddress();
			Log.info("Connecting to relay " + address);

			if(address != null && socket.open(address))
			{
				connection.resetStreams(socket.out, socket.in);
				connected = true;
				setState(STATE_REGISTERING);
				startHeartbeat();
				register();
				busy = false;

				while(isRunning())
				{
					if(Z7Result.READ_FAILED.equals(connection.processInput()))
					{
						break;
					}
				}

				stopHeartbeat();
				closeStreams();
				lastDisconnectTime = System.currentTimeMillis();
				markAccountsDown();
			}
			else
			{
				Log.error("Unable to open relay connection to " + address);
			}

			busy = false;
			connected = false;
			setState(closing ? STATE_CLOSING : STATE_DISCONNECTED);

			if(!isRunning())
			{
				break;
			}

			// back off: 5 s, 10 s, 20 s ... up to 5 minutes
			long delay = Math.min(MAX_RETRY_DELAY, 5000L << Math.min(failures, 6));
			failures++;
			nextConnectTime = System.currentTimeMillis() + delay;

			synchronized(this)
			{
				notifyAll();

				try
				{
					wait(delay);
				}
				catch(InterruptedException e)
				{
					break;
				}
			}
		}

		synchronized(this)
		{
			running = false;
			setState(STATE_DISCONNECTED);
			notifyAll();
		}
	}

	/**
	 * Stops the link and does not reconnect until start is called again.
	 */
	public final void disconnect()
	{
		synchronized(this)
		{
			closing = true;
			running = false;
			state = STATE_CLOSING;
			notifyAll();
		}

		closeStreams();
	}

	/**
	 * Marks the link as going down; it is not reconnected once it drops.
	 */
	public final synchronized void markClosing()
	{
		closing = true;
		state = STATE_CLOSING;
	}

	public final void closeStreams()
	{
		try
		{
			if(socket.in != null)
			{
				socket.in.close();
			}
		}
		catch(IOException e)
		{
		}

		try
		{
			if(socket.out != null)
			{
				socket.out.close();
			}
		}
		catch(IOException e)
		{
		}

		try
		{
			if(socket.socket != null)
			{
				socket.socket.close();
			}
		}
		catch(IOException e)
		{
		}

		connected = false;
	}

	/**
	 * Called with the outcome of the relay registration: null for success.
	 */
	public final void relayRegistrationDone(ServiceException error)
	{
		synchronized(this)
		{
			if(error == null)
			{
				failures = 0;
				state = STATE_CONNECTED;
			}
			else
			{
				Log.error("Relay registration failed: " + error);
				lastError = error;
			}

			notifyAll();
		}

		if(error == null)
		{
			Log.info("Registered with relay as " + ClientCore.getAppStorage().getLocalAddress());
			ClientCore.scheduleTask(new ScheduledTask(4), 0);

			// Ping the endpoint of every signed-in account; its status reply brings the account
			// up again, which sends what is pending for it.
			Bundle list = accounts.getAccounts();

			for(int i = 0; i < list.size(); i++)
			{
				Account account = (Account) list.get(i);

				if(account.address != null && account.accountStatus == 3)
				{
					TaskScheduler.submitSend((byte) account.accountId, account.address);
				}
			}

			// the tasks that waited for the link (see TaskScheduler.retryTask) run now
			TaskScheduler.getInstance().sendRetries(0);
		}
		else
		{
			closeStreams();
		}
	}

	/** Makes sure the link runs once an account has signed in. */
	public final void checkPushSettings()
	{
		if(!isRunning())
		{
			start();
		}
	}

	/**
	 * Queues the pending transactions of every account for sending.
	 */
	public static void sendPending(CallbackListener callback)
	{
		TaskScheduler.submitPendingForAccounts(callback);
	}

	/** @return true while local changes wait to be sent */
	public final boolean hasPending()
	{
		return SyncMapDataStore.inactivityStart > 0;
	}

	public final synchronized boolean isRunning()
	{
		return running;
	}

	public final synchronized boolean isConnected()
	{
		return state == STATE_CONNECTED;
	}

	/** @return true while the link is wanted, connected or on its way */
	public final synchronized boolean isOnline()
	{
		return running && !closing;
	}

	/** @return true when the link was taken down on purpose and sync should wait */
	public final synchronized boolean isRestricted(boolean ignoreClosing)
	{
		return !ignoreClosing && closing;
	}

	/** @return 0 disconnected, 1 registering with the relay, 2 connected, 3 closing */
	public final synchronized byte getState()
	{
		return state;
	}

	public final byte getStatus()
	{
		return getState();
	}

	/**
	 * @return why the link is down: 0 paused, 5 idle (never started), 6 lost (see
	 *         getLastDisconnectTime)
	 */
	public final synchronized int getConnectState()
	{
		if(closing)
		{
			return 0;
		}

		return lastDisconnectTime == 0 ? 5 : 6;
	}

	public static Date getNextConnectTime()
	{
		return new Date(nextConnectTime);
	}

	public final long getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	/** @return 2 while the socket link is up, else 0 (none) */
	public final byte getActiveTransport()
	{
		return connected ? (byte) 2 : (byte) 0;
	}

	/** The relay's registration reply: a plain notification on content 1. */
	public final Z7Result handleRequest(Object ref, PacketHeader header, short contentId, short commandId,
	                                       InputStream is)
	{
		ClientCore.getAppStorage().setLocalAddress(header.getDestinationAddress());
		ClientCore.getAppStorage().save();
		relayRegistrationDone(null);

		return Z7Result.NONE;
	}

	public final Z7Result handleResponse(Object ref, PacketHeader header, short contentId, short commandId,
	                                        InputStream is)
	{
		Log.error("Unexpected request on content 1 from " + header.getSourceAddress());
		connection.sendNack(header.getDestinationAddress().getVersion(), ref, false, (byte) 24);

		return Z7Result.NONE;
	}

	public final Z7Result handleNotification(Object ref, PacketHeader header, short contentId, short commandId,
	                                            InputStream is)
	{
		Log.error("Unexpected response on content 1 from " + header.getSourceAddress());

		return Z7Result.NONE;
	}

	private void register()
	{
		UniqueId current = ClientCore.getAppStorage().getLocalAddress();
		Log.info("Registering with relay, current address " + current);
		connection.sendRequest((byte) 0, ConfigStore.RELAY, (short) 1, (short) 2, current.toBytes(), null, null,
		                       false, false);
	}

	/** With the link gone no account endpoint can be reached. */
	private void markAccountsDown()
	{
		Bundle list = accounts.getAccounts();

		for(int i = 0; i < list.size(); i++)
		{
			((Account) list.get(i)).markDown((byte) 2);
		}
	}

	private String getRelayAddress()
	{
		String host = (String) ClientCore.getInstance().getSetting(8);
		String port = (String) ClientCore.getInstance().getSetting(9);

		if(host == null || host.length() == 0)
		{
			host = PlatformInfo.relayHost;
		}

		if(port == null || port.length() == 0)
		{
			port = PlatformInfo.relayPort;
		}

		if(host == null || port == null)
		{
			return null;
		}

		return host + ":" + port;
	}

	private synchronized void setState(byte newState)
	{
		state = newState;
		notifyAll();
	}

	private void startHeartbeat()
	{
		stopHeartbeat();

		heartbeat = new TimerTask()
		{
			public void run()
			{
				long idle = System.currentTimeMillis() - connection.getLastActivity();

				if(idle > 3 * HEARTBEAT_PERIOD)
				{
					Log.warn("Relay link silent for " + idle / 1000 + " s, reconnecting");
					closeStreams();
				}
				else if(idle >= HEARTBEAT_PERIOD)
				{
					connection.sendHeartbeat();
				}

				connection.sendPartialAcks();
			}
		};

		ClientCore.scheduleTaskPeriodic(heartbeat, HEARTBEAT_PERIOD, HEARTBEAT_PERIOD);
	}

	private void stopHeartbeat()
	{
		if(heartbeat != null)
		{
			heartbeat.cancel();
			heartbeat = null;
		}
	}
}
