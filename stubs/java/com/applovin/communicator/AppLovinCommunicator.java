// Stand-in for the AppLovin SDK's communicator: the subscribers per topic (the ad SDK's ApplovinIlrd
// subscribes to "max_revenue_events"); publish() delivers a message to a topic's subscribers, as the AppLovin
// SDK does with each impression's revenue (the host's applovin-revenue line).
package com.applovin.communicator;

import android.content.Context;
import android.os.Bundle;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLovinCommunicator {
    private static final AppLovinCommunicator INSTANCE = new AppLovinCommunicator();
    private final Map<String, List<AppLovinCommunicatorSubscriber>> subscribers = new ConcurrentHashMap<>();

    public static AppLovinCommunicator getInstance() {
        return INSTANCE;
    }

    public static AppLovinCommunicator getInstance(Context context) {
        return INSTANCE;
    }

    public void subscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    public void unsubscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(topic);
        if (list != null) list.remove(subscriber);
    }

    public void publish(Bundle data, String topic) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(topic);
        if (list == null) return;
        AppLovinCommunicatorMessage message = new AppLovinCommunicatorMessage(data);
        for (AppLovinCommunicatorSubscriber s : list) s.onMessageReceived(message);
    }
}
