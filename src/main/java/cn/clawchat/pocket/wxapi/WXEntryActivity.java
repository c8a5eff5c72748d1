/*
 * Builds the WeChat API for the configured app id and hands it the launching intent, and the SDK
 * then calls onReq or onResp on this activity. A successful authorization answers the callback
 * waiting in PendingResultHolder with the auth code. Cancellation and other failures are delivered
 * as errors through deliverAndClear. Each path finishes the activity.
 */
package cn.clawchat.pocket.wxapi;

import android.app.Activity;
import android.os.Bundle;

import app.channel.PendingResultHolder;

import bridge.ChannelResult;

import cn.clawchat.pocket.R;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat opens this activity with its reply; the reply answers the waiting authorize call. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = getString(R.string.wechat_app_id);
        // When the SDK cannot handle the intent, no callback comes, so the activity finishes here.
        if (!WXAPIFactory.createWXAPI(this, appId, false).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any other response with ERR_OK, one that is not an auth response, falls through to the
        // failure branch.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            ChannelResult result;
            // The callback is taken and cleared under the holder's lock, so it is answered only
            // once.
            synchronized (PendingResultHolder.INSTANCE) {
                result = PendingResultHolder.pendingCallback;
                PendingResultHolder.pendingCallback = null;
            }
            if (result != null) {
                result.success(((SendAuth.Resp) resp).code);
            }
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            PendingResultHolder.INSTANCE.deliverAndClear("wechat_auth_cancelled", "已取消微信登录");
        } else {
            PendingResultHolder.INSTANCE.deliverAndClear("wechat_auth_failed",
                resp.errStr != null ? resp.errStr : "微信登录失败 (" + resp.errCode + ")");
        }
        finish();
    }
}
