/*
 * Stand-in for an Obrorio SDK event (see Obrorio): it answers availability on the SDK's thread.
 */
package com.obrorio.android;

import com.obrorio.android.internal.ObrorioThread;

public class ObrorioEvent {
    public interface IsAvailableCallback {
        void isAvailableCallback(boolean isAvailable);
    }

    private final String name;

    ObrorioEvent(String name) {
        this.name = name;
    }

    public String getFullName() {
        return name;
    }

    public void isAvailable(final IsAvailableCallback callback) {
        ObrorioThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                callback.isAvailableCallback(Obrorio.availableEvents.contains(name));
            }
        });
    }
}
