/*
 * Checks that the device id is "mobile-" followed by the first 12 bytes, in lowercase hex, of the
 * SHA-256 of "cn.clawchat.pocket:" plus ANDROID_ID, that repeated calls give the same id, that an
 * unknown method answers notImplemented and that a blank ANDROID_ID gives an empty id.
 */
package cn.clawchat.pocket;

import android.provider.Settings;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;

public class DeviceIdTest extends ChannelTestBase {
    @Test
    public void deviceIdIsTheSaltedDigestOfAndroidId() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("cn.clawchat.pocket:9774d56d682e549c".getBytes(StandardCharsets.UTF_8));
        StringBuilder expected = new StringBuilder("mobile-");
        // 12 bytes give 24 hex digits, so the full id is 31 characters long.
        for (int i = 0; i < 12; i++) {
            expected.append(String.format("%02x", digest[i]));
        }
        assertEquals(expected.toString(), call("device", "getStableMobileDeviceId").value);
        assertEquals(expected.toString(), call("device", "getStableMobileDeviceId").value);
        assertEquals("notImplemented", call("device", "getDeviceName").code);
    }

    @Test
    public void blankAndroidIdGivesAnEmptyId() {
        // A blank ANDROID_ID " " gives an empty string, not an error.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, " ");
        assertEquals("", call("device", "getStableMobileDeviceId").value);
    }
}
