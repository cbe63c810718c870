/*
 * Empty resource-id holder for integer resources, declaring no fields.
 */
package com.tellevo.android.wgtactivityproxy;

public final class R$integer {
}
