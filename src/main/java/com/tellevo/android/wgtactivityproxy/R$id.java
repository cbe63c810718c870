/*
 * Empty resource-id holder for view ids, declaring no fields.
 */
package com.tellevo.android.wgtactivityproxy;

public final class R$id {
}
