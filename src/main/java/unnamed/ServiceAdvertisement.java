package unnamed;

/**
 * The state of one service (256 mail, 257 calendar, 261 directory ...) as the client announces it
 * to the connector.
 */
public final class ServiceAdvertisement {

	private short service;
	private byte state;

	public ServiceAdvertisement(short service, byte state) {
		this.service = service;
		this.state = state;
	}

	public final short getService() {
		return service;
	}

	public final byte getState() {
		return state;
	}

	public String toString() {
		return service + ":" + state;
	}
}
