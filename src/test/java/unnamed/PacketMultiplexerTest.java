package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * Two multiplexer ends joined by piped streams.
 */
public class PacketMultiplexerTest
{
	private static final UniqueId ADDR_A = new UniqueId(0x101, 1, (byte) 0);
	private static final UniqueId ADDR_B = new UniqueId(0x202, 2, (byte) 0);

	private ActivityTrackingConnection a;
	private ActivityTrackingConnection b;
	private DataOutputStream rawToB;
	private DataInputStream rawFromB;
	private DataOutputStream rawToA;

	/** Records what an observer was told. */
	static class Observer implements Callback
	{
		Object resultToken;
		Object codeToken;
		byte code = -1;

		public void onResult(UniqueId id, Object data)
		{
			resultToken = data;
		}

		public void onResultCode(UniqueId id, Object data, byte code)
		{
			codeToken = data;
			this.code = code;
		}

		public void onError(UniqueId id, Object data)
		{
		}
	}

	/** Records the last packet a content handler was given. */
	static class Handler implements CommandHandler
	{
		String kind;
		Object ref;
		short commandId = -1;

		private Z7Result record(String kind, Object ref, short commandId)
		{
			this.kind = kind;
			this.ref = ref;
			this.commandId = commandId;
			return Z7Result.NONE;
		}

		public Z7Result handleRequest(Object ref, PacketHeader header, short contentId, short commandId,
		                                 InputStream is)
		{
			return record("data", ref, commandId);
		}

		public Z7Result handleResponse(Object ref, PacketHeader header, short contentId, short commandId,
		                                  InputStream is)
		{
			return record("request", ref, commandId);
		}

		public Z7Result handleNotification(Object ref, PacketHeader header, short contentId, short commandId,
		                                      InputStream is)
		{
			return record("response", ref, commandId);
		}
	}

	private static ActivityTrackingConnection end(UniqueId address)
	{
		ConfigStore config = new ConfigStore();
		config.setLocalAddress(address);
		return new ActivityTrackingConnection(null, null, config, new ConnectionCodec());
	}

	@Before
	public void setUp() throws Exception
	{
		PipedInputStream aIn = new PipedInputStream(8192);
		PipedInputStream bIn = new PipedInputStream(8192);
		PipedOutputStream aOut = new PipedOutputStream(bIn);
		PipedOutputStream bOut = new PipedOutputStream(aIn);

		a = end(ADDR_A);
		b = end(ADDR_B);
		a.resetStreams(new DataOutputStream(aOut), new DataInputStream(aIn));
		b.resetStreams(new DataOutputStream(bOut), new DataInputStream(bIn));
		rawToB = new DataOutputStream(aOut);
		rawFromB = new DataInputStream(aIn);
		rawToA = new DataOutputStream(bOut);
	}

	/**
	 * A sends B a content 300 request, and B acks it on the wire. A's entry stays pending for the
	 * response with its observer cleared. Returns B's token for the request.
	 */
	private QueuedAction ackedRequest(Observer observer) throws Exception
	{
		Handler handler = new Handler();
		b.handlerForContentId((byte) 0, (short) 300, handler);
		a.sendRequestDefault((byte) 0, ADDR_B, (short) 300, (short) 1, new byte[] {1}, observer, "request-token");
		b.processInput();

		// B's acknowledge sends nothing for a request, so the ack goes in raw.
		QueuedAction request = (QueuedAction) handler.ref;
		new PacketHeader((byte) 1, (byte) 1, PacketHeader.HEADER_LENGTH + 2, ADDR_B, ADDR_A, (byte) 0).writeTo(rawToA);
		rawToA.writeShort(request.priority);
		rawToA.flush();
		a.processInput();
		assertEquals("request-token", observer.resultToken);
		return request;
	}

	/** B sends A a content 300 data packet, and A must still read it. */
	private void assertLaterInputIsProcessed()
	{
		Handler handler = new Handler();
		a.handlerForContentId((byte) 0, (short) 300, handler);
		b.sendData((byte) 0, ADDR_A, (short) 300, (short) 6, new byte[] {2}, null, null, false, false, (byte) 1, false);
		a.processInput();
		assertEquals(6, handler.commandId);
	}

	@Test
	public void dataPacketReachesHandlerAndSenderGetsAck()
	{
		final byte[][] received = new byte[1][];
		b.handlerForContentId((byte) 0, (short) 300, new CommandHandler()
		{
			public Z7Result handleRequest(Object ref, PacketHeader header, short contentId, short commandId,
			                                 InputStream is)
			{
				try
				{
					received[0] = new byte[3];
					new DataInputStream(is).readFully(received[0]);
				}
				catch(Exception e)
				{
					throw new RuntimeException(e);
				}
				b.acknowledge(header.getDestinationAddress().getVersion(), header.getSourceAddress(), ref);
				return Z7Result.NONE;
			}

			public Z7Result handleResponse(Object ref, PacketHeader header, short contentId, short commandId,
			                                  InputStream is)
			{
				throw new AssertionError("not a request");
			}

			public Z7Result handleNotification(Object ref, PacketHeader header, short contentId, short commandId,
			                                      InputStream is)
			{
				throw new AssertionError("not a response");
			}
		});
		Observer observer = new Observer();
		String token = "data-token";

		a.sendData((byte) 0, ADDR_B, (short) 300, (short) 5, new byte[] {7, 8, 9}, observer, token,
		           false, false, (byte) 1, false);
		b.processInput();
		a.processInput();

		assertNotNull(received[0]);
		assertEquals(9, received[0][2]);
		assertEquals(token, observer.resultToken);
	}

	@Test
	public void fullSendRequestCarriesItsContentCommandAndObserver()
	{
		Handler handler = new Handler();
		b.handlerForContentId((byte) 0, (short) 300, handler);
		Observer observer = new Observer();

		a.sendRequest((byte) 0, ADDR_B, (short) 300, (short) 5, new byte[] {1}, observer, "send-token", false, false);
		b.processInput();

		assertEquals(5, handler.commandId);
		b.acknowledge((byte) 0, ADDR_A, handler.ref);
		a.processInput();
		assertEquals("send-token", observer.resultToken);
	}

	@Test
	public void plainTextSendResponseReachesRequesterHandler()
	{
		Handler handlerA = new Handler();
		a.handlerForContentId((byte) 0, (short) 300, handlerA);
		Handler handlerB = new Handler();
		b.handlerForContentId((byte) 0, (short) 300, handlerB);
		Observer observer = new Observer();

		a.sendRequestDefault((byte) 0, ADDR_B, (short) 300, (short) 1, new byte[] {1}, observer, "request-token");
		b.processInput();
		b.sendResponse((byte) 0, ADDR_A, (short) 300, (short) 7, new byte[] {2}, handlerB.ref, false);
		a.processInput();

		assertEquals("response", handlerA.kind);
		assertEquals("request-token", handlerA.ref);
		assertEquals(7, handlerA.commandId);
		assertEquals("request-token", observer.resultToken);
	}

	@Test
	public void nackedRequestFailsWithNackReason()
	{
		Observer observer = new Observer();
		String token = "request-token";

		// B has no handler for content 301, so it nacks the request with reason 24
		a.sendRequestDefault((byte) 0, ADDR_B, (short) 301, (short) 1, new byte[] {1}, observer, token);
		b.processInput();
		a.processInput();

		assertEquals(token, observer.codeToken);
		assertEquals(24, observer.code);
		assertEquals(null, observer.resultToken);
	}

	@Test
	public void nackForAckedRequestIsTakenWithoutItsObserver() throws Exception
	{
		Observer observer = new Observer();
		QueuedAction request = ackedRequest(observer);

		b.sendNack((byte) 0, request, false, (byte) 24);
		a.processInput();

		assertEquals(-1, observer.code);
		assertLaterInputIsProcessed();
	}

	@Test
	public void statusLackingAnAckedRequestIsTakenWithoutItsObserver() throws Exception
	{
		Observer observer = new Observer();
		ackedRequest(observer);
		// Entries sent in the last 500 ms are not failed by a status list.
		Thread.sleep(600);

		// A status packet (id 99) from B listing no received ids
		new PacketHeader((byte) 1, (byte) 5, PacketHeader.HEADER_LENGTH + 4, ADDR_B, ADDR_A, (byte) 0).writeTo(rawToA);
		rawToA.writeShort(99);
		rawToA.writeShort(0x02);
		rawToA.flush();
		a.processInput();

		assertLaterInputIsProcessed();
	}

	@Test
	public void badHeaderIsNackedWithItsErrorCode() throws Exception
	{
		// version 2 is not understood: a header with no body
		new PacketHeader((byte) 2, (byte) 0, PacketHeader.HEADER_LENGTH, ADDR_A, ADDR_B, (byte) 0).writeTo(rawToB);
		rawToB.flush();
		b.processInput();

		short first = rawFromB.readShort();
		PacketHeader nack = PacketHeader.readFrom(first, rawFromB);
		assertEquals(2, nack.getOpCode());
		assertTrue(nack.isValid());
		assertEquals(11, nack.getLength());
		assertEquals(0, rawFromB.readShort());
		rawFromB.readFully(new byte[8]);
		assertEquals(PacketHeader.ERROR_VERSION, rawFromB.readByte());
	}
}
