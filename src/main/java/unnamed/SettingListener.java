package unnamed;

/**
 * Told about every setting committed in a settings holder (Base.addListener): the new setting
 * and the one it replaced (null for a first value).
 */
public interface SettingListener {
    void onSettingChanged(AttributeKey setting, AttributeKey previous);
}
