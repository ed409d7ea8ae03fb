/*
 * Keeps the client's preference settings as a lazily created singleton: the constructor registers
 * a default per key, getInstance replaces those defaults with a stored copy when the client core
 * records a storage slot under setting 10002, and saveSettings writes the singleton back and
 * records the slot it lands in. Reads of the PRIVILEGED key return a fixed capability record
 * instead of stored data, and changing the key equal to PUBLIC_FLAG switches the log mode.
 */
package unnamed;

import java.util.Date;

public final class Preferences extends Base {
  protected static final AttributeKey PROTECTED_FLAG
      = new AttributeKey((short) 256, 0, 12);
  private static AttributeKey PRIVILEGED
      = new AttributeKey((short) 0, 0, 12);
  public static final AttributeKey PUBLIC_FLAG
      = new AttributeKey((short) 0, 0, 14);
  protected static final AttributeKey UNMARKED
      = new AttributeKey((short) 0, 0, 0);
  
  private static Preferences instance;

  public Preferences() {
        // Every default carries the flag value 64 except the value-less id 12 entry and the
        // time-zone entry.
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 8, BoolValue.FALSE, 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 21, BoolValue.TRUE, 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 22, BoolValue.FALSE, 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 14, new Short((short) 7), 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 15, new Integer(57), 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 7, new Short((short) 62), 
           (short) 64));
        // These Date values are epoch millisecond offsets: 25200000 is 07:00, 68400000 is 19:00
        // and 28800000 is 08:00 UTC.
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 3, new Date(25200000L), 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 4, new Date(68400000L), 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 5, new Date(28800000L), 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 6, new Date(28800000L), 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 1, BoolValue.TRUE, 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 2, BoolValue.FALSE, 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 13, new Short((short) 4), 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 9, BoolValue.FALSE, 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 10, new Short((short) 1), 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 11, new Short((short) 1), 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 12));
        // The zone's raw offset is turned from milliseconds into minutes, so UTC+2 gives 7200000 /
        // 60000 = 120.
        addSetting((AttributeKey) new SettingValue((short) 0, 0, 17, new TimeZoneRule(
           (short) (DateUtils.defaultZone().getRawOffset() / 60000)), (short) 0));
        addSetting((AttributeKey) new SettingValue((short) 256, 0, 12, new ArrayItemList(), 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, -1, new Integer(0), 
           (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, -2, "", (short) 64));
        addSetting((AttributeKey) new SettingValue((short) 0, 0, -3, new Integer(1), 
           (short) 64));
    }
	
	public final short getTypeCode() {
		return 0;
	}

	public static Preferences getInstance() {
		// If no slot is recorded, or loading throws, the freshly built defaults are kept.
		if(instance == null) {
			instance = new Preferences();
			try {
				Integer level;
				if((level = (Integer)ClientCore.getInstance().getSetting(
				   10002)) != null)
					instance = (Preferences)Codec.load(8, 0, level.intValue());
				}
			catch(Exception e) {}
		}
		return instance;
	}
	
	/**
	 * A null key is never special; otherwise a key is special when its id field is 0 and it
	 * differs from UNMARKED, or when it equals PROTECTED_FLAG.
	 */
	protected final boolean isSpecial(AttributeKey key) {
	  if(key != null) {
	    AttributeKey copy = key;
      if((key.id == 0 && !UNMARKED.equals(key)) 
        || key.equals(PROTECTED_FLAG))
        return true;
    }
    return false;
  }

	public final synchronized Z7Result fillAttributes(AttributeKey key,
	   Object[] values, short[] flags) {
	  // The PRIVILEGED record is rebuilt on every call: entry 2 follows the platform roaming
	  // state, entries 10, 18 and 19 are false and the other entries set are true; values and
	  // flags need at least one slot.
	  if(PRIVILEGED.equals(key)) {
	    values[0] = new Record();
	    ((Record)values[0]).put(0, BoolValue.TRUE);
	    ((Record)values[0]).put(1, BoolValue.TRUE);
	    ((Record)values[0]).put(2, PlatformInfo.roaming 
        ? BoolValue.TRUE : BoolValue.FALSE);
	    ((Record)values[0]).put(3, BoolValue.TRUE);
	    ((Record)values[0]).put(4, BoolValue.TRUE);
	    ((Record)values[0]).put(5, BoolValue.TRUE);
	    ((Record)values[0]).put(6, BoolValue.TRUE);
	    ((Record)values[0]).put(7, BoolValue.TRUE);
      ((Record)values[0]).put(22, BoolValue.TRUE);
      ((Record)values[0]).put(21, BoolValue.TRUE);
	    ((Record)values[0]).put(8, BoolValue.TRUE);
	    ((Record)values[0]).put(9, BoolValue.TRUE);
	    ((Record)values[0]).put(10, BoolValue.FALSE);
	    ((Record)values[0]).put(11, BoolValue.TRUE);
	    ((Record)values[0]).put(12, BoolValue.TRUE);
	    ((Record)values[0]).put(13, BoolValue.TRUE);
	    ((Record)values[0]).put(14, BoolValue.TRUE);
	    ((Record)values[0]).put(15, BoolValue.TRUE);
	    ((Record)values[0]).put(17, BoolValue.TRUE);
	    ((Record)values[0]).put(18, BoolValue.FALSE);
      ((Record)values[0]).put(19, BoolValue.FALSE);
	    // Clearing bit 0x40 drops the 64 flag the constructor gives most settings.
	    flags[0] &= ~0x40;
	    return Z7Result.NONE;
	  }
    return super.fillAttributes(key, values, flags);
  }

	public final synchronized Z7Result fillAttributesDefault(AttributeKey key,
	   Object value, short flags) {
	  // Default writes to the PRIVILEGED key are ignored, since its value is generated on read.
	  if(PRIVILEGED.equals(key)) return Z7Result.NONE;
    return super.fillAttributesDefault(key, value, flags);
  }
  
  protected final void saveSettings() {
    try {
      Integer level = (Integer)ClientCore.getInstance().getSetting(
         10002);
      // Passing -1 asks the codec for a new slot when none is recorded; the returned slot is
      // stored only when it differs from the recorded one, so repeated saves to the same slot
      // leave setting 10002 untouched.
      int lvl = Codec.save(8, 0, level != null ? level.intValue() : -1, 
         instance);
      if(level == null || lvl != level.intValue())
        ClientCore.getInstance().setSetting(10002, 
          new Integer(lvl));
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  protected final void onAttributeChanged(AttributeKey oldKey, AttributeKey val) {
    if(PUBLIC_FLAG.equals(oldKey)) {
      // The changed setting's Short value is narrowed to a byte to become the log mode; the
      // superclass still handles the change afterwards.
      Log.info("Setting new Log level: " + ((SettingValue)oldKey).value);
      Log.INSTANCE.setMode((byte)((Short)((SettingValue)oldKey)
         .value).shortValue());
    }
    super.onAttributeChanged(oldKey, val);
  }

	public final int getSettingId() {
		return 0;
	}
}
