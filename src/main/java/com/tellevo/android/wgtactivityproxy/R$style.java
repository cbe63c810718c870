/*
 * Empty resource-id holder for styles, declaring no fields.
 */
package com.tellevo.android.wgtactivityproxy;

public final class R$style {
}
