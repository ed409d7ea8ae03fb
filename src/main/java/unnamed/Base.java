package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Base {

    protected Hashtable settings = new Hashtable();
    private Hashtable rangeLimits = new Hashtable();
    private Vector pendingSettings;
    private Vector listeners;

    protected Base() {
    }

    protected final void addSetting(AttributeKey key) {
        if(key instanceof SettingValue) {
            this.settings.put(key, key);
        } else if(key instanceof SettingLimits) {
            this.rangeLimits.put(key, key);
        }
    }

    protected void onAttributeChanged(AttributeKey setting, AttributeKey previous) {
    }

    public boolean supports(AttributeKey key) {
        if(key != null) {
            short settingId = this.getTypeCode();
            AttributeKey candidate = key;
            if(settingId == key.id || this.isSpecial(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keys outside this holder's service that it answers all the same.
     */
    protected boolean isSpecial(AttributeKey key) {
        return false;
    }

    protected abstract void saveSettings();

    public abstract short getTypeCode();

    public abstract int getSettingId();

    public final Object[] getKeysOf() {
        Enumeration keys = this.settings.keys();
        Object[] result = new Object[0];
        Vector visible = new Vector();

        while(keys.hasMoreElements()) {
            AttributeKey key;
            AttributeKey entry = key = (AttributeKey)keys.nextElement();
            if(key.rank >= 0) {
                visible.addElement(entry);
            }

            result = new Object[visible.size()];
            visible.copyInto(result);
        }

        return result;
    }

    public final synchronized Z7Result getLimits(AttributeKey key, Object[] lowLimit, Object[] highLimit) {
        SettingLimits limits;
        if(this.supports(key)) {
            if((limits = (SettingLimits)this.rangeLimits.get(key)) != null) {
                SettingLimits lowSource = limits;
                lowLimit[0] = limits.lowLimit;
                SettingLimits highSource = limits;
                highLimit[0] = limits.highLimit;
                return Z7Result.NONE;
            } else {
                return Z7Result.NOT_FOUND;
            }
        } else {
            return Z7Result.NOT_HANDLED;
        }
    }

    public final synchronized Z7Result setLimits(AttributeKey key, Object low, Object high) {
        if(this.supports(key)) {
            Object[] currentLow = new Object[1];
            Object[] currentHigh = new Object[1];
            this.getLimits(key, currentLow, currentHigh);
            if(!currentLow.equals(low) || !currentHigh.equals(high)) {
                if(this.pendingSettings == null) {
                    this.pendingSettings = new Vector();
                }

                Vector pending = this.pendingSettings;
                AttributeKey idSource = key;
                short id = key.id;
                AttributeKey indexSource = key;
                int index = key.index;
                AttributeKey rankSource = key;
                pending.addElement(new SettingLimits(id, index, key.rank, low, high));
            }

            return Z7Result.NONE;
        } else {
            return Z7Result.NOT_HANDLED;
        }
    }

    public synchronized Z7Result fillAttributesDefault(AttributeKey key, Object value, short flags) {
        if(this.supports(key)) {
            Log.warn(new StringBuffer().append("Setting value for setting ").append(key).append(" value='").append(value).append("' flags=0x").append(Integer.toHexString(flags)).toString());
            AttributeKey idSource = key;
            short id = key.id;
            AttributeKey indexSource = key;
            int index = key.index;
            AttributeKey rankSource = key;
            SettingValue newSetting = new SettingValue(id, index, key.rank, value, flags);
            Object[] currentValue = new Object[1];
            short[] currentFlags = new short[1];
            this.fillAttributes(key, currentValue, currentFlags);
            if((flags & 64) != 0 && (currentFlags[0] & 64) != 0) {
                Log.info("Default value overridden locally, remote value has default flag set");
                return Z7Result.LOCAL_OVERRIDE;
            }

            SettingLimits limits;
            if((limits = (SettingLimits)this.rangeLimits.get(key)) != null) {
                Z7Result limitResult;
                if((limitResult = this.checkLimits(newSetting)) == Z7Result.TOO_HIGH) {
                    StringBuffer message = (new StringBuffer()).append("New setting out of bounds, too high, applying high limit: ");
                    SettingLimits logSource = limits;
                    Log.debug(message.append(limits.highLimit).toString());
                    SettingLimits limitSource = limits;
                    Object highLimit = limits.highLimit;
                    SettingValue target = newSetting;
                    newSetting.value = highLimit;
                } else if(limitResult == Z7Result.TOO_LOW) {
                    StringBuffer message = (new StringBuffer()).append("New setting out of bounds, too low, applying low limit:");
                    SettingLimits logSource = limits;
                    Log.debug(message.append(limits.lowLimit).toString());
                    SettingLimits limitSource = limits;
                    Object lowLimit = limits.lowLimit;
                    SettingValue target = newSetting;
                    newSetting.value = lowLimit;
                } else if(limitResult == Z7Result.FAILED) {
                    Log.debug("Setting limit check failed");
                    return limitResult;
                }
            }

            checkIfIdentical: {
                if(currentValue[0] != null) {
                    Object oldValue = currentValue[0];
                    SettingValue compared = newSetting;
                    if(!oldValue.equals(newSetting.value)) {
                        break checkIfIdentical;
                    }
                }

                if(currentValue[0] == null) {
                    SettingValue compared = newSetting;
                    if(newSetting.value != null) {
                        break checkIfIdentical;
                    }
                }

                if((currentFlags[0] & 65) == (flags & 65)) {
                    if(currentValue[0] != null) {
                        if(currentValue[0] == null) {
                            return Z7Result.NOT_HANDLED;
                        }

                        Object oldValue = currentValue[0];
                        SettingValue compared = newSetting;
                        if(!oldValue.equals(newSetting.value)) {
                            return Z7Result.NOT_HANDLED;
                        }
                    }

                    Log.debug("New setting identical to old, returning Z7_OK");
                    return Z7Result.NONE;
                }
            }

            Log.debug("Applying new setting value");
            if(this.pendingSettings == null) {
                this.pendingSettings = new Vector();
            }

            this.pendingSettings.addElement(newSetting);
            return Z7Result.NONE;
        } else {
            return Z7Result.NOT_HANDLED;
        }
    }

    public final synchronized Z7Result commitPendingSettings() {
        boolean changed = false;
        Log.info(new StringBuffer().append("Commiting pending settings, num pending:").append(this.pendingSettings != null?this.pendingSettings.size():0).toString());
        if(this.pendingSettings != null) {
            Enumeration pending = this.pendingSettings.elements();

            while(pending.hasMoreElements()) {
                AttributeKey previous;
                AttributeKey setting;
                if((setting = (AttributeKey)pending.nextElement()) instanceof SettingValue) {
                    previous = (AttributeKey)this.settings.get(setting);
                    this.settings.put(setting, setting);
                    changed = true;
                } else if(setting instanceof SettingLimits) {
                    previous = (AttributeKey)this.rangeLimits.get(setting);
                    this.rangeLimits.put(setting, setting);
                    changed = true;
                } else {
                    continue;
                }

                this.onAttributeChanged(setting, previous);
                this.notifyListeners(setting, previous);
            }

            this.pendingSettings = null;

            if(changed) {
                this.saveSettings();
            }
        }

        return Z7Result.NONE;
    }

    public Z7Result checkLimits(SettingValue setting) {
        Object[] lowLimit = new Object[1];
        Object[] highLimit = new Object[1];
        this.getLimits(setting, lowLimit, highLimit);
        if(setting == null) {
            return Z7Result.NONE;
        } else {
            Z7Result result = Z7Result.NONE;

            // a value or limit that is missing or not numeric is not checked
            try {
                SettingValue source = setting;
                long numericValue = toLong(setting.value);

                try {
                    if(numericValue < toLong(lowLimit[0])) {
                        result = Z7Result.TOO_LOW;
                    }
                } catch (IllegalArgumentException e) {
                }

                try {
                    if(numericValue > toLong(highLimit[0])) {
                        result = Z7Result.TOO_HIGH;
                    }
                } catch (IllegalArgumentException e) {
                }
            } catch (IllegalArgumentException e) {
            }

            return result;
        }
    }

    protected static long toLong(Object value) {
        if(value == null) {
            throw new IllegalArgumentException("Convertable argument null");
        } else if(value instanceof Integer) {
            return (long)((Integer)value).intValue();
        } else if(value instanceof Short) {
            return (long)((Short)value).shortValue();
        } else if(value instanceof Long) {
            return ((Long)value).longValue();
        } else if(value instanceof Date) {
            return ((Date)value).getTime();
        } else if(value instanceof Byte) {
            return (long)((Byte)value).byteValue();
        } else if(value instanceof String) {
            return (long)((String)value).length();
        } else {
            throw new IllegalArgumentException(new StringBuffer().append("Argument not expressable as number: ").append(value).toString());
        }
    }

    public synchronized Z7Result fillAttributes(AttributeKey key, Object[] value, short[] flags) {
        SettingValue setting;
        if(this.supports(key) && (setting = (SettingValue)this.settings.get(key)) != null) {
            SettingValue valueSource = setting;
            value[0] = setting.value;
            SettingValue flagsSource = setting;
            flags[0] = setting.flags;
            return Z7Result.NONE;
        } else {
            return Z7Result.NOT_HANDLED;
        }
    }

    public final Z7Result writeTo(DataOutputStream stream) {
        try {
            // never runs; declares the checked exception caught below
            if(false) {
                throw (SettingsException)null;
            }
            ObjectSerializer.writeObject(stream, this.settings);
            ObjectSerializer.writeObject(stream, this.rangeLimits);
            return Z7Result.NONE;
        } catch (IOException e) {
            IOException failure = e;
            e.printStackTrace();
        } catch (SettingsException e) {
            SettingsException failure = e;
            e.printStackTrace();
        }

        return Z7Result.FAILED;
    }

    public final Z7Result readFrom(DataInputStream stream) {
        try {
            Hashtable stored = (Hashtable)ObjectSerializer.readObject(stream);
            Enumeration keys = stored.keys();

            while(keys.hasMoreElements()) {
                Object key = keys.nextElement();
                this.settings.put(key, stored.get(key));
            }

            keys = (stored = (Hashtable)ObjectSerializer.readObject(stream)).keys();

            while(keys.hasMoreElements()) {
                Object key = keys.nextElement();
                this.rangeLimits.put(key, stored.get(key));
            }

            return Z7Result.NONE;
        } catch (Exception e) {
            Exception failure = e;
            e.printStackTrace();
            return Z7Result.FAILED;
        }
    }

    public final void addListener(SettingListener listener) {
        if(this.listeners == null) {
            this.listeners = new Vector();
        }

        if(!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }

    }

    public final void removeListener(SettingListener listener) {
        if(this.listeners != null) {
            this.listeners.removeElement(listener);
            if(this.listeners.isEmpty()) {
                this.listeners = null;
            }
        }

    }

    private void notifyListeners(AttributeKey setting, AttributeKey previous) {
        try {
            if(this.listeners != null) {
                Enumeration registered = this.listeners.elements();

                while(registered.hasMoreElements()) {
                    SettingListener listener;
                    (listener = (SettingListener)registered.nextElement()).onSettingChanged(setting, previous);
                    Log.info(new StringBuffer().append("reporting settings changd to listener:").append(listener).toString());
                }
            }
        } catch (Exception e) {
            Log.error("NotifyListeners", e);
        }

    }
}
