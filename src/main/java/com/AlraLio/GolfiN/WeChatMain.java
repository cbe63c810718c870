/*
 * Forwards a string to Unity by logging it and sending it to the game object and method named in
 * Constants.
 */
package com.AlraLio.GolfiN;

import android.app.Fragment;
import android.util.Log;

import com.AlraLio.GolfiN.wxapi.Constants;
import com.unity3d.player.UnityPlayer;

public class WeChatMain extends Fragment {

    public static void SendToApp(String datas)
    {
        Log.d("(API)", "SendToApp:" + datas);
        UnityPlayer.UnitySendMessage(Constants.unityWechatManager, Constants.unityWechatReceiver, datas);
    }
}
