/*
 * Multiplexes packets over one shared pair of data streams and tracks each sent packet by id in
 * pendingPackets until an ack, nack, status list or response settles it. Data, requests and
 * responses go through sendDataPacket, which encodes the payload through encoder streams built by
 * the subclass into a buffer, then writes the header and body under outputLock. processPacket
 * switches on each received header's opcode. Data packets go through readPacket and
 * processPayload, which rebuild the decoder chain and pick a handler by source address, content id
 * and version. Received requests and data that want an ack leave a QueuedAction in receivedTokens
 * until sendResponse, sendNack or acknowledge answers it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Subclasses supply the codec streams through createEncoder and createDecoder; the final methods
 * here do the framing, tracking and dispatch.
 */
public abstract class PacketMultiplexer
{
	private static Log log = Log.getInstance();
	/**
	 * Guards output and every multi-write packet emission, so the header and body of one packet
	 * are not interleaved with another thread's bytes; resetStreams swaps the streams under this
	 * same lock.
	 */
	private Object outputLock = new Object();
	private DataOutputStream output;
	private DataInputStream input;
	/**
	 * Source of packet ids, relay hints, the local address and per-endpoint security contexts;
	 * updateRelayHint locks its relayHints table directly.
	 */
	private ConfigStore linkManager;
	private int packetCounter;
	private int windowSize;
	private int pendingCount;
	/**
	 * Milliseconds a received token waits before sendPartialAcks reports it; 0 or less turns
	 * partial acks off.
	 */
	private int ackDelay;
	private int retryCount;
	/**
	 * Set by sendHeartbeat to the time of the first heartbeat after a clear, and zeroed by
	 * clearLastAckTime; it is protected so subclasses can read it.
	 */
	protected long lastAckTime;
	/**
	 * Sent packets awaiting an ack, nack, status entry or response, keyed by packet id and locked
	 * on itself; entries are added before the bytes are written, so a fast reply still finds them.
	 */
	private Record pendingPackets = new Record();
	/**
	 * Per-source handler maps: a source UniqueId maps to a Record keyed by (contentId << 16 |
	 * version); this table is locked on itself.
	 */
	private PairTable contentHandlers = new PairTable();
	/**
	 * Handlers keyed by content id alone; processPayload consults them after the per-source maps
	 * find nothing.
	 */
	private Record contentHandlersById = new Record();
	/**
	 * Last-resort handler that processPayload uses when no keyed handler matches.
	 */
	private CommandHandler defaultHandler;
	/**
	 * Receives handleNack with reason 0 for successful receipts, handleNack with the real reason
	 * for nacks, and handleStatus for status packets; null turns these calls off.
	 */
	private ConnectorStatusHandler packetObserver = null;
	private Log tracer = null;
	/**
	 * Tokens for received requests and for data wanting an ack that still owe an answer; each
	 * QueuedAction is both key and value, so lookups go by the token object itself.
	 */
	private PairTable receivedTokens = new PairTable();
	private InputReader inputReader;
	/**
	 * Maps a content id to the command ids accepted without decryption even when a key exists; a
	 * -1 in a list accepts every command of that content id.
	 */
	private Record ignoredIds = new Record();

	/**
	 * Uses a new InputReader bound to this multiplexer.
	 */
	public PacketMultiplexer(DataOutputStream os, DataInputStream is, ConfigStore lm)
	{
		this(os, is, lm, new InputReader());
	}

	private PacketMultiplexer(DataOutputStream os, DataInputStream is, ConfigStore lm, InputReader r)
	{
		output = os;
		input = is;
		linkManager = lm;
		packetCounter = windowSize = pendingCount = ackDelay = retryCount = 0;
		lastAckTime = 0;
		defaultHandler = null;
		inputReader = r;
		// Binds the reader back to this instance before any input is read.
		inputReader.setOwner(this);
	}

	public void resetStreams(DataOutputStream os, DataInputStream is)
	{
		// Taking outputLock means a packet being written finishes on the old stream before the
		// swap happens.
		synchronized(outputLock)
		{
			output = os;
			input = is;
		}

		log.info("Input/Output streams have be reset");
	}

	/**
	 * Registers, replaces or, with a null handler, removes the handler for one source endpoint,
	 * content id and destination version, returning the handler that was there before or null.
	 */
	final public CommandHandler handlerForAddress(byte destVersion, UniqueId endpoint,
	                                              short contentId, CommandHandler handler)
	{
		synchronized(contentHandlers)
		{
			Record contentMap = (Record) contentHandlers.get(endpoint);

			// A map is created on first use for each endpoint and stays in place even after its
			// last handler is removed.
			if(contentMap == null)
			{
				contentMap = new Record();
				contentHandlers.put(endpoint, contentMap);
			}

			Object old = null;
			// The index packs the content id in the high half and the version in the low half:
			// contentId 0x0012 with version 3 gives 0x00120003. Passing contentId -1 gives
			// 0xFFFF0000 | version, the wildcard keys processPayload tries after the exact ones.
			int idx = ((int) contentId << 16) | destVersion;

			if(handler != null)
			{
				old = contentMap.put(idx, handler);
			}
			else
			{
				old = contentMap.remove(idx);
			}

			return (CommandHandler) old;
		}
	}

	/**
	 * Replaces the packet observer for this PacketMultiplexer
	 *
	 * @return previous packet observer or null if none were in place
	 */
	final public ConnectorStatusHandler setPacketObserver(ConnectorStatusHandler packetObserver)
	{
		ConnectorStatusHandler old = this.packetObserver;
		this.packetObserver = packetObserver;

		return old;
	}

	/**
	 * Registers or, with a null handler, removes a handler by content id alone and returns the
	 * previous one; destVersion does not enter the key.
	 */
	final public CommandHandler handlerForContentId(byte destVersion, short contentId, CommandHandler handler)
	{
		synchronized(contentHandlersById)
		{
			Object old = null;
			// The low half stays 0, so processPayload's version-specific lookup in this table
			// matches only when the destination version is 0; for other versions the content-only
			// lookup finds it.
			int idx = ((int) contentId << 16) | 0;

			if(handler != null)
			{
				old = contentHandlersById.put(idx, handler);
			}
			else
			{
				old = contentHandlersById.remove(idx);
			}

			return (CommandHandler) old;
		}
	}

	/** Sets the handler for packets that no registered handler takes. */
	public final void setFallbackHandler(CommandHandler handler)
	{
		defaultHandler = handler;
	}

	/**
	 * Marks a command of a content id as acceptable without decryption; commandId -1 covers every
	 * command of that content id.
	 */
	final void addIgnoredId(short contentId, int commandId)
	{
		synchronized(ignoredIds)
		{
			Bundle items = (Bundle) ignoredIds.get(contentId);

			if(items == null)
			{
				items = new ArrayItemList();
				ignoredIds.put(contentId, items);
			}

			// Nothing is added when the id is already there or the list already holds -1: with [5,
			// 7], adding 5 changes nothing, and once -1 is present, adding 9 changes nothing
			// either.
			if(items.contains(new Integer(commandId)) ||
			   items.contains(new Integer(-1)))
			{
				return;
			}

			// A -1 replaces the whole list, so [5, 7] becomes [-1].
			if(commandId == -1)
			{
				items.clear();
			}

			items.add(new Integer(commandId));
		}
	}

	/**
	 * Writes a bare two-byte marker with no packet header and flushes it under outputLock; it
	 * returns NETWORK_ERROR if the write fails and NONE otherwise.
	 */
	final public Z7Result sendHeartbeat()
	{
		synchronized(outputLock)
		{
			try
			{
				output.writeShort((short) 0xDADA);
				output.flush();

				// Only the first heartbeat after clearLastAckTime stamps the time, so later
				// heartbeats leave it unchanged.
				if(lastAckTime == 0)
				{
					lastAckTime = System.currentTimeMillis();
				}
			}
			catch(IOException ex)
			{
				return Z7Result.NETWORK_ERROR;
			}
		}

		return Z7Result.NONE;
	}

	final public void clearLastAckTime()
	{
		lastAckTime = 0;
	}

	/**
	 * Not final, so subclasses can reset more timers; here it only clears lastAckTime.
	 */
	public void resetTimers()
	{
		clearLastAckTime();
	}

	// Updates the link manager's relay hint table from the packet header
	final public void updateRelayHint(PacketHeader phHdr)
	{
		if(log.isVerbose())
		{
			log.info("Received packet header: " + phHdr);
		}

		UniqueId address = phHdr.getSourceAddress();
		byte relayHint = phHdr.getRelayHint();

		log.info("RelayHint set to:" + relayHint + " Address:" + address);

		// Locks the shared relayHints table for the update; the newest hint replaces any earlier
		// one for that source address.
		synchronized(linkManager.relayHints)
		{
			linkManager.relayHints.put(address, new Byte(relayHint));
		}
	}

	/**
	 * Hands the current input stream to the InputReader and reports READ_FAILED if the read
	 * throws, NONE otherwise.
	 */
	final public Z7Result processInput()
	{
		// Nothing writes to retCode after this, so a read that does not throw returns NONE.
		Z7Result retCode[] = new Z7Result[1];
		retCode[0] = Z7Result.NONE;

		try
		{
			inputReader.read(input);
		}
		catch(IOException ex)
		{
			if(ex instanceof InterruptedIOException)
			{
				log.warn("Multiplexer input stream closed");
			}
			else
			{
				if(log.isInfo())
				{
					log.verbose("Multiplexer error: ", ex);
				}

				log.error("Multiplex processing exception: " + ex);
			}

			// After a read failure the reader's partial state is discarded and every pending
			// packet is failed, so observers get code 19 instead of waiting on this stream.
			inputReader.reset();
			failPendingPackets((byte) 19);

			return Z7Result.READ_FAILED;
		}

		return retCode[0];
	}

	/**
	 * Handles one received header with the stream positioned at its body and returns the result
	 * code from retCode[0]; retCode is an array so the helpers can set it while also returning
	 * whether parsing went well.
	 */
	final public Z7Result processPacket(Z7Result[] retCode,
	                                       PacketHeader packetHeader,
	                                       DataInputStream input)
	{
		if(log.isVerbose())
		{
			log.info("Received all packet data, now processing");
		}

		if(packetHeader.isValid())
		{
			boolean isGood = true;

			// Opcodes 1 to 5 go to the control-packet parsers and opcode 0 carries data; any other
			// opcode gets a nack with reason 1 and packet id 0.
			switch(packetHeader.getOpCode())
			{
				case 1:
					isGood = processAck(retCode, packetHeader, input);
					break;
				case 2:
					isGood = processNack(retCode, packetHeader, input);
					break;
				case 3:
					isGood = processPing(retCode, packetHeader, input);
					break;
				case 4:
					isGood = processPartialAck(retCode, packetHeader, input);
					break;
				case 5:
					isGood = processStatus(retCode, packetHeader, input);
					break;
				case 0:
				{
					// For data packets, a security context whose iv field is set holds a second
					// key; the stream is then marked so the body can be read again with the keys
					// swapped.
					ProfileRecord record = null;
					boolean hasData = false;

					// if we have crypto data then mark the stream so we can
					// reset it in case we need to try multiple keys when
					// deciphering the data.
					if((record = linkManager.findSecurityContext(packetHeader.getDestinationAddress().getVersion(),
					                                             packetHeader.getSourceAddress())) != null)
					{
						if(record.iv != null)
						{
							if(input.markSupported())
							{
								// The read limit is the header length, so reset only works if the
								// first attempt reads no more than that many bytes.
								input.mark(packetHeader.getLength());
								hasData = true;
							}
						}
					}

					// isGood reflects only this first attempt; the retry below changes retCode[0]
					// but not isGood.
					isGood = readPacket(retCode, packetHeader, input);

					if(record != null)
					{
						// if decoding failed see if we can process the data
						// with the other key
						if((retCode[0].equals(Z7Result.DECRYPTION_FAILED) ||
						    retCode[0].equals(Z7Result.DECOMPRESSION_FAILED)) && hasData)
						{
							if(record.iv != null)
							{
								try
								{
									// A failed reset is only logged, so the retry then reads from
									// wherever the stream is positioned.
									input.reset();
								}
								catch(IOException ex)
								{
									log.error("ATM 534");
								}

								// data and iv are swapped and the record is stored, so the retried
								// read's security context lookup can find the other key as data.
								byte[] data = record.data;
								byte[] iv = record.iv;

								// swap the keys
								record.data = iv;
								record.iv = data;

								log.error("ATM 546");
								linkManager.storeSecurityContext(packetHeader.getDestinationAddress().getVersion(),
								                                 packetHeader.getSourceAddress(), false, record);

								// process the packet again
								readPacket(retCode, packetHeader, input);

								// On success the swapped order stays in the stored record; on
								// failure the original order is put back and stored again.
								if(Z7Result.isSuccess(retCode[0]))
								{
									log.warn("Processing data with old encryption key succeeded. " +
									         "Swapped keys but not persisting yet");
								}
								else
								{
									// restore the original keys
									record.data = data;
									record.iv = iv;

									linkManager.storeSecurityContext(packetHeader.getDestinationAddress().getVersion(),
									                                 packetHeader.getSourceAddress(), false, record);
								}
							}
						}
						else if(Z7Result.isSuccess(retCode[0]) && record.iv != null)
						{
							// After a success with two keys present, the context is fetched again;
							// unless the stored record's iv equals this record's data, the second
							// key is dropped and the record is stored with iv null.
							ProfileRecord rec = linkManager.findSecurityContext(packetHeader.getDestinationAddress().getVersion(), packetHeader.getSourceAddress());
							if (rec == null ||  rec.iv == null || !DateUtils.arraysEqual(rec.iv, record.data)) {
								log.warn("Got data with currently active encryption key. Invalidating other encryption key");
								record.iv = null;
								linkManager.storeSecurityContext(packetHeader.getDestinationAddress().getVersion(),
				                    packetHeader.getSourceAddress(), false, record);
							}
						}
					}
				}
				break;
				default:
					sendNack(packetHeader.getDestinationAddress().getVersion(), packetHeader.getSourceAddress(),
					         (short) 0, (byte) 1);
					break;
			}

			if(!isGood)
			{
				return retCode[0];
			}
		}
		else
		{
			log.error("invalid packet header " + packetHeader.getErrorCode());
			// An invalid header is answered with a nack carrying the header's own error code and
			// packet id 0.
			sendNack(packetHeader.getDestinationAddress().getVersion(),
			         packetHeader.getSourceAddress(), (short) 0,
			         packetHeader.getErrorCode());
		}

		return retCode[0];
	}

	/**
	 * Sends a partial ack (opcode 4) for each received token that has waited longer than ackDelay;
	 * the peer's processPartialAck uses it to restart that packet's lastSentTime.
	 */
	public final void sendPartialAcks()
	{
		// The isEmpty check runs without the lock; the list itself is walked under the
		// receivedTokens lock.
		if(!receivedTokens.isEmpty() && ackDelay > 0)
		{
			synchronized(receivedTokens)
			{
				for(int i = 0; i < receivedTokens.size(); i++)
				{
					QueuedAction qAction = (QueuedAction) receivedTokens.valueAt(i);
					long expireMillis = 0;
					boolean isExpired = expireMillis != 0 &&
					                    System.currentTimeMillis() - qAction.lastUpdated > expireMillis ? true : false;

					// If the action has expired then remove it.
					if(isExpired)
					{
						receivedTokens.removeAt(i--);
					}
					else
					{
						long maxDelay = ackDelay;
						// With ackDelay 200, a token created 250 ms ago is due now; one created
						// 150 ms ago waits for a later call.
						boolean maxElapsed = maxDelay != 0 &&
						                     System.currentTimeMillis() - qAction.createdTime > maxDelay ? true : false;

						// Check to see if we've waited long enough to send a partial ack
						if(maxElapsed)
						{
							byte relayHint = linkManager.getRelayHint(qAction.kind);
							UniqueId addr = linkManager.getLocalAddress();

							// The sender address is the local address with the token's level as
							// version.
							addr = new UniqueId(addr, qAction.level);

							// Opcode 4 with length 27; the body is the two-byte packet id taken
							// from the token's priority field.
							PacketHeader header = new PacketHeader((byte) 1,
							                                       (byte) 4,
							                                       27,
							                                       addr, qAction.kind, relayHint);

							synchronized(outputLock)
							{
								try
								{
									header.writeTo(output);
									output.writeShort(qAction.priority);
									output.flush();
									// Restarting createdTime spaces the repeats: the next partial
									// ack for this token goes out after another ackDelay.
									qAction.createdTime = System.currentTimeMillis();
								}
								catch(IOException ex)
								{
									log.error("failed to send partial ack");
									// A write failure abandons the remaining tokens for this call.
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	public final void resetInputReader()
	{
		inputReader.reset();
	}

	/**
	 * Zero or less turns sendPartialAcks off.
	 */
	public final void setAckDelay(int ackDelay)
	{
		this.ackDelay = ackDelay;
	}

	/**
	 * Sends data to the specified address. A DeliveryObserver can optionally
	 * be passed to track the delivery of the message.
	 *
	 * @param destVersion target platform version
	 * @param destAddress destination address
	 * @param contentId   service identifier
	 * @param commandId   command identifier
	 * @param data        object payload (byte array or serializable object)
	 * @param observer    (optional) observer notified of the delivery result
	 * @param token       token correlated with this packet in observer notifications
	 * @param sequenced   adds a sequence number to the packet
	 * @param plainText   sends the payload without encryption
	 * @param priority    packet priority
	 * @param persistent  marks the packet as persistent
	 * @return result of sending
	 */
	public final Z7Result sendData(byte destVersion, UniqueId destAddress,
	                                  short contentId, short commandId, Object data,
	                                  Callback observer, Object token,
	                                  boolean sequenced, boolean plainText, byte priority, boolean persistent)
	{
		boolean useRecordedPacketId = false;
		short flags = 0;

		// Flag bits are kept unshifted here; sendDataPacket shifts them left by 2 and puts the
		// priority in the low two bits. A sequenced send with an observer gives 0x08 | 0x01 =
		// 0x09.
		if(sequenced)
		{
			flags = 0x08;
		}

		if(persistent)
		{
			flags |= 0x40;
		}

		if(useRecordedPacketId) {
			flags |= 0x100;
		}

		if(observer != null)
		{
			flags |= 0x01;
		}

		// Each send draws a fresh id from the link manager; that id keys the pending entry and is
		// matched against the reply.
		short packetId = linkManager.nextPacketId();

		if(log.isVerbose())
		{
			log.info("Sending data [contentId: " + (contentId & 0xFFFF) + ", commandId: " + (commandId & 0xFFFF)
			+ "] to " + destAddress);
			log.info("  assigned packetId " + (packetId & 0xFFFF));

			if(observer != null)
			{
				log.info("  delivery observer on token: " + token);
			}
		}

		return sendDataPacket(destVersion, destAddress, contentId, commandId, packetId, data, observer, token,
		                      plainText, priority, flags, null);
	}

	/**
	 * Fixes priority 1 and persistent false.
	 */
	private Z7Result sendData(byte destVersion, UniqueId destAddress,
	                             short contentId, short commandId, Object data,
	                             Callback observer, Object token,
	                             boolean sequenced, boolean plainText, byte priority)
	{
		return sendData(destVersion, destAddress, contentId, commandId, data, observer, token,
		                sequenced, plainText, (byte) 1, false);
	}

	/**
	 * Sends data with command id 3 to the specified address.
	 *
	 * @param destVersion target platform version
	 * @param destAddress target address
	 * @param contentId   service identifier
	 * @param commandId   command identifier (not used)
	 * @param data        payload
	 * @param observer    callback interface
	 * @param token       associated with this packet in any notifications
	 * @return result of sending
	 */
	public final Z7Result sendRequest(byte destVersion, UniqueId destAddress,
	                                     short contentId, short commandId, Object data,
	                                     Callback observer, Object token)
	{
		// Goes through the data path, not the request path, so the request flag 0x10 is not set;
		// plainText false lets the context's encryption codecs apply.
		return this.sendData(destVersion, destAddress, contentId, (short) 3, data, observer, token, false, false, (byte) 1);
	}

	public final Z7Result sendRequest(byte destVersion, UniqueId destAddress,
	                                     short contentId, short commandId, Object data,
	                                     Callback observer, Object token,
	                                     boolean reqConfirmation, boolean useRecordedPacketId)
	{
		// This overload sends with plainText true, so encryption codecs in the endpoint's chain
		// are skipped, and with sequenced false and priority 1.
		return this.sendData(destVersion, destAddress, contentId, commandId, data, observer,
		                     token, false, true, (byte) 1);
	}

	/**
	 * Sends a request to a specified address. Request messages signify to the
	 * receiver that a response is expected.
	 *
	 * @param destVersion target platform version
	 * @param destAddress target address
	 * @param contentId   service identifier
	 * @param commandId   command identifier
	 * @param data        payload
	 * @param observer    callback interface, required
	 * @param token       associated with this packet in any notifications, required
	 * @param plainText   sends the payload without encryption
	 * @param priority    packet priority
	 * @param persistent  marks the request as persistent
	 * @return result of sending
	 */
	public final Z7Result sendRequest(byte destVersion, UniqueId destAddress,
	                                     short contentId, short commandId, Object data,
	                                     Callback observer, Object token,
	                                     boolean plainText, byte priority,
	                                     boolean persistent)
	{
		// 0x10 marks a request, so the receiver keeps a token for the answer; 0x40 is added for
		// persistent requests.
		int flags = 0x10;

		if(persistent)
		{
			flags = 0x10 | 0x40;
		}

		// Both observer and token are required because the response is matched back through the
		// pending entry and reported to the observer with this token.
		if(observer == null)
		{
			log.fatal("must pass delivery observer to sendRequest()");
			return Z7Result.INVALID_PARAMETER;
		}

		if(token == null)
		{
			log.fatal("must pass token to sendRequest()");
			return Z7Result.INVALID_PARAMETER;
		}

		short packetId = linkManager.nextPacketId();

		if(log.isVerbose())
		{
			log.info("Sending request [contentId: " + (contentId & 0xFFFF) + ", commandId: " + (commandId & 0xFFFF)
			+ "] to " + destAddress);
			log.info("  assigned packetId " + (packetId & 0xFFFF));

			if(observer != null)
			{
				log.info("  delivery observer on token: " + token);
			}
		}

		// The observer is non-null here, so sendDataPacket registers the request in pendingPackets
		// whenever it reaches the write.
		return sendDataPacket(destVersion, destAddress, contentId, commandId, packetId, data, observer, token,
		                      plainText, priority, (short) flags, null);
	}

	/**
	 * Fixes priority 1 and persistent false.
	 */
	private Z7Result sendRequest4(byte destVersion, UniqueId destAddress,
	                                 short contentId, short commandId, Object data,
	                                 Callback observer, Object token,
	                                 boolean plainText, byte priority)
	{
		return this.sendRequest(destVersion, destAddress, contentId, commandId, data, observer,
		                        token, plainText, (byte) 1, false);
	}

	public final Z7Result sendRequest4(byte destVersion, UniqueId destAddress,
	                                      short contentId, short commandId, Object data,
	                                      Callback observer, Object token,
	                                      boolean plainText)
	{
		return this.sendRequest4(destVersion, destAddress, contentId, commandId, data, observer, token,
		                         plainText, (byte) 1);
	}

	/**
	 * Sends encrypted when the chain and key allow it, with priority 1 and not persistent.
	 */
	public final Z7Result sendRequestDefault(byte destVersion, UniqueId destAddress,
	                                            short contentId, short commandId, Object data,
	                                            Callback observer, Object token)
	{
		return this.sendRequest4(destVersion, destAddress, contentId, commandId, data, observer, token, false,
		                         (byte) 1);
	}

	/**
	 * Answers a received request: the token must be a QueuedAction still in receivedTokens, and
	 * the response reuses the request's packet id so the sender can match it to its pending entry.
	 */
	public final Z7Result sendResponse(byte destVersion, UniqueId destAddress,
	                                      short contentId, short commandId, Object data, Object requestToken,
	                                      boolean plainText, byte priority, boolean persistent,
	                                      ProfileRecord context)
	{
		int flags = 0x20;

		if(persistent)
		{
			flags = 0x20 | 0x40;
		}

		if(requestToken != null && requestToken instanceof QueuedAction)
		{
			synchronized(receivedTokens)
			{
				// Removing the token first means each request is answered once; a second response
				// with the same token returns INVALID_PARAMETER.
				if(receivedTokens.remove(requestToken) == null)
				{
					return Z7Result.INVALID_PARAMETER;
				}
			}

			QueuedAction qAction = (QueuedAction) requestToken;

			short packetId = qAction.priority;

			if(log.isVerbose())
			{
				log.info("Sending response [contentId: " + (contentId & 0xFFFF) + ", commandId: " + (commandId
				         & 0xFFFF) + "] to " + destAddress);
				log.info("  response to packetId " + (packetId & 0xFFFF));
			}

			// With no observer or token, the response itself is not tracked as pending; a given
			// context overrides the endpoint's stored security context.
			return sendDataPacket(destVersion, destAddress, contentId, commandId, packetId, data,
			                      null, null, plainText, priority, (short) flags, context);
		}

		return Z7Result.INVALID_PARAMETER;
	}

	public final Z7Result sendResponse(byte destVersion, UniqueId destAddress,
	                                      short contentId, short commandId, Object data, Object requestToken,
	                                      boolean plainText, byte priority, boolean persistent)
	{
		// Passes persistent false and no explicit security context.
		return sendResponse(destVersion, destAddress, contentId, commandId, data, requestToken, plainText,
		                    priority, false, null);
	}

	public final Z7Result sendResponse(byte destVersion, UniqueId destAddress,
	                                      short contentId, short commandId, Object data, Object requestToken,
	                                      boolean plainText, byte priority)
	{
		return sendResponse(destVersion, destAddress, contentId, commandId, data,
		                    requestToken, plainText, (byte) 1, false);
	}

	public final Z7Result sendResponse(byte destVersion, UniqueId destAddress,
	                                      short contentId, short commandId, Object data, Object requestToken,
	                                      boolean plainText)
	{
		return sendResponse(destVersion, destAddress, contentId, commandId, data, requestToken,
		                    plainText, (byte) 1);
	}

	public final Z7Result sendResponse(byte destVersion, UniqueId destAddress,
	                                      short contentId, short commandId, Object data, Object requestToken)
	{
		return sendResponse(destVersion, destAddress, contentId, commandId, data, requestToken,
		                    false, (byte) 1);
	}

	/**
	 * Answers a received token: a success sends an ack (opcode 1) carrying the token's packet id,
	 * and a failure sends a nack with nackReason. Unknown tokens, and tokens that are not a
	 * QueuedAction, return NONE without sending.
	 */
	public final Z7Result sendNack(byte destVersion, Object token, boolean isSuccess,
	                                  byte nackReason)
	{
		if(token != null && token instanceof QueuedAction)
		{
			QueuedAction qAction = (QueuedAction) token;

			synchronized(receivedTokens)
			{
				if(!receivedTokens.containsKey(token))
				{
					return Z7Result.NONE;
				}

				// A success on a non-persistent token returns before anything is removed or sent,
				// so the token stays in receivedTokens for a later answer such as sendResponse or
				// a partial ack.
				if(isSuccess)
				{
					if(!qAction.persistent)
					{
						return Z7Result.NONE;
					}
				}

				// urgent tokens stay queued after a successful ack
				if(!qAction.urgent || !isSuccess)
				{
					// Failure drops the token in every case; success drops it only for non-urgent
					// tokens.
					receivedTokens.remove(token);
				}
			}

			if(isSuccess)
			{
				// Send ack if successful.
				byte relayHint = linkManager.getRelayHint(qAction.kind);
				UniqueId destId = new UniqueId(linkManager.getLocalAddress(), destVersion);

				// An ack is opcode 1 with length 27, the same framing sendPartialAcks uses for
				// opcode 4, with the two-byte packet id as its body.
				PacketHeader header = new PacketHeader((byte) 1, (byte) 1,
				                                       27, destId,
				                                       qAction.kind, relayHint);

				synchronized(outputLock)
				{
					try
					{
						header.writeTo(output);
						output.writeShort(qAction.priority);
						output.flush();
					}
					catch(IOException ex)
					{
						log.error("failed to send ack");
						return Z7Result.NETWORK_ERROR;
					}
				}

				return Z7Result.NONE;
			}
			else
			{
				// Failure nacks go through the private sendNack, with the token's kind as address
				// and its priority as packet id.
				return sendNack(destVersion, qAction.kind, qAction.priority, nackReason);
			}
		}

		return Z7Result.NONE;
	}

	/**
	 * A positive answer to a received token; the token supplies the address.
	 */
	public final Z7Result acknowledge(byte destVersion, UniqueId destAddress, Object requestToken)
	{
		return sendNack(destVersion, requestToken, true, (byte) 0);
	}

	/**
	 * Reads the packet id and flags word of a data packet, rejects fragments, then hands the rest
	 * to processPayload; it returns false with the result code set when reading or processing
	 * fails.
	 */
	private boolean readPacket(Z7Result[] returnCode, PacketHeader packetHeader, DataInputStream input)
	{
		boolean isVerbose = log.isVerbose();
		short packetId;
		short flags;

		try
		{
			packetId = input.readShort();

			if(isVerbose)
			{
				log.info("Received packet id " + (packetId & 0xFFFF));
			}

			// The flags word carries the packet flags in its upper 14 bits and the priority in its
			// low two bits.
			flags = input.readShort();

			if(isVerbose)
			{
				log.info("Received flags " + (flags >> 2) + " and priority " + (flags & 3));
			}
		}
		catch(IOException ioe)
		{
			log.error("failed to read packet identifer or packet flags/priority");
			returnCode[0] = Z7Result.READ_FAILED;

			return false;
		}

		// A word of 0x25 gives packet flags 0x09 and priority 1.
		short packetFlags = (short) (flags >> 2);

		// Discard fragments
		if((packetFlags & 0x02) != 0)
		{
			// Fragments get a nack with reason 32 and the result FRAGMENT_REJECTED.
			sendNack(packetHeader.getDestinationAddress().getVersion(),
			         packetHeader.getSourceAddress(), packetId,
			         (byte) 32);
			returnCode[0] = Z7Result.FRAGMENT_REJECTED;

			return false;
		}

		returnCode[0] = processPayload(packetHeader, packetId, packetFlags, input);

		// Only flagged results count as failures; any other result, including NONE from a dropped
		// packet, returns true.
		if(Z7Result.isFlagged(returnCode[0]))
		{
			log.error("Failed to process payload: " + returnCode[0]);
			return false;
		}

		return true;
	}

	/**
	 * Each entry is a two-byte packet id, so a length of 6 means three acks.
	 */
	private boolean processAck(Z7Result[] returnCode, PacketHeader packetHeader,
	                           DataInputStream input)
	{
		// Read all the packet tokens from the ack packet
		int packets = packetHeader.getLength() / 2;

		for(int i = 0; i < packets; i++)
		{
			short packetId;

			try
			{
				packetId = input.readShort();
			}
			catch(IOException ioe)
			{
				log.error("Failed to read packet id from ack packet");
				returnCode[0] = Z7Result.READ_FAILED;
				return false;
			}

			// This fires before the id is looked up, so it happens even when the first id is
			// unknown.
			if(packetObserver != null)
			{
				if(i == 0)
				{
					// Report success to the observer only once per ack packet
					packetObserver.handleNack(packetHeader, (byte) 0);
				}
			}

			PendingPacket pp;

			// Unknown ids, and ids whose entry was sent to a different address (compared without
			// version), are logged and skipped; the remaining entries are still processed.
			synchronized(pendingPackets)
			{
				pp = (PendingPacket) pendingPackets.get(packetId);

				if(pp == null)
				{
					log.error("Received ack for unknown packet id "
					          + (packetId & 0xFFFF) + " from " + packetHeader.getSourceAddress());
					continue;
				}

				// Check source address
				UniqueId sourceAddress = packetHeader.getSourceAddress();
				UniqueId key = pp.address;

				if(sourceAddress != null && key != null && !sourceAddress.equalsIgnoreVersion(key))
				{
					log.error("Received ack with matching packet (" + (packetId & 0xFFFF) +
					          "), but different transport address.");
					continue;
				}
			}

			// Entries with needsAck keep their place with ackReceived set; the others are finished
			// and leave the pending list.
			if(pp.needsAck)
			{
				pp.ackReceived = true;
			}
			else
			{
				synchronized(pendingPackets)
				{
					pendingPackets.remove(packetId);
				}
			}

			// Nulling the observer after onResult stops a later ack or nack for the same entry
			// from calling it again.
			if(pp.observer != null)
			{
				pp.observer.onResult(packetHeader.getSourceAddress(), pp.token);
				// to prevent for performing the onResult twice
				pp.observer = null;
			}

			if(log.isVerbose())
			{
				log.info("Processed ACK for packet id [" + (packetId & 0xFFFF) + "], token [" + pp.token + "]");
			}
		}

		return true;
	}

	/**
	 * Reads nack entries and settles their pending packets with each entry's reason code.
	 */
	private boolean processNack(Z7Result[] returnCode, PacketHeader packetHeader, DataInputStream input)
	{
		// read all the packet tokens from the NACK packet
		int packets = packetHeader.getLength() / 11;

		// Each entry is 11 bytes: a two-byte packet id, an 8-byte failure address and a one-byte
		// reason, so a length of 22 holds two entries.
		for(int i = 0; i < packets; i++)
		{
			short packetId;

			try
			{
				packetId = input.readShort();
			}
			catch(IOException ioe)
			{
				log.error("Failed to read packet id from nack packet");
				returnCode[0] = Z7Result.READ_FAILED;
				return false;
			}

			byte[] failureAddrArray = new byte[8];

			try
			{
				input.readFully(failureAddrArray);
			}
			catch(IOException ioe)
			{
				log.error("Failed to read failure address from nack packet");
				returnCode[0] = Z7Result.READ_FAILED;
				return false;
			}

			byte reason;

			try
			{
				reason = input.readByte();
			}
			catch(IOException ioe)
			{
				log.error("Failed to read reason code from nack packet");
				returnCode[0] = Z7Result.READ_FAILED;
				return false;
			}

			PendingPacket pp;

			synchronized(pendingPackets)
			{
				pp = (PendingPacket) pendingPackets.get(packetId);

				if(pp == null)
				{
					log.error("Received nack for unknown packet id " + (packetId & 0xFFFF));
					continue;
				}

				// Check source address
				UniqueId sourceAddress = packetHeader.getSourceAddress();
				UniqueId key = pp.address;

				if(sourceAddress != null && key != null && !sourceAddress.equalsIgnoreVersion(key))
				{
					log.error("Received nack with matching packet (" + (packetId & 0xFFFF) +
					          "), but different transport address.");
					continue;
				}

				// A matched nack removes the entry even when the packet was a request that had
				// already been acked.
				pendingPackets.remove(packetId);
			}

			long remainingTimeout = 0;

			if(reason == 64)
			{
				remainingTimeout = System.currentTimeMillis();
			}

			// Notify packet observer
			if(packetObserver != null)
			{
				// The packet observer sees each nack's real reason, while successful receipts
				// reach it as reason 0.
				packetObserver.handleNack(packetHeader, reason);
			}

			// An acked request keeps its entry, but its observer was cleared with the ack.
			if(pp.observer != null)
			{
				pp.observer.onResultCode(packetHeader.getSourceAddress(), pp.token, reason);
			}

			if(log.isVerbose())
			{
				log.info("Processes NACK for packet id [" + (packetId & 0xFFFF) + "], token [" + pp.token + "], reason "
				         + (reason & 0xFF));
			}
		}

		return true;
	}

	/**
	 * Answers a ping whose flag 0x01 is clear by echoing it back, or settles the pending entry
	 * when flag 0x01 marks it as a reply.
	 */
	private boolean processPing(Z7Result[] returnCode, PacketHeader packetHeader, DataInputStream input)
	{
		short packetId;
		
		try {
			packetId = input.readShort();
		} catch (IOException ex) {
			log.error("Failed to read packet id from ping packet");
			returnCode[0] = Z7Result.READ_FAILED;
			return false;
		}
		
		short flags;
		
		try {
			flags = input.readShort();
		} catch (IOException ex) {
			log.error("Failed to read flags from ping packet");
			returnCode[0] = Z7Result.READ_FAILED;
			return false;
		}

		boolean isVerbose = log.isVerbose();
		
		if (isVerbose) {
			log.info("Received ping packet id " + (packetId & 0xFFFF));
		}
		
		// Reports the receipt as reason 0 before the body is parsed.
		if (packetObserver != null) {
			// let the observer know the packet was successfully received
			packetObserver.handleNack(packetHeader, (byte) 0);
		}
		
		int len = 0;
		
		UniqueId[] peerAddresses = null;
		
		// the ping carries a list of peer addresses
		if ((flags & 0x02) != 0) {
			// After the two-byte id and two-byte flags, the rest is 8-byte addresses: a length of
			// 20 gives (20 - 4) / 8 = 2.
			len = (packetHeader.getLength() - 2 - 2) / 8;
				if (len < 0) {
					log.error("Invalid ping packet length " + packetHeader.getLength());
					returnCode[0] = Z7Result.READ_FAILED;
					return false;
				}
				java.util.ArrayList addressList = new java.util.ArrayList();
				byte[] buf = new byte[8];
				for (int i = 0; i < len; i++) {
					try {
						input.readFully(buf, 0, 8);
					} catch (IOException ex) {
						log.error("Failed to read ping link address");
						returnCode[0] = Z7Result.READ_FAILED;
						return false;
					}
					UniqueId peerAddress = new UniqueId();
					peerAddress.readFrom(buf);
					addressList.add(peerAddress);
				}
				peerAddresses = (UniqueId[]) addressList.toArray(new UniqueId[addressList.size()]);
		}
	
		// Flag 0x01 clear means a ping to answer; flag 0x01 set means a reply to one of ours.
		if ((flags & 0x01) == 0) {
		// need to send the response
		byte relayHint = linkManager.getRelayHint(packetHeader.getSourceAddress());
		
		// The reply swaps the received destination and source and reuses the received header
		// length, which fits because the echoed body has the same id, flags and addresses.
		PacketHeader header = new PacketHeader((byte) 1,
		                       (byte) 3,
		                       packetHeader.getHeaderLength(),
		                       packetHeader.getDestinationAddress(),
		                       packetHeader.getSourceAddress(),
		                       relayHint);
			
			if (isVerbose) {
				log.info("Sending ping reply to packet id " + (packetId & 0xFFFF));
			}
			
			// use flags to mark to send it as a reply to stop ping pong
			flags = (short) (flags | 0x01);
			
			synchronized(outputLock) {
				if (isVerbose) {
					log.info("ping header: " + header);
				}
				
				try {
					header.writeTo(output);
					
					output.writeShort(packetId);
					output.writeShort(flags);
					
					// Addresses are written back only if the ping listed them, and in the order
					// they were read.
					if ((flags & 0x02) != 0) {
						for (int i = 0; i < len; i++)
							peerAddresses[i].writeTo(output);
					}
					
					output.flush();
				} catch (IOException ex) {
					log.error("Failed to send ping reply");
					returnCode[0] = Z7Result.NETWORK_ERROR;
					return false;
				}
			}
		} else {
			// ping response, remove from pending queue
			PendingPacket pp;
			
			// The reply's id removes the pending entry, and its observer's onResult gets the
			// token.
			synchronized (pendingPackets) {
				pp = (PendingPacket) pendingPackets.remove(packetId);
			}
			
			if (pp != null) {
				pp.observer.onResult(packetHeader.getSourceAddress(), pp.token);
			} else {
				log.error("Received ping response for unknown packet id " + (packetId & 0xFFFF));
			}
		}
		
		return true;
	}

	/**
	 * Each two-byte id restarts its pending packet's lastSentTime, leaving the entry pending
	 * rather than settling it.
	 */
	private boolean processPartialAck(Z7Result[] returnCode, PacketHeader header, DataInputStream input)
	{
		// Read all the packet tokens from the partial ack packet
		int packets = header.getLength() / 2;

		for(int i = 0; i < packets; i++)
		{
			short packetId;

			try
			{
				packetId = input.readShort();
			}
			catch(IOException ioe)
			{
				log.error("Failed to read packet id from partial ack packet");
				returnCode[0] = Z7Result.READ_FAILED;
				return false;
			}

			// Unlike processAck, this reports reason 0 to the observer once per entry.
			if(packetObserver != null)
			{
				// Report success to the observer for each entry
				packetObserver.handleNack(header, (byte) 0);
			}

			PendingPacket pp;

			synchronized(pendingPackets)
			{
				pp = (PendingPacket) pendingPackets.get(packetId);

				if(pp == null)
				{
					log.error("Received pack for unknown packet id "
					          + (packetId & 0xFFFF) + " from " + header.getSourceAddress());
					continue;
				}

				// Check source address
				UniqueId sourceAddress = header.getSourceAddress();
				UniqueId key = pp.address;

				if(sourceAddress != null && key != null && !sourceAddress.equalsIgnoreVersion(key))
				{
					log.error("Received pack with matching packet (" + packetId
					          + "), but different transport address.");
					continue;
				}
			}

			// Reset the packet's timer to take the ack
			// delay into account.
			pp.lastSentTime = System.currentTimeMillis();

			if(log.isVerbose())
			{
				log.info("Processed PACK for packet id [" + (packetId & 0xFFFF) + "], token [" + pp.token + "]");
			}
		}

		return true;
	}

	/**
	 * Parses the id and flags, settles pending packets from the peer's list of received ids, then
	 * answers according to flags 0x08, 0x04 and 0x01, checked in that order; at most one of those
	 * three branches runs.
	 */
	private boolean processStatus(Z7Result[] returnCode, PacketHeader header, DataInputStream input)
	{
		short packetId;
		short flags;

		try
		{
			packetId = input.readShort();
			flags = input.readShort();
		}
		catch(IOException ioe)
		{
			log.error("Failed to read packet id and flags from 'status' packet", ioe);
			returnCode[0] = Z7Result.READ_FAILED;

			return false;
		}

		// Reports the receipt before any flag is checked.
		if(packetObserver != null)
		{
			// let the observer know the packet was successfully received
			packetObserver.handleNack(header, (byte) 0);
		}

		// 0x08: this status packet is a response to one of ours
		if((flags & 0x08) != 0)
		{
			// A status reply with no pending entry yields UNEXPECTED_RESPONSE but returns true, so
			// processPacket still returns that code and the rest of the body is not read.
			synchronized(pendingPackets)
			{
				if(!pendingPackets.containsKey(packetId))
				{
					log.error("Ignoring an unexpected status response with packet id " + packetId);
					returnCode[0] = Z7Result.UNEXPECTED_RESPONSE;
					return true;
				}
			}
		}

		// 0x02: the packet lists the ids of the packets received by the peer
		if((flags & 0x02) != 0)
		{
			// Build collection with assumed successful packets
			Record ackIds = new Record();
			// After the two-byte id and two-byte flags, the count is (length - 2 - 1) / 2 ids; a
			// length of 11 gives 4.
			int packets = (header.getLength() - 2 - 1) / 2;

			for(int i = 0; i < packets; i++)
			{
				short id;

				try
				{
					id = input.readShort();
				}
				catch(IOException ioe)
				{
					log.error("Failed to read packet id from status packet");
					returnCode[0] = Z7Result.READ_FAILED;

					return false;
				}

				// ackIds serves as a set; the stored value is never read.
				ackIds.put(id, this);
			}

			// A status reply also counts as proof that our own status packet arrived.
			if((flags & 0x08) != 0)
			{
				ackIds.put(packetId, this);
			}

			Bundle pendingFailures = new ArrayItemList();

			synchronized(pendingPackets)
			{
				// Only entries for this source address and destination version are judged: listed
				// ones are refreshed, ones sent under 500 ms ago are spared, statusPending ones
				// are not failed here, and the rest fail.
				int size = pendingPackets.size();

				for(int i = 0; i < size; i++)
				{
					PendingPacket pp = (PendingPacket) pendingPackets.valueAt(i);

					// only get pending packets for the specific endpoint
					if(!pp.address.equals(header.getSourceAddress())
					   || pp.version != header.getDestinationAddress().getVersion())
					{
						continue;
					}

					short id = (short) pendingPackets.keyAt(i);

					if(ackIds.containsKey(id))
					{
						pp.lastSentTime = System.currentTimeMillis();

						if(packetId != id && log.isVerbose())
						{
							log.info("received partial ack for packet id "
							         + (id & 0xFFFF) + ", token " + pp.token
							         + " (via STATUS packet)");
						}
					}
					else if(System.currentTimeMillis() - pp.lastSentTime < 500L)
					{
						// If we just recently sent the packet let it go
						if(log.isVerbose())
						{
							log.info("Packet " + (id & 0xFFFF)
							         + " was not listed in received STATUS packet but"
							         + " it was sent recently. Not resending it yet, "
							         + "token " + pp.token);
						}
					}
					else if(pp.statusPending)
					{
						// Pending status packets are not failed immediately
						if(log.isVerbose())
						{
							log.info("Timing out pending STATUS packet "
							         + (id & 0xFFFF) + " sooner (not immediately) as "
							         + "its packet id is not in STATUS list, "
							         + "token " + pp.token);
						}

						long ackedDelay = 0;
						long pendingDelay = 0;
						long delay = pp.needsAck && pp.ackReceived ? ackedDelay : pendingDelay;

						if(delay != 0)
						{
							long elapsed = System.currentTimeMillis() - pp.lastSentTime;

							if(elapsed < delay)
							{
								// Reduce time left to wait
								pp.lastSentTime -= (delay - elapsed) / 2;
							}
						}
					}
					else
					{
						if(log.isVerbose())
						{
							log.info("Time-out pending packet "
							         + (id & 0xFFFF) + " immediately as "
							         + "its packet id is not in STATUS list, "
							         + "token " + pp.token);
						}

						// This packet was not in the list of packets
						// received by the peer
						pendingFailures.add(pp);
						// Removing by index shifts later entries down, so i and size step back to
						// visit the entry that moved into this slot.
						pendingPackets.removeAt(i);
						--i;
						--size;
					}
				}
			}

			// Notify the failed packets outside the synchronized block
			Enumerator iterator = pendingFailures.enumerate();

			while(iterator.hasNext())
			{
				PendingPacket pp = (PendingPacket) iterator.next();

				if(pp.observer != null)
				{
					pp.observer.onError(pp.address, pp.token);
				}
			}
		}

		// handleStatus gets every status packet that reaches this point, whatever its flags.
		if(packetObserver != null)
		{
			packetObserver.handleStatus(header);
		}

		if((flags & 0x08) != 0)
		{
			PendingPacket pp;

			synchronized(pendingPackets)
			{
				pp = (PendingPacket) pendingPackets.remove(packetId);
			}

			if(pp != null)
			{
				// The entry was registered by sendTracked with an observer, which is now called
				// with the original token.
				pp.observer.onResult(header.getSourceAddress(), pp.token);
			}
			else
			{
				log.error("Received status response for unknown packet id "
				          + (packetId & 0xFFFF));
			}

		}
		else if((flags & 0x04) != 0)
		{
			// the peer asks for a status reply
			byte version = header.getDestinationAddress().getVersion();
			UniqueId endpoint = header.getSourceAddress();

			// Replies with the same packet id and flag 0x08, listing our received ids only if the
			// peer listed its own; with no observer, the reply is not tracked.
			sendTracked(version, endpoint, null, null,
			            (flags & 0x02) != 0,
			            false, false, true, packetId);
		}
		else if((flags & 0x01) != 0)
		{
			// The explicit ack uses opcode 1 and length 27, with the status packet's id as its
			// body.
			byte relayHint = linkManager.getRelayHint(header.getSourceAddress());

			// Send an explicit ACK for the status packet
			PacketHeader ackHeader = new PacketHeader((byte) 1,
			                                          (byte) 1,
			                                          27,
			                                          header.getDestinationAddress(),
			                                          header.getSourceAddress(),
			                                          relayHint);

			synchronized(outputLock)
			{
				try
				{
					ackHeader.writeTo(output);
					output.writeShort(packetId);
					output.flush();
					return true;
				}
				catch(IOException ex)
				{
					log.error("failed to send ack");
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Reads the optional sequence id and the codec descriptors, builds the decoder chain, checks
	 * unencrypted content, finds a handler and passes it the decoded stream. Most failures send a
	 * nack only when the sender wants an answer (0x01 or 0x10) and return NONE; read errors on the
	 * header fields return READ_FAILED.
	 */
	private Z7Result processPayload(PacketHeader packetHeader, short packetId, short flags, DataInputStream input)
	{
		short sequenceId = 0;

		// Read sequence identifier
		if((flags & 0x08) != 0)
		{
			try
			{
				sequenceId = input.readShort();
			}
			catch(IOException ioe)
			{
				log.error("Failed to read packet sequence number");
				return Z7Result.READ_FAILED;
			}
		}

		// Build the content codec chain
		byte subBlobSize;

		try
		{
			subBlobSize = input.readByte();
		}
		catch(IOException ioe)
		{
			log.error("Failed to read codec chain length");
			return Z7Result.READ_FAILED;
		}

		// Keep a list of the codecs so we can report on them...
		Bundle codecList = new ArrayItemList();
		boolean bCodecSetupSuccessful = true;

		while(subBlobSize > 0)
		{
			byte descriptor;

			try
			{
				descriptor = input.readByte();
			}
			catch(IOException ioe)
			{
				log.error("Failed to read codec chain descriptor");

				// Only need to send nack if a response is needed.
				// Otherwise just discard the packet.
				if((flags & 0x01) != 0 || (flags & 0x10) != 0)
				{
					sendNack(packetHeader.getDestinationAddress().getVersion(),
					         packetHeader.getSourceAddress(), packetId,
					         (byte) 50);
				}

				bCodecSetupSuccessful = false;
				break;
			}

			subBlobSize--;

			// Add single byte codecId to the list
			short codecId = descriptor;

			// Did the codec descriptor expand into two bytes...
			if((descriptor & 0xE0) == 0xE0)
			{
				// A descriptor whose top three bits are all set starts a two-byte id, so at least
				// one more counted byte must remain.
				if(subBlobSize == 0)
				{
					log.error("Codec chain descriptor ended unexpectedly");

					if((flags & 0x01) != 0 || (flags & 0x10) != 0)
					{
						sendNack(packetHeader.getDestinationAddress().getVersion(),
						         packetHeader.getSourceAddress(), packetId,
						         (byte) 50);
					}

					bCodecSetupSuccessful = false;
					break;
				}

				try
				{
					byte codecIdLowByte = input.readByte();
					// The high byte comes first: descriptor 0xE1 followed by 0x05 gives codec id
					// 0xE105.
					codecId = (short) ((codecId << 8) | codecIdLowByte);
				}
				catch(IOException ioe)
				{
					log.error("Failed to read codec chain descriptor");

					if((flags & 0x01) != 0 || (flags & 0x10) != 0)
					{
						sendNack(packetHeader.getDestinationAddress().getVersion(),
						         packetHeader.getSourceAddress(), packetId,
						         (byte) 50);
					}

					bCodecSetupSuccessful = false;
					break;
				}
			}

			codecList.add(new Short(codecId));
		}

		boolean isVerbose = log.isVerbose();
		Z7Result retCode[] = new Z7Result[1];
		retCode[0] = Z7Result.NONE;

		// The key comes from the context's getData(); with no context the key is null, and any
		// decryption codec in the chain then fails below.
		ProfileRecord context = linkManager.findSecurityContext(packetHeader.getDestinationAddress().getVersion(),
		                                                          packetHeader.getSourceAddress());
		// If a key is available, then build a full decryption codec chain
		byte[] encryptionKey = null;
		if(context == null)
		{
			encryptionKey = null;
		}
		else
		{
			encryptionKey = context.getData();
		}

		// this will only be one during the initial processing
		InputStream currentInput = input;

		// Build the decoder chain from the codec ids
		Enumerator iterator = codecList.enumerate();
		boolean requiresDecryption = false;

		// Decoders are built in descriptor order, each wrapping the previous stream, so the first
		// descriptor reads the raw bytes; this mirrors sendDataPacket, whose first written
		// descriptor is its innermost encoder.
		while(bCodecSetupSuccessful && iterator.hasNext())
		{
			short codecId = ((Short) iterator.next()).shortValue();
			boolean isDecryptionCodec = false;
			InputStream newInput = null;

			// Ids 64, 96 and 97 count as decryption codecs and need a key; 32 gets a decoder with
			// or without one; any other id is nacked with 48.
			switch(codecId)
			{
				case 32:
					newInput = createDecoder(codecId, encryptionKey, currentInput);
					break;
				case 64:
					isDecryptionCodec = true;
					requiresDecryption = true;

					if(encryptionKey != null)
					{
						newInput = createDecoder(codecId, encryptionKey, currentInput);
					}

					break;
				case 96:
					isDecryptionCodec = true;

					if(encryptionKey != null)
					{
						newInput = createDecoder(codecId, encryptionKey, currentInput);
					}

					break;
				case 97:
					isDecryptionCodec = true;

					if(encryptionKey != null)
					{
						newInput = createDecoder(codecId, encryptionKey, currentInput);
					}

					break;
				default:
					log.error("Unknown codec id " + (codecId & 0xffff));

					// Only need to send nack if a response is needed.
					// Otherwise just discard the packet.
					if((flags & 0x01) != 0 || (flags & 0x10) != 0)
					{
						sendNack(packetHeader.getDestinationAddress().getVersion(),
						         packetHeader.getSourceAddress(), packetId,
						         (byte) 48);
					}

					bCodecSetupSuccessful = false;
					break;
			}

			// Something went wrong...
			if(!bCodecSetupSuccessful)
			{
				break;
			}

			// A decryption codec with no key means no security context exists for this sender, so
			// the packet is dropped, with nack 49 when an answer is wanted.
			if(isDecryptionCodec && encryptionKey == null)
			{
				log.error("received message from unknown endpoint " + packetHeader.getSourceAddress());

				int nackReason = 49;

				if(retCode[0].equals(Z7Result.CLOCK_SKEW))
				{
					nackReason = 26;
				}

				// Only need to send nack if a response is needed.
				// Otherwise just discard the packet.
				if((flags & 0x01) != 0 || (flags & 0x10) != 0)
				{
					sendNack(packetHeader.getDestinationAddress().getVersion(),
					         packetHeader.getSourceAddress(), packetId,
					         (byte) nackReason);
				}

				bCodecSetupSuccessful = false;
				break;
			}

			// A null decoder from createDecoder ends the chain with nack 49.
			if(newInput != null)
			{
				// replace innermost stream so other codecs can use it next
				currentInput = newInput;
			}
			else
			{
				// Only need to send nack if a response is needed.
				// Otherwise just discard the packet.
				if((flags & 0x01) != 0 || (flags & 0x10) != 0)
				{
					sendNack(packetHeader.getDestinationAddress().getVersion(),
					         packetHeader.getSourceAddress(), packetId,
					         (byte) 49);
				}

				bCodecSetupSuccessful = false;
			}
		}

		// setCompressed records whether codec 64 appeared in the chain.
		packetHeader.setCompressed(requiresDecryption);

		Z7Result result = Z7Result.NONE;

		// Close the input stream and exit...
		if(!bCodecSetupSuccessful)
		{
			// Closing the current stream lets a Loadable codec release its state; the result
			// returned is still NONE.
			closeCodecStream(currentInput);

			return result;
		}

		if(isVerbose)
		{
			log.info("codec chain built with " + codecList.size() + " codecs " + codecList);
		}

		short contentId;
		short commandId;

		try
		{
			DataInputStream contentInput;

			// Reuses the stream when the chain ended in a DataInputStream, so no extra layer is
			// added.
			if(currentInput instanceof DataInputStream)
			{
				contentInput = (DataInputStream) currentInput;
			}
			else
			{
				contentInput = new DataInputStream(currentInput);
			}

			contentId = contentInput.readShort();
			commandId = contentInput.readShort();
		}
		catch(IOException ioe)
		{
			closeCodecStream(currentInput);

			// A ZipException becomes DECOMPRESSION_FAILED, one of the two results for which
			// processPacket retries with the second key.
			if(ioe.getClass().getName().equals("java.util.zip.ZipException"))
			{
				log.error("Failed to uncompress packet content identifier with error = " + ioe);
				return Z7Result.DECOMPRESSION_FAILED;
			}
			else
			{
				log.error("Failed to read packet content identifier with error = " + ioe);
				return Z7Result.READ_FAILED;
			}
		}

		if(isVerbose)
		{
			log.info("Received content id " + (contentId & 0xFFFF) + ", command id " + (commandId & 0xFFFF));
		}

		// If the content was not encrypted make sure that the contentId/commandId is
		// okay to be received without encryption
		if(!requiresDecryption && encryptionKey != null)
		{
			synchronized(ignoredIds)
			{
				Bundle pcs = (Bundle) ignoredIds.get(contentId);

				// An unencrypted packet from an endpoint that has a key is accepted only if its
				// command, or -1, is listed for the content id, or if the source address has tail
				// 0 and version 0; otherwise it is dropped, with nack 49 when an answer is wanted.
				if(!(pcs != null &&
				     (pcs.contains(new Integer(commandId)) || pcs.contains(new Integer(-1)))
				     || (packetHeader.getSourceAddress().getTail() == 0 && packetHeader.getSourceAddress().getVersion() == 0)))
				{
					log.error("ATM 2022");

					if((flags & 0x01) != 0 || (flags & 0x10) != 0)
					{
						sendNack(packetHeader.getDestinationAddress().getVersion(),
						         packetHeader.getSourceAddress(), packetId,
						         (byte) 49);
					}

					closeCodecStream(currentInput);

					return Z7Result.NONE;
				}
			}
		}

		// The receipt is reported after the encryption check and before handler lookup, so it is
		// reported even when no handler is found.
		if(packetObserver != null)
		{
			// Let the observer know one packet was successful
			packetObserver.handleNack(packetHeader, (byte) 0);
		}

		// Find content handler and dispatch to it
		// Content Handler by src address first
		CommandHandler handler = null;

		Record clientIdMap;

		// contentRequestIndex packs contentId with the destination version, the same way
		// handlerForAddress does.
		int contentRequestIndex = ((int) contentId << 16) |
		                          packetHeader.getDestinationAddress().getVersion();
		int contentOnlyIndex = ((int) contentId) << 16;

		// Lookup order in the source's map: exact (contentId, version), then contentId alone, then
		// any contentId for this version (0xFFFF0000 | version), then 0xFFFF0000. Content 0x0012
		// sent to version 3 tries 0x00120003, 0x00120000, 0xFFFF0003 and 0xFFFF0000.
		synchronized(contentHandlers)
		{
			clientIdMap = (Record) contentHandlers.get(packetHeader.getSourceAddress());

			if(clientIdMap != null)
			{
				// specific handler for version, contentId
				handler = (CommandHandler) clientIdMap.get(contentRequestIndex);

				if(!(handler != null))
				{
					// specific handler for contentId
					contentOnlyIndex = ((int) contentId) << 16;
					handler = (CommandHandler) clientIdMap.get(contentOnlyIndex);

					if(!(handler != null))
					{
						// specific handler for version (any contentId)
						contentOnlyIndex = 0xFFFF0000 | packetHeader.getDestinationAddress().getVersion();
						handler = (CommandHandler) clientIdMap.get(contentOnlyIndex);

						if(!(handler != null))
						{
							// default handler for client ID
							contentOnlyIndex = 0xFFFF0000;
							handler = (CommandHandler) clientIdMap.get(contentOnlyIndex);
						}
					}
				}
			}

			// If nothing is found yet and the source version is not 0, the same four keys are
			// tried on the map for the source address with version 0.
			if(handler == null 
				&& packetHeader.getSourceAddress().getVersion() != 0)
			{
				// Try again with version 0 for the source address
				
				UniqueId tempUniqueId = new UniqueId(packetHeader.getSourceAddress().getHigh(),
				                                     packetHeader.getSourceAddress().getTail(), (byte) 0);
				Record tempClientIdMap = (Record) contentHandlers.get(tempUniqueId);

				if(tempClientIdMap != null)
				{
					// specific handler for version, contentId
					handler = (CommandHandler) tempClientIdMap.get(contentRequestIndex);

					if(!(handler != null))
					{
						// specific handler for contentId
						contentOnlyIndex = ((int) contentId) << 16;
						handler = (CommandHandler) tempClientIdMap.get(contentOnlyIndex);

						if(!(handler != null))
						{
							// specific handler for version (any contentId)
							contentOnlyIndex = 0xFFFF0000 | packetHeader.getDestinationAddress().getVersion();
							handler = (CommandHandler) tempClientIdMap.get(contentOnlyIndex);

							if(!(handler != null))
							{
								// default handler for client ID
								contentOnlyIndex = 0xFFFF0000;
								handler = (CommandHandler) tempClientIdMap.get(contentOnlyIndex);
							}
						}
					}
				}
			}
		}

		// Next comes the content-id table, exact key first and content-only key second, and
		// finally the fallback handler.
		if(!(handler != null))
		{
			// Content Handler by content id
			synchronized(contentHandlersById)
			{
				// specific handler for version, contentId
				handler = (CommandHandler) contentHandlersById.get(contentRequestIndex);

				if(!(handler != null))
				{
					// specific handler for contentId
					contentOnlyIndex = ((int) contentId) << 16;
					handler = (CommandHandler) contentHandlersById.get(contentOnlyIndex);

					if(!(handler != null))
					{
						handler = defaultHandler;
					}
				}
			}
		}

		// With no handler, the stream is closed and a nack with reason 24 goes out only if an
		// answer is wanted.
		if(handler == null)
		{
			log.error("No content handler available => ignoring data");
			closeCodecStream(currentInput);

			// Only need to send nack if a response is needed.
			// Otherwise just discard the packet.
			if((flags & 0x01) != 0 || (flags & 0x10) != 0)
			{
				sendNack(packetHeader.getDestinationAddress().getVersion(),
				         packetHeader.getSourceAddress(), packetId, (byte) 24);
			}

			return Z7Result.NONE;
		}

		if((flags & 0x08) != 0)
		{
			if(isVerbose)
			{
				log.info("Received sequence number" + (sequenceId & 0xFFFF));
			}

			// sequence ids without the high bit must be zero
			if((sequenceId & 0x8000) == 0)
			{
				// sendDataPacket writes sequence 0, which passes this check; a nonzero id below
				// 0x8000 is nacked with 64 and dropped, even when no answer was requested.
				if(sequenceId != 0)
				{
					log.error("Received packet out of order");
					sendNack(packetHeader.getDestinationAddress().getVersion(),
					         packetHeader.getSourceAddress(), packetId,
					         (byte) 64);
					closeCodecStream(currentInput);

					return Z7Result.NONE;
				}
			}
		}

		QueuedAction qAction = null;

		// 0x20 marks a response to one of our requests, which is matched to its pending entry by
		// packet id.
		if((flags & 0x20) != 0)
		{
			PendingPacket pp = null;

			// With 0x80 set, no pending entry is looked up, so pp stays null and the response is
			// logged and dropped.
			if((flags & 0x80) == 0)
			{
				synchronized(pendingPackets)
				{
					boolean shouldRemove = true;

					pp = (PendingPacket) pendingPackets.get(packetId);

					if(pp != null)
					{
						UniqueId sourceAddress = packetHeader.getSourceAddress();
						UniqueId key = pp.getAddress();

						if(sourceAddress != null && key != null && !sourceAddress.equalsIgnoreVersion(key))
						{
							log.error("Received response with matching packet (" + packetId +
							          "), but different transport address.");
							shouldRemove = false;
							pp = null;
						}
					}

					// A response from the wrong address leaves the entry pending for the right
					// sender; in every other case the entry is removed, found or not.
					if(shouldRemove)
					{
						pendingPackets.remove(packetId);
					}
				}
			}

			// The pending entry's getPacketId() must equal the response's content id before the
			// handler runs.
			if(pp == null)
			{
				log.error("ATM 2173 - ignoring packet");
			}
			else if(pp.getPacketId() != contentId)
			{
				log.fatal("ATM 2180 - ignoring packet");
			}
			else
			{
				Object originalToken = pp.getToken();

				if(pp.getObserver() != null)
				{
					pp.getObserver().onResult(packetHeader.getSourceAddress(), originalToken);
				}

				if(log.isVerbose())
				{
					String msg = describePacket(false, packetHeader, contentId, commandId,
					                            flags, packetId);
					log.warn(msg);

					if(isVerbose)
					{
						log.info("passing response to content handler, original token: " + originalToken);
					}
				}

				// The handler gets the token the request was sent with, so it can tie the response
				// to its request.
				result = handler.handleNotification(originalToken, packetHeader, contentId, commandId,
				                                currentInput);
			}
		}
		else if((flags & 0x10) != 0)
		{
			// The new token records the source, the packet id and whether 0x01 was set; it stays
			// in receivedTokens until sendResponse or sendNack answers it.
			QueuedAction request = new QueuedAction(packetHeader.getSourceAddress(),
			                                        packetId, true,
			                                        (flags & 0x01) != 0,
			                                        packetHeader.getDestinationAddress().getVersion());

			// Keep the request token so that a response or nack can be sent later
			synchronized(receivedTokens)
			{
				receivedTokens.put(request, request);
			}

			if(isVerbose)
			{
				log.info("passing request to content handler");
			}

			if(log.isVerbose())
			{
				String msg = describePacket(false, packetHeader, contentId, commandId,
				                            flags, packetId);
				log.warn(msg);
			}

			// The request token is passed to handleResponse.
			result = handler.handleResponse(request, packetHeader, contentId, commandId, currentInput);
		}
		else
		{
			// Plain data that wants an ack (0x01) gets a token for a later acknowledge or
			// sendNack; without 0x01 the handler gets a null token.
			if((flags & 0x01) != 0)
			{
				QueuedAction ackAction = new QueuedAction(packetHeader.getSourceAddress(),
				                                          packetId, false, true,
				                                          packetHeader.getDestinationAddress().getVersion());

				synchronized(receivedTokens)
				{
					receivedTokens.put(ackAction, ackAction);
					qAction = ackAction;
				}
			}

			if(isVerbose)
			{
				log.info("passing data to content handler");
			}

			if(log.isVerbose())
			{
				String msg = describePacket(false, packetHeader, contentId, commandId,
				                            flags, packetId);
				log.warn(msg);
			}

			result = handler.handleRequest(qAction, packetHeader, contentId, commandId, currentInput);
		}

		if(isVerbose)
		{
			log.info("...content handler returned result code: " + result);
		}

		return result;
	}

	/**
	 * Sends a nack (opcode 2) for one packet id: the header, the id, our address with the given
	 * version, and the reason byte.
	 */
	private Z7Result sendNack(byte destVersion, UniqueId destAddress, short packetId,
	                             byte reason)
	{
		UniqueId addr = new UniqueId(linkManager.getLocalAddress(), destVersion);
		byte relayHint = linkManager.getRelayHint(destAddress);

		// Length 36 is 9 more than an ack's 27, matching the 8 address bytes and 1 reason byte
		// that processNack reads after the id.
		PacketHeader header = new PacketHeader((byte) 1,
		                                       (byte) 2,
		                                       36,
		                                       addr, destAddress, relayHint);

		if(log.isVerbose())
		{
			String msg = describePacket(true, header, (short) 0, (short) 0, (short) 0, packetId);
			log.warn(msg);
		}

		synchronized(outputLock)
		{
			try
			{
				header.writeTo(output);
				output.writeShort(packetId);
				addr.writeTo(output);
				output.write(reason);
				output.flush();
			}
			catch(IOException ioe)
			{
				log.error("Failed to send nack");
				return Z7Result.NETWORK_ERROR;
			}
		}

		return Z7Result.NONE;
	}

	/**
	 * The public entry asks for prior packets, sets ackLast, statusRequested and isResponse to
	 * false, and uses a fresh packet id.
	 */
	public final Z7Result sendTracked(byte destVersion, UniqueId destAddress,
	                                     Callback observer, Object token,
	                                     boolean priorPackets, boolean ackLast,
	                                     boolean statusRequested)
	{
		return sendTracked(destVersion, destAddress, observer, token, true, false, false,
		                   false, linkManager.nextPacketId());
	}

	/**
	 * Sends a status packet (opcode 5), optionally listing the ids of received tokens for this
	 * endpoint, and registers it as pending when an observer is given.
	 */
	private Z7Result sendTracked(byte destVersion, UniqueId destAddress,
	                                Callback observer, Object token,
	                                boolean priorPackets, boolean ackLast,
	                                boolean statusRequested, boolean isResponse, short packetId)
	{
		// An observer sets 0x01 and 0x04, so the peer's processStatus answers the 0x04 branch with
		// a status reply, which it checks before 0x01.
		short flags = 0;

		if(priorPackets)
		{
			flags = 0x02;
		}

		if(observer != null)
		{
			flags |= 0x01 | 0x04;
		}

		if(ackLast)
		{
			flags |= 0x10;
		}

		if(statusRequested)
		{
			flags |= 0x20;
		}

		if(isResponse)
		{
			flags |= 0x08;
		}

		// Collect the packet ids of the received packets for this endpoint
		Bundle priorities = new ArrayItemList();

		// Lists the priority field, the same field sendResponse uses as packet id, of every
		// received token whose kind and level match this endpoint and version.
		if(priorPackets)
		{
			synchronized(receivedTokens)
			{
				for(int i = 0; i < receivedTokens.size(); i++)
				{
					QueuedAction qAction = (QueuedAction) receivedTokens.valueAt(i);

					if(qAction.kind.equals(destAddress) &&
					   qAction.level == destVersion)
					{
						priorities.add(new Short(qAction.priority));
					}
				}
			}
		}

		// The size is 29 bytes plus two per listed id: three ids give 35.
		int packetSize = 29 + 2 * priorities.size();

		byte relayId = linkManager.getRelayHint(destAddress);
		UniqueId endpoint = new UniqueId(linkManager.getLocalAddress(), destVersion);
		PacketHeader pkHeader = new PacketHeader((byte) 1, (byte) 5,
		                                         packetSize, endpoint, destAddress, relayId);

		// The entry is registered before writing so a quick reply finds it, and it is removed
		// again if the write fails.
		if(observer != null)
		{
			synchronized(pendingPackets)
			{
				pendingPackets.put(packetId,
				                   new PendingPacket(observer, token, destAddress, (short) -1, false, destVersion, true));
			}
		}

		if(log.isVerbose())
		{
			String msg = describePacket(true, pkHeader, (short) 0, (short) 0, (short) 0, packetId);
			log.warn(msg);
		}

		synchronized(outputLock)
		{
			try
			{
				pkHeader.writeTo(output);
				output.writeShort(packetId);
				output.writeShort(flags);

				Enumerator statusIds = priorities.enumerate();

				while(statusIds.hasNext())
				{
					Short statusPrio = (Short) statusIds.next();
					output.writeShort(statusPrio.shortValue());
				}

				output.flush();
			}
			catch(IOException ioe)
			{
				log.error("failed to send status");

				// Just remove it so the observer is never notified.
				synchronized(pendingPackets)
				{
					pendingPackets.remove(packetId);
				}

				return Z7Result.NETWORK_ERROR;
			}
		}

		return Z7Result.NONE;
	}

	/**
	 * Notifies failure to all observers with an outstanding packet.
	 * <p/>
	 * This method is called when reading the multiplexer input stream fails.
	 */
	public final void failPendingPackets(byte failureCode)
	{
		// Drains pending packets one at a time, reporting code 19 to each observer with our local
		// address and the packet's version as the source.
		PendingPacket pp;

		// Polling releases the lock between entries, so observers run unlocked and packets added
		// in the meantime are drained too.
		while((pp = pollPendingPacket()) != null)
		{
			if(pp.observer != null)
			{
				UniqueId src = new UniqueId(linkManager.getLocalAddress(), pp.version);
				pp.observer.onResultCode(src, pp.token, (byte) 19);
			}
		}
	}

	/**
	 * Returns and removes the first PendingPacket from the pending list.
	 * Returns null if the pending list is empty.
	 */
	private PendingPacket pollPendingPacket()
	{
		synchronized(pendingPackets)
		{
			if(pendingPackets.size() > 0)
			{
				return (PendingPacket) pendingPackets.removeAt(0);
			}
		}

		return null;
	}

	//----------------------------------------------------------------------
	//
	//  private implementation
	//
	//----------------------------------------------------------------------

	// Encodes and sends a data packet; tracks it as pending when an observer is given.
	private Z7Result sendDataPacket(byte destVersion, UniqueId destAddress,
	                                   short contentId, short commandId, short packetId,
	                                   Object data, Callback observer, Object token,
	                                   boolean plainText, byte priority, short flags,
	                                   ProfileRecord paramContext)
	{
		// Frames one data packet: the fixed fields go into the buffer raw, content and payload
		// pass through the encoder chain, and the finished buffer is written after a header whose
		// length is known only then.
		Z7Result result = Z7Result.NONE;

		byte relayId = linkManager.getRelayHint(destAddress);
		UniqueId endpoint = new UniqueId(linkManager.getLocalAddress(), destVersion);
		// Length 0 is a placeholder until setLength fills it in after encoding.
		PacketHeader packetHeader = new PacketHeader((byte) 1, (byte) 0,
		                                             0, endpoint, destAddress, relayId);

		// buffers the encoded payload so the final header can then
		// be emitted.
		ByteBufferStream byteBufferStream = new ByteBufferStream();
		DataOutputStream encryptedStream = new DataOutputStream(byteBufferStream);

		// An explicit context, as passed by sendResponse, takes precedence over the endpoint's
		// stored one.
		ProfileRecord context = paramContext != null ? paramContext : linkManager.findSecurityContext(
		                                                                 destVersion, destAddress);
		byte[] encryptionKey;
		// plainText or a missing context leaves the key null; encryption codecs are then either
		// skipped (plainText) or fail with ENCRYPTION_KEY_MISSING.
		if(plainText)
		{
			encryptionKey = null;
		}
		else if(context == null)
		{
			encryptionKey = null;
		}
		else
		{
			encryptionKey = context.data;
		}

		// Active output stream, updated for each codec
		OutputStream currentOutput = encryptedStream;

		// this is the descriptor info required by the decoder
		ByteBufferStream descriptors = new ByteBufferStream();
		DataOutputStream outer = new DataOutputStream(descriptors);
		boolean success = true;
		boolean isVerbose = log.isVerbose();

		if(isVerbose && plainText)
		{
			log.info("disabling encryption for this message");
		}

		ProfileRecord localContext = context;
		// The context's slots list gives the codec chain; without a context the list is empty and
		// the payload goes out unencoded.
		Bundle slots = localContext == null ? new ArrayItemList() : localContext.slots;
		int slotCount = slots.size();

		// Walking slots from last to first makes each new encoder wrap the previous one, so slot 0
		// is outermost and sees the data first. With slots [32, 64], 64 wraps the buffer, 32 wraps
		// 64, and the descriptors read 64 then 32.
		for(int i = slotCount - 1; success && i >= 0; i--)
		{
			try
			{
				short codecId = ((Short) slots.get(i)).shortValue();
				OutputStream newOutput = null;
				boolean isEncryptionCodec = false;

				switch(codecId)
				{
					case 32:
						newOutput = createEncoder(codecId, encryptionKey, currentOutput);
						break;
					case 64:
						isEncryptionCodec = true;

						if(encryptionKey != null)
						{
							newOutput = createEncoder(codecId, encryptionKey, currentOutput);
						}

						break;
					case 96:
						isEncryptionCodec = true;

						if(encryptionKey != null)
						{
							newOutput = createEncoder(codecId, encryptionKey, currentOutput);
						}

						break;
					case 97:
						isEncryptionCodec = true;

						if(encryptionKey != null)
						{
							newOutput = createEncoder(codecId, encryptionKey, currentOutput);
						}

						break;
					default:
					{
						log.fatal("unsupported codecId " + codecId);
						success = false;
						result = Z7Result.UNSUPPORTED_CODEC;
						break;
					}
				}

				// The checks run in this order: an unknown codec, an encryption codec skipped for
				// plainText (no descriptor written, stream unchanged), a missing key, then a null
				// encoder.
				if(!success)
				{
					break;
				}
				else if(plainText && isEncryptionCodec)
				{
					// skip encryption codecs for plain text messages
					continue;
				}
				else if(isEncryptionCodec && encryptionKey == null)
				{
					// Drop packet because we can not send it encrypted without an encryption key
					log.fatal("trying to encrypt packet, but don't have a key for the endpoint");
					success = false;
					result = Z7Result.ENCRYPTION_KEY_MISSING;
					break;
				}
				else if(newOutput == null)
				{
					success = false;
					result = Z7Result.CODEC_ERROR;
					break;
				}

				currentOutput = newOutput;

				// Record the codec id in the descriptor block
				if((codecId & 0xe000) != 0) // this codec uses 2 bytes for id
				{
					// Ids with any of the top three bits set take two bytes; 0xE105 is written as
					// E1 05, which processPayload reads back as one two-byte id.
					outer.writeShort(codecId);
				}
				else
				{
					outer.write((byte) codecId);
				}
			}
			catch(IOException e)
			{
				log.error("Error writing codec chain descriptor");

				// On error, a Loadable stream is cleaned up by calling loadData.
				if(currentOutput instanceof Loadable)
				{
					try
					{
						((Loadable) currentOutput).loadData();
					}
					catch(IOException iox)
					{
						log.warn("Unable to close Z7CodecEncoder", iox);
					}
				}

				success = false;
				result = Z7Result.NETWORK_ERROR;
				break;
			}
		}

		if(success)
		{
			if(isVerbose)
			{
				log.info("Codec chain built with " + slotCount + " codecs " + slots);
			}

			try
			{
				if(isVerbose)
				{
					log.info("Sending packet id " + (packetId & 0xFFFF));
				}

				// The packet id, flags word, sequence number and descriptors go into the buffer
				// directly, not through the codecs, so the receiver can read them before building
				// its decoders.
				encryptedStream.writeShort(packetId);

				if(isVerbose)
				{
					log.info("Sending flags " + (flags & 0xFFFF) + " and priority " + (priority & 0x03));
				}

				// & binds tighter than |, so this is (flags << 2) | (priority & 3): flags 0x10
				// with priority 2 gives 0x42.
				encryptedStream.writeShort((short) (flags << 2 | priority & 0x03));

				if((flags & 0x08) != 0)
				{
					// The sequence number written is 0, which processPayload accepts.
					int packetSequenceNumber = 0;

					if(isVerbose)
					{
						log.info("Sending sequence number " + packetSequenceNumber);
					}

					encryptedStream.writeShort(packetSequenceNumber);
				}

				// One count byte, then the descriptor bytes; the count is in bytes, so a two-byte
				// id adds 2 to it.
				encryptedStream.write((byte) descriptors.size());
				encryptedStream.write(descriptors.getBuffer(), 0, descriptors.size());

				DataOutputStream contentStream;

				if(currentOutput instanceof DataOutputStream)
				{
					contentStream = (DataOutputStream) currentOutput;
				}
				else
				{
					contentStream = new DataOutputStream(currentOutput);
				}

				// The content and command ids are the first bytes through the codec chain,
				// matching what processPayload reads from its decoded stream.
				contentStream.writeShort(contentId);
				contentStream.writeShort(commandId);
				contentStream.flush();

				// A byte array is written raw; anything else is serialized by ProtocolReader's
				// writeObject.
				if(data instanceof byte[])
				{
					currentOutput.write((byte[]) data);
				}
				else
				{
					ProtocolReader writer = new ProtocolReader(currentOutput);
					writer.writeObject(data);
				}

				currentOutput.flush();
			}
			catch(IOException ioe)
			{
				log.error("Failed to serialize data: " + ioe.getMessage());
				success = false;

				result = Z7Result.NETWORK_ERROR;
			}
			finally
			{
				// Cleanup any codecs which require their .close() method
				// to be called as part of of their cleanup.
				if(currentOutput instanceof Loadable)
				{
					// loadData runs in the finally block whether or not encoding failed, and
					// before the buffer size is read below.
					try
					{
						((Loadable) currentOutput).loadData();
					}
					catch(IOException iox)
					{
						log.warn("Unable to close Z7CodecEncoder", iox);
					}
				}
			}

			if(success)
			{
				if(isVerbose)
				{
					log.info("Payload size after codec processing: " + byteBufferStream.size());
				}

				// The length is the header length plus the buffered body: a 40-byte body gives
				// HEADER_LENGTH + 40.
				int bodySize = PacketHeader.HEADER_LENGTH + byteBufferStream.size();

				packetHeader.setLength(bodySize);

				if(log.isVerbose())
				{
					String msg = describePacket(true, packetHeader, contentId, commandId,
					                            flags, packetId);
					log.warn(msg);
				}

				// see if we need to add this into the pending list...
				if(observer != null)
				{
					boolean isRequest = (flags & 0x10) != 0;

					synchronized(pendingPackets)
					{
						// The entry is registered before the write so a reply that races the flush
						// finds it, and it is removed again if the write throws.
						pendingPackets.put(packetId,
						                   new PendingPacket(observer, token, destAddress, contentId,
						                                     isRequest, destVersion, false));
					}
				}

				synchronized(outputLock)
				{
					if(isVerbose)
					{
						log.info("send data header: " + packetHeader);
					}

					try
					{
						packetHeader.writeTo(output);
						output.write(byteBufferStream.getBuffer(), 0, byteBufferStream.size());
						output.flush();
						return result;
					}
					catch(IOException ioe)
					{
						log.verbose("Failed to send data ", ioe);
						log.error("Failed to send data, m_outputStream = " + output);

						Z7Result failure = Z7Result.NETWORK_ERROR;

						// Notify the observer of the failure
						if(observer != null)
						{
							// On a write failure the observer hears code 19 at once, with our own
							// endpoint as the address, and no ack is awaited.
							observer.onResultCode(endpoint, token, (byte) 19);
						}

						// Don't wait for an ack, the packet wasn't sent
						synchronized(pendingPackets)
						{
							pendingPackets.remove(packetId);
						}

						return failure;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Constructs the decoding stream for a codec.
	 *
	 * @param codecId        codec identifier
	 * @param encryptionKey  the symmetrical key for the upstream data stream
	 * @param upstreamSource the upstream stream which the new decoder should be based upon
	 * @return newly constructed decoding stream, or null if there was a problem
	 */
		public abstract InputStream createDecoder(short codecId, byte[] encryptionKey, InputStream upstreamSource);


	/**
	 * Constructs the encoding stream for a codec.
	 *
	 * @param codecId               codec identifier
	 * @param encryptionKey         the symmetrical key for the stream
	 * @param downStreamDestination the downstream consumer which the new stream should forward on to
	 * @return the new codec output, or null if there was a problem
	 */
	public abstract OutputStream createEncoder(short codecId, byte[] encryptionKey, OutputStream downStreamDestination);


	/**
	 * Handles a received packet header together with the remaining packet input.
	 *
	 * @param header the received packet header
	 * @param input  the packet input
	 */
	public abstract void processContent(PacketHeader header, DataInputStream input);

	/** close the stream if it's a CodecStream for cleanup. */
	private static void closeCodecStream(InputStream input)
	{
		// Only Loadable streams need cleanup; loadData failures are logged, not rethrown.
		if(input != null && input instanceof Loadable)
		{
			try
			{
				((Loadable) input).loadData();
			}
			catch(IOException iox)
			{
				log.error("Unable to clean up the inputstream", iox);
			}
		}
	}

	public static String contentIdString(short contentId)
	{
		return "ContentId:" + contentId;
	}

	/** @return a string describing the packet */
	private static String describePacket(boolean sent, PacketHeader header, short contentId, short commandId, short flags, short sequenceId)
	{
		// Builds a one-line log text from the direction, flags, opcode, content details for data
		// packets, and the address pair with the packet id.
		StringBuffer buf = new StringBuffer();
		byte opCode = header.getOpCode();

		if(sent)
		{
			buf.append("---> Sending ");
		}
		else
		{
			buf.append("<--- Received ");
		}

		buf.append(flagsToString(flags) + " OpCode:" + opCode + " ");

		if(opCode == 0)
		{
			if(contentId != 0)
			{
				buf.append("ContentId:" + contentId);
				buf.append(" ");
				buf.append("Com:" + commandId + " Cont:" + contentId);
				buf.append(" ");
			}
			else
			{
				buf.append("a data message ");
			}

			// 'response' is appended only when 'request' is not already in the text, so a packet
			// with both flags reads as a request.
			if((flags & 0x10) != 0 && (buf.toString().indexOf("request") == -1))
			{
				buf.append("request ");
			}

			if((flags & 0x20) != 0 && (buf.toString().indexOf("request") == -1))
			{
				buf.append("response ");
			}
		}

		// Log all on the addresses.
		UniqueId destAddress = header.getDestinationAddress();
		UniqueId srcAddress = header.getSourceAddress();

		// Opcodes 1, 2 and 4 print the destination before the source, and the others print the
		// source first; each address is shown as high-tail-version in hex.
		if(opCode == 1 ||
		   opCode == 2 ||
		   opCode == 4)
		{
			buf.append("[");
			buf.append(Integer.toHexString(destAddress.getHigh()));
			buf.append("-");
			buf.append(Integer.toHexString(destAddress.getTail()));
			buf.append("-");
			buf.append(Integer.toHexString(destAddress.getVersion()));
			buf.append("->");
			buf.append(Integer.toHexString(srcAddress.getHigh()));
			buf.append("-");
			buf.append(Integer.toHexString(srcAddress.getTail()));
			buf.append("-");
			buf.append(Integer.toHexString(srcAddress.getVersion()));
			buf.append(":");
			buf.append(sequenceId);
			buf.append("] ");
		}
		else
		{
			buf.append("[");
			buf.append(Integer.toHexString(srcAddress.getHigh()));
			buf.append("-");
			buf.append(Integer.toHexString(srcAddress.getTail()));
			buf.append("-");
			buf.append(Integer.toHexString(srcAddress.getVersion()));
			buf.append("->");
			buf.append(Integer.toHexString(destAddress.getHigh()));
			buf.append("-");
			buf.append(Integer.toHexString(destAddress.getTail()));
			buf.append("-");
			buf.append(Integer.toHexString(destAddress.getVersion()));
			buf.append(":");
			buf.append(sequenceId);
			buf.append("] ");
		}

		return buf.toString();
	}

	private static String flagsToString(short flags)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(" Flags 0x");
		// Writes the low byte as two upper-case hex digits
		int mask;

		// i = 1 takes bits 4 to 7 and i = 0 takes bits 0 to 3: flags 0x3A give '3', then 'A' (10 +
		// 'A' - 10), so the text reads " Flags 0x3A".
		for(int i = 1; i >= 0; i--)
		{
			int nibble = (flags & (0xF << (i << 2))) >> (i << 2);
			mask = nibble < 10 ? nibble + '0' : nibble + 'A' - 10;
			buf.append((char) mask);
		}

		return buf.toString();
	}
}
