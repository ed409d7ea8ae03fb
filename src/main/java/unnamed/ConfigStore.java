package unnamed;

import java.util.Hashtable;

/**
 * The link settings: the device's own relay address, the packet id counter, the relay hints
 * learnt from received headers and the security contexts held for peers.
 * <p/>
 * They are kept in one Record in the client's settings store, whose record id is client setting
 * 10001, with the keys the older releases used: 3 the local UniqueId, 4 the relay's
 * ProfileRecord, 5 the relay hints.
 * <p/>
 * A peer with no security context is talked to in plain text. Contexts are only ever stored by the
 * code that receives them, so on a fresh device every peer is plain text.
 */
public final class ConfigStore
{
	public static ConfigStore instance;

	/** UniqueId of a peer to the Byte relay hint last seen in a header from it. */
	public PairTable relayHints = new PairTable();

	/** The relay itself, as a peer: tail 0 and version 0. */
	static final UniqueId RELAY = new UniqueId();

	private UniqueId localAddress = new UniqueId();
	/** Peer UniqueId (with the local version byte in its version) to ProfileRecord. */
	private Hashtable contexts = new Hashtable();
	private short packetCounter = 0;

	/**
	 * Reads the stored link settings, if any.
	 */
	final void load()
	{
		Record stored = null;
		Integer id = (Integer) ClientCore.getInstance().getSetting(10001);

		if(id != null)
		{
			try
			{
				stored = (Record) Codec.readRecord(8, 0, id.intValue());
			}
			catch(Exception e)
			{
				Log.error("Failed to read link settings", e);
			}
		}

		if(stored == null)
		{
			return;
		}

		synchronized(this)
		{
			if(stored.get(3) instanceof UniqueId)
			{
				localAddress = (UniqueId) stored.get(3);
			}

			if(stored.get(4) instanceof ProfileRecord)
			{
				contexts.put(contextKey((byte) 0, null), stored.get(4));
			}
		}

		if(stored.get(5) instanceof PairTable)
		{
			PairTable hints = (PairTable) stored.get(5);

			synchronized(relayHints)
			{
				for(int i = 0; i < hints.size(); i++)
				{
					relayHints.put(hints.keyAt(i), hints.valueAt(i));
				}
			}
		}
	}

	/**
	 * Writes the link settings back to the settings store.
	 */
	final void save()
	{
		Record record = new Record();

		synchronized(this)
		{
			record.put(3, localAddress);
			Object relay = contexts.get(contextKey((byte) 0, null));

			if(relay != null)
			{
				record.put(4, relay);
			}
		}

		synchronized(relayHints)
		{
			record.put(5, relayHints);

			try
			{
				Integer id = (Integer) ClientCore.getInstance().getSetting(10001);
				int saved = Codec.saveRecord(8, 0, id == null ? -1 : id.intValue(), record);

				if(id == null || id.intValue() != saved)
				{
					ClientCore.getInstance().setSetting(10001, new Integer(saved));
				}
			}
			catch(Exception e)
			{
				Log.error("Failed to save link settings", e);
			}
		}
	}

	/**
	 * @return the device's address on the relay; all zero until the relay has assigned one
	 */
	public final synchronized UniqueId getLocalAddress()
	{
		return localAddress;
	}

	/** Takes the address the relay assigned, with the version byte cleared. */
	final synchronized void setLocalAddress(UniqueId address)
	{
		localAddress = new UniqueId(address, (byte) 0);
	}

	/**
	 * @return the next packet id; 0 is skipped because it stands for "no packet" in header nacks
	 */
	public final synchronized short nextPacketId()
	{
		if(++packetCounter == 0)
		{
			++packetCounter;
		}

		return packetCounter;
	}

	/**
	 * @return the relay hint last received from the address, or 0 if none
	 */
	public final byte getRelayHint(UniqueId address)
	{
		if(address == null)
		{
			return 0;
		}

		synchronized(relayHints)
		{
			Byte hint = (Byte) relayHints.get(address);
			return hint == null ? 0 : hint.byteValue();
		}
	}

	/**
	 * @param version the local version (account) byte the peer talks to
	 * @param address the peer, or null for the relay itself
	 * @return the security context held for the peer, or null to talk to it in plain text
	 */
	public final synchronized ProfileRecord findSecurityContext(byte version, UniqueId address)
	{
		return (ProfileRecord) contexts.get(contextKey(version, address));
	}

	/**
	 * Stores or replaces the security context for a peer, and writes the link settings out when
	 * persist is set.
	 */
	public final void storeSecurityContext(byte version, UniqueId address, boolean persist,
	                                       ProfileRecord context)
	{
		synchronized(this)
		{
			if(context == null)
			{
				contexts.remove(contextKey(version, address));
			}
			else
			{
				contexts.put(contextKey(version, address), context);
			}
		}

		if(persist)
		{
			save();
		}
	}

	private static UniqueId contextKey(byte version, UniqueId address)
	{
		return new UniqueId(address == null ? RELAY : address, version);
	}
}
