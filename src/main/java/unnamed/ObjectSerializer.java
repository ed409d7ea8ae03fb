/*
 * Converts objects to and from a tagged binary form over DataOutputStream and DataInputStream,
 * where each value is a 4-byte type code followed by a payload whose layout depends on that code.
 * writeObject picks the code with an instanceof chain and writes the payload, and readObject reads
 * the code and rebuilds the value. Maps, lists, pair tables and hashtables recurse through these
 * two methods for every key and value. Counts read from the stream are checked against the bytes
 * still available. An unknown code, or a ClassCastException while rebuilding, yields null instead
 * of an exception.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Static helpers only; each reader must consume exactly the fields its matching writer emits, in
 * the same order, or every later value in the stream is misread.
 */
public final class ObjectSerializer {

	/**
	 * Reads one type code, then the payload for that code, recursing for nested values; codes with
	 * no case, and codes 35 to 37 whose own reader reports failure, return null.
	 */
	public static Object readObject(DataInputStream input) throws IOException {
		int typeCode = input.readInt();
		try {
			switch (typeCode) {
			case 0:
				// The message is built empty and then filled from the decoded map rather than
				// being constructed from it.
				MailMessage msg = new MailMessage();
				msg.loadFrom(readMap(input));
				return msg;
			case 2:
				return new SyncAttachment(readMap(input));
			case 3:
				return new SyncRecord(readMap(input));
			case 4:
				return readWrapper(input);
			case 5:
				Record rec = readMap(input);
				return new MailAddress(rec);
			case 8:
				return readPairTable(input);
			case 9:
				return readMap(input);
			case 10:
				return readBytes(input);
			case 11:
				return new Byte(input.readByte());
			case 12:
				return new Long(input.readLong());
			case 13:
				return readString(input);
			case 14:
				// Decodes to BoolValue constants, not java.lang.Boolean, so a written Boolean does
				// not come back as the same type.
				return (input.readBoolean()) ? BoolValue.TRUE : BoolValue.FALSE;
			case 15:
				return new Integer(input.readInt());
			case 16:
				return new Short(input.readShort());
			case 17:
				return readDate(input);
			case 18:
				return new GroupWrapper(readWrapper(input));
			case 19:
				return readMailHeader(input);
			case 20:
				// The writer emits kind, sequence and priority in that order; the three shorts are
				// read in stream order and passed to the Folder constructor, followed by the map
				// and then the folder's own trailing fields.
				short kind = input.readShort();
				short sortOrder = input.readShort();
				short depth = input.readShort();
				Folder mailFolder = new Folder(readWrapper(input), sortOrder, kind, depth);
				mailFolder.hidden = input.readBoolean();
				mailFolder.syncEnabled = input.readBoolean();
				mailFolder.syncFlags = input.readShort();
				mailFolder.attempts = input.readShort();
				mailFolder.readFrom(input);
				return mailFolder;
			case 21:
				return readList(input);
			case 22:
				// Fixed-width fields take exactly the given byte count and are trimmed, so the
				// widths here (255, 113, 50, 255 ×4) must match the writer's widths.
				String accountName = readFixedString(input, 255);
				Account acc = new Account(accountName);
				acc.accountName = accountName;
				acc.accountId = input.readInt();
				// The byte is read only to stay aligned with the zero the writer puts in this
				// position.
				input.readByte(); // unused byte
				acc.accountStatus = input.readByte();
				acc.syncing = (input.readByte() > 0);
				acc.errorCode = input.readByte();
				acc.address = (UniqueId) readObject(input);
				acc.host = readFixedString(input, 113);
				acc.displayName = readFixedString(input, 50);
				// The writer stores displayName only when connected and blanks it otherwise, so
				// connected is rebuilt as "display name not empty after trimming".
				acc.connected = (acc.displayName.length() > 0);
				acc.serverName = readFixedString(input, 255);
				acc.userAgent = readFixedString(input, 255);
				acc.locale = readFixedString(input, 255);
				acc.description = readFixedString(input, 255);
				// A positive value here is moved into property 256 once the properties map is
				// read; the writer in this class always emits 0 in this slot.
				int activeServiceType = input.readInt();
				acc.lastSyncTime = input.readLong();
				acc.activeServiceId = input.readInt();
				acc.stateIndex = input.readInt();
				acc.suspended = input.readBoolean();
				acc.exclusive = input.readBoolean();
				// The trailing block (exclusive flag pair, properties, service status, settings)
				// is read only if bytes remain, so a record that ends after the exclusive flag is
				// still accepted and these maps stay unset here.
				if (input.available() > 0) {
					boolean flag = input.readBoolean();
					acc.setExclusive(flag, flag);
					acc.properties = readMap(input);
					if (activeServiceType > 0)
						acc.putProperty(256, activeServiceType);
					acc.serviceStatus = readMap(input);
					acc.settings = readMap(input);
				}
				return acc;
			case 23:
				return new ContentExtractor(readMap(input));
			// Two layouts share code 25: a short fixed-size one whose owner is an integer id, and
			// a longer one whose owner is a MailIdentifier that reads itself.
			case 25:
				ChangeRecord cr = null;
				int id = 0;
				Object owner = null;
				Object value;
				short objid = 0;
				short appType = -1;
				int folder = -1;
				int index = 0;
				// short fixed-size layout, recognised by the remaining length
				if (input.available() == 26 || input.available() == 18 || input.available() == 16) {
					id = input.readInt();
					index = input.readInt();
					appType = input.readShort();
					value = null;
					// Only appType 256 carries the extra folder and folder id ints; no payload is
					// read here, the TextBody is created empty unless the folder id is 0x1a.
					if (appType == 256) {
						folder = input.readInt();
						int folderId = input.readInt();
						if (folderId == 0x1a) {
							value = null;
						} else {
							value = new TextBody();
						}
					}
				} else {
					// Long layout: identifier, index, a presence flag, then a payload whose class
					// is chosen from the identifier's type.
					MailIdentifier ci;
					ci = new MailIdentifier();
					ci.read(input);
					owner = ci;
					index = input.readInt();
					Log.info("Deserializing CONTENT:" + ((MailIdentifier) owner).type);
					if (input.readBoolean()) {
						switch (((MailIdentifier) owner).type) {
						case 0x100:
							value = new TextBody();
							break;
						case 0x101:
							value = new CalendarStamp(-1L);
							break;
						case 0x102:
							value = new LongChangeKey(-1L);
							break;
						case 0x119:
							value = new BooleanValue(-1);
							break;
						default:
							value = null;
							break;
						}
						// A payload marked present but with an unlisted type cannot be skipped
						// because its length is unknown, so decoding stops with an IOException.
						if (value == null)
							throw new IOException("Unknown content type: " + ((MailIdentifier) owner).type);
						((ChangeKey) value).readFrom(input);
					} else {
						value = null;
					}
				}
				short sequence = input.readShort();
				short lowWaterMark = input.readShort();
				short flags = input.readShort();
				// The three trailing shorts are shared by both layouts; only the short layout with
				// appType 256 has the object id short after them.
				if (owner == null) {
					if (appType == 256) {
						objid = input.readShort();
						cr = new ChangeRecord(objid, index, new MailIdentifier(new Integer(id), objid, folder, (short) 256), (ChangeKey) value, appType);
					} else {
						// The integer id is wrapped as a ByteValue owner with folder -1; the
						// writer fills this slot with the owner's hashCode.
						cr = new ChangeRecord(-1, index, new ByteValue(id), (ChangeKey) value, appType);
					}
				} else {
					// Identifier-owned records take their folder from the identifier and always
					// use mode 101, since that layout stores no mode.
					cr = new ChangeRecord(((MailIdentifier) owner).parentFolder, index, (BaseCommand) owner, (ChangeKey) value, (short) 101);
				}
				cr.setSequence(sequence);
				cr.setLowWater(lowWaterMark);
				cr.addFlags(flags);
				return cr;
			case 26:
				// Code 26 is the writer's encoding of a null reference and has no payload.
				return null;
			case 27:
				return new UniqueId(readBytes(input), 0);
			case 28:
				Record r = readMap(input);
				return new ProfileRecord(r);
			case 29:
				return readHashtable(input);
			case 30:
				Resource res = new Resource();
				res.resourceUid = readString(input);
				res.contentType = readString(input);
				res.provisioningId = readString(input);
				res.locale = readString(input);
				res.lastModified = new Date(input.readLong());
				// readLength with unit 1 keeps the byte count within what is left before the array
				// is allocated.
				res.data = new byte[readLength(input, 1)];
				input.readFully(res.data);
				return res;
			case 31:
				Record rec2 = readMap(input);
				return new Bookmark(rec2);
			case 32:
				return readLongArray(input);
			case 33:
				// Twelve shorts in the writer's order: offset, DST offset, then standard month,
				// week, weekday, hour, minute, then the same five for DST.
				return new TimeZoneRule(input.readShort(), input.readShort(), input.readShort(), input.readShort(),
						input.readShort(), input.readShort(), input.readShort(), input.readShort(), input.readShort(),
						input.readShort(), input.readShort(), input.readShort());
			case 35:
				AttributeKey attrKey = new AttributeKey();
				// These three types parse themselves and report a result; on failure the switch
				// breaks and the method falls through to return null.
				Z7Result resultAttr = attrKey.readFrom(input);
				if (Z7Result.isSuccess(resultAttr)) {
					return attrKey;
				}
				break;
			case 36:
				SettingValue settingValue = new SettingValue();
				Z7Result resultSetting = settingValue.readFrom(input);
				if (Z7Result.isSuccess(resultSetting)) {
					return settingValue;
				}
				break;
			case 37:
				SettingLimits settingLimits = new SettingLimits();
				Z7Result resultLimits = settingLimits.read(input);
				if (Z7Result.isSuccess(resultLimits)) {
					return settingLimits;
				}
				break;
			case 38:
				short settingType = input.readShort();
				int settingId = input.readInt();
				Base settings = null;
				// The setting type picks the class to build; for 0x102, 0x119 and any unlisted
				// type nothing more is read and null is returned.
				switch (settingType) {
				case 0x100:
					settings = new IntItem(settingId);
					break;
				case 0x101:
					settings = new CalendarSettings(settingId);
					break;
				case 0x102:
				case 0x119:
					break;
				case 0:
					settings = new Preferences();
				}
				if (settings != null) {
					settings.readFrom(input);
				}
				return settings;
			default:
				return null;
			}
		} catch (ClassCastException cce) {
			Log.debug("ClassCastException [DeSerializing] Type:" + typeCode, cce);
			return null;
		}

		return null;
	}

	/**
	 * ByteArrayInputStream reports the exact remaining byte count from available(), which
	 * readLength and the code-25 layout check depend on.
	 */
	public static Object deserialize(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		Object obj = readObject(in);
		in.close();
		return obj;
	}

	public static void writeObject(DataOutputStream output, Object object) throws IOException {
		// Order matters: subclasses must be tested before their supertypes, so that for example
		// Folder, GroupWrapper and Bookmark get their own codes before a more general type such
		// as Record matches them. A null value becomes code 26 with no payload. An unmatched type
		// becomes -1, which writes only the code, and readObject turns that back into null.
		int objectType = -1;
		// Code -1 goes to the stream as is; readObject has no case for it and returns null.
		objectType = ((object == null) ? 26
				: (object instanceof MailMessage) ? 0
						: (object instanceof ContentExtractor) ? 23
								: (object instanceof Bookmark) ? 31
										: (object instanceof Folder) ? 20
												: (object instanceof GroupWrapper) ? 18
														: (object instanceof SyncAttachment) ? 2
																: (object instanceof SyncRecord) ? 3
																		: (object instanceof ConfigBlock) ? 4
																				: (object instanceof MailAddress) ? 5
																						: (object instanceof SettingLimits) ? 37
																								: (object instanceof SettingValue) ? 36
																										: (object instanceof AttributeKey) ? 35
																												: (object instanceof ArrayItemList) ? 21
																														: (object instanceof byte[]) ? 10
																																: (object instanceof Byte) ? 11
																																		: (object instanceof Long) ? 12
																																				: (object instanceof long[]) ? 32
																																						: (object instanceof String) ? 13
																																								: (object instanceof Boolean) ? 14
																																										: (object instanceof Integer) ? 15
																																												: (object instanceof Short) ? 16
																																														: (object instanceof Date) ? 17
																																																: (object instanceof MailHeader) ? 19
																																																		: (object instanceof Record) ? 9
																																																				: (object instanceof PairTable) ? 8
																																																						: (object instanceof Account) ? 22
																																																								: (object instanceof ChangeRecord) ? 25
																																																										: (object instanceof UniqueId) ? 27
																																																												: (object instanceof ProfileRecord) ? 28
																																																														: (object instanceof Hashtable) ? 29
																																																																: (object instanceof Resource) ? 30
																																																																		: (object instanceof TimeZoneRule) ? 33 : (object instanceof Base) ? 38 : -1);
		output.writeInt(objectType);
		switch (objectType) {
		case 0:
			writeMap(output, (MailMessage) object);
			break;
		case 2:
			writeMap(output, (SyncAttachment) object);
			break;
		case 3:
			writeMap(output, (SyncRecord) object);
			break;
		case 4:
			writeMap(output, (ConfigBlock) object);
			break;
		case 5:
			writeMap(output, (MailAddress) object);
			break;
		// Codes 6, 7 and 26 carry no payload, so only the type code is written for them.
		case 6:
		case 7:
		case 26:
			break;
		case 8:
			writePairTable(output, (PairTable) object);
			break;
		case 9:
			writeMap(output, (Record) object);
			break;
		case 10:
			writeBytes(output, (byte[]) object);
			break;
		case 11:
			output.writeByte(((Byte) object).byteValue());
			break;
		case 12:
			output.writeLong(((Long) object).longValue());
			break;
		case 13:
			writeString(output, (String) object);
			break;
		case 14:
			output.writeBoolean((Boolean) object);
			break;
		case 15:
			output.writeInt(((Integer) object).intValue());
			break;
		case 16:
			output.writeShort(((Short) object).shortValue());
			break;
		case 17:
			writeDate(output, (Date) object);
			break;
		case 18:
			writeMap(output, (GroupWrapper) object);
			break;
		case 19:
			// Fields are positional; the reader gives several of them different names, so the
			// order here must match readMailHeader exactly.
			MailHeader header = (MailHeader) object;
			try {
				writeDate(output, header.timestamp);
				output.writeBoolean(header.unread);
				output.writeShort(header.priority);
				output.writeBoolean(header.pinned);
				output.writeBoolean(header.hasAttachments);
				output.writeBoolean(header.archived);
				output.writeBoolean(header.synced);
				output.writeShort(header.type);
				output.writeInt(header.id);
				output.writeInt(header.index);
				output.writeInt(header.replyId);
				output.writeShort(header.sourceType);
				output.writeByte(header.flags);
				// Writing false tells the reader that no recipient lists follow.
				output.writeBoolean(false);// containTo
				writeString(output, header.displayName);
				writeFixedString(output, header.address, 320);
				output.writeBoolean(header.deleted);
				output.writeInt(header.reminderId);
			} catch (NullPointerException npe) {
				Log.fatal("[DataSerializer] MailHeader not containing needed data for serialization");
				throw new IOException("MailHeader not containing needed data for serialization");
			}
			break;
		case 20:
			Folder mailFolder = (Folder) object;
			output.writeShort(mailFolder.kind);
			output.writeShort(mailFolder.sequence);
			output.writeShort(mailFolder.priority);
			writeMap(output, mailFolder);
			output.writeBoolean(mailFolder.hidden);
			output.writeBoolean(mailFolder.syncEnabled);
			output.writeShort(mailFolder.syncFlags);
			output.writeShort(mailFolder.attempts);
			mailFolder.writeTo(output);
			break;
		case 21:
			writeList(output, (ArrayItemList) object);
			break;
		case 22:
			Account acc = (Account) object;
			writeFixedString(output, acc.accountName, 255);
			output.writeInt(acc.accountId);
			// The syncing flag becomes 1 or 0 so the reader can test it with "> 0".
			byte flag = 0;
			if (acc.syncing) {
				flag = 1;
			}
			output.writeByte(0); // unused byte
			output.writeByte(acc.accountStatus);
			output.writeByte(flag);
			output.writeByte(acc.errorCode);
			writeObject(output, acc.address);
			writeFixedString(output, acc.host, 113);
			writeFixedString(output, (acc.connected ? acc.displayName : ""), 50);
			writeFixedString(output, acc.serverName, 255);
			writeFixedString(output, acc.userAgent, 255);
			writeFixedString(output, acc.locale, 255);
			writeFixedString(output, acc.description, 255);
			// Placeholder for the service type slot; writing 0 means the reader adds no property
			// 256.
			output.writeInt(0);
			output.writeLong(acc.lastSyncTime);
			output.writeInt(acc.activeServiceId);
			output.writeInt(acc.stateIndex);
			output.writeBoolean(acc.suspended);
			output.writeBoolean(acc.exclusive);
			// This flag is always written, so records from this writer always include the trailing
			// block that readObject reads only when bytes remain.
			output.writeBoolean(acc.isServiceFlagSet());
			writeMap(output, acc.properties);
			writeMap(output, acc.serviceStatus);
			writeMap(output, acc.settings);
			break;
		case 23:
			ContentExtractor peObject = (ContentExtractor) object;
			writeMap(output, peObject);
			break;
		case 25:
			ChangeRecord cr = (ChangeRecord) object;
			BaseCommand cmd = cr.getOwner();
			// Identifier owners use the long code-25 layout; every other owner is reduced to its
			// hashCode plus index and mode, matching the 16-byte short layout.
			if (cmd instanceof MailIdentifier) {
				((MailIdentifier) cmd).write(output);
				output.writeInt(cr.getIndex());
				output.writeBoolean(cr.getPayload() != null);
				if (cr.getPayload() != null) {
					cr.getPayload().writeTo(output);
				}
			} else {
				output.writeInt(cr.getOwner().hashCode());
				output.writeInt(cr.getIndex());
				output.writeShort(cr.getMode());
			}
			output.writeShort(cr.getSequence());
			output.writeShort(cr.getLowWater());
			output.writeShort(cr.getFlags());
			break;
		case 27:
			writeBytes(output, ((UniqueId) object).toBytes());
			break;
		case 28:
			ProfileRecord proObject = (ProfileRecord) object;
			// A copy of the profile, or an empty Record when it is null, so writeMap never sees
			// null for key 10004.
			Record config = (proObject.profile == null) ? new Record() : new Record(proObject.profile);
			// The profile is written as a plain map under code 28 with keys 10000, 10001, 10002,
			// 10004 and 10005; readObject hands that map to the ProfileRecord constructor.
			Record map = new Record();
			map.put(10000, proObject.slots);
			map.put(10001, proObject.data);
			map.put(10002, proObject.key);
			map.put(10004, config);
			map.put(10005, proObject.iv);
			writeMap(output, map);
			break;
		case 29:
			writeHashtable(output, (Hashtable) object);
			break;
		case 30:
			Resource res = (Resource) object;
			writeString(output, res.resourceUid);
			writeString(output, res.contentType);
			writeString(output, res.provisioningId);
			writeString(output, res.locale);
			output.writeLong(res.lastModified.getTime());
			output.writeInt(res.data.length);
			output.write(res.data);
			break;
		case 31:
			Bookmark bookmark = (Bookmark) object;
			writeMap(output, bookmark);
			break;
		case 32:
			long[] result = (long[]) object;
			output.writeInt(result.length);
			for (int i = 0; i < result.length; i++) {
				output.writeLong(result[i]);
			}
			break;
		case 33:
			TimeZoneRule layout = (TimeZoneRule) object;
			output.writeShort(layout.getOffset());
			output.writeShort(layout.getDstOffset());
			output.writeShort(layout.getStdMonth());
			output.writeShort(layout.getStdWeek());
			output.writeShort(layout.getStdDayOfWeek());
			output.writeShort(layout.getStdHour());
			output.writeShort(layout.getStdMinute());
			output.writeShort(layout.getDstMonth());
			output.writeShort(layout.getDstWeek());
			output.writeShort(layout.getDstDayOfWeek());
			output.writeShort(layout.getDstHour());
			output.writeShort(layout.getDstMinute());
			break;
		case 35:
			AttributeKey attrObj = (AttributeKey) object;
			attrObj.writeTo(output);
			break;
		case 36:
			SettingValue valueObj = (SettingValue) object;
			valueObj.writeTo(output);
			break;
		case 37:
			SettingLimits limitsObj = (SettingLimits) object;
			limitsObj.write(output);
			break;
		case 38:
			Base base = (Base) object;
			// The type code and setting id go first because readObject needs them to choose the
			// class before the body is read.
			output.writeShort(base.getTypeCode());
			output.writeInt(base.getSettingId());
			base.writeTo(output);
		}
	}

	/**
	 * Turns a checked IOException into an unchecked throw via sneakyThrow; DataOutputStream passes
	 * writes straight to the byte buffer, so toByteArray already holds everything before close.
	 */
	public static byte[] serialize(Object object) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			writeObject(out, object);
			byte[] result = bo.toByteArray();
			out.close();
			bo.close();
			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Null is written as the empty string, so it reads back as "" rather than null; the prefix is
	 * the UTF-8 byte count, not the character count.
	 */
	private static void writeString(DataOutputStream output, String string) throws IOException {
		if (string == null) {
			string = "";
		}
		byte[] data = string.getBytes("UTF-8");
		output.writeInt(data.length);
		output.write(data);
	}

	public static String readString(DataInputStream input) throws IOException {
		// Unit size 1 because each unit is one byte; a negative length or one larger than the
		// remaining bytes is rejected before allocation.
		int len = readLength(input, 1);
		byte[] data = new byte[len];
		input.read(data, 0, data.length);
		String string = new String(data, "UTF-8");
		return string;
	}

	private static void writeDate(DataOutputStream output, Date date) throws IOException {
		output.writeLong(date.getTime());
	}

	private static Date readDate(DataInputStream input) throws IOException {
		long value = input.readLong();
		return new Date(value);
	}

	private static long[] readLongArray(DataInputStream input) throws IOException {
		// Each element needs 8 bytes, so with 40 bytes left at most 5 elements are accepted.
		int len = readLength(input, 8);
		long[] result = new long[len];
		for (int i = 0; i < len; i++) {
			result[i] = input.readLong();
		}
		return result;
	}

	private static void writeBytes(DataOutputStream output, byte[] bytes) throws IOException {
		output.writeInt(bytes.length);
		output.write(bytes);
	}

	private static byte[] readBytes(DataInputStream input) throws IOException {
		int len = readLength(input, 1);
		byte[] result = new byte[len];
		input.read(result, 0, result.length);
		return result;
	}

	/**
	 * Entries are written by index as key then tagged value; a SettingsException from one entry is
	 * swallowed and the loop moves on to the next index.
	 */
	private static void writeMap(DataOutputStream output, Record map) throws IOException {
		int mapSize = map.size();
		output.writeInt(mapSize);
		for (int i = 0; i < mapSize; i++) {
			try {
				output.writeInt(map.keyAt(i));
				writeObject(output, map.valueAt(i));
			} catch (SettingsException e) {
			}
		}
	}

	/**
	 * Guards allocations sized from stream data: the count must be non-negative and at most
	 * available() / unitSize. Example: 40 bytes left and unitSize 4 allow at most 10.
	 */
	private static int readLength(DataInputStream input, int unitSize) throws IOException {
		int len = input.readInt();
		if (len < 0 || len > input.available() / unitSize) {
			throw new IOException("Invalid length: " + len);
		}
		return len;
	}

	private static Record readMap(DataInputStream input) throws IOException {
		// Unit size 4 because every entry has at least a 4-byte key.
		int mapSize = readLength(input, 4);
		Record map = new Record(mapSize);
		Object value = null;
		for (int i = 0; i < mapSize; i++) {
			int key = input.readInt();
			try {
				value = readObject(input);
			} catch (SettingsException e) {
				value = null;
			}
			// If a value fails with SettingsException, the entry gets null.
			map.put(key, value);
		}
		return map;
	}

	/**
	 * ConfigBlock is built from a plain map; GroupWrapper and Folder are built around one of
	 * these.
	 */
	private static ConfigBlock readWrapper(DataInputStream input) throws IOException {
		Record map = readMap(input);
		return new ConfigBlock(map);
	}

	/**
	 * Reads the same positional layout that writeObject emits for code 19 and maps it onto the
	 * MailHeader constructor plus three assigned fields.
	 */
	private static MailHeader readMailHeader(DataInputStream input) throws IOException {
		Date date = readDate(input);
		boolean unread = input.readBoolean();
		short priority = input.readShort();
		boolean flagged = input.readBoolean();
		boolean hasAttachments = input.readBoolean();
		boolean readOnly = input.readBoolean();
		boolean answered = input.readBoolean();
		short account = input.readShort();
		int mailId = input.readInt();
		int threadId = input.readInt();
		int size = input.readInt();
		short status = input.readShort();
		byte importance = input.readByte();
		boolean containTo = input.readBoolean();
		// When the flag is set, two lists are read only to advance past them; their contents are
		// discarded.
		if (containTo) {
			readList(input);
			readList(input);
		}
		String sender = readString(input);
		// The 320-byte fixed field is padded with spaces by the writer, which trim removes.
		String subject = readFixedString(input, 320).trim();
		boolean deleted = false;
		// An IOException on the deleted flag leaves it false rather than failing the whole header.
		try {
			deleted = input.readBoolean();
		} catch (IOException e) {
		}
		int lineCount = input.readInt();
		MailHeader header = new MailHeader(account, mailId, threadId, readOnly, size, status, unread, priority, sender, subject, date, answered, importance, deleted, lineCount);
		header.deleted = deleted;
		header.hasAttachments = hasAttachments;
		header.pinned = flagged;
		return header;
	}

	/**
	 * Keys and values are full tagged objects; a SettingsException leaves that pair as null, null,
	 * which is still put into the table.
	 */
	private static PairTable readPairTable(DataInputStream input) throws IOException {
		int mapSize = readLength(input, 4);
		Object key = null;
		Object value = null;
		PairTable map = new PairTable(mapSize);
		for (int i = 0; i < mapSize; i++) {
			key = null;
			value = null;
			try {
				key = readObject(input);
				value = readObject(input);
			} catch (SettingsException e) {
				e.printStackTrace();
			}
			map.put(key, value);
		}
		return map;
	}

	private static void writePairTable(DataOutputStream output, PairTable map) throws IOException {
		// A null table is written as an empty one with count 0.
		int mapSize = (map == null) ? 0 : map.size();
		output.writeInt(mapSize);
		for (int i = 0; i < mapSize; i++) {
			try {
				Object key = map.keyAt(i);
				writeObject(output, key);
				writeObject(output, map.valueAt(i));
			} catch (SettingsException e) {
			}
		}
	}

	/**
	 * Writes exactly size bytes: the UTF-8 form, cut to fit without splitting a multi-byte
	 * sequence, then padded with spaces (32).
	 */
	private static void writeFixedString(DataOutputStream output, String value, int size) throws IOException {
		if (value == null) {
			value = "";
		}
		byte[] data = value.getBytes("UTF-8");
		int len = 0;
		if (data.length <= size) {
			len = data.length;
		} else if ((data[size - 1] & 0x80) == 0) {
			len = size;
		} else {
			// cut before a multi-byte UTF-8 sequence that would not fit
			int i = 0;
			while (i < size) {
				len = i;
				int b = data[i] & 0xff;
				if ((b >> 2) == 0x3f) {
					i += 6;
				} else if ((b >> 3) == 0x1f) {
					i += 5;
				} else if ((b >> 4) == 0x0f) {
					i += 4;
				} else if ((b >> 5) == 0x07) {
					i += 3;
				} else if ((b >> 6) == 0x03) {
					i += 2;
				} else {
					i += 1;
				}
			}
			// A sequence ending exactly at size fits completely, so the full width is kept.
			if (i == size) {
				len = size;
			}
		}
		byte[] result = new byte[size];
		System.arraycopy(data, 0, result, 0, len);
		for (int i = len; i < size; i++) {
			result[i] = 32;
		}
		output.write(result, 0, size);
	}

	/**
	 * Reads size bytes and trims, so padding spaces and any leading or trailing whitespace of the
	 * original value are dropped.
	 */
	public static String readFixedString(DataInputStream input, int size) throws IOException {
		byte[] data = new byte[size];
		input.read(data, 0, size);
		String value = new String(data, "UTF-8").trim();
		return value;
	}

	private static ArrayItemList readList(DataInputStream input) throws IOException {
		// Unit size 4 matches the 4-byte type code that each element carries at minimum.
		int mapSize = readLength(input, 4);
		ArrayItemList list = new ArrayItemList(mapSize);
		for (int i = 0; i < mapSize; i++) {
			try {
				list.add(readObject(input));
			} catch (SettingsException e) {
			}
		}
		return list;
	}

	private static void writeList(DataOutputStream output, ArrayItemList list) throws IOException {
		int mapSize = list.size();
		output.writeInt(mapSize);
		for (int i = 0; i < mapSize; i++) {
			try {
				writeObject(output, list.get(i));
			} catch (SettingsException e) {
			}
		}
	}

	/**
	 * The count is written first and pairs follow in the Hashtable's enumeration order; a
	 * SettingsException skips to the next key.
	 */
	private static void writeHashtable(DataOutputStream output, Hashtable hashtable) throws IOException {
		output.writeInt(hashtable.size());
		Enumeration keys = hashtable.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = hashtable.get(key);
			try {
				writeObject(output, key);
				writeObject(output, value);
			} catch (SettingsException e) {
				e.printStackTrace();
				continue;
			}
		}
	}

	private static Hashtable readHashtable(DataInputStream input) throws IOException {
		Hashtable hashtable = new Hashtable();
		// The pair count is used directly, without the readLength bound applied to the other
		// containers.
		int pairTableSize = input.readInt();
		for (int i = 0; i < pairTableSize; i++) {
			try {
				// Key is read before value, matching the writer's order, since Java evaluates
				// arguments left to right.
				hashtable.put(readObject(input), readObject(input));
			} catch (SettingsException e) {
				e.printStackTrace();
			}
		}
		return hashtable;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
