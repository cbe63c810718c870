/*
 * Stand-in for Meta Audience Network (an ad service, not served): the test-mode settings, kept in
 * memory.
 */
package com.facebook.ads;

public class AdSettings {
    private static volatile boolean testMode;
    private static volatile TestAdType testAdType = TestAdType.DEFAULT;

    public enum TestAdType {
        DEFAULT, IMG_16_9_LINK;

        public String getAdTypeString() {
            return name();
        }
    }

    public static void setTestMode(boolean value) { testMode = value; }
    public static boolean isTestMode() { return testMode; }
    public static void setDebugBuild(boolean value) {}
    public static void setTestAdType(TestAdType type) { testAdType = type; }
    public static TestAdType getTestAdType() { return testAdType; }
}
