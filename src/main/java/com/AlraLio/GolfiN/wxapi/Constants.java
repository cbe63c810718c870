/*
 * Holds mutable static strings: the WeChat token fields that WXEntryActivity's handler fills, and
 * the Unity receiver names.
 */
package com.AlraLio.GolfiN.wxapi;

public class Constants {
    public static String Token_openId = "";
    public static String Token_accessToken = "";
    public static String Token_refreshToken = "";
    public static String Token_scope = "";

    public static  String unityWechatManager = "WechatManager";
    public static  String unityWechatReceiver = "onReceive";
}
