package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PreferencesTest {

	@Test
	public void aCommittedSettingReachesTheListenerOnce() {
		MailDataStoreTest.openStore(new Account("prefs"));
		Preferences prefs = Preferences.getInstance();
		final int[] calls = new int[1];
		prefs.addListener(new SettingListener() {
			public void onSettingChanged(AttributeKey setting, AttributeKey previous) {
				calls[0]++;
			}
		});
		AttributeKey lock = new AttributeKey((short) 0, 0, 9);
		prefs.fillAttributesDefault(lock, Boolean.TRUE, (short) 0);
		prefs.commitPendingSettings();
		assertEquals(1, calls[0]);
		Object[] value = new Object[1];
		prefs.fillAttributes(lock, value, new short[1]);
		assertEquals(Boolean.TRUE, value[0]);
	}
}
