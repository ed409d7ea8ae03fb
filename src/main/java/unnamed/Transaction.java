package unnamed;

/**
 * A Communication transaction. This is an abstract base class for creating
 * message transactions.
 */
public abstract class Transaction {

	/** Transaction tag. */
	protected UniqueId request;
	/** Transaction flags. */
	protected byte flags;
	/** Transaction serializer. */
	private Callback serializer;
	/** Transaction action handler. */
	private ShortHolder listener;
	/** Transaction encoder. */
	private SyncDataStore encoder;
	/** Transaction decoder. */
	private SyncDataStore decoder;
	/** Session sending this transaction. */
	private PacketMultiplexer session;	
	
	/**
	 * Base constructor
	 * 
	 * @param session
	 * @param tag
	 * @param flags
	 * @param listener
	 * @param serializer
	 * @param encoder
	 * @param decoder
	 */
	public Transaction(PacketMultiplexer session, UniqueId tag, byte flags, ShortHolder listener, Callback serializer, SyncDataStore encoder, SyncDataStore decoder) {
		this.session = session;
		this.request = tag;
		this.flags = flags;
		this.listener = listener;
		this.serializer = serializer;
		this.encoder = encoder;
		this.decoder = decoder;
	}
	
	/**
	 * Returns the session for the transaction
	 */
	public final PacketMultiplexer getSession() {
		return session;
	}

	/**
	 * Returns the tag for the transaction
	 */
	public final UniqueId getRequest() {
		return request;
	}

	/**
	 * Returns the flags for the transaction
	 */
	public final byte getFlags() {
		return flags;
	}
	
	/**
	 * Returns the serializer callback
	 */
	public final Callback getSerializer() {
		return serializer;
	}
	
	/**
	 * Default flag handler; returns success.
	 * 
	 * @param flag
	 */
	public Z7Result handleFlag(boolean flag) {
		return Z7Result.NONE;
	}
	
	/**
	 * Default result handler; returns success.
	 * 
	 * @param rc
	 */
	public Z7Result handleResult(Z7Result rc) {
		return Z7Result.NONE;
	}

	/**
	 * Creates the outgoing message.
	 */
	public abstract SyncRequest createMessage();

	/**
	 * Returns the encoder for the transaction
	 */
	public final SyncDataStore getEncoder() {
		return encoder;
	}

	/**
	 * Returns the decoder for the transaction
	 */
	public final SyncDataStore getDecoder() {
		return decoder;
	}
	
	/**
	 * Return the action handler or listener for the transaction
	 */
	public final ShortHolder getListener() {
		return listener;
	}
}
