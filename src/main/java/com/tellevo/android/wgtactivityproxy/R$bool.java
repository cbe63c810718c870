/*
 * Empty resource-id holder for boolean resources, declaring no fields.
 */
package com.tellevo.android.wgtactivityproxy;

public final class R$bool {
}
