/*
 * Receives WeChat SDK callbacks: on creation and on each new intent it passes the current intent
 * to an IWXAPI, which dispatches to onReq or onResp. A nested Handler holds the activity weakly.
 * For a message with what 1, it parses a JSON result from the message bundle and stores openid,
 * tokens and scope in the static Constants fields. It then opens UserInfoActivity and finishes
 * this activity.
 */
package com.AlraLio.GolfiN.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.AlraLio.GolfiN.UserInfoActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    private static String TAG = "MicroMsg.WXEntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("(API)", "onCreate:");

        // The API object is built from the Unity player's current activity, not this one, and the
        // false flag turns signature checking off.
        api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity,"YOUR_WECHAT_APP_ID",false);
        // Made once per activity instance, so it refers only to this activity.
        handler = new MyHandler(this);

        try {
            Intent intent = getIntent();
            // handleIntent reads the SDK payload from the launching intent and calls onReq or
            // onResp on this object.
            api.handleIntent(intent, this);
        } catch (Exception e) {
            // Any exception from handling the intent is only logged.
            Log.e(TAG, e.getMessage());
        }
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {

    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {

    }

    private MyHandler handler;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("(API)", "onNewIntent:");
        // Stores the new intent so that later getIntent calls return it instead of the first one.
        setIntent(intent);
        api.handleIntent(intent,this);
    }

    /**
     * Static, so it holds no implicit reference to the outer activity.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<WXEntryActivity> wxEntryActivityWeakReference;

        public MyHandler(final WXEntryActivity activity) {
            wxEntryActivityWeakReference = new WeakReference<WXEntryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // 接收消息
            if(msg.what==1){
                //Bundle 相当于一个Map，用来存值
                Bundle b=msg.getData();//获取消息
                try
                {
                    // The result must be a JSON object with all four keys. getString throws if any
                    // key is missing, which skips both the Constants update and the navigation.
                    JSONObject result = new JSONObject(b.getString("result"));

                    String id = result.getString("openid");
                    String aToken = result.getString("access_token");
                    String rToken = result.getString("refresh_token");
                    String scope = result.getString("scope");

                    // Written only after all four reads succeed, so the fields are never partly
                    // updated from one message.
                    Constants.Token_openId = id;
                    Constants.Token_accessToken = aToken;
                    Constants.Token_refreshToken = rToken;
                    Constants.Token_scope = scope;

                    Log.d("(API)", String.format("id:%s scope:%s",
                            Constants.Token_openId,
                            Constants.Token_scope));

                    // Launches the user info screen from the activity behind the weak reference,
                    // before that activity is finished below.
                    Intent myIntent = new Intent(wxEntryActivityWeakReference.get(), UserInfoActivity.class);
                    wxEntryActivityWeakReference.get().startActivity(myIntent);
                }
                catch(Exception e)
                {
                    Log.e("(API)", e.getMessage());
                }
            }

            Log.d("(API)", "handleMessage:" + msg);
            // Runs after the what check, so messages with other codes also close the activity.
            wxEntryActivityWeakReference.get().finish();
        }
    }
}
