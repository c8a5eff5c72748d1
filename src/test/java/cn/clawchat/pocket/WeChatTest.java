/*
 * Tests WeChat sign-in over the wechat channel. Availability needs both an app id and the
 * installed WeChat package. authorize starts WeChat and keeps its answer in PendingResultHolder.
 * The SDK's reply then reaches WXEntryActivity, which completes the answer with the code or an
 * error.
 */
package cn.clawchat.pocket;

import android.content.pm.PackageInfo;

import app.channel.PendingResultHolder;

import cn.clawchat.pocket.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeChatTest extends ChannelTestBase {
    @After
    public void clear() {
        // The pending callback is static, so it is cleared after each test to keep a leftover
        // authorize from reaching the next one.
        PendingResultHolder.pendingCallback = null;
    }

    private void installWeChat() {
        activity.weChatAppId = "wx0123456789abcdef";
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
    }

    /** WeChat's reply, as the SDK hands it to the entry activity. */
    private static WXEntryActivity reply(int errCode, String code, String errStr) {
        // A fresh entry activity receives each reply as the SDK would deliver it, and finishes
        // after handling it.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.errStr = errStr;
        entry.onResp(resp);
        return entry;
    }

    @Test
    public void authorizeIsAnsweredByWeChatsReply() {
        installWeChat();
        assertEquals(true, call("wechat", "isAvailable").value);
        Answer answer = call("wechat", "authorize");
        // Not answered yet, and only one authorize may be pending.
        assertEquals(0, answer.count);
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("wechat_auth_in_progress", call("wechat", "authorize").code);

        // errCode 0 with a code answers that code and clears the holder.
        assertTrue(reply(0, "AUTH-CODE", null).isFinishing());
        assertEquals("AUTH-CODE", answer.value);
        assertNull(PendingResultHolder.pendingCallback);
    }

    @Test
    public void unconfiguredOrMissingWeChatIsRefused() {
        // With no app id, isAvailable is false and authorize is refused; with an id but no
        // package, authorize is refused as not installed.
        assertEquals(false, call("wechat", "isAvailable").value);
        assertEquals("wechat_not_configured", call("wechat", "authorize").code);
        activity.weChatAppId = "wx0123456789abcdef";
        assertEquals(false, call("wechat", "isAvailable").value);
        assertEquals("wechat_not_installed", call("wechat", "authorize").code);
    }

    @Test
    public void cancelledOrDeniedReplyAnswersAnError() {
        installWeChat();
        Answer cancelled = call("wechat", "authorize");
        // errCode -2 answers wechat_auth_cancelled; -4 answers wechat_auth_failed with errStr as
        // the message.
        reply(-2, null, null);
        assertEquals("wechat_auth_cancelled", cancelled.code);
        Answer denied = call("wechat", "authorize");
        reply(-4, null, "denied");
        assertEquals("wechat_auth_failed", denied.code);
        assertEquals("denied", denied.message);
    }
}
