/*
 * Keeps an index of entry ids paired with timestamps in two parallel vectors, plus counters and
 * flags. addEntry inserts pairs in descending timestamp order, and removeEntry drops a pair,
 * recording the id in recentIds when the timestamp matched. isFull and isStale apply a 100-entry
 * limit. writeTo and readFrom save and reload the pairs as a count followed by id/timestamp
 * records.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Folder extends GroupWrapper
{
	public short priority = 0;
	public short kind;
	public short attempts = 0;
	public int sequence;
	public	boolean fresh = true;
	public boolean dirty = false;
	public Vector timestamps;
	public Vector ids;
	public Vector recentIds; // ids of entries removed with a matching timestamp
	public int parentId;
	public int recordId;
	public boolean system;
	public boolean hidden;
	public boolean syncEnabled;
	public short syncFlags;

	/**
	 * Ignores accountId and sets sequence to -1; the config-backed constructor stores accountId in
	 * sequence instead.
	 */
	Folder(int accountId, short kind, short priority) {
		super();
		this.priority = priority;
		this.sequence = -1;
		this.kind = kind;
		ids = new Vector();
		timestamps = new Vector();
		recentIds = new Vector();
		fresh = false;
		attempts = 0;
	}
	
  Folder(ConfigBlock xc2,int accountId, short kind, short priority)
  {
    super(xc2);
    // The parent folder travels in the folder's record, so it survives storing and syncing.
    this.parentId = getInt(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, 0);
    this.priority =  priority;
    this.sequence = accountId;
    this.kind = kind;
		timestamps = new Vector();
		ids = new Vector();
		recentIds = new Vector();
		fresh = false;
		attempts = 0;
  }

  public final synchronized byte [] addEntry(long timeStamp, int id, boolean header) {
	// Rejects non-positive timestamps and ids whose low 16 bits read as a non-positive short, e.g.
	// 65536 casts to 0.
	if (timeStamp  <= 0 || ((short)id) <= 0)
		return null;
	boolean goodPlace = false;
	for (int i = 0; i < timestamps.size(); i++) {
		long ts = ((Long) timestamps.elementAt(i)).longValue();
		// The first smaller timestamp marks the slot, so timestamps stay descending and an equal
		// timestamp lands after the existing ones.
		if (ts < timeStamp) {
			//insert here
			timestamps.insertElementAt(new Long(timeStamp), i);
			ids.insertElementAt(new Integer(id), i);
			goodPlace = true;
			break;
		}
	}
	if (!goodPlace) {
		timestamps.addElement(new Long(timeStamp));
		ids.addElement(new Integer(id));
	}
	return null;
  }

  public final int getLastId() {
	if (ids.isEmpty())
		return 0;
	return ((Integer) ids.lastElement()).intValue();
  }

  public final boolean isFull() {
	  	if (ids.size() >= 100) 
			return true;
		else 
			return false;
  }
  
  public final boolean isStale(long timestamp) {
	  	// Returns stale only when at least 100 entries exist and the timestamp is older than the
	  	// last, smallest one held.
	  	if (timestamps.isEmpty() || (timestamps.size() < 100) || (timestamp >= ((Long) timestamps.lastElement()).longValue())) 
			return false;
		else 
			return true;
  }
  	public final synchronized byte [] removeEntry(long timeStamp, int id, boolean header) {
		int index = ids.indexOf(new Integer(id));
		if (index != -1) {
			// The pair is removed whether or not the timestamp matches; only a match puts the id
			// at the front of recentIds.
			if (((Long) timestamps.elementAt(index)).longValue() == timeStamp)
				recentIds.insertElementAt(new Integer(id), 0); // remember this message
			else
				Log.fatal("Trying to remove entry from id " + id + " with timestamp " + timeStamp + " while the timestamp should be " + ((Long) timestamps.elementAt(index)).longValue());
			ids.removeElementAt(index);
			timestamps.removeElementAt(index);
		} else {
			Log.error("Trying to remove message entry with unknown id " + id + " failed");
		}
		return null;
	  }


  public final void decrementAttempts() {
	  // The pre-decrement runs before clamping, so 0 becomes -1 and then 0.
	  attempts = (short) Math.max(0, --attempts);

  }
  public final void incrementAttempts() {
	  ++attempts;
  }
  public final synchronized int  getIdAt(int index) {
	if (ids.size() > index) {
		// A negative index makes elementAt throw, which is caught, so it also yields -1.
		try { return ((Integer) ids.elementAt(index)).intValue();   } catch (Exception e) {}
	}
	return -1;
  }

  public final boolean equals(Object o) {
	if (o instanceof Folder) {
		// Only kind is compared; ids, timestamps and other fields play no part.
		return (((Folder) o).kind == kind ? true : false);
	} else {
		return false;
	}
  }
  public final int indexOfId(int id) {
	return ids.indexOf(new Integer(id));
  }
  public final void writeTo(DataOutputStream dos) throws IOException {
	// Holding the lock keeps the written count equal to the pairs written while the synchronized
	// add or remove methods run.
	synchronized (this) {
		dos.writeInt(ids.size());

		for (int i = 0; i < ids.size(); i ++) {
			dos.writeInt(((Integer) ids.elementAt(i)).intValue());
			dos.writeLong(((Long) timestamps.elementAt(i)).longValue());
		}
	}
  }
  public final void readFrom(DataInputStream dis) throws IOException {
	int count = dis.readInt();
	// Pairs are appended to any entries already held, in stream order.
	for (int i = 0; i < count; i ++) {
		int id = dis.readInt();
		ids.addElement(new Integer(id));
		timestamps.addElement(new Long(dis.readLong()));
	}
	Log.info("index loaded. size:" + count);
  }

}
