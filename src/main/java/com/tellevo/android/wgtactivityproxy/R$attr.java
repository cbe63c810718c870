/*
 * Empty resource-id holder for attributes, declaring no fields.
 */
package com.tellevo.android.wgtactivityproxy;

public final class R$attr {
}
