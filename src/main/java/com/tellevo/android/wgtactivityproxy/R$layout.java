/*
 * Empty resource-id holder for layouts, declaring no fields.
 */
package com.tellevo.android.wgtactivityproxy;

public final class R$layout {
}
