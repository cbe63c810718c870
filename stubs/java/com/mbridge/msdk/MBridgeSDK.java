/* Stand-in for the Mintegral SDK (an ad service, not served); see out/MBridgeSDKFactory. */
package com.mbridge.msdk;

import android.content.Context;
import com.mbridge.msdk.out.SDKInitStatusListener;
import java.util.Map;

public interface MBridgeSDK {
    enum PLUGIN_LOAD_STATUS { INITIAL, COMPLETED }

    Map<String, String> getMBConfigurationMap(String appId, String appKey);

    void init(Map<String, String> config, Context context, SDKInitStatusListener listener);

    PLUGIN_LOAD_STATUS getStatus();
}
