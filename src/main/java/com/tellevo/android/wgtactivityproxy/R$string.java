/*
 * Resource ids for strings. It holds channel ids and their display names, which MainActivity and
 * WgtMessagingService pair when creating notification channels, plus the message-data keys
 * WgtMessagingService looks up.
 */
package com.tellevo.android.wgtactivityproxy;

public final class R$string {
    public static int channel_events = 2131820592;
    public static int channel_events_name = 2131820593;
    public static int channel_social = 2131820594;
    public static int channel_social_name = 2131820595;
    public static int channel_updates = 2131820596;
    public static int channel_updates_name = 2131820597;
    public static int data_key_bigPicture = 2131820642;
    public static int data_key_body = 2131820643;
    public static int data_key_channelId = 2131820644;
    public static int data_key_color = 2131820645;
    public static int data_key_colorized = 2131820646;
    public static int data_key_largeIcon = 2131820647;
    public static int data_key_title = 2131820648;
    /**
     * Fallback colour string given to Color.parseColor when a message carries no usable colour
     * value.
     */
    public static int message_default_colour = 2131820744;
}
