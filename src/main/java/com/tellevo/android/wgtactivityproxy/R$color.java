/*
 * Empty resource-id holder for colour resources, declaring no fields.
 */
package com.tellevo.android.wgtactivityproxy;

public final class R$color {
}
