/*
 * Turns Firebase data messages into local notifications. onMessageReceived reads the title and
 * body, plus optional channel, colour, colorized, picture and icon entries, using keys held in
 * R$string; it downloads any images through getImage. On API 26 and up it makes sure the three app
 * channels exist before posting. Every notification opens MainActivity through the same
 * PendingIntent and takes its id from the clock. A message lacking either a title or a body
 * produces no notification.
 */
package com.tellevo.android.wgtactivityproxy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class WgtMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Casting the millisecond clock to int keeps its low 32 bits, so the id can be negative.
        // Two messages arriving in the same millisecond share an id, and the later notify replaces
        // the earlier notification.
        int requestID = (int) System.currentTimeMillis();
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is the same for every message, so all notifications share one
        // PendingIntent identity.
        PendingIntent notificationIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        Map<String, String> messageData = remoteMessage.getData();
        // A null data map ends the method before a notification is built.
        if (messageData == null) {
            return;
        }
        // Both the title and the body keys must be present; otherwise the method ends without
        // posting anything.
        if (messageData.containsKey(getString(R$string.data_key_title)) && messageData.containsKey(getString(R$string.data_key_body))) {
            // Without a channel key the updates channel is used. A channel key that is present is
            // taken as given, even if it names an unknown id.
            String targetChannel = messageData.containsKey(getString(R$string.data_key_channelId)) ? messageData.get(getString(R$string.data_key_channelId)) : getString(R$string.channel_updates);
            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, targetChannel).setContentTitle(messageData.get(getString(R$string.data_key_title))).setContentText(messageData.get(getString(R$string.data_key_body))).setContentIntent(notificationIntent).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(R$drawable.wgtnotificationicon).setSound(defaultSound).setDefaults(NotificationCompat.DEFAULT_VIBRATE).setAutoCancel(true);
            // An absent or empty colour value falls back to message_default_colour. Whichever
            // value is used must be in a form Color.parseColor accepts, such as #RRGGBB.
            if (messageData.containsKey(getString(R$string.data_key_color)) && !messageData.get(getString(R$string.data_key_color)).isEmpty()) {
                builder.setColor(Color.parseColor(messageData.get(getString(R$string.data_key_color))));
            } else {
                builder.setColor(Color.parseColor(getString(R$string.message_default_colour)));
            }
            // The value is compared to TRUE ignoring case, so "true" or "True" turn colorizing on
            // while "yes" or "1" turn it off. An empty value leaves the builder's setting
            // unchanged.
            if (messageData.containsKey(getString(R$string.data_key_colorized)) && !messageData.get(getString(R$string.data_key_colorized)).isEmpty()) {
                Log.d("WGT_NOTIFICATION", String.format("Colorized: %s", messageData.get(getString(R$string.data_key_colorized)).toUpperCase().equals("TRUE") ? "TRUE" : "FALSE"));
                builder.setColorized(messageData.get(getString(R$string.data_key_colorized)).toUpperCase().equals("TRUE"));
            }
            // getImage downloads synchronously, so each image URL adds its network time before
            // posting, and a failed download yields null.
            if (messageData.containsKey(getString(R$string.data_key_bigPicture)) && !messageData.get(getString(R$string.data_key_bigPicture)).isEmpty()) {
                Bitmap largeImage = getImage(messageData.get(getString(R$string.data_key_bigPicture)));
                Log.d("WGT_NOTIFICATION", "Resolved large image \"" + messageData.get(getString(R$string.data_key_bigPicture)) + "\"");
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeImage).bigLargeIcon((Bitmap) null));
            }
            if (messageData.containsKey(getString(R$string.data_key_largeIcon)) && !messageData.get(getString(R$string.data_key_largeIcon)).isEmpty()) {
                Bitmap largeIcon = getImage(messageData.get(getString(R$string.data_key_largeIcon)));
                Log.d("WGT_NOTIFICATION", "Resolved large icon \"" + messageData.get(getString(R$string.data_key_largeIcon)) + "\"");
                builder.setLargeIcon(largeIcon);
            }
            // A channel id other than events, social or updates can only come from the message
            // data, and it gets the lowered priority named in the log message.
            if (!targetChannel.equals(getString(R$string.channel_events)) && !targetChannel.equals(getString(R$string.channel_social)) && !targetChannel.equals(getString(R$string.channel_updates))) {
                Log.d("WGT_NOTIFICATION", "Setting Low Priority To Non-Channel Notification");
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
            }
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }
            // Each of the three app channels is created only when getNotificationChannel reports
            // it missing, so messages can be posted even if MainActivity never created the
            // channels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (manager.getNotificationChannel(getString(R$string.channel_updates)) == null) {
                    manager.createNotificationChannel(new NotificationChannel(getString(R$string.channel_updates), getString(R$string.channel_updates_name), NotificationManager.IMPORTANCE_LOW));
                }
                if (manager.getNotificationChannel(getString(R$string.channel_events)) == null) {
                    manager.createNotificationChannel(new NotificationChannel(getString(R$string.channel_events), getString(R$string.channel_events_name), NotificationManager.IMPORTANCE_LOW));
                }
                if (manager.getNotificationChannel(getString(R$string.channel_social)) == null) {
                    manager.createNotificationChannel(new NotificationChannel(getString(R$string.channel_social), getString(R$string.channel_social_name), NotificationManager.IMPORTANCE_LOW));
                }
            }
            manager.notify(requestID, builder.build());
        }
    }

    /**
     * Fetches the URL with HttpURLConnection and decodes the response body into a Bitmap. A status
     * of 400 or more is logged, after which getInputStream throws an IOException; that exception,
     * like a malformed URL, is printed and turned into a null result.
     */
    protected Bitmap getImage(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            if (connection.getResponseCode() >= 400) {
                Log.d("WGT_NOTIFICATION", "Image Response Error (" + connection.getResponseCode() + ") " + connection.getResponseMessage());
            }
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Defers entirely to FirebaseMessagingService's own handling.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
