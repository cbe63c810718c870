/*
 * Stand-in for the Mintegral SDK (an ad service, not served). init succeeds when the app id and key
 * are there, unless initError is set; each banner or splash load from a bid token fills, or fails
 * with loadError when that is set.
 */
package com.mbridge.msdk.out;

import android.content.Context;
import com.mbridge.msdk.MBridgeSDK;
import java.util.HashMap;
import java.util.Map;

public class MBridgeSDKFactory {
    /** Null: init succeeds. Otherwise init fails with this message. */
    public static volatile String initError = null;
    /** Null: each load fills. Otherwise each load fails with this message. */
    public static volatile String loadError = null;

    private static final Sdk SDK = new Sdk();

    public static MBridgeSDK getMBridgeSDK() {
        return SDK;
    }

    private static final class Sdk implements MBridgeSDK {
        volatile PLUGIN_LOAD_STATUS status = PLUGIN_LOAD_STATUS.INITIAL;

        @Override
        public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
            Map<String, String> map = new HashMap<>();
            map.put("appId", appId);
            map.put("appKey", appKey);
            return map;
        }

        @Override
        public void init(Map<String, String> config, Context context, SDKInitStatusListener listener) {
            String error = initError;
            if (error == null && (config.get("appId") == null || config.get("appKey") == null)) {
                error = "appId or appKey missing";
            }
            if (error != null) {
                listener.onInitFail(error);
                return;
            }
            status = PLUGIN_LOAD_STATUS.COMPLETED;
            listener.onInitSuccess();
        }

        @Override
        public PLUGIN_LOAD_STATUS getStatus() {
            return status;
        }
    }
}
