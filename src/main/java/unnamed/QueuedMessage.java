/*
 * Holds one outgoing message with its callback target, payload, destination, tag, delivery flags
 * and priority. The constructor stamps createdAt with the current time and starts sent as false;
 * every field but tag is package-visible, so code in this package can read and update it directly.
 */
package unnamed;

public final class QueuedMessage
{
	Callback target;
	Object payload;
	UniqueId destination;
	private short tag;
	boolean reliable;
	byte priority;
	boolean sent;
	long createdAt;

	boolean urgent;

	public QueuedMessage(Callback target, Object payload, UniqueId destination, short tag, boolean reliable, byte priority, boolean urgent)
	{
		this.target = target;
		this.payload = payload;
		this.destination = destination;
		this.tag = tag;
		this.reliable = reliable;
		this.priority = priority;
		this.sent = false;
		this.createdAt = System.currentTimeMillis();
		this.urgent = urgent;
	}
	
	public final Callback getTarget()
	{
		return target;
	}

  public final Object getPayload()
  {
    return payload;
  }
  
  public final UniqueId getDestination()
  {
    return destination;
  }

  public final short getTag()
  {
    return tag;
  }

}
