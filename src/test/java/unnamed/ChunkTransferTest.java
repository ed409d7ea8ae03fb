package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * A chunked download writes each answered chunk to the task's stream in order and finishes the
 * task with the last one.
 */
public class ChunkTransferTest
{
	static class Listener implements CallbackListener
	{
		Z7Result result;

		public void onResult(Task task, Z7Result resultCode)
		{
			result = resultCode;
		}
	}

	private static Record chunk(int offset, String data, boolean last)
	{
		Record r = new Record();
		r.put(BaseRequestHandler.KEY_CONTENT, new Short((short) 256));
		r.put(BaseRequestHandler.KEY_OFFSET, new Integer(offset));
		r.put(BaseRequestHandler.KEY_DATA, data.getBytes());
		r.put(BaseRequestHandler.KEY_LAST, last ? Boolean.TRUE : Boolean.FALSE);
		return r;
	}

	/** A channel that keeps the bytes posted to it and the last flag of the latest post. */
	static class PostedData implements Item
	{
		ByteArrayOutputStream posted = new ByteArrayOutputStream();
		boolean last;

		public Z7Result receiveData(Object params, int offset, byte[] data, int len, boolean last)
		{
			posted.write(data, 0, data.length);
			this.last = last;
			return Z7Result.NONE;
		}

		public Z7Result sendRequest(Object params, int offset, int len) { return Z7Result.NONE; }
		public Z7Result cancelRequest(Object params) { return Z7Result.NONE; }
		public Z7Result finishRequest(Object params) { return Z7Result.NONE; }
		public void addDownloadListener(ChunkTransfer transfer) {}
		public void removeDownloadListener(ChunkTransfer transfer) {}
		public void addUploadListener(ChunkTransfer transfer) {}
		public void removeUploadListener(ChunkTransfer transfer) {}
		public void setHandler(CachedItem handler) {}
	}

	/** Uploads one chunk of the given size from a stream that hands out at most 3 bytes a read. */
	private static PostedData uploadInShortReads(String content, int dataLength)
	{
		new TaskScheduler(null);
		PostedData channel = new PostedData();
		InputStream shortReads = new ByteArrayInputStream(content.getBytes())
		{
			public synchronized int read(byte[] b, int off, int len)
			{
				return super.read(b, off, Math.min(len, 3));
			}
		};
		ChunkTransfer transfer = new ChunkTransfer(channel, new Record());
		Task task = new Task(28);
		task.setParam(6, shortReads);
		task.setParam(11, new Integer(dataLength));
		TaskScheduler.getInstance().submitTask(task);
		transfer.attempts = task.getDataId();
		transfer.uploadChunk(0, 32768);
		return channel;
	}

	@Test
	public void uploadSendsEveryByteWhenTheStreamReadsShort()
	{
		PostedData channel = uploadInShortReads("abcdefghij", 10);

		assertEquals("abcdefghij", new String(channel.posted.toByteArray()));
		assertTrue(channel.last);
	}

	@Test
	public void uploadMarksTheChunkLastWhenTheStreamEnds()
	{
		PostedData channel = uploadInShortReads("abcdefg", 10);

		assertEquals("abcdefg", new String(channel.posted.toByteArray()));
		assertTrue(channel.last);
	}

	@Test
	public void downloadReassemblesChunksInOrder()
	{
		new TaskScheduler(null);
		ConfigStore config = new ConfigStore();
		ActivityTrackingConnection link = new ActivityTrackingConnection(null, null, config, new ConnectionCodec());
		link.resetStreams(new DataOutputStream(new ByteArrayOutputStream()), new DataInputStream(new ByteArrayInputStream(new byte[0])));
		ItemFactory channels = new ItemFactory(link, (byte) 1, new UniqueId(15, 1, (byte) 1));
		BoundDataStore channel = (BoundDataStore) channels.getItem((short) 256, (byte) 1, new UniqueId(15, 1, (byte) 1));

		Record params = new Record();
		params.put(1051649, new Integer(7));
		ChunkTransfer transfer = new ChunkTransfer(channel, params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Listener listener = new Listener();
		Task task = new Task(27);
		task.setParam(6, body);
		task.setParam(8, transfer);
		task.setParam(11, new Integer(10));
		task.setListener(listener);
		TaskScheduler.getInstance().submitTask(task);
		transfer.attempts = task.getDataId();

		transfer.requestChunk(0, 4);
		channel.handle(params, (short) 1, chunk(0, "abcd", false));
		channel.handle(params, (short) 2, chunk(4, "efgh", false));
		assertEquals(null, listener.result);
		channel.handle(params, (short) 3, chunk(8, "ij", true));

		assertEquals("abcdefghij", new String(body.toByteArray()));
		assertEquals(Z7Result.NONE, listener.result);
	}
}
