/*
 * Stand-in for Meta Audience Network (an ad service, not served): initialisation succeeds at once,
 * unless initError is set.
 */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    /** Null: init succeeds. Otherwise init fails with this message. */
    public static volatile String initError = null;

    private static volatile String mediationService;

    /**
     * The context is ignored in this stub, whereas the Audience Network SDK uses it to initialise.
     */
    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static String getMediationService() {
        return mediationService;
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        private final boolean success;
        private final String message;

        InitResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }

    public static class InitSettingsBuilder {
        private String service;
        private InitListener listener;

        public InitSettingsBuilder withMediationService(String service) {
            this.service = service;
            return this;
        }

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            mediationService = service;
            String error = initError;
            InitResult result = error == null ? new InitResult(true, "initialized") : new InitResult(false, error);
            if (listener != null) listener.onInitialized(result);
        }
    }
}
