/*
 * Holds the drawable id that WgtMessagingService sets as every notification's small icon.
 */
package com.tellevo.android.wgtactivityproxy;

public final class R$drawable {
    public static int wgtnotificationicon = 2131231053;
}
