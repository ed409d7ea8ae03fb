/*
 * Serves an account's settings through handlers kept in a cache that is built on demand and keyed
 * by service number. dispatchSetting loads the handlers a request needs. buildPackage copies every
 * cached handler's attribute values and limits into the outgoing message. The lookup and listener
 * methods walk the cached handlers in order. Key 0 is served by the shared Preferences instance
 * and the other keys by the account's own settings.
 */
package unnamed;

public final class SettingsMediator extends ServiceBase {

  private Account localInstance;

  private Record cache;

  public SettingsMediator(Account localinstance, UniqueId address) {
    super((byte) localinstance.accountId, address);
    String localId = localinstance == null ? "null" : Integer.toString(localinstance.accountId);
    Log.info((new StringBuffer()).append("SDSettingsMediator: localInstanceId=")
        .append(localId).append(" peerAddress=").append(address).toString());
    this.localInstance = localinstance;
  }

  /**
   * Key 0 loads handlers 0 and 256. Key 256 loads 0 and then falls through to load 256. Keys 257,
   * 258 and 281 load only themselves, and any other key loads nothing.
   */
  protected final void dispatchSetting(short key, ServiceCache settings) {
    switch (key) {
      case 0:
        loadSetting(settings, (short) 0);
        loadSetting(settings, (short) 256);
        break;
      case 256:
        loadSetting(settings, (short) 0);
        // falls through
      case 257:
      case 258:
      case 281:
        loadSetting(settings, key);
        break;
    }
  }

  /**
   * A cached handler is reused. Otherwise one is created and cached only when non-null, so a null
   * result is looked up again on the next call. Any handler found is added to the given service
   * cache.
   */
  private void loadSetting(ServiceCache response, short key) {
    Base handler = null;
    if ((cache != null) && cache.containsKey(key)) {
      handler = (Base) cache.get(key);
    } else {
      switch (key) {
        case 0:
          handler = Preferences.getInstance();
          break;
        case 256:
        case 257:
        case 258:
        case 281:
          handler = localInstance.loadSettings(key);
          break;
      }
      if (cache == null) {
        cache = new Record();
      }
      if (handler != null) {
        cache.put(key, handler);
      }
    }
    if (handler != null) {
      response.addHandler(handler);
    }
  }

  /**
   * Expects dispatchSetting to have filled the cache first, since cache is read here without a
   * null check.
   */
  public Z7Result buildPackage(boolean any, boolean updateCache) {
    if (message == null) {
      message = new AccountMessage();
    }
    Object values[] = new Object[1];
    short type[] = new short[1];
    Object values1[] = new Object[1];
    Object limits[] = new Object[1];
    message.setProperty((short) 256, getServiceValue((short) 256));
    message.setProperty((short) 258, getServiceValue((short) 258));
    message.setProperty((short) 257, getServiceValue((short) 257));
    message.setProperty((short) 261, getServiceValue((short) 261));
    message.setProperty((short) 281, getServiceValue((short) 281));
    int types[] = cache.getKeys();
    for (int num = 0; num < types.length; num++) {
      Base handler;
      Object groups[] = (handler = (Base) cache.get(types[num])).getKeysOf();
      for (int num1 = 0; num1 < groups.length; num1++) {
        // The one-element arrays act as out parameters and are reset for every key, so a failed
        // fill never carries over the previous key's value.
        values[0] = null;
        limits[0] = null;
        values1[0] = null;
        type[0] = 0;
        if (Z7Result.isSuccess(handler.fillAttributes((AttributeKey) groups[num1], values, type)))
          message.putLink((AttributeKey) groups[num1], values[0], type[0]);
        if (Z7Result.isSuccess(handler.getLimits((AttributeKey) groups[num1], values1, limits)))
          message.putEntry((AttributeKey) groups[num1], values1[0], limits[0]);
      }

    }

    message.putLink(new AttributeKey((short) 0, 0, 16), BoolValue.TRUE, (short) 0);
    return Z7Result.NONE;
  }

  /**
   * A positive delay schedules a ResumeSettingsTask and reports PENDING. A zero or negative delay
   * sends the package now and returns that result.
   */
  protected final Z7Result scheduleResume(int delay) {
    if (delay > 0) {
      Log.info((new StringBuffer()).append("Resuming settings package sending in ").append(delay).append("ms").toString());
      ResumeSettingsTask timer = new ResumeSettingsTask(this);
      ClientCore.scheduleTask(timer, delay);
      return Z7Result.PENDING;
    } else {
      return sendPackage();
    }
  }

  /**
   * The first cached handler, in cache order, that supports the value decides the result. With no
   * cache or no match the answer is UNSUPPORTED.
   */
  public Z7Result getSettings(SettingValue any) {
    if (cache != null) {
      for (int i = 0; i < cache.size(); i++) {
        Base temp;
        if ((temp = (Base) cache.valueAt(i)) != null
            && temp.supports(any)) {
          return temp.checkLimits(any);
        }
      }

    }
    return Z7Result.UNSUPPORTED;
  }

  /**
   * Builds the result from the first supporting handler's value and type, using the key's id,
   * index and rank. Returns null when no handler supports the key.
   */
  public SettingValue getValue(AttributeKey key) {
    SettingValue result = null;
    if (cache != null) {
      Object values[] = new Object[1];
      short type[] = new short[1];
      for (int i = 0; i < cache.size(); i++) {
        Base temp;
        if ((temp = (Base) cache.valueAt(i)) != null
            && temp.supports(key)) {
          temp.fillAttributes(key, values, type);
          return new SettingValue(key.id, key.index, key.rank, values[0], type[0]);
        }
      }

    }
    return result;
  }

  /**
   * Same search as getValue, but pairs the handler's value with its limits.
   */
  public SettingLimits getSetting(AttributeKey key) {
    if (cache != null) {
      Object values[] = new Object[1];
      Object limits[] = new Object[1];
      for (int i = 0; i < cache.size(); i++) {
        Base temp;
        if ((temp = (Base) cache.valueAt(i)) != null
            && temp.supports(key)) {
          temp.getLimits(key, values, limits);
          return new SettingLimits(key.id, key.index,
              key.rank, values[0], limits[0]);
        }
      }

    }
    return null;
  }

  /**
   * Only handlers already in the cache get the listener; handlers loaded later do not receive it.
   */
  public void addListener(SettingListener listener) {
    if (cache != null) {
      for (int i = 0; i < cache.size(); i++) {
        ((Base) cache.valueAt(i)).addListener(listener);
      }

    }
  }

  public void removeListener(SettingListener handler) {
    if (cache != null) {
      for (int i = 0; i < cache.size(); i++) {
        ((Base) cache.valueAt(i)).removeListener(handler);
      }

    }
  }

}
