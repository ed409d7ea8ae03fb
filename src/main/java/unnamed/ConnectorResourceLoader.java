/*
 * Keeps locally stored connector resources current and processes the server notifications that
 * deliver them. fetchResources walks connector records and, through requestResource, hands the
 * TaskScheduler a task for each missing icon and each stale resource. sendResourceRequest builds a
 * request record and sends it over the connection. handleNotification decodes replies, either
 * finishing upgrade tasks or storing received resources in ResourceCache or resourceText.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public final class ConnectorResourceLoader implements CommandHandler {

	private ActivityTrackingConnection connection = null;
	public UniqueId uniqueId;
	
	/**
	 * Holds the last text resource from handleResourceInfo, decoded with the platform default
	 * charset; each text entry replaces the one before.
	 */
	public String resourceText = null;

	
	public ConnectorResourceLoader(ActivityTrackingConnection connection, ConfigStore config) {
	
		this.connection = connection;
		uniqueId = new UniqueId(ClientCore.maxRetries, 7, (byte) 0); 
	}

	/**
	 * Synchronized with requestResource on this loader. Connectors without a resource bundle under
	 * key 42 are skipped entirely, including the icon check.
	 */
	public final synchronized void fetchResources(Bundle connectors) {
		Log.debug("Retrieving resources for provisioning connectors");

		Enumerator en = connectors.enumerate();
		while (en.hasNext()) {
			Record connector = null;
			try {
				connector = (Record) en.next();
				Bundle resources = (Bundle) connector.get(42);
				if (resources == null)
					continue;
				Log.debug("Connector <" + connector.get(11)
						+ "> resources: " + resources);
				String icon = (String) connector.getString(49, null);
				// The icon named under 49 is requested only when the store lacks it and no
				// /<icon>.png is bundled on the classpath; the bundled stream is opened only to
				// test that it exists.
				if (connector.get(49) != null
						&& ClientCore.getStore().getResource(icon) == null) {
					InputStream bundled = this.getClass().getResourceAsStream("/" + icon + ".png");
					if (bundled == null) {
						requestResource(icon, "image/png");
					} else {
						try {
							bundled.close();
						} catch (IOException e) {
						}
					}
				} else {
					Log.debug("We already got resource " + icon + " or it's not available");
				}
				
				Enumerator rs = resources.enumerate();
				while (rs.hasNext()) {
					Record r = (Record) rs.next();
					String resource = (String) r.get(43);
					Date resourceTimestamp = (Date) r.get(44);
					Date existing = ClientCore.getStore().getLastModified(resource);
					// A resource is requested when no stored copy exists or the stored copy is
					// older, e.g. stored 1000 ms against 2000 ms; equal times are skipped. The
					// Date under 44 must be present whenever a stored copy exists.
					if (existing == null || existing.getTime() < resourceTimestamp.getTime()) {
						Log.info("Local copy for '"
								+ resource
								+ "' is out of date or does not exist - requesting new");
						requestResource(resource, "image");
					}
				}
			} catch (ClassCastException cce) {
				Log.warn("classes not what expected", cce);
			} 
		}
	}

	/**
	 * async resource request.
	 */
	public final synchronized void requestResource(String resource, String type)
	{
		Task task = new Task(18);
		task.setParam(1, resource);
		task.setParam(2, type);
		task.setParam(3, this);
		TaskScheduler.getInstance().submitTask(task);
	}
	
	public final Z7Result sendResourceRequest(Object tag, String resource, String type,
			String locale, Bundle additionalInfo) {

		// The record holds 1 under key 1, -1 under key 2 and, under key 3, a one-entry list whose
		// entry carries resource, type, locale and additionalInfo under 102 to 105.
		Record record = new Record();
		record.put(1, new Integer(1));
		record.put(2, new Integer(-1));
		Bundle list = new ArrayItemList();
		Record subList = new Record();
		subList.put(102, resource);
		subList.put(103, type);
		subList.put(104, locale);
		subList.put(105, additionalInfo);
		list.add(subList);
		record.put(3, list);

		return connection.sendRequestDefault((byte) 0, uniqueId, (short) 6, (short) 1,
				record, TaskScheduler.getInstance(), tag);
	}

	public final Z7Result handleRequest(Object tag, PacketHeader cmd, short action, short type, InputStream data) {
		return Z7Result.NONE;
	}

	public final Z7Result handleResponse(Object tag, PacketHeader cmd, short action, short type, InputStream data) {
		return Z7Result.NONE;
	}

	public final Z7Result handleNotification(Object tag, PacketHeader cmd, short action, short type, InputStream data) {
		Record record = null;
		// The task is looked up before decoding so that a read failure can still finish it with
		// UNAVAILABLE.
		Task task = TaskScheduler.getInstance().findTask(tag);
		try {
			record = (Record) ProtocolReader.read(data);
			TaskScheduler.sendRequestWithResult(tag, cmd);
		} catch (IOException e) {
			TaskScheduler.sendRequest(tag, cmd, false, (byte) -1);
			TaskScheduler.finishTask(task, Z7Result.UNAVAILABLE);
			return Z7Result.UNAVAILABLE;
		}

		Task t = null;
		ServiceException err = null;
		// Action 7 carries upgrade replies and action 6 carries resource replies; any other action
		// gets INVALID after a UI flush.
		switch (action) {
		case 7:
			Log.info("Received Upgrade response command:" + type);
			switch (type) {
			case 2:
				try {
					t = TaskScheduler.getInstance().findTask(tag);
					if (t == null) {
						Log.info("Task NULL for token:" + tag);
						return Z7Result.NONE;
					} else {
						Log.info("Got task " + t);

					}
					if (record == null) {
						Log.error("Upgrade response is null - calling done with Z7_E_FAIL");
						TaskScheduler.finishTask(t, Z7Result.FAILED);
						return Z7Result.NONE;
					} else {
						err = BaseTask.errorOf(record.get(0));
						if (!err.code.equals(ResultCode.DEFAULT)) {
							Log.error("Upgrade response has error - calling done with Z7_E_FAIL");
							TaskScheduler.finishTask(t, Z7Result.FAILED);
							return Z7Result.NONE;
						} else {
							Bundle b = (Bundle) record.get(4);
							int cmdType = record.getInt(3, -1);
							Boolean first = (Boolean) ClientCore.getInstance()
									.getSetting(4);
							// Setting 4 becomes FALSE whenever cmdType is non-zero, and TRUE when
							// cmdType is 0 and the setting was unset or false; otherwise it is
							// left unchanged.
							if (first != null && first.booleanValue() || cmdType != 0) {
								if (cmdType != 0) {
									ClientCore
											.getInstance()
											.setSetting(4, BoolValue.FALSE);
								}
							} else {
								ClientCore
										.getInstance()
										.setSetting(4, BoolValue.TRUE);
							}

							t.setInt(10003, cmdType);
							// Unless cmdType is -1, the reply must carry a bundle under key 4, and
							// the first element of that bundle goes to the task.
							if (cmdType != -1) {
								t.setParam(10007, b.get(0));
							}
							
							TaskScheduler.finishTask(t, Z7Result.NONE);
							return Z7Result.NONE;
						}
					}
				} catch (Exception e) {
					Log.debug("Exception in upgrade task handling ", e);
					if (t != null)
						TaskScheduler.finishTask(t, Z7Result.FAILED);
					Log.fatal("FAILED");
					return Z7Result.NONE;
				}
			default:
				UiController.flushSink();
				return Z7Result.NONE;
			}
		case 6:
			switch (type) {
			case 2:
				if (record.get(0) != null) {
					Log.error("SDResourceContentHandler got error: "
							+ record.get(0));
				}
				handleResourceInfo(record);
				UiController.flushSink();
				return Z7Result.NONE;
			default:
				UiController.flushSink();
				return Z7Result.NONE;
			}
		default:
			UiController.flushSink();
			return Z7Result.INVALID;
		}
	}

	/**
	 * The content type under 105 picks the target: a type containing "image", such as image/png,
	 * is cached with the bytes under 108 and the date under 106, while one containing "text"
	 * becomes resourceText. Entries with an error under 0 are skipped, and all others need 105 and
	 * 108 set.
	 */
	private void handleResourceInfo(Record resourceInfo) {
		String resource = null;
		ArrayItemList result = (ArrayItemList) resourceInfo.get(3);
		Enumerator en = result.enumerate();
		while (en.hasNext()) {
			Record r = (Record) en.next();
			if (r.get(0) != null) {
				Log.error("GetResourceInfo : " + r.get(0));
				continue;
			}
			Log.info(r.get(108).getClass().getName());

			resource = (String) r.getString(105, null);

			if (resource.indexOf("image") != -1) {
				ResourceCache.add(new Resource((String) r.get(102),
						(String) r.get(105), (String) r
								.get(103), (String) r
								.get(104),
						(Date) r.get(106),
						(byte[]) r.get(108)));
			} else if (resource.indexOf("text") != -1) {
				resourceText = new String((byte[]) r.get(108));
				Log.info("Resource string fetched. " + resourceText);
			} else {
				Log.error("Resource " + resource + " not handled??!");
			}
		}
	}
}
